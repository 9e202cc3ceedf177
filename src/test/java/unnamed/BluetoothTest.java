/*
 * Tests the SDK's Bluetooth adapter helpers and its LE scanning under Robolectric, with a
 * BrushStub that sends adverts as a brush would. The listener set in setUp writes found, lost,
 * timeout and connection events to a list in the order they arrive. idleFor advances the clock so
 * that advert timeouts and broadcast handling run. Scanning is refused until the SDK is
 * authorized, so the scanning tests authorize against the cloud server first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SdkTestSupport.adapter;
import static unnamed.SdkTestSupport.app;
import static unnamed.SdkTestSupport.idleFor;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elnovik.sdk.OBTBrush;
import com.elnovik.sdk.OBTBrushListener;
import com.elnovik.sdk.OBTSDK;
import com.elnovik.stubs.BrushStub;
import com.elnovik.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private CloudServer cloud;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initialize();
        cloud = SdkTestSupport.startCloud();
        OBTSDK.setOBTBrushListener(new OBTBrushListener() {
            @Override
            public void onBrushFound(OBTBrush brush) {
                // Each found event holds the MAC, the name and the RSSI, in that order, so a
                // single string can be compared.
                events.add("found " + brush.getMacAddress() + " " + brush.getName() + " " + brush.getRSSI());
            }

            @Override
            public void onBrushLost(String macAddress) {
                events.add("lost " + macAddress);
            }

            @Override
            public void onConnectionTimeout() {
                events.add("timeout");
            }

            @Override
            public void onConnectionChanged(boolean connected) {
                events.add("connected " + connected);
            }
        });
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private int runningScans() {
        // Counts the LE scan callbacks registered with the shadow scanner; 0 means no scan is
        // running.
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void adapterCallsReadAndChangeTheAdapter() {
        assertTrue(OBTSDK.isBluetoothAvailableAndEnabled());
        OBTSDK.disableBluetooth();
        assertFalse(adapter().isEnabled());
        assertFalse(OBTSDK.isBluetoothEnabled());
        OBTSDK.enableBluetooth();
        assertTrue(OBTSDK.isBluetoothEnabled());

        // Clearing the LE feature makes both LE support and the combined availability check report
        // false, even though the adapter stays enabled.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(OBTSDK.isBluetoothLowEnergySupported());
        assertFalse(OBTSDK.isBluetoothAvailableAndEnabled());

        OBTSDK.requestBluetoothActivation();
        // The enable request is sent as an activity start, which the shadow application records.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void scanFindsAdvertisingBrushesAndDropsSilentOnes() {
        try {
            // Before authorization, startScanning throws IllegalStateException.
            OBTSDK.startScanning();
            fail("scanning needs an authorized SDK");
        } catch (IllegalStateException expected) {
        }
        SdkTestSupport.authorize(cloud);
        // The stub's MAC is the one the assertions expect, and its advert must come out as handle
        // type D21_1_MODE.
        BrushStub brush = new BrushStub(app(), "00:11:22:33:44:55", 0x46, 1);
        brush.setRssi(-42);
        OBTSDK.startScanning();
        assertTrue(OBTSDK.isScanning());
        brush.startAdvertising();
        // 1600 ms of adverts delivers several advert reports for the same brush.
        idleFor(1600);

        OBTBrush nearby = OBTSDK.getNearbyToothbrushes().get(0);
        assertEquals(1, OBTSDK.getNearbyToothbrushes().size());
        assertEquals("00:11:22:33:44:55", nearby.getMacAddress());
        assertEquals(OBTBrush.Type.D21_1_MODE, nearby.getHandleType());
        assertEquals(-42, nearby.getRSSI());
        // Repeated adverts only restart the brush's timer: it is reported once.
        assertEquals(1, events.size());
        // The event text follows the format set in onBrushFound.
        assertEquals("found 00:11:22:33:44:55 BRUSHWORKS SmartSeries (1 Mode) -42", events.get(0));

        brush.stopAdvertising();
        // After adverts stop, the brush is still listed at 800 ms but gone by 1100 ms, so the lost
        // timeout lies between the two.
        idleFor(800);
        assertEquals(1, OBTSDK.getNearbyToothbrushes().size());
        idleFor(300);
        assertTrue(OBTSDK.getNearbyToothbrushes().isEmpty());
        // The lost event comes right after the single found event.
        assertEquals("lost 00:11:22:33:44:55", events.get(1));

        OBTSDK.stopScanning();
        assertFalse(OBTSDK.isScanning());
        // stopScanning must unregister its scan callback, not just clear the flag.
        assertEquals(0, runningScans());
    }

    @Test
    public void adapterTurningOffStopsTheScanUntilItIsOnAgain() {
        SdkTestSupport.authorize(cloud);
        OBTSDK.startScanning();
        assertEquals(1, runningScans());
        // The shadow adapter is switched off and the state broadcast is sent as the system would;
        // the SDK reacts to the broadcast.
        shadowOf(adapter()).setEnabled(false);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // idleFor lets the broadcast receiver run.
        idleFor(10);
        assertFalse(OBTSDK.isScanning());

        shadowOf(adapter()).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleFor(10);
        assertTrue(OBTSDK.isScanning());
        // After STATE_ON the scan resumes with exactly one callback, not a duplicate.
        assertEquals(1, runningScans());
    }
}
