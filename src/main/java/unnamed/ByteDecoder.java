package unnamed;

import java.util.UUID;

/**
 * Turns the bytes of a characteristic or an advertisement into one of the data classes.
 */
abstract class ByteDecoder {

    static final byte[] BYTE_MASK = {(byte) 0xff};
    static final byte[] SHORT_MASK = {(byte) 0xff, (byte) 0xff};
    static final byte[] BLOCK_MASK = mask(20);

    public abstract Object parse(byte[] data);

    /**
     * The bytes of the given characteristic's data at offset.
     */
    byte[] readBytes(byte[] data, int offset, int length, UUID characteristic) {
        return ByteUtils.slice(data, offset, length);
    }

    /**
     * The bytes at offset of a value of the given command's kind.
     */
    byte[] extract(byte[] data, int offset, int length, Command command) {
        return ByteUtils.slice(data, offset, length);
    }

    /**
     * The bytes at offset with the mask ANDed in; a mask shorter than length leaves the rest as
     * they are.
     */
    byte[] extract(byte[] data, int offset, int length, byte[] mask) {
        byte[] result = ByteUtils.slice(data, offset, length);
        for (int i = 0; i < mask.length && i < length; i++) {
            result[i] &= mask[i];
        }
        return result;
    }

    private static byte[] mask(int length) {
        byte[] mask = new byte[length];
        java.util.Arrays.fill(mask, (byte) 0xff);
        return mask;
    }
}
