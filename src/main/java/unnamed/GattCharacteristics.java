package unnamed;

import java.util.UUID;

/**
 * Characteristics and masks the decoders name.
 */
final class GattCharacteristics {

    static final UUID STATE = BrushStatus.CHARACTERISTIC_UUID;
    static final UUID PARAMETER = RawIntValue.CHARACTERISTIC_UUID;
    static final UUID TIMER = BrushingTimeData.CHARACTERISTIC_UUID;
    static final UUID CYCLE = BrushCycle.CHARACTERISTIC_UUID;

    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final byte[] SINGLE_BYTE_MASK = ByteDecoder.BYTE_MASK;
    static final byte[] FOUR_BYTE_MASK = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    private GattCharacteristics() {}
}
