/*
 * Readable and writable record of type 0x19 holding a signed count of seconds from the reference
 * instant built in the long constructor. Reading first queues a two-byte setting and then reads
 * UUID_TIME. Writing queues a different setting followed by the four bytes of the count, and
 * TimeParser reads those four bytes back.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class TimeRecord implements IGattData.Writable, IGattData.Readable {
    static final UUID UUID_TIME = new UUID(-6849694510389703341L, -9076917696285889214L);
    static final TimeRecord INSTANCE = new TimeRecord();

    private final int seconds;

    TimeRecord() {
        this.seconds = 0;
    }

    TimeRecord(long timestamp) {
        // Uses the default time zone. Calendar months are zero-based.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Dividing the millisecond difference by 1000 truncates toward zero, so 90500 ms after the
        // reference gives 90 and a time before it gives a negative count; the int cast wraps for
        // spans beyond about 68 years.
        seconds = (int) ((timestamp - calendar.getTimeInMillis()) / 1000);
    }

    TimeRecord(int seconds) {
        this.seconds = seconds;
    }

    @Override
    public int getTypeId() {
        return 0x19;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        // The setting is queued before the read, so it reaches the device first.
        new BytePairSetting((byte) 0x1, (byte) 0x0).getWriteCommands(cmds);
        cmds.add(GattCommand.read(UUID_TIME)); // read time.
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> cmds) {
        new BytePairSetting((byte) 0x37, (byte) 0x26).getWriteCommands(cmds);
        final byte[] valueBytes = ByteUtils.fromInt(seconds);
        cmds.add(GattCommand.write(TimeRecord.UUID_TIME, valueBytes));
    }

    static class TimeParser extends ByteDecoder {
        @Override
        public TimeRecord parse(byte[] bytes) {
            final byte[] valueBytes = extract(bytes, 0, 4, GattCharacteristics.FOUR_BYTE_MASK);
            final int value = ByteUtils.toInt(valueBytes);
            return new TimeRecord(value);
        }
    }
}
