package unnamed;

import android.util.Log;

import com.elnovik.sdk.BuildConfig;

public class Logger {

    /**
     * Whether debug is enabled, it's false by default.
     */
    private static boolean debugEnabled = false;

    /**
     * Logs a debug message when debug is enabled
     */
    public static void debug(String message) {
        // Both methods log nothing while debugEnabled is false. Each logs under the tag "ICM:LOG"
        // when it is true.
        if(debugEnabled) {
            Log.d(BuildConfig.LOG_TAG, message);
        }
    }

    /**
     * Logs an error message when debug is enabled
     * @param message message for error log
     */
    public static void error(String message) {
        if(debugEnabled) {
            Log.e(BuildConfig.LOG_TAG, message);
        }
    }

}
