/*
 * Builds outgoing XBee API frames and parses incoming ones. createXbeeMessage wraps a payload in a
 * broadcast transmit frame: template header, address and option, then length and checksum, then
 * escaping of reserved bytes. parseXBeeMessage first has createInitialValidMessage unescape and
 * validate a received frame. It then uses findIndexes to cut each STRT_PREFIX…STOP_SUFFIX span
 * into its own XBeeMessage copy. Failures are reported through the error field, not exceptions: 1
 * for framing or length, 2 for checksum, and -1 for an unknown frame type or missing markers.
 */
package bo;

import java.util.ArrayList;
import java.util.Arrays;

public final class XBeeMessageConverter {

    private static final byte TX16API_KEY = 0x01;
    private static final byte TX64API_KEY = 0x00;


    private static final byte RX16API_KEY = (byte) 0x81;
    private static final byte RX64API_KEY = (byte) 0x80;

    private static final byte START_KEY = 0x7E;

    private static final byte FRAME_ID_KEY = 0x00;
    private static final byte OPT_KEY = 0x01;

    private static final byte SS_PREFIX = 0x7D;
    /**
     * None of these bytes may appear raw after the start byte; each is sent as SS_PREFIX followed
     * by the byte XORed with 0x20.
     */
    private static final byte[] SS = new byte[]{SS_PREFIX, (byte) 0x11, (byte) 0x13, START_KEY};

    private static final byte[] STRT_PREFIX = new byte[]{(byte) 0x53, (byte) 0x54, (byte) 0x52, (byte) 0x54};
    private static final byte[] STOP_SUFFIX = new byte[]{(byte) 0x53, (byte) 0x54, (byte) 0x4F, (byte) 0x50};


    //----------------------------------------
    public static XBeeMessage createXbeeMessage(byte[] data) {
        XBeeMessage xbeeMessage = new XBeeMessage();

        ArrayList<Byte> newMessage = createTemplate(TX16API_KEY); //Create 16bit xbee message
        xbeeMessage.apiKey = TX16API_KEY;

        newMessage.add((byte) 0xFF); //ADd 16bit address, BroadCast
        newMessage.add((byte) 0xFF);

        xbeeMessage.opt = OPT_KEY;
        newMessage.add(OPT_KEY);
        for (byte b : data) {
            newMessage.add(b);
        }

        // Order matters: the checksum is taken over unescaped bytes, and escaping comes last so
        // the length and checksum bytes get escaped too. Example with data {0x41}: the frame 7E 00
        // 00 01 00 FF FF 01 41 gets length 6 and checksum 0xBE.
        newMessage = addSizeAndCRC(newMessage);
        newMessage = addSSymbols(newMessage);

        Byte[] message = newMessage.toArray(new Byte[newMessage.size()]);

        // The boxed list is unboxed into the primitive array that is stored as the outgoing frame.
        xbeeMessage.rawXbeeData = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            xbeeMessage.rawXbeeData[i] = message[i];
        }
        xbeeMessage.error = 0;
        return xbeeMessage;
    }

    public static XBeeMessage[] parseXBeeMessage(byte[] xbeeData) {
        // On an error the method returns a single-element array holding the failed message, so
        // callers always get at least one element.
        XBeeMessage xbeeMessage = createInitialValidMessage(xbeeData);
        XBeeMessage[] xbeeMessages = new XBeeMessage[]{xbeeMessage};
        if (xbeeMessage.error != 0) {
            return xbeeMessages;
        }
        int dataFirstIndex = xbeeMessage.getDataFirstIndex();
        // The payload length excludes the trailing checksum byte. It must exceed both markers
        // combined, so at least 9 bytes are needed.
        int dataSize = xbeeMessage.rawXbeeData.length - dataFirstIndex - 1;
        if (dataSize < (STOP_SUFFIX.length + STRT_PREFIX.length + 1)) {
            xbeeMessage.error = -1;
            return xbeeMessages;
        }

        // Starts are reported just past STRT_PREFIX and stops at the first byte of STOP_SUFFIX, so
        // the slice between them holds only the enclosed bytes.
        int[] startIndexes = findIndexes(xbeeMessage.rawXbeeData, STRT_PREFIX, true);
        int[] stopIndexes = findIndexes(xbeeMessage.rawXbeeData, STOP_SUFFIX, false);

        // Unpaired markers are dropped: with 2 starts and 1 stop, only one sub-message is made.
        int subPackages = Math.min(startIndexes.length, stopIndexes.length);
        if (subPackages == 0) {
            xbeeMessage.error = -1;
            return xbeeMessages;
        }
        xbeeMessages = new XBeeMessage[subPackages];
        int stopIndex;
        for (int i = 0; i < subPackages; i++) {
            XBeeMessage newMessage = xbeeMessage.copy();
            stopIndex = -1;
            // Each start is paired with the first stop after it; if none follows, rawDeviceData
            // stays empty in that copy.
            for (int j = 0; j < stopIndexes.length; j++) {
                if (stopIndexes[j] > startIndexes[i]) {
                    stopIndex = stopIndexes[j];
                    break;
                }
            }
            if (stopIndex != -1) {
                // The end index of copyOfRange is exclusive, so STOP_SUFFIX itself is left out.
                newMessage.rawDeviceData = Arrays.copyOfRange(newMessage.rawXbeeData, startIndexes[i], stopIndex);
            }
            xbeeMessages[i] = newMessage;
        }
        return xbeeMessages;
    }
    //----------------------------------------

    private static ArrayList<Byte> createTemplate(byte apiKey) {
        ArrayList<Byte> newMessage = new ArrayList<>();
        newMessage.add(START_KEY);
        newMessage.add((byte) 0x00);
        newMessage.add((byte) 0x00);

        newMessage.add(apiKey);
        newMessage.add(FRAME_ID_KEY);
        return newMessage;
    }

    private static ArrayList<Byte> addSizeAndCRC(ArrayList<Byte> input) {
        // The length counts everything after the two length bytes, excluding the checksum that is
        // not yet appended. It is written big-endian into indexes 1 and 2.
        int size = input.size() - 3;
        input.set(2, (byte) (size & 0xff));
        input.set(1, (byte) ((size >> 8) & 0xff));

        byte crc8 = 0;
        // The sum wraps in a byte, so only its low 8 bits count, and the checksum is 0xFF minus
        // that sum.
        for (int i = 3; i < input.size(); i++) {
            crc8 += input.get(i);
        }
        crc8 = (byte) (0xff - crc8);
        input.add(crc8);
        return input;
    }

    private static ArrayList<Byte> addSSymbols(ArrayList<Byte> input) {
        for (int i = 0; i < SS.length; i++) {
            // The loop starts at 1 so the start delimiter stays raw. After an insert at j, the
            // converted byte moves to j+1 and is skipped. Because 0x7D is handled first, prefixes
            // inserted for later symbols are not escaped again.
            for (int j = 1; j < input.size(); j++) {
                if (input.get(j) == SS[i]) {
                    input.set(j, convertByte(input.get(j)));
                    input.add(j, SS_PREFIX);
                }
            }
        }
        return input;
    }

    private static byte convertByte(byte in) {
        // XOR with 0x20 is its own inverse, so the same call escapes and unescapes; for example,
        // 0x7E becomes 0x5E and back.
        return (byte) (in ^ (byte) 0x20);
    }

    private static int dataCountForCommand(byte command) {
        switch (command) {

            case (byte) 0xA0:
                return 12;
            case (byte) 0xAA:
                return 20;

            case 0x18:
                return 4;
            case 0x1E:
                return 12;
            case 0x1F:
                return 12;
            case 0x20:
                return 12;
            case 0x1A:
            case 0x1B:
            case 0x1C:
                return 19;


            default:
                return 0;
        }
    }

    //Validations of message
    //----------------------------------------
    private static XBeeMessage createInitialValidMessage(byte[] xbeeData) {

        XBeeMessage xbeeMessage = new XBeeMessage();

        ArrayList<Byte> message = new ArrayList<>();
        for (byte b : xbeeData) {
            message.add(b);
        }

        // A frame needs at least the start byte, two length bytes and one more byte before
        // anything can be read.
        if (message.size() < 4 || message.get(0) != START_KEY) {
            xbeeMessage.error = 1;
            return xbeeMessage;
        }
        //Remove escape bytes
        for (int i = 1; i < message.size(); i++) {
            if (message.get(i) == SS_PREFIX) {
                // After the prefix is removed, the next byte shifts into position i and is
                // restored, and i++ then skips it. A prefix as the last byte has nothing to
                // restore, so the frame is rejected.
                message.remove(i);
                if (message.size() == i) {
                    xbeeMessage.error = 1;
                    return xbeeMessage;
                } else {
                    message.set(i, convertByte(message.get(i)));
                }
            }
        }

        // The length is big-endian. A full frame is that length plus the start byte, two length
        // bytes and the checksum, so fewer bytes means a truncated frame, and extra trailing bytes
        // are trimmed off.
        int size = ((message.get(1) & 0xFF) << 8) + (message.get(2) & 0xFF);
        if (message.size() < size + 4) {
            xbeeMessage.error = 1;
            return xbeeMessage;
        }

        while (message.size() > size + 4) {
            message.remove(message.size() - 1);
        }

        Byte[] byteMessage = message.toArray(new Byte[message.size()]);

        xbeeMessage.rawXbeeData = new byte[byteMessage.length];
        for (int i = 0; i < byteMessage.length; i++) {
            xbeeMessage.rawXbeeData[i] = byteMessage[i];
        }

        //Validate CRC
        byte crc8 = 0;
        // The checksum covers from the frame type up to, but not including, the last byte,
        // matching addSizeAndCRC.
        for (int i = 3; i < xbeeMessage.rawXbeeData.length - 1; i++) {
            crc8 += xbeeMessage.rawXbeeData[i];
        }
        crc8 = (byte) (0xff - crc8);

        if (crc8 != xbeeMessage.rawXbeeData[xbeeMessage.rawXbeeData.length - 1]) {
            xbeeMessage.error = 2;
            return xbeeMessage;
        }

        xbeeMessage.apiKey = xbeeMessage.rawXbeeData[3];

        // Only the two receive types are accepted, and rssi and opt sit just before the payload at
        // the offsets getDataFirstIndex assumes. Any other type gets error -1 but keeps its
        // rawXbeeData.
        switch (xbeeMessage.apiKey) {
            case RX16API_KEY:
                if (xbeeMessage.rawXbeeData.length < xbeeMessage.getMinSize()) {
                    xbeeMessage.error = 1;
                    return xbeeMessage;
                }
                xbeeMessage.rssi = xbeeMessage.rawXbeeData[6];
                xbeeMessage.opt = xbeeMessage.rawXbeeData[7];

                break;

            case RX64API_KEY:
                if (xbeeMessage.rawXbeeData.length < xbeeMessage.getMinSize()) {
                    xbeeMessage.error = 1;
                    return xbeeMessage;
                }
                xbeeMessage.rssi = xbeeMessage.rawXbeeData[12];
                xbeeMessage.opt = xbeeMessage.rawXbeeData[13];

                break;
            default:
                xbeeMessage.error = -1;
        }
        return xbeeMessage;
    }

    private static int[] findIndexes(byte[] src, byte[] sequence, boolean shouldReturnNextIndex) {
        // When the source is shorter than the pattern, the result is empty. Otherwise every start
        // position is checked, including overlapping matches, since i moves by one.
        if (src.length < sequence.length) {
            return new int[0];
        }
        int[] indexes = new int[0];
        int maxCheckLength = src.length - sequence.length + 1;
        int[] newIndexes;
        boolean isOk;

        for (int i = 0; i < maxCheckLength; i++) {
            isOk = true;
            for (int j = 0; j < sequence.length; j++) {
                if (src[i + j] != sequence[j]) {
                    isOk = false;
                    break;
                }
            }
            if (isOk) {
                // The array grows by one on each match, keeping the earlier positions in order.
                newIndexes = new int[(indexes.length + 1)];
                int j;
                for (j = 0; j < indexes.length; j++) {
                    newIndexes[j] = indexes[j];
                }
                // With shouldReturnNextIndex set, a match at 10 of a 4-byte sequence records 14;
                // without it, the match records 10.
                newIndexes[j] = shouldReturnNextIndex ? i + sequence.length : i;
                indexes = newIndexes;
            }
        }

        return indexes;
    }

}
