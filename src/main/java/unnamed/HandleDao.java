/*
 * Maps HandleRecord objects to the Handle table and back: fromCursor reads a row, toValues writes
 * one without _id, and the finders build records from query results. findByMac scans every row and
 * compares MAC addresses ignoring case, while findById filters in SQL by _id. Every query closes
 * its cursor before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HandleDao extends EntityDao {

    HandleDao(SQLiteDatabase aDb) {
        super(aDb);
    }

    static void createTable(SQLiteDatabase db) {
        // NOCASE collation makes SQL comparisons on the MAC and local handle id ignore letter
        // case.
        db.execSQL("CREATE TABLE IF NOT EXISTS Handle (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Firmware_Version INTEGER, " +
                "Handle_Type TEXT, " +
                "Protocol_Version INTEGER, " +
                "Handle_Id INTEGER, " +
                "Mac_Address TEXT COLLATE NOCASE, " +
                "Local_Handle_Id TEXT COLLATE NOCASE, " +
                "Preferred INTEGER" +
                ");");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Handle");
    }

    @Override
    String getTableName() {
        return "Handle";
    }

    HandleRecord fromCursor(Cursor aCursor) {
        HandleRecord handle = new HandleRecord();
        handle.setId(getLong(aCursor, "_id"));
        handle.setFirmwareVersion(getInt(aCursor, "Firmware_Version"));
        handle.setHandleType(getInt(aCursor, "Handle_Type"));
        handle.setProtocolVersion(getInt(aCursor, "Protocol_Version"));
        handle.setLocalHandleId(getString(aCursor, "Local_Handle_Id"));
        handle.setRemoteId(getLong(aCursor, "Handle_Id"));
        // Preferred is stored as 1 or 0 by toValues, so only 1 reads back as true.
        handle.setPreferred(getInt(aCursor, "Preferred") == 1);
        handle.setMacAddress(getString(aCursor, "Mac_Address"));
        return handle;
    }

    ContentValues toValues(HandleRecord aObject) {
        ContentValues values = new ContentValues();
        values.put("Firmware_Version", aObject.getFirmwareVersion());
        values.put("Handle_Type", aObject.getHandleType());
        values.put("Protocol_Version", aObject.getProtocolVersion());
        values.put("Handle_Id", aObject.getRemoteId());
        values.put("Local_Handle_Id", aObject.getLocalHandleId());
        values.put("Preferred", aObject.isPreferred() ? 1 : 0);
        values.put("Mac_Address", aObject.getMacAddress());
        return values;
    }

    /**
     * Returns null for a null address or when no row matches; the first matching row wins if
     * several share an address.
     */
    public HandleRecord findByMac(String aMacAddress) {
        if (aMacAddress == null) return null;

        // Loads all rows because the match is done in Java with equalsIgnoreCase, so aa:bb matches
        // a stored AA:BB.
        Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                HandleRecord record = fromCursor(cursor);
                if (record.getMacAddress().equalsIgnoreCase(aMacAddress)) {
                    // Closing before the early return keeps the cursor from staying open.
                    cursor.close();
                    return record;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return null;
    }

    /**
     * Returns null when no row has this _id.
     */
    HandleRecord findById(long aId) {
        HandleRecord result = null;
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(aId)};
        Cursor c = db.query(getTableName(), null, where, whereArgs, null, null, null);

        if (c.moveToFirst()) {
            result = fromCursor(c);
        }

        c.close();
        return result;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    List<HandleRecord> getAll() {
        List<HandleRecord> list = new ArrayList<>();
        Cursor c = db.query(getTableName(), null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                list.add(fromCursor(c));
            } while (c.moveToNext());
        }

        c.close();
        return list;
    }

    /**
     * Anything other than a HandleRecord throws ClassCastException.
     */
    @Override
    ContentValues toContentValues(Identifiable obj) {
        HandleRecord record = (HandleRecord) obj;
        return toValues(record);
    }
}
