/*
 * Readable record of type 19 holding two flags from one status byte: enabled is the top bit and
 * active is bit 6. Reading queues a read of UUID_STATUS and enables notifications. StatusParser
 * takes byte 0 and StatusParserAlt takes byte 11 of a longer layout, and both decode it the same
 * way.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

public class StatusRecord implements ProtocolCommand, IGattData.Readable {
    static final UUID UUID_STATUS = new UUID(-6849694609173951149L, -9076917696285889214L);
    static final StatusRecord INSTANCE = new StatusRecord();

    private final boolean enabled;
    private final boolean active;

    StatusRecord() {
        this(false, false);
    }

    private StatusRecord(boolean enabled, boolean active) {
        this.enabled = enabled;
        this.active = active;
    }


    public boolean isEnabled() {
        return enabled;
    }

    boolean isActive() {
        return active;
    }


    static class StatusParser extends ByteDecoder {
        @Override
        public StatusRecord parse(byte[] bytes) {
            byte b0 = ByteUtils.toByte(extract(bytes, 0, 1, BYTE_MASK));
            // let's keep only relevant bits.
            final boolean enabled = ((b0 & ~0x7F) == -128);
            final boolean active = ((b0 & 0x40) == 0x40);
            return new StatusRecord(enabled, active);
        }

    }


    static class StatusParserAlt extends ByteDecoder {
        @Override
        public StatusRecord parse(byte[] bytes) {
            byte b0 = ByteUtils.toByte(extract(bytes, 11, 1, BYTE_MASK));
            // let's keep only relevant bits.
            final boolean enabled = ((b0 & ~0x7F) == -128);
            final boolean active = ((b0 & 0x40) == 0x40);
            return new StatusRecord(enabled, active);
        }

    }

    @Override
    public int getTypeId() {
        return 19;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        cmds.add(GattCommand.read(UUID_STATUS));
        cmds.add(GattCommand.enableNotifications(UUID_STATUS));
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the two flags.
        return o != null
                && o instanceof StatusRecord
                && (((StatusRecord) o).isEnabled() == isEnabled())
                && (((StatusRecord) o).isActive() == isActive());
    }

    @Override
    public int hashCode() {
        // Adds the number of false flags to 3737, so values lie in 3737..3739 and equal records
        // always hash alike.
        return 37 * 101 + (!enabled ? 1 : 0) + (!active ? 1 : 0);
    }
}
