/*
 * Readable record of type 0x18 that maps a sector byte to a SectorId and keeps the raw byte.
 * Reading queues a read of UUID_SECTOR and enables its notifications. The two parsers decode
 * different layouts. SectorParser reads byte 0, with zero-based sectors and 0xFF as the last
 * sector. SectorParserAlt reads byte 15 under mask 7, with one-based sectors 1 to 6 and 7 as the
 * last.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.elnovik.sdk.IGattData;

import java.util.List;
import java.util.UUID;

public class SectorRecord implements ProtocolCommand, IGattData.Readable {
    static final UUID UUID_SECTOR = new UUID(-6849694617763885741L, -9076917696285889214L);
    static final SectorRecord INSTANCE = new SectorRecord();

    /**
     * Kept as read even when it maps to NO_SECTOR.
     */
    private final byte rawSector;
    private final SectorId sector;

    SectorRecord() {
        this((byte) 0, SectorId.NO_SECTOR);
    }

    private SectorRecord(byte b, SectorId sectorId) {
        this.rawSector = b;
        this.sector = sectorId;
    }

    @Override
    public int getTypeId() {
        return 0x18;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> cmds) {
        cmds.add(GattCommand.read(UUID_SECTOR)); // read sector
        cmds.add(GattCommand.enableNotifications(UUID_SECTOR)); // subscribe for updates
    }

    public SectorId getSector() {
        return this.sector;
    }

    /**
     * value is zero-based for SECTOR_1..SECTOR_8, so SECTOR_1 and NO_SECTOR share 0; compare
     * constants, not values, to tell them apart. LAST_SECTOR carries 100.
     */
    public enum SectorId {
        SECTOR_1(0),
        SECTOR_2(1),
        SECTOR_3(2),
        SECTOR_4(3),
        SECTOR_5(4),
        SECTOR_6(5),
        SECTOR_7(6),
        SECTOR_8(7),
        NO_SECTOR(0),
        LAST_SECTOR(100);
        final int value;

        private SectorId(int value) {
            this.value = value;
        }
    }

    static class SectorParser extends ByteDecoder {
        @Override
        public SectorRecord parse(byte[] bytes) {
            byte sectorByte = ByteUtils.toByte(extract(bytes, 0, 1, BYTE_MASK));
            SectorId sectorId;
            // Example: 0 gives SECTOR_1 and 7 gives SECTOR_8, while 8 through 0x7F and negative
            // bytes other than 0xFF give NO_SECTOR.
            switch (sectorByte) {
                case 0:
                    sectorId = SectorId.SECTOR_1;
                    break;
                case 1:
                    sectorId = SectorId.SECTOR_2;
                    break;
                case 2:
                    sectorId = SectorId.SECTOR_3;
                    break;
                case 3:
                    sectorId = SectorId.SECTOR_4;
                    break;
                case 4:
                    sectorId = SectorId.SECTOR_5;
                    break;
                case 5:
                    sectorId = SectorId.SECTOR_6;
                    break;
                case 6:
                    sectorId = SectorId.SECTOR_7;
                    break;
                case 7:
                    sectorId = SectorId.SECTOR_8;
                    break;
                // The cast is needed because the switch is on a signed byte, where 0xFF is -1.
                case (byte) 0xFF:
                    sectorId = SectorId.LAST_SECTOR;
                    break;
                default:
                    sectorId = SectorId.NO_SECTOR;
                    break;
            }
            return new SectorRecord(sectorByte, sectorId);
        }
    }

    static class SectorParserAlt extends ByteDecoder {
        @Override
        public SectorRecord parse(byte[] bytes) {
            // This layout has no sector 0, so a zero byte falls to NO_SECTOR.
            byte sectorByte = ByteUtils.toByte(extract(bytes, 15, 1, new byte[]{7}));
            SectorId sectorId;
            switch (sectorByte) {
                case 1:
                    sectorId = SectorId.SECTOR_1;
                    break;
                case 2:
                    sectorId = SectorId.SECTOR_2;
                    break;
                case 3:
                    sectorId = SectorId.SECTOR_3;
                    break;
                case 4:
                    sectorId = SectorId.SECTOR_4;
                    break;
                case 5:
                    sectorId = SectorId.SECTOR_5;
                    break;
                case 6:
                    sectorId = SectorId.SECTOR_6;
                    break;
                // In this layout 7 is the last sector, and SECTOR_7 and SECTOR_8 never occur.
                case 7:
                    sectorId = SectorId.LAST_SECTOR;
                    break;
                default:
                    sectorId = SectorId.NO_SECTOR;
                    break;
            }
            return new SectorRecord(sectorByte, sectorId);
        }
    }
}
