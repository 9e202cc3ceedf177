/*
 * Readable and writable record of type 0x1F that holds two flags in bit 0 and bit 1 of one byte. A
 * read is a single read of UUID_MODE. A write first emits a two-byte setting and then the flag
 * byte, and ModeParser reverses the packing from byte 0.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

class ModeRecord implements IGattData.Readable, IGattData.Writable {
    static final UUID UUID_MODE = new UUID(-6849694484619899565L, -9076917696285889214L);
    static final ModeRecord INSTANCE = new ModeRecord();
    private boolean flag1;
    private boolean flag2;

    ModeRecord() {
        this(false, false);
    }

    ModeRecord(boolean flag1, boolean flag2) {
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    @Override
    public int getTypeId() {
        return 0x1F;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        cmds.add(GattCommand.read(UUID_MODE)); // read mode
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> cmds) {
        // The setting commands are added before the flag write, so they come first in the list.
        new BytePairSetting((byte) 0x37, (byte) 0x2C).getWriteCommands(cmds);
        // Example: flag1 true and flag2 false give 0x01; both true give 0x03.
        byte flagByte = 0;
        if (flag1) {
            flagByte |= 0x1;
        }
        if (flag2) {
            flagByte |= 0x2;
        }
        cmds.add(GattCommand.write(UUID_MODE, new byte[]{flagByte}));
    }

    static final class ModeParser extends ByteDecoder {
        @Override
        public ModeRecord parse(byte[] bytes) {
            byte modeByte = ByteUtils.toByte(extract(bytes, 0, 1, BYTE_MASK));
            final boolean bit0 = (modeByte & 0x1) == 0x1;
            final boolean bit1 = (modeByte & 0x2) == 0x2;
            return new ModeRecord(bit0, bit1);
        }
    }
}
