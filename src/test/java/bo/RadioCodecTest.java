/*
 * Checks byte for byte the request packets that LLRequestBuilder builds and the XBee API frames
 * that XBeeMessageConverter writes and parses. Packets run from STRT to STOP with an address, a
 * command, data and a checksum. Frames wrap them with start byte 7E, a length, escaping of
 * reserved bytes and a frame checksum. The rx16 and sum helpers build received frames and check
 * checksums independently of the code under test.
 */
package bo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static polygon.Fx.bytes;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import polygon.Settings;

// The packets and frames that every radio job rests on: LLRequestBuilder and XBeeMessageConverter
class RadioCodecTest {

    /**
     * ASCII codes of the letters named, which spell the STRT and STOP markers around every packet.
     */
    private static final int S = 0x53, T = 0x54, R = 0x52, O = 0x4F, P = 0x50;

    @Test
    void requestsCarryAddressCommandDataAndChecksum() {
        int key = Settings.getInstance().getSKey();
        byte[] discovery = LLRequestBuilder.getAvailableTargetsAndTrucks();
        // The discovery request goes to address FF FF with command 05, followed by the settings
        // key low byte first.
        assertArrayEquals(bytes(S, T, R, T, 0xFF, 0xFF, 0x05, key, key >> 8, key >> 16, key >> 24), Arrays.copyOf(discovery, 11));
        // Address, command, data and checksum add up to 0 modulo 256, which puts the checksum just
        // before the four STOP bytes; for the speed packet below, 05+03+BE+07+33 = 100.
        assertEquals(0, sum(discovery, 4, discovery.length - 4) & 0xFF);
        assertArrayEquals(bytes(S, T, O, P), Arrays.copyOfRange(discovery, 12, 16));

        DeviceConfiguration configuration = new DeviceConfiguration((byte) 0x0C, (byte) 3, (byte) 1);
        configuration.isInternalSensorEnabled = true;
        configuration.showTime = 0x0102;
        byte[] target = LLRequestBuilder.setConfigForTarget(5, 0x0013A200, 0x41000001, configuration, (byte) 3, 0x0304);
        // The address 5 takes two bytes (05 00), and macH 0013A200 and macL 41000001 are written
        // low byte first (00 A2 13 00, 01 00 00 41), as are showTime 0102 and the last argument
        // 0304.
        assertArrayEquals(bytes(S, T, R, T, 0x05, 0x00, 0x08, 0x00, 0xA2, 0x13, 0x00, 0x01, 0x00, 0x00, 0x41,
                0x03, 0x0C, 0xA3, 0x02, 0x01, 0x04, 0x03), Arrays.copyOf(target, 22));
        assertEquals(0, sum(target, 4, target.length - 4) & 0xFF);

        configuration.speed = 7;
        assertArrayEquals(bytes(S, T, R, T, 0x05, 0x03, 0xBE, 0x07, 0x33, S, T, O, P), LLRequestBuilder.setSpeedTruck((byte) 5, configuration));

        // a line's targets (address FF) are sent the group code of the mode, one target its own code
        assertEquals(0x30, LLRequestBuilder.setTargetMode((byte) -1, (byte) 2, FireMode.CANNON, 20)[7]);
        assertEquals(0x03, LLRequestBuilder.setTargetMode((byte) 5, (byte) 2, FireMode.CANNON, 20)[7]);
    }

    @Test
    void outgoingFramesAreEscapedAndCheckedAndReadBack() {
        // Each of 7E, 11, 7D and 13 must be escaped as 7D followed by the byte XOR 20, so 7E
        // becomes 7D 5E. The length 0A still counts five header bytes plus the five unescaped
        // packet bytes, and C0 is FF minus 3F, the low byte of the unescaped sum 33F.
        byte[] packet = bytes(0x7E, 0x11, 0x7D, 0x13, 0x20);
        byte[] frame = XBeeMessageConverter.createXbeeMessage(packet).rawXbeeData;
        // 7E, length 10, TX16, frame id, broadcast, options, packet, checksum
        assertArrayEquals(bytes(0x7E, 0x00, 0x0A, 0x01, 0x00, 0xFF, 0xFF, 0x01,
                0x7D, 0x5E, 0x7D, 0x31, 0x7D, 0x5D, 0x7D, 0x33, 0x20, 0xC0), frame);
        XBeeMessage back = XBeeMessageConverter.parseXBeeMessage(frame)[0];
        assertEquals(-1, back.error); // not a received frame
        // Parsing undoes the escaping, so the raw frame read back holds the original packet bytes.
        assertArrayEquals(bytes(0x7E, 0x00, 0x0A, 0x01, 0x00, 0xFF, 0xFF, 0x01, 0x7E, 0x11, 0x7D, 0x13, 0x20, 0xC0), back.rawXbeeData);
    }

    @Test
    void receivedFrameYieldsEachPacketAndItsSignal() {
        byte[] frame = rx16(bytes(S, T, R, T, 0x01, 0x00, 0x18, S, T, O, P, S, T, R, T, 0x02, 0x00, 0x7D, 0x31, S, T, O, P));
        XBeeMessage[] messages = XBeeMessageConverter.parseXBeeMessage(frame);
        // Each STRT..STOP pair in the data gives one message, and the escaped 7D 31 of the second
        // one comes out as 11.
        assertEquals(2, messages.length);
        assertEquals(0, messages[0].error);
        assertEquals(0x28, messages[0].rssi);
        assertArrayEquals(bytes(0x01, 0x00, 0x18), messages[0].rawDeviceData);
        assertArrayEquals(bytes(0x02, 0x00, 0x11), messages[1].rawDeviceData);

        // RX64: API id, 64-bit source address, RSSI, options, data, checksum
        byte[] rx64 = bytes(0x7E, 0x00, 0x16, 0x80, 0x00, 0x13, 0xA2, 0x00, 0x41, 0x00, 0x00, 0x01, 0x28, 0x02,
                S, T, R, T, 0x01, 0x00, 0x18, S, T, O, P, 0);
        rx64[rx64.length - 1] = (byte) (0xFF - (sum(rx64, 3, rx64.length - 1) & 0xFF));
        XBeeMessage message = XBeeMessageConverter.parseXBeeMessage(rx64)[0];
        assertEquals(0x28, message.rssi);
        assertEquals(0x02, message.opt);
        assertArrayEquals(bytes(0x01, 0x00, 0x18), message.rawDeviceData);
    }

    @Test
    void shortFramesBadChecksumsAndFramesWithoutPacketsAreReported() {
        byte[] frame = rx16(bytes(S, T, R, T, 0x01, 0x00, 0x18, S, T, O, P));
        assertEquals(1, XBeeMessageConverter.parseXBeeMessage(Arrays.copyOf(frame, 3))[0].error);
        // Cutting off the last two bytes leaves the frame shorter than its length field says,
        // which gets the same code 1 as the 3-byte frame.
        assertEquals(1, XBeeMessageConverter.parseXBeeMessage(Arrays.copyOf(frame, frame.length - 2))[0].error);
        frame[frame.length - 1]++;
        // Only the checksum byte changed, so code 2 marks a checksum mismatch.
        assertEquals(2, XBeeMessageConverter.parseXBeeMessage(frame)[0].error);
        // A frame that is otherwise valid but holds no STRT..STOP packet gets -1, the same code as
        // a transmit frame.
        assertEquals(-1, XBeeMessageConverter.parseXBeeMessage(rx16(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)))[0].error);
    }

    // an RX16 frame from address 0001, RSSI 0x28 (escaped data given as it is sent)
    private static byte[] rx16(byte[] escapedData) {
        // The length field counts data bytes after unescaping, so each 7D escape byte is
        // subtracted from it.
        int escapes = 0;
        for (byte b : escapedData) {
            escapes += b == 0x7D ? 1 : 0;
        }
        // Nine bytes surround the data: start, two length bytes, API id 81, two address bytes,
        // RSSI, options and the checksum; frame[1], frame[4] and frame[7] stay 0.
        byte[] frame = new byte[escapedData.length + 9];
        frame[0] = 0x7E;
        frame[2] = (byte) (escapedData.length - escapes + 5);
        frame[3] = (byte) 0x81;
        frame[5] = 0x01;
        frame[6] = 0x28;
        System.arraycopy(escapedData, 0, frame, 8, escapedData.length);
        // The checksum covers API id, address, RSSI, options and the unescaped data; ++i consumes
        // the byte after 7D, so 7D 31 adds 11.
        int sum = 0x81 + 0x01 + 0x28;
        for (int i = 0; i < escapedData.length; i++) {
            sum += escapedData[i] == 0x7D ? (escapedData[++i] ^ 0x20) : escapedData[i];
        }
        frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
        return frame;
    }

    /**
     * Adds signed bytes; callers keep only the low byte, which equals that of an unsigned sum.
     */
    private static int sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return sum;
    }
}
