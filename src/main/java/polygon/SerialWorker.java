/*
 * Runs one serial port on its own thread. The constructor opens the port at 9600 baud and reports
 * CONNECTED, or DISCONNECTED on failure. When started, the thread first configures the radio
 * module. It sends a fixed frame at 115200 baud, sends text commands at 9600 baud and checks each
 * reply, then returns to 115200 and reports CONFIGURED. The main loop then polls every 5 ms. Each
 * pass writes at most one queued frame, high priority first, then reads any incoming bytes, splits
 * them into frames with XBeeMessageConverter and hands the results to listeners. All state changes
 * and received messages reach listeners through Platform.runLater, so listener code runs on the
 * JavaFX thread. interrupt ends the loop, closes the port and reports DISCONNECTED.
 */
package polygon;

import bo.CustomExceptions;
import bo.XBeeMessage;
import bo.XBeeMessageConverter;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

/**
 * Рабочий поток обслуживания
 */
public class SerialWorker extends Thread
{

    /**
     * Список состояний последовательного порта
     */
    public static enum SerialState
    {
        /**
         * Начальное состояние - отключен
         */
        DISCONNECTED,
        /**
         * Просемотр доступных портов
         */
        CONNECTING,
        /**
         * Подключены к порту
         */
        CONNECTED,
        /**
         * Конфигурация модулей
         */
        CONFIGURING,
        /**
         * Модули сконфигурированы,
         * Ожидаем получения сообщений
         */
        CONFIGURED;

        /**
         * Покашать текущее состояние на языке пользователя
         * @return Текущее состояние системы
         */
        public String getLocalisedString()
        {
            // The default branch covers CONFIGURED.
            switch(this)
            {
                case DISCONNECTED:
                    return "оффлайн";
                case CONNECTING:
                    return "підключення до";
                case CONNECTED:
                    return "підклжчено до";
                case CONFIGURING:
                    return "конфігурування";
                default:
                    return "онлайн";
            }
        }

        /**
         * Соответсвующая состоянию иконка
         * @return Иконка состояния
         */
        public String getImageName()
        {
            // The three intermediate states share one icon; only DISCONNECTED and CONFIGURED
            // differ.
            switch(this)
            {
                case DISCONNECTED:
                    return "rf_not_found";
                case CONNECTING:
                    return "rf_connecting";
                case CONNECTED:
                    return "rf_connecting";
                case CONFIGURING:
                    return "rf_connecting";
                default:
                    return "rf_configured";
            }
        }
    }

    /**
     * Pairs of command text and expected reply. The constructor replaces '#' with the channel
     * character. An empty reply accepts whatever arrives, and for the ATSL command that text is
     * stored as sn. Because this is an instance field, each worker edits its own array.
     */
    private String[][] xbeeConfig = new String[][]
    {
        {"+++", "OK"},
        {"ATSL\r", ""},  
        {"ATDH0\r", "OK"},
        {"ATDLFFFF\r", "OK"},
        {"ATCH#\r", "OK"},
        {"ATCE1\r", "OK"},
        {"ATAP2\r", "OK"},
        {"ATBD7\r", "OK"},
        {"ATCN\r", "OK"}
    };
    /**
     * Серийный номер подконтрольного модуля
     */
    public String sn = "";
    /**
     * Таймаут для чтения отклика с последовательного порта
     * в мс
     * @see SerialPort#setComPortTimeouts(int, int, int) 
     */
    private final int readTimeout = 1000;
    /**
     * Таймаут для записи информации на последовательный порт
     * в мс
     * @see SerialPort#setComPortTimeouts(int, int, int) 
     */
    private final int writeTimeout = 1000;
    /**
     * Рабочий последовательный порт
     */
    private final SerialPort sp;
    private final byte channel;
    /**
     * Received bytes not yet taken as frames. They are kept between passes, so a frame that is
     * only partly received can finish on a later read.
     */
    private ArrayList<Byte> input = new ArrayList();
    /**
     * Outgoing frames. Senders append to them and run removes from the front, always emptying the
     * high-priority list before the low one.
     */
    private List<XBeeMessage> outputHiPrio = Collections.synchronizedList(new ArrayList());
    private List<XBeeMessage> outputLoPrio = Collections.synchronizedList(new ArrayList());
    /**
     * Accumulator for getAsHexString; it is a field because the forEach lambda cannot assign a
     * local variable.
     */
    private String res = "";

    /**
     * The main loop runs while this is true; interrupt sets it to false.
     */
    private boolean lock = true;
    /**
     * True while run takes a frame from the queues; the send methods wait until it is false before
     * adding.
     */
    private volatile boolean lockInput = false;

    private SerialState state;
    private ArrayList<SerialServiceListener> listeners = new ArrayList();

    @Override
    public void run()
    {
        // Only a worker whose constructor opened the port is CONNECTED here. A failed
        // configuration closes the port through interrupt and returns, so the loop never runs.
        if(this.state == SerialState.CONNECTED)
        {
            try
            {
                this.configure();
                this.lock = true;
            }
            catch(CustomExceptions.CommunicationException ex)
            {
                this.interrupt();
                return;
            }
        }
        while(this.lock)
        {
            try
            {
                // An InterruptedException from this sleep is swallowed below, and the loop then
                // checks lock again.
                sleep(5);
                if(!sp.isOpen())
                {
                    // The error is logged and interrupt clears lock, so the loop ends after this
                    // pass.
                    this.didReceiveError(new CustomExceptions.OpenException());
                    this.interrupt();
                }
                byte[] rawRequest = new byte[0];
                this.lockInput = true;
                // At most one frame is sent per pass.
                if(!this.outputHiPrio.isEmpty() || !this.outputLoPrio.isEmpty())
                {
                    List<XBeeMessage> output = (!this.outputHiPrio.isEmpty() ? this.outputHiPrio : this.outputLoPrio);
                    try
                    {                        
                        rawRequest = output.get(0).rawXbeeData;
                        output.remove(0);
                    }
                    catch(NullPointerException ex)
                    {
                    }
                }
                this.lockInput = false;
                if(rawRequest.length > 0)
                {
                    String stringRequest = "";
                    for(byte b : rawRequest)
                    {
                        // Each byte becomes two hex digits and a space; for example, 0x7e becomes
                        // "7e ".
                        stringRequest += String.format("%02x ", b);
                    }
                    LogService.writeComRequest(stringRequest);
                    sp.writeBytes(rawRequest, rawRequest.length);
                }
                int bytesCount = sp.bytesAvailable();
                if(bytesCount > 0)
                {
                    byte[] buffer = new byte[bytesCount];
                    sp.readBytes(buffer, buffer.length);
                    for(byte b : buffer)
                    {
                        this.input.add(b);
                    }
                    // Bytes before the next 0x7e are discarded, so parsing always begins at a
                    // frame start.
                    while(!this.input.isEmpty() && this.input.get(0)!=0x7e)
                    {
                        this.input.remove(0);
                    }
                    ArrayList<XBeeMessage> messages = new ArrayList();
                    boolean shouldExit = false;
                    while(!this.input.isEmpty() && this.input.get(0)==0x7e && !shouldExit)
                    { 
                        // The whole buffer is passed to the parser, which may return several
                        // sub-messages.
                        byte[] message = new byte[this.input.size()];
                        for(int i=0;i<message.length;i++)
                        {
                            message[i]=this.input.get(i);
                        } 
                        XBeeMessage[] subMessages = XBeeMessageConverter.parseXBeeMessage(message);
                        // An error of 0 or less means the leading frame parsed. Its raw length is
                        // removed from the buffer, and the loop tries the next frame. A positive
                        // error stops the loop and leaves the bytes for a later pass.
                        if(subMessages[0].error <= 0)
                        {
                            if(subMessages[0].rawXbeeData != null)
                            {
                                for(int i=0;i<subMessages[0].rawXbeeData.length;i++)
                                {
                                    this.input.remove(0);
                                }
                            }
                            for(int j=0;j<subMessages.length;j++)
                            {
                                XBeeMessage subMessage = subMessages[j];
                                // Sub-messages whose device payload is shorter than 3 bytes are
                                // not delivered.
                                if(subMessage.rawDeviceData != null && subMessage.rawDeviceData.length >= 3)
                                {
                                    messages.add(subMessage);
                                }
                            }
                        }
                        else
                        {
                            shouldExit = true;
                        }
                    }
                    if(!messages.isEmpty())
                    {
                        this.didReceiveMessages(messages.toArray(new XBeeMessage[messages.size()]));
                    }
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Конструктор класса
     * @param comName Номер COM-порта, или его имя
     */
    public SerialWorker(String comName, byte channel)
    {
        this.channel = channel;
        // Channels 0–9 map to '0'–'9' and higher channels to letters; for example, channel 12
        // gives 0x41+2, which is 'C', so "ATCH#\r" becomes "ATCHC\r".
        char channelId = (char)(channel<10 ? 0x30+channel : 0x41+(channel-10));
        for(String[] config : this.xbeeConfig)
        {
            config[0] = config[0].replace('#', channelId);
        }
        sp = SerialPort.getCommPort(comName);
        this.didChangeState(SerialState.CONNECTING);
        // A port that is already open is closed, and this worker stays DISCONNECTED, so connect
        // does not start it.
        if(sp.isOpen())
        {
            sp.closePort();
            this.didChangeState(SerialState.DISCONNECTED);
            return;
        }
        sp.openPort();
        if(!sp.isOpen())
        {
            this.didChangeState(SerialState.DISCONNECTED);
            return;
        }
        // The port starts at 9600 8N1 with write-blocking timeouts; configure changes the speed
        // later.
        sp.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        sp.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, this.readTimeout, this.writeTimeout);
        this.didChangeState(SerialState.CONNECTED);
    }

    /**
     * Добавить слушатель событий
     * @param ssl Слушатель
     */
    public void addListener(SerialServiceListener ssl)
    {
        this.listeners.add(ssl);
    }

    /**
     * Удалить слушатель
     * @param ssl Слушатель
     */
    public void removeListener(SerialServiceListener ssl)
    {
        this.listeners.remove(ssl);
    }

    /**
     * Удалить все слушатели
     */
    public void removeAll()
    {
        this.listeners.clear();
    }

    /**
     * Конфигурация модулей
     * Выполняется перед началом работы
     */
    private void configure() throws CustomExceptions.CommunicationException
    {
        // Configuration needs the open-port state left by the constructor; any other state throws
        // OpenException.
        if(SerialState.CONNECTED == this.state)
        {
            this.didChangeState(SerialState.CONFIGURING);
            // A fixed frame is sent at 115200 baud with blocking timeouts before any text command.
            this.sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, this.readTimeout, this.writeTimeout);
            this.sp.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            byte[] frFrame = new byte[]{0x7e, 0x00, 0x04, 0x08, 0x00, 0x46, 0x52, 0x5f};
            this.sp.writeBytes(frFrame, frFrame.length);
            try
            {
                // A missing answer is accepted; the wait only gives the module up to readTimeout
                // to respond.
                this.waitDataFromPort(this.readTimeout, 0);
            }
            catch(CustomExceptions.CommunicationException ex)
            {
                //no response from devices
            }
            // Back to 9600 for the text commands. Bytes already received are read and dropped so
            // they are not taken as the first reply.
            this.sp.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            byte[] buffer = new byte[Math.max(0, sp.bytesAvailable())];
            if(buffer.length > 0)
            {
                sp.readBytes(buffer, buffer.length);
            }
            for(String[] config : this.xbeeConfig)
            {
                byte[] request = config[0].getBytes();
                int bytesCount = 0;
                // "+++" gets three times the read timeout (3000 ms); the other commands get 1000
                // ms.
                int timeout = this.readTimeout * (config[0].equalsIgnoreCase("+++") ? 3 : 1);
                this.sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, this.writeTimeout);
                try
                {
                    sleep(10);
                }
                catch(InterruptedException ex)
                {
                    throw new CustomExceptions.InterruptException();
                }
                this.sp.writeBytes(request, request.length);
                if(config[1].length() != 0)
                {
                    // waitDataFromPort waits for more bytes than the expected text. For "OK" that
                    // is at least 3 bytes, and after "\r" is removed the reply must equal "OK",
                    // ignoring case.
                    bytesCount = this.waitDataFromPort(timeout, config[1].length());
                }
                else
                {
                    try
                    {
                        // With no expected reply, the code waits a fixed 100 ms and takes whatever
                        // has arrived.
                        Thread.sleep(100);
                        bytesCount = this.sp.bytesAvailable();
                    }
                    catch(InterruptedException ex)
                    {
                        throw new CustomExceptions.InterruptException();
                    }
                }
                if(bytesCount > 0)
                {
                    buffer = new byte[bytesCount];
                    this.sp.readBytes(buffer, buffer.length);
                    String response = new String(buffer).replace("\r", "");
                    System.out.println("SET CONFIG: "+config[0].replace("\r", "\\r")+" -> "+response);
                    if (config[0].contains("ATSL"))
                        this.sn = response;
                    if(!config[1].isEmpty() && !response.equalsIgnoreCase(config[1]))
                    {
                        throw new CustomExceptions.ConfigurationException();
                    }
                }
                else
                {
                    // No reply at all aborts configuration, and run then interrupts the worker.
                    throw new CustomExceptions.TimeoutException();
                }
            }
            // The port ends at 115200 with read-blocking timeouts before CONFIGURED is reported,
            // which makes the send methods accept messages.
            this.sp.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            this.sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, this.readTimeout, this.writeTimeout);
            this.didChangeState(SerialState.CONFIGURED);
        }
        else
        {
            throw new CustomExceptions.OpenException();
        }
    }

    /*
        DELEGATE
     */
    private void didReceiveError(CustomExceptions.CommunicationException e)
    {
        LogService.writeComState("ERROR: " + e.getMessage());
    }

    private void didChangeState(SerialState newState)
    {
        // The state field changes at once on the calling thread, while listeners are called later
        // on the JavaFX thread.
        this.state = newState;
        if(newState == SerialState.CONNECTING)
        {
            // Only CONNECTING also logs the port name and channel.
            LogService.writeComState(newState.name() + " to: " + this.sp.getSystemPortName() + ", with channel: " + this.channel);
        }
        else
        {
            LogService.writeComState(newState.name());
        }
        Platform.runLater(() ->
        {
            this.listeners.forEach((ssl) ->
            {
                ssl.serialServiceDidChangeState(newState);
            });
        });
    }

    private void didReceiveMessages(XBeeMessage[] messages)
    {
        Platform.runLater(() ->
        {
            for(XBeeMessage message : messages)
            {
                this.listeners.forEach((ssl) ->
                {
                    // Each listener receives its own copy of the message.
                    ssl.serialServiceDidReceiveMessage(message.copy());
                });
                String byteMessage = "";
                for(byte b : message.rawXbeeData)
                {
                    byteMessage += String.format("%02x ", b);
                }
                // A minus sign is placed before the stored rssi value in the log line.
                LogService.writeComAnswer("RSSI: -"+message.rssi+"dBm, " + byteMessage);
            }
        });
    }

    public SerialState getSerialState()
    {
        return this.state;
    }

    public String getSerialName()
    {
        return this.sp.getSystemPortName();
    }

    /**
     * Записать сообщение в последовательный порт
     * @param message Данные сообщения
     * @return  1 - Ошибка, порт не сконфигурирован
     *          0 - сообщение может быть отправлено
     */
    public int sendHiPrioMessage(byte[] message)
    {
        // Returns 1 until configuration has finished, so nothing is queued on an unconfigured
        // port.
        if(this.state != SerialState.CONFIGURED)
        {
            return 1;
        }
        else
        {
            // Waits in a loop while run is taking a frame from the queues.
            while(this.lockInput)
            {
            }
            this.outputHiPrio.add(XBeeMessageConverter.createXbeeMessage(message));
            return 0;
        }
    }

    public int sendLoPrioMessage(byte[] message)
    {
        if(this.state != SerialState.CONFIGURED)
        {
            return 1;
        }
        else
        {
            while(this.lockInput)
            {
            }
            this.outputLoPrio.add(XBeeMessageConverter.createXbeeMessage(message));
            return 0;
        }
    }

    @Override
    public void interrupt()
    {
        // Clearing lock first makes the loop stop. The DISCONNECTED report tells SerialService to
        // schedule a retry, and Thread.interrupt wakes a sleep in progress.
        this.lock = false;
        this.sp.closePort();
        this.didChangeState(SerialState.DISCONNECTED);
        super.interrupt();
    }

    private String getAsHexString()
    {
        // Formats the buffered input bytes as hex and empties the buffer.
        this.res = "";
        this.input.forEach((b) ->
        {
            this.res += String.format("%02x ", b);
        });
        this.input.clear();
        return this.res;
    }

    /**
     * Ожидание появления данных с последовательного порта
     * @param timeout Время ожидания в мс
     * @param bytesCount Количество байт, которое нужно превысить
     * @return Количество доступных байт
     */
    private int waitDataFromPort(int timeout, int bytesCount) throws CustomExceptions.CommunicationException
    {
        if(!this.sp.isOpen())
        {
            throw new CustomExceptions.OpenException();
        }
        // counter acts as a millisecond budget, reduced once per sleep(1).
        int counter = timeout;
        try
        {
            // The wait continues until more than bytesCount bytes are available or the budget runs
            // out.
            while(this.sp.bytesAvailable() <= bytesCount)
            {
                if(counter > 0)
                {
                    counter--;
                }
                else
                {
                    break;
                }
                sleep(1);
            }
            // Running out of budget counts as a timeout even if some bytes arrived. For example,
            // with timeout 1000 and bytesCount 2, two bytes after 1000 polls still throw.
            if(counter <= 0)
            {
                throw new CustomExceptions.TimeoutException();
            }
            else if(this.sp.bytesAvailable() <= 0)
            {
                throw new CustomExceptions.TimeoutException();
            }
            else
            {
                return this.sp.bytesAvailable();
            }
        }
        catch(InterruptedException ex)
        {
            throw new CustomExceptions.InterruptException();
        }
    }

}
