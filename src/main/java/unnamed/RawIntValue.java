/*
 * Wraps a four-byte integer decoded from the start of the parameter data. Reading queues a read of
 * its characteristic plus enabling notifications on it.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

class RawIntValue implements IGattData.Readable {

    static final RawIntValue INSTANCE = new RawIntValue();

    /**
     * Characteristic where to read data
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694630648787629L, -9076917696285889214L);

    /**
     * Zero in INSTANCE; only the parser sets other values.
     */
    private final int value;

    RawIntValue() {
        this(0);
    }

    private RawIntValue(int value) {
        this.value = value;
    }

    @Override
    public int getTypeId() {
        return 18;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
        collector.add(GattCommand.enableNotifications(CHARACTERISTIC_UUID));
    }

    static class RawIntParser extends ByteDecoder {
        @Override
        public RawIntValue parse(byte[] data) {
            byte[] intRaw = readBytes(data, 0, 4, GattCharacteristics.PARAMETER);

            return new RawIntValue(ByteUtils.toInt(intRaw));
        }
    }

}
