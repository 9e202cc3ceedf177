package unnamed;

import android.content.Context;

/**
 * Keeps the application context for the SDK's parts that are reached without one, such as
 * BluetoothManager.getInstance().
 */
public class StorageInitializer {

    private static Context context;

    public static void initialize(Context aContext) {
        context = aContext.getApplicationContext();
    }

    static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("StorageInitializer wasn't initialized yet. Call initialize first.");
        }
        return context;
    }
}
