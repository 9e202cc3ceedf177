/*
 * Maps SessionEntity to the Session table and back. A session moves through three steps. It is
 * inserted through toContentValues, with Uploaded left to its column default of 0. link gives it
 * the server's handle id once that is known. getNotUploadedSessions then returns it until
 * markUploaded sets Uploaded to 1. Duplicate detection uses the local handle id, not the server
 * one.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the brushing sessions read from brushes. A session is kept once per handle and start
 * time; inserting it again is ignored.
 */
class SessionDao extends EntityDao {

    SessionDao(SQLiteDatabase aDb) {
        super(aDb);
    }

    static void createTable(SQLiteDatabase db) {
        // ON CONFLICT IGNORE makes a second insert with the same Local_Handle_Id and Start_Time
        // keep the first row and raise no error.
        db.execSQL("CREATE TABLE IF NOT EXISTS Session (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Local_Handle_Id INTEGER, " +
                "Handle_Id INTEGER, " +
                "Handle_Session_Id INTEGER, " +
                "Start_Time INTEGER, " +
                "End_Time INTEGER, " +
                "Brushing_Time INTEGER, " +
                "Pressure_Time INTEGER, " +
                "Pressure_Count INTEGER, " +
                "Brush_Mode INTEGER, " +
                "Uploaded INTEGER DEFAULT 0, " +
                "UNIQUE (Local_Handle_Id, Start_Time) ON CONFLICT IGNORE" +
                ");");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Session");
    }

    @Override
    String getTableName() {
        return "Session";
    }

    /**
     * Sessions not uploaded yet whose handle is known to the server.
     */
    List<SessionEntity> getNotUploadedSessions() {
        List<SessionEntity> list = new ArrayList<>();
        // Handle_Id>0 skips sessions not yet linked to a server handle. The string arguments
        // compare as numbers against the INTEGER columns, and rows come in _id order, which is
        // insertion order.
        Cursor c = db.query(getTableName(), null, "Uploaded=? AND Handle_Id>?", new String[]{"0", "0"}, null, null, "_id");

        // An empty result yields an empty list.
        if (c.moveToFirst()) {
            do {
                list.add(fromCursor(c));
            } while (c.moveToNext());
        }

        c.close();
        return list;
    }

    void markUploaded(SessionEntity aSession) {
        ContentValues values = new ContentValues();
        values.put("Uploaded", 1);
        // Matches by the row id, so the entity must carry the _id read back from the table. An
        // entity built from a BrushCycle still has id 0 and matches no row.
        db.update(getTableName(), values, "_id=?", new String[]{String.valueOf(aSession.getId())});
    }

    /**
     * Gives the sessions of a local handle the handle's server id.
     */
    void link(long localHandleId, long remoteId) {
        ContentValues values = new ContentValues();
        values.put("Handle_Id", remoteId);
        // Updates every row of that local handle, uploaded or not.
        db.update(getTableName(), values, "Local_Handle_Id=?", new String[]{String.valueOf(localHandleId)});
    }

    SessionEntity fromCursor(Cursor aCursor) {
        SessionEntity session = new SessionEntity();
        session.setId(getLong(aCursor, "_id"));
        session.setLocalHandleId(getLong(aCursor, "Local_Handle_Id"));
        session.setHandleId(getLong(aCursor, "Handle_Id"));
        session.setHandleSessionId(getLong(aCursor, "Handle_Session_Id"));
        session.setStartTime(getLong(aCursor, "Start_Time"));
        session.setEndTime(getLong(aCursor, "End_Time"));
        session.setBrushingTime(getLong(aCursor, "Brushing_Time"));
        session.setPressureTime(getLong(aCursor, "Pressure_Time"));
        session.setPressureCount(getInt(aCursor, "Pressure_Count"));
        session.setBrushMode(getInt(aCursor, "Brush_Mode"));
        return session;
    }

    @Override
    ContentValues toContentValues(Identifiable obj) {
        // Any Identifiable other than a SessionEntity throws ClassCastException.
        SessionEntity session = (SessionEntity) obj;
        // _id and Uploaded are left out, so the table fills them: autoincrement and default 0.
        ContentValues values = new ContentValues();
        values.put("Local_Handle_Id", session.getLocalHandleId());
        values.put("Handle_Id", session.getHandleId());
        values.put("Handle_Session_Id", session.getHandleSessionId());
        values.put("Start_Time", session.getStartTime());
        values.put("End_Time", session.getEndTime());
        values.put("Brushing_Time", session.getBrushingTime());
        values.put("Pressure_Time", session.getPressureTime());
        values.put("Pressure_Count", session.getPressureCount());
        values.put("Brush_Mode", session.getBrushMode());
        return values;
    }
}
