/*
 * Holds one level byte decoded from the state data, with two parsers for records that store it at
 * offset 8 or at offset 0. Reading queues a single read of its characteristic, without enabling
 * notifications.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

public class ByteLevel implements ProtocolCommand, IGattData.Readable {

    static final ByteLevel INSTANCE = new ByteLevel();

    /**
     * Characteristic where to read data
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694647828656813L, -9076917696285889214L);

    /**
     * Level byte
     */
    private final byte level;

    /* package */ ByteLevel() {
        // The no-argument instance starts at -103 rather than 0, so INSTANCE reports that value
        // until a parser builds a new object.
        this((byte)-103);
    }

    /* package */ ByteLevel(byte level) {
        this.level = level;
    }

    @Override
    public int getTypeId() {
        return 14;
    }

    /**
     * Gets level byte
     */
    public byte getLevel() {
        return level;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
    }

    static class Offset8Parser extends ByteDecoder {
        @Override
        public ByteLevel parse(byte[] data) {

            // Reads one byte at offset 8; the byte stays signed, so raw values above 127 come back
            // negative.
            byte[] levelRaw = readBytes(data, 8, 1, GattCharacteristics.STATE);
            return new ByteLevel(ByteUtils.toByte(levelRaw));
        }

    }

    static class Offset0Parser extends ByteDecoder {

        @Override
        public ByteLevel parse(byte[] data) {
            byte[] levelRaw = readBytes(data, 0, 1, GattCharacteristics.STATE);
            return new ByteLevel(ByteUtils.toByte(levelRaw));
        }
    }

}
