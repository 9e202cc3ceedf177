package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Entry point for database manipulations
 */
public class Dao {

    /**
     * Must be called exactly once before any getter. A second call throws.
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
    public static HandleDao getSessionDao() {
        if(instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.sessionDao;
    }

    /* package */ static BrushDao getBrushDao() {
        if(instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.brushDao;
    }

    private static Dao instance;

    private final EventDao userDao;
    private final HandleDao sessionDao;
    private final BrushDao brushDao;

    private Dao(Context context) {
        // The database is opened writable on the thread that calls initialize. All three DAOs
        // share that one connection.
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        userDao = new EventDao(database);
        sessionDao = new HandleDao(database);
        brushDao = new BrushDao(database);
    }

    /**
     * Database helper creating the SDK schema
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1. Raising it makes Android call onUpgrade on existing databases.
            super(context, "ORAL_B_SDK_DATABASE", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            HandleDao.createTable(db);
            BrushDao.createTable(db);
            EventDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            HandleDao.dropTable(db);
            BrushDao.dropTable(db);
            EventDao.dropTable(db);
            onCreate(db);
        }
    }

}
