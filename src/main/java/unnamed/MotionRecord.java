/*
 * Readable record of type 0x27 holding four motion samples, each a 16-bit timestamp and three
 * signed axis bytes. Reading queues a read of UUID_MOTION and then enables its notifications.
 * MotionParser decodes a 20-byte block into four 5-byte samples and widens each timestamp to an
 * unsigned value.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

class MotionRecord implements IGattData.Readable {
    static final UUID UUID_MOTION = new UUID(-6849694600584016557L, -9076917696285889214L);
    static final MotionRecord INSTANCE = new MotionRecord();
    /**
     * Always four entries: the default constructor fills zeroed samples and the parser builds
     * four.
     */
    private MotionSample[] samples;

    MotionRecord() {
        this.samples = new MotionSample[]{new MotionSample(), new MotionSample(), new MotionSample(), new MotionSample()};
    }

    private MotionRecord(MotionSample[] samples) {
        this.samples = samples;
    }

    @Override
    public int getTypeId() {
        return 0x27;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        cmds.add(GattCommand.read(UUID_MOTION)); // read motion
        cmds.add(GattCommand.enableNotifications(UUID_MOTION)); // subscribe for updates
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MotionSample sample : this.samples) {
            sb.append("\nTimestamp: ").append(sample.timestamp).append("\n");
            sb.append("X: ").append(sample.x).append("\n");
            sb.append("Y: ").append(sample.y).append("\n");
            sb.append("Z: ").append(sample.z).append("\n");
            sb.append("-------------------------");
        }
        return sb.toString();
    }

    /**
     * Maps a sign-extended short back to 0..65535: -1 becomes 65535 and -32768 becomes 32768,
     * while non-negative values pass through unchanged.
     */
    private static int toUnsigned(int v) {
        return v < 0 ? 65535 + v + 1 : v;
    }

    /**
     * One sample; x, y and z stay signed bytes in -128..127.
     */
    static class MotionSample {
        final int timestamp;
        final byte x;
        final byte y;
        final byte z;

        MotionSample(int timestamp, byte x, byte y, byte z) {
            this.timestamp = timestamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        MotionSample() {
            this.timestamp = 0;
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        /**
         * Two samples are equal when the timestamp and all three axes match.
         */
        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof MotionSample
                    && ((MotionSample) o).timestamp == timestamp
                    && ((MotionSample) o).x == x
                    && ((MotionSample) o).y == y
                    && ((MotionSample) o).z == z;
        }
    }

    static class MotionParser extends ByteDecoder {
        @Override
        public MotionRecord parse(byte[] bytes) {
            // Each sample takes five bytes: two timestamp bytes, then x, y and z.
            byte[] byteArray = extract(bytes, 0, 20, BLOCK_MASK);
            MotionSample[] sampleArray = new MotionSample[4];
            // Sample 1 spans bytes 0..4; samples 2, 3 and 4 start at 5, 10 and 15, and the last
            // ends at byte 19.
            int timestamp1 = MotionRecord.toUnsigned(ByteUtils.toShort(extract(byteArray, 0, 2, SHORT_MASK)));
            byte x1 = byteArray[2];
            byte y1 = byteArray[3];
            byte z1 = byteArray[4];
            sampleArray[0] = new MotionSample(timestamp1, x1, y1, z1);

            // Example: a timestamp short that reads as -2 is stored as 65534.
            int timestamp2 = MotionRecord.toUnsigned(ByteUtils.toShort(extract(byteArray, 5, 2, SHORT_MASK)));
            byte x2 = byteArray[7];
            byte y2 = byteArray[8];
            byte z2 = byteArray[9];
            sampleArray[1] = new MotionSample(timestamp2, x2, y2, z2);

            int timestamp3 = MotionRecord.toUnsigned(ByteUtils.toShort(extract(byteArray, 10, 2, SHORT_MASK)));
            byte x3 = byteArray[12];
            byte y3 = byteArray[13];
            byte z3 = byteArray[14];
            sampleArray[2] = new MotionSample(timestamp3, x3, y3, z3);

            int timestamp4 = MotionRecord.toUnsigned(ByteUtils.toShort(extract(byteArray, 15, 2, SHORT_MASK)));
            byte x4 = byteArray[17];
            byte y4 = byteArray[18];
            byte z4 = byteArray[19];
            sampleArray[3] = new MotionSample(timestamp4, x4, y4, z4);
            // Builds a new record, so INSTANCE keeps its zeroed samples.
            return new MotionRecord(sampleArray);
        }


    }
}
