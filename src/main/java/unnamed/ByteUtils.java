/*
 * Static helpers for the brush's byte layout, where multi-byte values store their least
 * significant byte first.
 */
package unnamed;

/**
 * Conversions between values and the brush's little-endian byte layout.
 */
final class ByteUtils {

    private ByteUtils() {}

    static byte toByte(byte[] bytes) {
        return bytes[0];
    }

    static short toShort(byte[] bytes) {
        // Masking with 0xff stops sign extension; {0x34, 0x12} gives 0x1234.
        return (short) ((bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
    }

    static int toInt(byte[] bytes) {
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    static byte[] fromShort(short value) {
        // Inverse of toShort: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    static byte[] fromInt(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static byte[] slice(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        // An offset or length outside bytes makes System.arraycopy throw.
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    /**
     * Reads count bits starting at bit first of the little-endian value held in bytes.
     */
    static int readBits(byte[] bytes, int first, int count) {
        int value = 0;
        // Walks from the last byte down so that bytes[0] ends in the lowest 8 bits; beyond four
        // bytes, the earliest-added high bytes are shifted out.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xff);
        }
        // For {(byte) 0xB0}, first 4, count 4: 0xB0 >>> 4 = 0xB, & 0xF = 11.
        return (value >>> first) & ((1 << count) - 1);
    }
}
