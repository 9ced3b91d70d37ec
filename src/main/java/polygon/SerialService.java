/*
 * Keeps one serial radio connection for the whole process by owning one SerialWorker thread at a
 * time and creating a new one on each connect. Listeners registered here are stored and attached
 * to every new worker. The service also listens to each worker itself. A DISCONNECTED state
 * schedules another connect on the JavaFX thread, and CONFIGURED resets the retry count and saves
 * the working port name to Settings. Outgoing data goes to the current worker's high- or
 * low-priority queue, and a missing worker is reported as -1.
 */
package polygon;

import bo.XBeeMessage;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

/**
 * Класс обслуживания
 * @see SerialServiceListener
 */
public class SerialService implements SerialServiceListener
{
    /**
     * Created eagerly; getInstance hands out this one object.
     */
    private static final SerialService INSTANCE = new SerialService();

    private SerialWorker serialWorkerThread;

    private Timeline refreshTimer;
    private final ArrayList<SerialServiceListener> listeners = new ArrayList<>();

    /**
     * Counts connect calls since the last CONFIGURED state; every third call moves to the next
     * port.
     */
    private int attemptsToConnect = 0;
    /**
     * Index into the list of non-Bluetooth ports; -1 stands for the port name held in Settings.
     */
    private int selectedComPortIndex = -1;

    public String selectedComPortName = "";

    /**
     * Last state reported by a worker; it is updated on the JavaFX thread.
     */
    private SerialWorker.SerialState state = SerialWorker.SerialState.DISCONNECTED;

    public static SerialService getInstance()
    {
        return INSTANCE;
    }

    SerialService()
    {
        // Starts from the port name in Settings, which a successful CONFIGURED state overwrites.
        this.selectedComPortName = Settings.getInstance().getComPortName();
    }

    public void connect()
    {
        this.attemptsToConnect++;
        // The previous worker is interrupted first, which closes its port before a port is opened
        // again.
        if(this.serialWorkerThread != null)
        {
            this.disconnect();
        }
        // Example with no prior success and index -1: calls 1 and 2 use the Settings port, call 3
        // moves to index 0, calls 4 and 5 stay there, and call 6 moves to index 1.
        if(this.attemptsToConnect%3 == 0)
        {
            this.selectedComPortIndex++;
            SerialPort[] allPorts = SerialPort.getCommPorts();
            ArrayList<SerialPort> sps = new ArrayList<>();
            for(SerialPort sp : allPorts)
            {
                // Ports whose system name contains "Bluetooth" are left out of the rotation.
                if(!sp.getSystemPortName().contains("Bluetooth"))
                {
                    sps.add(sp);
                }
            }
            // Past the end of the list, the rotation wraps to -1, which means the Settings port
            // again.
            if(this.selectedComPortIndex >= sps.size())
            {
                this.selectedComPortIndex = -1;
            }
            this.selectedComPortName = (
                this.selectedComPortIndex == -1 ?
                Settings.getInstance().getComPortName() :
                sps.get(this.selectedComPortIndex).getSystemPortName()
            );
        }
        // The constructor opens the port and already reports its states. Those reports are posted
        // with Platform.runLater and read the listener list only when they run. So when connect
        // runs on the JavaFX thread, the listeners added just below still receive them.
        this.serialWorkerThread = new SerialWorker(this.selectedComPortName, Settings.getInstance().getChannelNumber());
        this.serialWorkerThread.removeAll();
        this.serialWorkerThread.addListener(this);
        this.listeners.forEach((ssl) ->
        {
            this.serialWorkerThread.addListener(ssl);
        });
        // The thread starts only if the port opened; otherwise the DISCONNECTED report returns
        // here through the retry timer.
        if(this.serialWorkerThread.getSerialState() != SerialWorker.SerialState.DISCONNECTED)
        {
            this.serialWorkerThread.start();
        }
    }

    public void disconnect()
    {
        if(this.serialWorkerThread != null)
        {
            this.serialWorkerThread.interrupt();
        }
        // Cleared, so isConnect, getSerialNumber and sendMessage treat the service as offline
        // until the next connect.
        this.serialWorkerThread = null;
    }

    public boolean isConnect()
    {
        // True only while the worker thread is running.
        return (this.serialWorkerThread != null) && this.serialWorkerThread.isAlive();
    }

    public int getAttempts()
    {
        return this.attemptsToConnect;
    }

    public String getSerialNumber()
    {
        // The worker fills sn from the module's reply during configuration, so it stays empty
        // until then.
        if(this.serialWorkerThread == null)
        {
            return "";
        }
        else
        {
            return this.serialWorkerThread.sn;
        }
    }

    public void addListener(SerialServiceListener ssl)
    {
        // Also kept here so that connect can attach the listener to every later worker.
        this.listeners.add(ssl);
        if(this.serialWorkerThread != null)
        {
            this.serialWorkerThread.addListener(ssl);
        }
    }

    public void removeListener(SerialServiceListener ssl)
    {
        this.listeners.remove(ssl);
        if(this.serialWorkerThread != null)
        {
            this.serialWorkerThread.removeListener(ssl);
        }
    }

    public void removeAll()
    {
        this.listeners.clear();
        if(this.serialWorkerThread != null)
        {
            this.serialWorkerThread.removeAll();
        }
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message)
    {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state)
    {
        this.state = state;
        // A disconnect arms a one-shot retry. An existing timer is restarted, and otherwise a new
        // one is built.
        if(state == SerialWorker.SerialState.DISCONNECTED)
        {
            if(this.refreshTimer != null)
            {
                this.refreshTimer.playFromStart();
            }
            if(this.refreshTimer == null)
            {
                // Runs once after a 100 ms delay plus a 10 ms key frame, so connect runs about 110
                // ms after the disconnect report.
                this.refreshTimer = new Timeline(
                    new KeyFrame(
                        Duration.millis(10),
                        (event) ->
                        {
                            Platform.runLater(() ->
                            {
                                this.connect();
                            });
                        }
                    )
                );
                this.refreshTimer.setCycleCount(1);
                this.refreshTimer.setDelay(Duration.millis(100));
                this.refreshTimer.play();
            }
        }
        else
        {
            // Any other state means a worker is active, so a pending retry is cancelled and
            // dropped.
            if(this.refreshTimer != null)
            {
                this.refreshTimer.stop();
                this.refreshTimer = null;
            }
        }
        if(state == SerialWorker.SerialState.CONFIGURED)
        {
            this.attemptsToConnect = 0;
            // The port that reached CONFIGURED becomes the saved default; Settings is written only
            // when the name changed.
            if(!this.selectedComPortName.equals(Settings.getInstance().getComPortName()))
            {
                Settings.getInstance().setComPortName(this.selectedComPortName);
                Settings.getInstance().save();
            }
        }
    }

    public int sendMessage(byte[] message, MessagePrio prio)
    {
        // -1 means there is no worker; the worker itself answers 1 when it is not CONFIGURED and 0
        // when the message is queued.
        if(this.serialWorkerThread == null)
        {
            return -1;
        }
        return (
            (prio == MessagePrio.HI) ?
            this.serialWorkerThread.sendHiPrioMessage(message) :
            this.serialWorkerThread.sendLoPrioMessage(message)
        );
    }

    public int sendMessage(byte[] message, MessagePrio prio, int count)
    {
        // Returns 0 if at least one of the count sends was queued, otherwise -1. For example,
        // results 1, 0, 1 give 0, and a count of 0 gives -1.
        int totalResult = -1;
        for(int i = 0; i < count; i++)
        {
            int result = this.sendMessage(message, prio);
            if(result == 0)
            {
                totalResult = result;
            }
        }
        return totalResult;
    }

    public SerialWorker.SerialState getState()
    {
        return this.state;
    }

    public static enum MessagePrio
    {
        LO,
        HI;
    }

}
