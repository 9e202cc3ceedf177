package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

/**
 * Brushing time read from the brush
 */
public class BrushingTimeData implements ProtocolCommand, IGattData.Readable {

    /**
     * Template instance with zero seconds, used for its read commands rather than its value.
     */
    static final BrushingTimeData INSTANCE = new BrushingTimeData();

    /**
     * Characteristic where to read data
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694622058853037L, -9076917696285889214L);

    /**
     * Brushing time in seconds
     */
    private final short brushingSeconds;

    /* package */ BrushingTimeData() {
        this((short)0);
    }

    private BrushingTimeData(short brushingTime) {
        this.brushingSeconds = brushingTime;
    }

    @Override
    public int getTypeId() {
        return 21;
    }

    /**
     * Gets brushing time in seconds
     */
    public short getBrushingSeconds() {
        return brushingSeconds;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        // The read fetches the current value first. Later changes then arrive through the enabled
        // notifications.
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
        collector.add(GattCommand.enableNotifications(CHARACTERISTIC_UUID));
    }

    @Override
    public String toString() {
        return "BrushingTime: " + brushingSeconds;
    }

    /**
     * Decoder of brushing time stored as minutes and seconds at offset 0
     */
    static class Offset0Parser extends ByteDecoder {

        @Override
        public BrushingTimeData parse(byte[] reportBytes) {

            byte[] timeMaxMin = readBytes(reportBytes, 0, 2, CHARACTERISTIC_UUID);
            // Two bytes are read, minutes first and then seconds. For example, bytes 2 and 15 give
            // 2 * 60 + 15 = 135 seconds.
            short brushingTime = (short) (timeMaxMin[0] * 60 + timeMaxMin[1]);
            return new BrushingTimeData(brushingTime);
        }
    }

    /**
     * Decoder of brushing time stored as minutes and seconds at offset 12
     */
    static class Offset12Parser extends ByteDecoder {

        @Override
        public BrushingTimeData parse(byte[] reportBytes) {

            // Same minutes-and-seconds encoding, but starting at byte 12 of the report.
            byte[] timeMaxMin = readBytes(reportBytes, 12, 2, CHARACTERISTIC_UUID);
            short brushingTime = (short) (timeMaxMin[0] * 60 + timeMaxMin[1]);
            return new BrushingTimeData(brushingTime);
        }
    }
}
