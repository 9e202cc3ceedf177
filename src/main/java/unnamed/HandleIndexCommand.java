/*
 * Holds the one-byte handle index, with type id 4. Reading queues a GATT read of its
 * characteristic. Writing queues a one-byte write of value. The nested parser builds an instance
 * from the first byte of the data read back.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

/**
 * The handle index the brush keeps; 0 while none is assigned. Read from the brush, and written to
 * it when HandleManager assigns one.
 */
public class HandleIndexCommand implements IGattData.Readable, IGattData.Writable {

    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694596289049261L, -9076917696285889214L);

    private final byte value;

    HandleIndexCommand(byte value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 4;
    }

    public byte getValue() {
        return value;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> collector) {
        // The value is written as a single-byte array.
        collector.add(GattCommand.write(CHARACTERISTIC_UUID, new byte[]{value}));
    }

    static class HandleIndexParser extends ByteDecoder {
        @Override
        public HandleIndexCommand parse(byte[] data) {
            // Uses byte 0 only; the 0xff mask leaves it unchanged. The data must hold at least one
            // byte.
            return new HandleIndexCommand(ByteUtils.toByte(extract(data, 0, 1, BYTE_MASK)));
        }
    }
}
