/*
 * Holds one shared SQLite database and the DAOs built on it; initialize creates it once and static
 * getters reach it afterwards. The constructor opens the writable database at once. That runs
 * DatabaseHelper.onCreate on first use, or onUpgrade when the version changes, and then passes the
 * same connection to each DAO.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Entry point for database manipulations
 */
public class Dao {

    /**
     * Must run exactly once before any getter; a second call throws rather than replacing the
     * existing DAOs.
     */
    public static void initialize(Context context) {
        if(instance != null) {
            throw new IllegalArgumentException("Dao already initialised. Please use particular dao getter instead.");
        }
        instance = new Dao(context);
    }

    /**
     * Throws until initialize has run.
     */
    public static HandleDao getHandleDao() {
        if(instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.handleDao;
    }

    /* package */ static SessionDao getSessionDao() {
        if(instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.sessionDao;
    }

    private static Dao instance;

    private final EventDao eventDao;
    private final HandleDao handleDao;
    private final SessionDao sessionDao;

    private Dao(Context context) {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        // Called from the constructor, so initialize blocks until the schema is created or
        // upgraded.
        SQLiteDatabase database = helper.getWritableDatabase();
        eventDao = new EventDao(database);
        handleDao = new HandleDao(database);
        sessionDao = new SessionDao(database);
    }

    /**
     * Database helper creating the SDK schema
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "ORAL_B_SDK_DATABASE", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            HandleDao.createTable(db);
            SessionDao.createTable(db);
            EventDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped and rebuilt, so stored rows do not survive a version change.
            HandleDao.dropTable(db);
            SessionDao.dropTable(db);
            EventDao.dropTable(db);
            onCreate(db);
        }
    }

}
