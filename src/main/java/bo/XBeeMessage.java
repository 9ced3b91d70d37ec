/*
 * Holds one XBee API frame together with what was read from it, and gives the per-frame-type
 * offsets used to read it. The converter fills these fields, and error 0 means the frame was
 * accepted.
 */
package bo;

public final class XBeeMessage {
    public byte[] rawXbeeData = new byte[0];
    public byte[] rawDeviceData = new byte[0];
    public byte rssi = 0;
    public byte opt = 0;
    public byte apiKey = 0;
    public int error = 0;


    /**
     * For 0x81 the payload starts at index 8, and the checksum adds one byte, so the minimum is 9.
     */
    public int getMinSize() {
        switch (this.apiKey) {
            case (byte) 0x81: // RX 16-bit
                return 9;

            case (byte) 0x80: // RX 64-bit
                return 15;

            default:
                return 5;

        }
    }

    public int getDataFirstIndex() {
        switch (this.apiKey) {
            case (byte) 0x81: // RX 16-bit
                return 8;

            case (byte) 0x80: // RX 64-bit
                return 14;

            default:
                return 5;

        }
    }

    /**
     * The copy shares the same rawXbeeData and rawDeviceData arrays with the original.
     */
    public XBeeMessage copy() {
        XBeeMessage newMessage = new XBeeMessage();
        newMessage.apiKey = this.apiKey;
        newMessage.rawXbeeData = this.rawXbeeData;
        newMessage.rawDeviceData = this.rawDeviceData;
        newMessage.rssi = this.rssi;
        newMessage.opt = this.opt;
        newMessage.error = this.error;
        return newMessage;
    }
}
