/*
 * Protocol record of type 12 whose parser reads byte 7 and whose value selects an interval length.
 */
package unnamed;

public class TimerRecord implements ProtocolCommand {
    static final TimerRecord INSTANCE = new TimerRecord(0);
    private final int value;

    TimerRecord(int value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 12;
    }

    public int getValue() {
        return value;
    }

    int getIntervalSeconds() {
        // Values 0 and 1 and any unlisted value give 20 seconds; 2 and 3 give 30.
        switch (value) {
            default:
            case 0:
                return 20;
            case 1:
                return 20;
            case 2:
            case 3:
                return 30;
        }
    }

    static class TimerParser extends ByteDecoder {
        @Override
        public TimerRecord parse(byte[] bytes) {
            final byte[] valueBytes = extract(bytes, 7, 1, GattCharacteristics.SINGLE_BYTE_MASK);
            // The byte is sign-extended, so a raw 0xFF stores -1 and maps to 20 seconds.
            final int value = ByteUtils.toByte(valueBytes);
            return new TimerRecord(value);
        }
    }

}
