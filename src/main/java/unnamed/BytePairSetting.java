/*
 * Carries a two-byte setting that can be written to the brush as one two-byte value, or read back
 * with notifications enabled. BrushCycle builds one to write before reading a cycle record.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

class BytePairSetting implements IGattData.Readable, IGattData.Writable {

    /**
     * Characteristic where to read/write data from/to
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694514684670637L, -9076917696285889214L);

    static final BytePairSetting DEFAULT = new BytePairSetting((byte)0, (byte)0);

    /**
     * First byte in setting
     */
    private byte firstByte;

    /**
     * Second byte in setting
     */
    private byte secondByte;

    /* package */ BytePairSetting(byte fByte, byte secondByte) {
        this.firstByte = fByte;
        this.secondByte = secondByte;
    }

    /* package */ BytePairSetting() {}

    @Override
    public int getTypeId() {
        return 2;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
        collector.add(GattCommand.enableNotifications(CHARACTERISTIC_UUID));
    }

    @Override
    public void getWriteCommands(List<GattCommand> collector) {
        // The first byte goes first in the payload, so new BytePairSetting(2, 3) writes {2, 3}.
        collector.add(GattCommand.write(CHARACTERISTIC_UUID, new byte[]{firstByte, secondByte}));
    }

    static class BytePairParser extends ByteDecoder {

        @Override
        public BytePairSetting parse(byte[] data) {
            byte[] firstByteRaw  = readBytes(data, 0, 1, CHARACTERISTIC_UUID);
            // Only the first byte of the read value is kept and the second is set to 0, so a
            // parsed setting written back would send 0 as its second byte.
            return new BytePairSetting(ByteUtils.toByte(firstByteRaw), (byte)0);
        }
    }
}
