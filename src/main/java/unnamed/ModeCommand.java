/*
 * Reads and writes an on/off mode as one byte at SERVICE_UUID, type id 33: 'G' means enabled and
 * zero disabled.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

class ModeCommand implements IGattData.Readable, IGattData.Writable {

    static final ModeCommand INSTANCE = new ModeCommand();

    static final UUID SERVICE_UUID = new UUID(-6849694476029964973L, -9076917696285889214L);

    private final boolean enabled;

    ModeCommand() {
        this(false);
    }

    ModeCommand(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public int getTypeId() {
        return 33;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> results) {
        results.add(GattCommand.read(SERVICE_UUID));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> results) {
        // The BytePairSetting writes go into results first, so they come before the mode byte.
        new BytePairSetting((byte) 0x37, (byte) 0x2e).getWriteCommands(results);
        int value = enabled ? 'G' : '\0';
        results.add(GattCommand.write(SERVICE_UUID, new byte[]{(byte) value}));
    }

    static class Decoder extends ByteDecoder {

        /**
         * Takes the byte at offset 0; any value other than 'G' decodes as disabled, so a written
         * value round-trips.
         */
        public ModeCommand parse(byte[] data) {
            data = extract(data, 0, 1, INSTANCE);
            byte mode = ByteUtils.toByte(data);
            return new ModeCommand(mode == 'G');
        }
    }
}
