/*
 * Holds the status byte, and in one layout the mode byte, reported by the brush, and maps the
 * status to a readable name. Reading queues a read of its characteristic followed by enabling
 * notifications on it, so later changes also arrive. Two parsers cover two layouts: one takes only
 * the status at offset 10 of the state data, the other takes status and mode from offsets 0 and 1.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

public class BrushStatus implements ProtocolCommand, IGattData.Readable {

    static final BrushStatus INSTANCE = new BrushStatus();

    /**
     * Characteristic to read data
     */
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694639238722221L, -9076917696285889214L);

    /**
     *  Current brushing status returned by brush
     */
    private final byte status;

    /**
     * Current brushing mode returned by brush
     */
    private final byte mode;

    /* package */ BrushStatus() {
        this((byte)0, (byte)0);
    }

    private BrushStatus(byte status, byte mode) {
        this.status = status;
        this.mode = mode;
    }

    @Override
    public int getTypeId() {
        return 16;
    }

    /**
     * Gets brush status byte
     */
    public byte getStatus() {
        return status;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> collector) {
        collector.add(GattCommand.read(CHARACTERISTIC_UUID));
        collector.add(GattCommand.enableNotifications(CHARACTERISTIC_UUID));
    }

    /**
     * Returns status as string
     */
    @Override
    public String toString() {
        // Codes not listed, including negative bytes, fall through to UNKNOWN, the same name as
        // code 0.
        switch (status) {
            case 0:
                return "UNKNOWN";
            case 1:
                return "INIT";
            case 2:
                return "IDLE";
            case 3:
                return "RUN";
            case 4:
                return "CHARGE";
            case 5:
                return "SETUP";
            case 6:
                return "FLIGHTMENU";
            case 113:
                return "FINALTEST";
            case 114:
                return "PCBTEST";
            case 115:
                return "SLEEP";
            case 116:
                return "TRANSPORT";
        }
        return "UNKNOWN";
    }

    static class StatusParser extends ByteDecoder {

        @Override
        public BrushStatus parse(byte[] data) {
            byte[] statusByte = readBytes(data, 10, 1, GattCharacteristics.STATE);
            // This layout carries no mode, so mode is always 0 here.
            return new BrushStatus(ByteUtils.toByte(statusByte), (byte)0);
        }
    }

    static class StatusAndModeParser extends ByteDecoder {

        @Override
        public BrushStatus parse(byte[] data) {
            byte[] statusByte = readBytes(data, 0, 1, GattCharacteristics.STATE);
            byte[] modeByte = readBytes(data, 1, 1, GattCharacteristics.STATE);
            // Status and mode sit in adjacent bytes at offsets 0 and 1, each read as a signed
            // byte.
            return new BrushStatus(ByteUtils.toByte(statusByte), ByteUtils.toByte(modeByte));
        }
    }
}
