/*
 * Process-wide wrapper over a private SharedPreferences file named "preferences". init must run
 * once before getInstance. String values are read and written by PreferenceKey after a check that
 * the key is declared as a String.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

 public class Preferences {

    private static Preferences instance = null;

    private final SharedPreferences prefs;

    public static Preferences getInstance() {
        if (instance == null) {
            // A call before init fails at once instead of returning null.
            throw new IllegalStateException("Preferences not initialized");
        }
        return instance;
    }

    public static Preferences init(Context context) {
        if (instance != null) {
            // A second init is refused, so the instance bound to the first context stays in use.
            throw new IllegalStateException("Preferences already initialized");
        }
        instance = new Preferences(context);
        return instance;
    }

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public String getString(final PreferenceKey preferenceKey) {
        if (preferenceKey.valueType != String.class) {
            throw new IllegalArgumentException("wrong value class type");
        }
        // A key never written yields the fallback passed here; the key's own defaultValue is not
        // consulted.
        return prefs.getString(preferenceKey.keyName, "");
    }

    public void putString(PreferenceKey preferenceKey, String value) {
        if (preferenceKey.valueType != String.class) {
            throw new IllegalArgumentException("wrong value class type");
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(preferenceKey.keyName, value);
        // commit writes synchronously before this method returns.
        edit.commit();
    }

}
