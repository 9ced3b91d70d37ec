package polygon;

import bo.XBeeMessage;

/**
 * Интерфейс, для получения данных с последовательного порта
 * @see SerialService
 */
public interface SerialServiceListener
{
    public void serialServiceDidReceiveMessage(XBeeMessage message);
    public void serialServiceDidChangeState(SerialWorker.SerialState state);
}
