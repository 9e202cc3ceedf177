/*
 * Wraps a single protocol byte with type id 8; instances come only from the ZERO constant or from
 * Decoder, which takes one byte at offset 2.
 */
package unnamed;

public class ByteCommand implements ProtocolCommand {

    static final ByteCommand ZERO = new ByteCommand((byte) 0);

    private final byte value;

    private ByteCommand(byte aValue) {
        value = aValue;
    }

    @Override
    public int getTypeId() {
        return 8;
    }

    /**
     * Widens with sign, so byte 0xFF returns -1.
     */
    public int getValue() {
        return value;
    }

    static class Decoder extends ByteDecoder {

        public ByteCommand parse(byte[] data) {
            data = extract(data, 2, 1, SourceCommand.INSTANCE);
            return new ByteCommand(ByteUtils.toByte(data));
        }
    }
}
