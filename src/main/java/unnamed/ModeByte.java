/*
 * Reads the mode byte at offset 1 of the state data and exposes it as a mode code.
 */
package unnamed;

class ModeByte implements ProtocolCommand, BrushModeCode {

    static final ModeByte INSTANCE = new ModeByte((byte)0);

    private final byte value;

    private ModeByte(byte value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 7;
    }

    @Override
    public int getCode() {
        // The byte is widened with its sign, so a raw 0xFF gives -1.
        return value;
    }

    static class ModeByteParser extends ByteDecoder {

        @Override
        public ModeByte parse(byte[] data) {
            byte[] modeByte = readBytes(data, 1, 1, GattCharacteristics.STATE);
            return new ModeByte(ByteUtils.toByte(modeByte));
        }
    }
}
