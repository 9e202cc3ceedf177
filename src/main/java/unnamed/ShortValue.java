/*
 * Holds a two-byte value decoded from bytes 5 and 6 of the timer data, with INSTANCE starting at
 * 0.
 */
package unnamed;

public class ShortValue implements ProtocolCommand {

    static final ShortValue INSTANCE = new ShortValue((short)0);

    /**
     * Stored value
     */
    private short value;

    private ShortValue(short value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 10;
    }

    public short getValue() {
        return value;
    }

    static class ShortValueParser extends ByteDecoder {

        @Override
        public ShortValue parse(byte[] data) {
            // Offset 5, length 2; the value comes back as a signed short.
            byte[] duration = readBytes(data, 5, 2, GattCharacteristics.TIMER);
            return new ShortValue(ByteUtils.toShort(duration));
        }
    }
}
