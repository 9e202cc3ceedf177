/*
 * Protocol record of type 0x22 whose parser keeps byte 16 under mask 0x7F.
 */
package unnamed;

public class PressureRecord implements ProtocolCommand {
    static final PressureRecord INSTANCE = new PressureRecord((byte) 0);
    private final byte value;

    private PressureRecord(byte b) {
        this.value = b;
    }

    @Override
    public int getTypeId() {
        return 0x22;
    }

    /**
     * Whether the brush reports high pressure.
     */
    public boolean getValue() {
        // Any nonzero stored byte gives true; zero, as in INSTANCE, gives false.
        return value != 0;
    }

    static class PressureParser extends ByteDecoder {
        @Override
        public PressureRecord parse(byte[] bytes) {
            final byte[] valueBytes = extract(bytes, 16, 1, new byte[]{(byte) 0x7F});
            final byte b = ByteUtils.toByte(valueBytes);
            return new PressureRecord(b);
        }
    }
}
