/*
 * Creates, drops and writes the Event table, turning an EventRecord into its six data columns; _id
 * is left out so SQLite assigns it on insert.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

class EventDao extends EntityDao {
    EventDao(SQLiteDatabase aDb) {
        super(aDb);
    }

    /**
     * IF NOT EXISTS lets this run when the table already exists without failing.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Event(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Session_Id INTEGER, " +
                "Key TEXT, " +
                "Value TEXT, " +
                "Category TEXT, " +
                "Label TEXT, " +
                "Event_Time INTEGER" +
                ");");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Event");
    }

    @Override
    String getTableName() {
        return "Event";
    }

    ContentValues toValues(EventRecord aObject) {
        ContentValues values = new ContentValues();
        values.put("Session_Id", aObject.getSessionId());
        values.put("Key", aObject.getKey());
        values.put("Value", aObject.getValue());
        values.put("Category", aObject.getCategory());
        values.put("Label", aObject.getLabel());
        values.put("Event_Time", aObject.getEventTime());
        return values;
    }

    /**
     * The raw EntityDao parent hands an Identifiable here; anything other than an EventRecord
     * throws ClassCastException.
     */
    @Override
    ContentValues toContentValues(Identifiable obj) {
        EventRecord event = (EventRecord) obj;
        return toValues(event);
    }
}
