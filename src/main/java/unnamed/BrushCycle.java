/*
 * Describes one brushing session as stored by the brush and decodes it from a 16-byte cycle
 * record. getReadCommands first queues a write of a BytePairSetting carrying byte 2 and this
 * object's mode, then a read of the cycle characteristic, so the setting reaches the brush before
 * the read. CycleParser fills the times, duration, speed, intensity, pressure and sensitivity, and
 * marks the session fields as -1. ExtendedCycleParser reuses that result and reinterprets the last
 * four bytes as indices and a session id.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.elnovik.sdk.IGattData;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class BrushCycle implements IGattData.Readable {

    /**
     * Template instance with mode 0 and all fields zero; parsed values arrive in new objects built
     * by the parsers.
     */
    static final BrushCycle INSTANCE = new BrushCycle();

    /**
     * Characteristic to read data
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694480324932269L, -9076917696285889214L);

    /**
     * Duration of the brushing session in seconds
     */
    private short durationSeconds;

    /**
     * Brush speed
     */
    private byte brushSpeed;

    /**
     * Intensity byte taken from offset 7 of the record.
     */
    private byte intensity;

    /**
     * Seconds applied pressure per session
     */
    private short highPressureSeconds;

    /**
     * Count of applied pressure during session
     */
    private byte pressureCount;

    /**
     * Sensitivity set for the session
     */
    private byte sensitivity;

    /**
     * Time of session start in ms
     */
    private long startTime;

    /**
     * Time of session end in ms(Absent in extended protocol)
     */
    private long endTime;

    /**
     * ID of current session
     */
    private int sessionId;

    /**
     * Start index of session (Only in extended protocol)
     */
    private int startIndex;

    /**
     * End index of session (Only in extended protocol)
     */
    private int endIndex;

    /**
     * Bit flags
     */
    private int sessionFlags;

    /**
     * Second byte of the setting written before each read; fixed at construction.
     */
    private final byte mode;

    /* package */ BrushCycle() {
        this((byte)0);
    }

    /* package */ BrushCycle(byte mode) {
        this.mode = mode;
    }

    @Override
    public int getTypeId() {
        return 32;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        // The first byte is always 2 and only the second varies with mode; for example, mode 3
        // writes {2, 3}.
        BytePairSetting sessionParameter = new BytePairSetting((byte)2, mode);
        sessionParameter.getWriteCommands(collector);
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
    }

    short getDurationSeconds() {
        return durationSeconds;
    }

    byte getIntensity() {
        return intensity;
    }

    short getHighPressureSeconds() {
        return  highPressureSeconds;
    }

    byte getPressureCount() {
        return pressureCount;
    }

    long getStartTime() {
        return startTime;
    }

    int getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CYCLE DATA:").append("\n");
        // startTime holds epoch milliseconds, so it is formatted in the device's default time
        // zone.
        builder.append("  Start time: ").append(DateFormat.format("kk:mm:ss d.MM.yyyy", startTime)).append("\n");
        // Minutes and seconds, whatever the time zone. For example, 135 seconds prints as 02:15.
        builder.append("  Duration: ").append(String.format(Locale.US, "%02d:%02d", durationSeconds / 60, durationSeconds % 60)).append("\n");
        builder.append("  High pressure time: ").append(String.format(Locale.US, "%02d:%02d", highPressureSeconds / 60, highPressureSeconds % 60)).append("\n");
        builder.append("  Pressure count: ").append(pressureCount).append("\n");
        // CycleParser sets -1, so basic records print Not supported, while ExtendedCycleParser
        // records print their decoded id.
        builder.append(" Session ID: ").append(sessionId == -1 ? "Not supported" : sessionId);
        return builder.toString();
    }

    static class CycleParser extends ByteDecoder {

        @Override
        public BrushCycle parse(byte[] data) {
            // Takes bytes 0 to 15: start time at 0, duration at 4, speed at 6, intensity at 7,
            // pressure time at 8, pressure count at 10, sensitivity at 11 and end time at 12.
            byte[] value = readBytes(data, 0, 16, GattCharacteristics.CYCLE);
            BrushCycle result = new BrushCycle();
            byte[] startTimeRaw = ByteUtils.slice(value, 0, 4);
            int epochSeconds = ByteUtils.toInt(startTimeRaw);
            // The raw value counts seconds from midnight on 1 January 2000 in the default time
            // zone. For example, 3600 gives 01:00 on that day, which is then converted to epoch
            // milliseconds.
            Calendar helper = Calendar.getInstance();
            helper.set(2000, 0, 1, 0, 0, 0);
            helper.set(Calendar.MILLISECOND, 0);
            helper.add(Calendar.SECOND, epochSeconds);
            result.startTime = helper.getTimeInMillis();
            byte[] duration = ByteUtils.slice(value, 4, 2);
            result.durationSeconds = ByteUtils.toShort(duration);
            byte[] brushSpeed = ByteUtils.slice(value, 6, 1);
            result.brushSpeed = ByteUtils.toByte(brushSpeed);
            byte[] intensity = ByteUtils.slice(value, 7, 1);
            result.intensity = ByteUtils.toByte(intensity);
            byte[] pressureTime = ByteUtils.slice(value, 8, 2);
            result.highPressureSeconds = ByteUtils.toShort(pressureTime);
            byte[] pressureCount = ByteUtils.slice(value, 10, 1);
            result.pressureCount = ByteUtils.toByte(pressureCount);
            byte[] sensitivity = ByteUtils.slice(value, 11, 1);
            result.sensitivity = ByteUtils.toByte(sensitivity);
            byte[] endTime = ByteUtils.slice(value, 12, 4);
            int endEpochSeconds = ByteUtils.toInt(endTime);
            Calendar endHelper = Calendar.getInstance();
            endHelper.set(2000, 0, 1, 0, 0, 0);
            endHelper.set(Calendar.MILLISECOND, 0);
            endHelper.add(Calendar.SECOND, endEpochSeconds);
            result.endTime = endHelper.getTimeInMillis();
            // Basic records carry no session data, so these four fields get -1 as a marker that
            // the extended parser overwrites.
            result.sessionId = -1;
            result.sessionFlags = -1;
            result.endIndex = -1;
            result.startIndex = -1;
            return result;
        }
    }

    static class ExtendedCycleParser extends CycleParser {

        @Override
        public BrushCycle parse(byte[] data) {
            // The base parse runs first and is kept for bytes 0 to 11. Bytes 12 to 15 are then
            // read again with a different layout, replacing the end time and the -1 markers.
            BrushCycle basicResult = super.parse(data);
            byte[] value = readBytes(data, 0, 16, GattCharacteristics.CYCLE);
            byte[] indices = ByteUtils.slice(value, 12, 2);
            byte[] sessionBytes = ByteUtils.slice(value, 14, 2);
            // The 13-bit id field holds 0 to 8191, and the 3-bit flag field holds 0 to 7.
            basicResult.sessionId = ByteUtils.readBits(sessionBytes, 0, 13);
            basicResult.sessionFlags = ByteUtils.readBits(sessionBytes, 13, 3);
            basicResult.startIndex = ByteUtils.readBits(indices, 0, 13);
            basicResult.endIndex = ByteUtils.readBits(indices, 13, 3);
            // End time becomes -1 because the extended layout uses those bytes for indices and the
            // session id.
            basicResult.endTime = -1;
            return basicResult;
        }
    }
}
