/*
 * Protocol record of type 0x23 whose parser reads one byte at offset 17 and keeps only its low
 * three bits.
 */
package unnamed;

class CounterRecord implements ProtocolCommand {
    static final CounterRecord INSTANCE = new CounterRecord((byte) 0);
    private final byte value;

    private CounterRecord(byte b) {
        this.value = b;
    }

    @Override
    public int getTypeId() {
        return 0x23;
    }

    static class CounterParser extends ByteDecoder {
        @Override
        public CounterRecord parse(byte[] bytes) {
            final byte[] valueBytes = extract(bytes, 17, 1, BYTE_MASK);
            final byte b = ByteUtils.toByte(valueBytes);
            // Masking with 0x7 bounds the value to 0..7; a raw 0x2D, for example, becomes 5.
            return new CounterRecord((byte) (b & 0x7));
        }
    }
}
