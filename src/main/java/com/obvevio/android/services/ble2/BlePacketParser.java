/*
 * Splits a BLE advertising scan record into its length-prefixed AD structures and turns them into
 * Packet objects keyed by their type byte. parse walks the structures in order, and Packet's
 * constructor decodes fields for manufacturer data (0xff) and TX power (0x0a). Manufacturer
 * structures are kept only when 24 bytes long with the 0x01/0x74 ID pair in either order, while
 * structures of every other type are kept as they are. Any failure yields an empty map.
 */
package com.obvevio.android.services.ble2;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import com.obvevio.android.logging.Logger;

public class BlePacketParser {
    private static final String TAG = "BlePacketParser";

    /**
     * Each structure is one length byte followed by that many bytes (type, then payload), so index
     * advances by length + 1, and a zero length ends the walk. A later structure with the same
     * type replaces the earlier one in the map. A read past the end of the array throws and is
     * caught below.
     */
    public static HashMap<Byte, Packet> parse(byte[] scanRecord) {
        try {
            HashMap<Byte, Packet> packets = new HashMap<>();

            for (int index = 0; index < scanRecord.length; ) {
                int length = scanRecord[index] & 0xFF;
                if (length == 0) break;


                // -1 is the signed byte value 0xff, the manufacturer-specific AD type.
                if (scanRecord[index + 1] == -1) {

                    if (length == 24 && (scanRecord[index + 2] == 0x01 && scanRecord[index + 3] == 0x74 || scanRecord[index + 2] == 0x74 && scanRecord[index + 3] == 0x01)) {
                        Byte b = scanRecord[index + 1];
                        // data starts with the type byte at index 0, so for length 24 it holds 24
                        // bytes and data[1..2] are the ID pair checked above.
                        Packet packet = new Packet(scanRecord[index + 1], Arrays.copyOfRange(scanRecord, index + 1, index + length + 1));
                        packets.put(b, packet);
                    }

                } else {
                    Byte b = scanRecord[index + 1];
                    Packet packet = new Packet(scanRecord[index + 1], Arrays.copyOfRange(scanRecord, index + 1, index + length + 1));
                    packets.put(b, packet);
                }

                index += length + 1;
            }

            return packets;
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Failed to parse BLE packet", e);
        }

        return new HashMap<>();
    }

    public static class Packet {
        private byte type;
        private byte[] data;

        private String hexId;
        private short major;
        private short minor;
        private byte flags;
        private byte[] uuid;

        private byte txPower;

        /**
         * For 0xff the indices count from the type byte at data[0]: data[3] is flags, data[4..19]
         * is the 16-byte uuid, data[20..21] give major (big-endian) and hexId, and data[22..23]
         * give minor (little-endian). For example, bytes 12 34 34 12 give major 0x1234, hexId
         * "1234" and minor 0x1234.
         */
        protected Packet(byte type, byte[] data) {
            this.type = type;
            this.data = data;

            if (type == (byte) 0xff) {
                major = ByteBuffer.wrap(data, 20, 2).getShort();
                hexId = String.format("%02X", data[20]) + String.format("%02X", data[21]);
                minor = Short.reverseBytes(ByteBuffer.wrap(data, 22, 2).getShort());
                flags = data[3];
                uuid = Arrays.copyOfRange(data, 4, 20);
            }

            // For TX power, data[1] is the first payload byte, read as a signed level.
            if (type == (byte) 0x0a) {
                txPower = data[1];
            }
        }

        public short getMinor() {
            return minor;
        }

        public String getHexId() {
            return hexId;
        }

        public byte getFlags() {
            return flags;
        }

        public byte[] getUuid() {
            return uuid;
        }
    }
}
