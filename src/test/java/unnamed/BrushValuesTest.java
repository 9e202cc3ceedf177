/*
 * Checks how OBTBrush turns decoded brush bytes into type, mode, state and sector values, and how
 * an advertised brush's name and mode list follow its type byte. Each case builds a record from
 * raw bytes with the SDK's own parser class, then hands it to the matching OBTBrush converter. The
 * second test wraps a manufacturer-data payload in a scan record, so the whole advert decoding
 * path runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanRecord;

import com.elnovik.sdk.OBTBrush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushValuesTest {

    /**
     * Parses a one-byte array into a ByteLevel, so a raw type byte can be fed to toBrushType.
     */
    private static ByteLevel level(int b) {
        return (ByteLevel) new ByteLevel.Offset0Parser().parse(new byte[]{(byte) b});
    }

    @Test
    public void brushBytesMapToTypesModesStatesAndSectors() {
        // Pairs of {input byte, expected type}. 0x41 to 0x46 come out as decimal 41 to 46, 1 and 2
        // pass through, and 0x47 and -103 (0x99 as a signed byte) give -1.
        int[][] types = {{0x41, 41}, {0x42, 42}, {0x43, 43}, {0x44, 44}, {0x45, 45}, {0x46, 46}, {1, 1}, {2, 2}, {0x47, -1}, {-103, -1}};
        for (int[] t : types) {
            assertEquals(t[1], OBTBrush.toBrushType(level(t[0])));
        }
        for (int code = -1; code <= 7; code++) {
            // The mode code is read from index 1 of the two-byte input. Codes -1 to 6 come back
            // unchanged and 7 gives -1.
            ModeByte mode = (ModeByte) new ModeByte.ModeByteParser().parse(new byte[]{0, (byte) code});
            assertEquals(code == 7 ? -1 : code, OBTBrush.toBrushMode(mode));
        }
        // Pairs of {status byte, expected state}: 2, 3 and 4 pass through, while 1 and 115 give
        // -1.
        int[][] states = {{2, 2}, {3, 3}, {4, 4}, {1, -1}, {115, -1}};
        for (int[] s : states) {
            BrushStatus status = (BrushStatus) new BrushStatus.StatusAndModeParser().parse(new byte[]{(byte) s[0], 0});
            assertEquals(s[1], OBTBrush.toBrushState(status));
        }
        // Over GATT sectors count from 0 with 0xFF for the last; in adverts from 1 with 7 for the last.
        assertEquals(OBTBrush.Sector.SECTOR8, OBTBrush.toSectorIndex(((SectorRecord) new SectorRecord.SectorParser().parse(new byte[]{7})).getSector()));
        assertEquals(OBTBrush.Sector.LAST_SECTOR, OBTBrush.toSectorIndex(((SectorRecord) new SectorRecord.SectorParser().parse(new byte[]{(byte) 0xff})).getSector()));
        // 8 lies past the GATT range and gives NO_SECTOR.
        assertEquals(OBTBrush.Sector.NO_SECTOR, OBTBrush.toSectorIndex(((SectorRecord) new SectorRecord.SectorParser().parse(new byte[]{8})).getSector()));
        // The advert parser reads the sector from offset 15 of the payload; 0xf9 there is expected
        // to give SECTOR1.
        byte[] advert = new byte[17];
        advert[15] = (byte) 0xf9;
        assertEquals(OBTBrush.Sector.SECTOR1, OBTBrush.toSectorIndex(((SectorRecord) new SectorRecord.SectorParserAlt().parse(advert)).getSector()));
        advert[15] = 7;
        assertEquals(OBTBrush.Sector.LAST_SECTOR, OBTBrush.toSectorIndex(((SectorRecord) new SectorRecord.SectorParserAlt().parse(advert)).getSector()));
    }

    /**
     * Builds one manufacturer-specific structure: the length byte counts the 0xff type byte, the
     * two company-id bytes (left 0) and the data. A 17-byte payload gives a 21-byte record with
     * length 20. The record is parsed by Android and wrapped with RSSI -50 and timestamp 0.
     */
    private static OBTBrush advertised(byte[] data) {
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xff;
        System.arraycopy(data, 0, record, 4, data.length);
        return new OBTBrush(new BrushDevice(ScanResult.from(new android.bluetooth.le.ScanResult(
                SdkTestSupport.adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0))));
    }

    @Test
    public void brushNameAndModesFollowItsType() throws Exception {
        SdkTestSupport.initialize();
        byte[] advert = new byte[17];
        // As in BrushStub's advert layout, offset 2 holds the protocol byte and offset 8 the type
        // byte.
        advert[2] = 2;
        advert[8] = 0x44;
        OBTBrush brush = advertised(advert);
        assertEquals("BRUSHWORKS SmartSeries (2 Modes)", brush.getName());
        assertArrayEquals(new int[]{OBTBrush.Mode.DAILY_CLEAN, OBTBrush.Mode.MASSAGE}, brush.getAvailableModes());
        advert[8] = 1;
        brush = advertised(advert);
        assertEquals("BRUSHWORKS SmartSeries (6 Modes)", brush.getName());
        assertEquals(6, brush.getAvailableModes().length);
        // 0x50 is not a known type, so the name falls back to "Unknown" and only DAILY_CLEAN is
        // offered.
        advert[8] = 0x50;
        brush = advertised(advert);
        assertEquals("Unknown", brush.getName());
        assertArrayEquals(new int[]{OBTBrush.Mode.DAILY_CLEAN}, brush.getAvailableModes());
    }
}
