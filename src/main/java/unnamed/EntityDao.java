/*
 * Gives subclasses insert, update and delete on one SQLite table, keyed by the _id column that
 * getId returns; each subclass supplies the table name and the column values.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access object
 *
 */
abstract class EntityDao<T extends Identifiable> {

    SQLiteDatabase db;

    EntityDao(SQLiteDatabase aDb) {
        db = aDb;
    }

    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
     */
    long insert(T aObject) {
        ContentValues values = toContentValues(aObject);
        return db.insert(getTableName(), null, values);
    }

    /**
     * Matches the row whose _id equals getId and returns how many rows changed.
     */
    int update(T aObject) {
        ContentValues values = toContentValues(aObject);
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(aObject.getId())};
        return db.update(getTableName(), values, where, whereArgs);
    }

    abstract ContentValues toContentValues(T obj);

    int delete(T aObject) {
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(aObject.getId())};
        return db.delete(getTableName(), where, whereArgs);
    }

    abstract String getTableName();

    /**
     * Looks the column index up by name on each call, so callers need not track column order.
     */
    int getInt(Cursor aCursor, String aColumn) {
        return aCursor.getInt(aCursor.getColumnIndex(aColumn));
    }

    long getLong(Cursor aCursor, String aColumn) {
        return aCursor.getLong(aCursor.getColumnIndex(aColumn));
    }

    String getString(Cursor aCursor, String aColumn) {
        return aCursor.getString(aCursor.getColumnIndex(aColumn));
    }
}
