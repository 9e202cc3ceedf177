package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.elnovik.sdk.OBTSDK;
import com.elnovik.sdk.OBTSdkAuthorizationListener;
import com.elnovik.stubs.CloudServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Sets up the SDK as an app would, against fresh stand-ins, for each test. The SDK's singletons
 * refuse a second initialize within one process, so they are cleared first.
 */
public final class SdkTestSupport {

    public static final String APP_ID = "test-app";
    public static final String APP_KEY = "test-key";

    private SdkTestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((android.bluetooth.BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Clears the SDK's state, gives the app its meta-data, turns Bluetooth on and initializes.
     */
    public static void initialize() throws Exception {
        Field dao = Dao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        if (dao.get(null) != null) {
            Dao.getHandleDao().db.close();
        }
        for (String field : new String[]{"Dao.instance", "Preferences.instance", "SessionUploader.instance", "BluetoothManager.instance", "StorageInitializer.context"}) {
            String[] parts = field.split("\\.");
            set(Class.forName("unnamed." + parts[0]), parts[1], null);
        }
        set(OBTSDK.class, "scanning", false);
        set(OBTSDK.class, "appId", null);
        set(OBTSDK.class, "appKey", null);
        ApiClient.getInstance().clearListener();
        Bundle metaData = new Bundle();
        metaData.putString("com.obt.sdk.ApplicationId", APP_ID);
        metaData.putString("com.obt.sdk.ApplicationKey", APP_KEY);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        OBTSDK.initialize(app());
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A cloud stand-in that the SDK's requests go to.
     */
    public static CloudServer startCloud() {
        CloudServer server = new CloudServer(APP_ID, APP_KEY);
        server.start();
        HttpRequest.baseUrl = server.baseUrl();
        return server;
    }

    /**
     * Authorizes the SDK against the stand-in; gives 0, or the failure code.
     */
    public static int authorizeSdk() {
        final int[] result = {-1};
        OBTSDK.authorizeSdk(new OBTSdkAuthorizationListener() {
            @Override
            public void onSdkAuthorizationSuccess() {
                result[0] = 0;
            }

            @Override
            public void onSdkAuthorizationFailed(int failureCode) {
                result[0] = failureCode;
            }
        });
        await(() -> result[0] >= 0);
        return result[0];
    }

    /**
     * Authorizes the SDK, and the user as the consent page would, against the stand-in.
     */
    public static void authorize(CloudServer server) {
        if (authorizeSdk() != 0) {
            throw new AssertionError("SDK authorization failed");
        }
        String bearer = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, server.issueUserToken(bearer));
    }

    /**
     * Runs the main looper, and waits for the SDK's network thread, until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the given time pass on the main looper's clock.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
