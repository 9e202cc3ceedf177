/*
 * Readable and writable record of type 0x1D holding up to eight 16-bit values. Writing emits a
 * two-byte setting and then a 16-byte block with the values packed two bytes each and zero-padded.
 * ProgramParser reads eight shorts back from offsets 0 to 14.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class ProgramRecord implements IGattData.Readable, IGattData.Writable {
    static final UUID UUID_PROGRAM = new UUID(-6849694493209834157L, -9076917696285889214L);
    static final ProgramRecord INSTANCE = new ProgramRecord();
    private final short[] values;

    ProgramRecord() {
        this(new short[0]);
    }

    ProgramRecord(short... values) {
        this.values = values;
    }

    @Override
    public int getTypeId() {
        return 0x1D;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        cmds.add(GattCommand.read(UUID_PROGRAM));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> list) {
        final int size = values.length;
        // With no values, as in INSTANCE, nothing is queued, not even the setting.
        if (size < 1) {
            return;
        }
        new BytePairSetting((byte) 0x37, (byte) 0x2A).getWriteCommands(list);
        // create data array.
        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0);
        // put values into data as bytes.
        for (int i = 0; i < size; i++) {
            byte[] vbytes = ByteUtils.fromShort(values[i]);
            data[i * 2] = vbytes[0];
            data[i * 2 + 1] = vbytes[1];
        }
        // finally write the bytes
        list.add(GattCommand.write(UUID_PROGRAM, data));
    }

    static class ProgramParser extends ByteDecoder {
        @Override
        public ProgramRecord parse(byte[] bytes) {
            final short[] values = new short[8];
            for (int i = 0; i < values.length; i++) {
                final byte[] valueBytes = extract(bytes, i * 2, 2, SHORT_MASK);
                values[i] = ByteUtils.toShort(valueBytes);
            }
            return new ProgramRecord(values);
        }
    }
}
