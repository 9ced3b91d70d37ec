/*
 * Builds the byte frames sent to targets and trucks. Each public method fills a command-specific
 * data block, then passes it through the same steps in a fixed order. createTemplate lays out the
 * frame, and setAdress and setCommand write the header into that array in place. setCRC must run
 * last, because its checksum covers the address, command and data bytes already written.
 * Multi-byte numbers go out little-endian, lowest byte first.
 */
package bo;

import polygon.Settings;

public class LLRequestBuilder {
    public static byte[] START = {0x53, 0x54, 0x52, 0x54};
    public static byte[] STOP = {0x53, 0x54, 0x4F, 0x50};

    public static byte[] getAvailableTargetsAndTrucks() {
        byte[] data = new byte[4];
        // The key is sent as four bytes, lowest first: 0x01020304 becomes 04 03 02 01.
        int sKey = Settings.getInstance().getSKey();
        data[0] = (byte) sKey;
        data[1] = (byte) (sKey >> 8);
        data[2] = (byte) (sKey >> 16);
        data[3] = (byte) (sKey >> 24);

        byte[] request = createTemplate(data);
        // This request goes to address 0xFFFF, not to the address of one device.
        request = setAdress(0xFFFF, request);
        request = setCommand((byte) 0x05, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] setConfigForTarget(int adress, int macH, int macL, DeviceConfiguration configuration, byte imitationMode, int timeUnitlOff) {
        byte[] data = new byte[15];
        // macH fills bytes 0–3 and macL fills bytes 4–7, each lowest byte first.
        data[0] = (byte) macH;
        data[1] = (byte) (macH >> 8);
        data[2] = (byte) (macH >> 16);
        data[3] = (byte) (macH >> 24);

        data[4] = (byte) macL;
        data[5] = (byte) (macL >> 8);
        data[6] = (byte) (macL >> 16);
        data[7] = (byte) (macL >> 24);

        data[8] = configuration.line;
        data[9] = configuration.channel;

        // low 5 bits carry the mode, high bits are set for disabled options
        byte newmode = (byte) (0x1F & imitationMode);
        // Example: imitationMode 0x23 is masked to 0x03. With the internal sensor disabled and the
        // other two options on, the result is 0x43.
        if(!configuration.isInternalSensorEnabled)
            newmode = (byte) (0x40 | newmode);
        if(!configuration.isTruckControlEnabled)
            newmode = (byte) (0x20 | newmode);
        if(!configuration.isShowUntilHit)
            newmode = (byte) (0x80 | newmode);
        data[10] = newmode;

        // showTime and timeUnitlOff are cut to their low 16 bits and sent lowest byte first, so
        // 300 becomes 2C 01.
        data[11] = (byte)configuration.showTime;
        data[12] = (byte)(configuration.showTime >> 8);
        data[13] = (byte)timeUnitlOff;
        data[14] = (byte)(timeUnitlOff >> 8);

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        request = setCommand((byte) 0x08, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] getConfigForTargetAndTruck(int adress) {
        byte[] data = new byte[0];

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        request = setCommand((byte) 0x01, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] setTargetMode(byte adr, byte line, FireMode fireMode, int timeUntilOff)
    {
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);

        byte[] data = new byte[3];
        // adr is a signed byte, so getValue receives false only when adr is 0xFF, which reads as
        // -1.
        data[0] = fireMode.getValue(adr != -1);
        data[1] =  (byte) timeUntilOff;
        data[2] =  (byte) (timeUntilOff >> 8);

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        request = setCommand((byte) (0x03), request);
        request = setCRC(request);

        return request;

    }

    public static byte[] setHiding(byte adr, byte line)
    {
        byte[] data = new byte[0];
        byte[] request = createTemplate(data);
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);

        request = setAdress(adress, request);
        request = setCommand((byte) 0x02, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] setConfigForTruck(int adress, int macH, int macL, DeviceConfiguration configuration) {
        byte[] data = new byte[10];
        data[0] = (byte) macH;
        data[1] = (byte) (macH >> 8);
        data[2] = (byte) (macH >> 16);
        data[3] = (byte) (macH >> 24);

        data[4] = (byte) macL;
        data[5] = (byte) (macL >> 8);
        data[6] = (byte) (macL >> 16);
        data[7] = (byte) (macL >> 24);

        data[8] = configuration.line;
        data[9] = configuration.channel;

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        request = setCommand((byte) 0x06, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] setMoveTruck(byte adr, byte line, MoveType moveType) {
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);
        byte[] data = new byte[0];

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        // The command byte comes from moveType, and the frame carries no data.
        request = setCommand(moveType.getValue(), request);
        request = setCRC(request);
        return request;
    }

    public static byte[] setSpeedTruck(byte adr, DeviceConfiguration configuration) {
        // The line comes from configuration, not from a parameter.
        int adress = ((configuration.line & 0xFF) << 8) | (adr & 0xFF);
        byte[] data = new byte[1];
        data[0] = configuration.speed;

        byte[] request = createTemplate(data);
        request = setAdress(adress, request);
        request = setCommand((byte) 0xBE, request);
        request = setCRC(request);

        return request;
    }

    public static byte[] setDisable(byte adr, byte line, int timeUntilOff) {
        byte[] data = new byte[2];
        data[0] = (byte) timeUntilOff;
        data[1] = (byte) (timeUntilOff >> 8);

        byte[] request = createTemplate(data);
        int adress = ((line & 0xFF) << 8) | (adr & 0xFF);
        request = setAdress(adress, request);
        request = setCommand((byte) 0x04, request);
        request = setCRC(request);
        return request;
    }

    /**
     * Writes the address lowest byte first into bytes 4–5 of src itself and returns that same
     * array. Only the low 16 bits are kept.
     */
    private static byte[] setAdress(int adress, byte[] src) {
        if (src.length < 6)
            return src;

        src[4] = (byte) adress;
        src[5] = (byte) (adress >> 8);
        return src;
    }

    private static byte[] setCommand(byte command, byte[] src) {
        if (src.length < 7)
            return src;

        src[6] = command;
        return src;
    }

    // frame: START(4), address(2), command(1), data, CRC(1), STOP(4)
    private static byte[] createTemplate(byte[] data) {
        // Twelve bytes of framing: 4 for START, 2 for the address, 1 for the command, 1 for the
        // CRC and 4 for STOP. Data starts at index 7, so an empty data block gives a 12-byte
        // frame.
        byte[] template = new byte[data.length + 12];
        System.arraycopy(START, 0, template, 0, START.length);
        System.arraycopy(data, 0, template, 7, data.length);
        System.arraycopy(STOP, 0, template, template.length - STOP.length, STOP.length);

        return template;
    }

    private static byte[] setCRC(byte[] src) {
        // The CRC byte sits just before STOP, after the address, command and data.
        int crcPosition = src.length - STOP.length - 1;

        if (src.length <= crcPosition)
            return src;

        int summ = 0;
        // The bytes are added as signed values, but only the low 8 bits of the sum are used, so
        // the result matches an unsigned sum.
        for (int i = START.length; i < crcPosition; i++)
            summ += src[i];

        // This makes the covered bytes plus the CRC add up to 0 mod 256. Example: address bytes 02
        // 01, command 02 and no data sum to 5, so the CRC is 251 (0xFB). A sum of 0 gives 256,
        // which the cast turns into 0.
        src[crcPosition] = (byte) (256 - (summ & 0xFF));
        return src;
    }
}
