/*
 * Walks a brush stub through the SDK's connection life cycle. It covers finding the brush by scan,
 * connecting through OBTActivity the first time and directly once the brush is known, and losing
 * the link when the app disconnects or the brush drops it. It also follows brushing through
 * adverts. Sessions held by the stub reach the cloud server after a connection, and the tests
 * count them per user token to check that none is sent twice. setUp leaves an initialized,
 * authorized SDK and a new stub, and tearDown stops the adverts and the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SdkTestSupport.await;
import static unnamed.SdkTestSupport.idleFor;

import android.content.Intent;

import com.elnovik.sdk.OBTActivity;
import com.elnovik.sdk.OBTBrush;
import com.elnovik.sdk.OBTBrushListener;
import com.elnovik.sdk.OBTSDK;
import com.elnovik.stubs.BrushStub;
import com.elnovik.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrushConnectionTest {

    private static final String MAC = "00:11:22:33:44:55";
    private CloudServer cloud;
    private BrushStub brush;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initialize();
        cloud = SdkTestSupport.startCloud();
        SdkTestSupport.authorize(cloud);
        // Later assertions expect this stub to connect as handle type D21_4_MODE.
        brush = new BrushStub(SdkTestSupport.app(), MAC, 0x41, 2);
    }

    @After
    public void tearDown() {
        brush.stopAdvertising();
        cloud.stop();
    }

    /**
     * Starts a scan, lets the stub advertise for 600 ms, and returns the one brush it must find.
     */
    private OBTBrush scanForBrush() {
        OBTSDK.startScanning();
        brush.startAdvertising();
        idleFor(600);
        assertEquals(1, OBTSDK.getNearbyToothbrushes().size());
        return OBTSDK.getNearbyToothbrushes().get(0);
    }

    @Test
    public void newBrushConnectsThroughTheConnectionScreenAndSyncsItsSessions() {
        brush.addSession(3600, 135, 20, 2, 1);
        OBTBrush found = scanForBrush();
        // The brush is not yet known, so connectToothbrush sends it through the connection screen.
        assertFalse(OBTSDK.isBrushKnown(found));

        OBTSDK.connectToothbrush(found, false);
        Intent intent = shadowOf(SdkTestSupport.app()).getNextStartedActivity();
        // The connection screen is started with 41 in this extra, unlike the 75 of the
        // authorization screen.
        assertEquals(41, intent.getIntExtra("com.elnovik.sdk.extra_obt_type", 0));
        ActivityController<OBTActivity> screen = Robolectric.buildActivity(OBTActivity.class, intent).setup();
        // The screen finishes itself once the connection flow is done, so its finishing marks the
        // end of the setup.
        await(() -> screen.get().isFinishing());

        assertTrue(OBTSDK.isBrushKnown(found));
        assertTrue(OBTSDK.isConnected());
        // The flow gives the stub a nonzero handle index, and the cloud records it as a string in
        // localHandleId.
        assertTrue(brush.getHandleIndex() != 0);
        String user = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        assertEquals(String.valueOf(brush.getHandleIndex()), cloud.handles(user).get(0).optString("localHandleId"));
        // The upload runs after the connection, so the test polls until the session reaches the
        // server.
        await(() -> cloud.sessions(user).size() == 1);
        OBTBrush connected = OBTSDK.getConnectedToothbrush();
        assertNotNull(connected);
        assertEquals(OBTBrush.Type.D21_4_MODE, connected.getHandleType());
        assertEquals(80f, connected.getBatteryLevel(), 0f);
    }

    private OBTBrush connectNewBrush() {
        OBTBrush found = scanForBrush();
        OBTSDK.connectToothbrush(found, false);
        Intent intent = shadowOf(SdkTestSupport.app()).getNextStartedActivity();
        ActivityController<OBTActivity> screen = Robolectric.buildActivity(OBTActivity.class, intent).setup();
        await(() -> screen.get().isFinishing());
        return found;
    }

    /**
     * events fills only after listen() is called, so events from the first connection are not
     * recorded.
     */
    private final java.util.List<String> events = new java.util.ArrayList<>();

    /**
     * Records the connection events the app hears.
     */
    private void listen() {
        // Replaces the listener from before; found and lost are ignored, so only connection
        // changes and timeouts are recorded.
        OBTSDK.setOBTBrushListener(new OBTBrushListener() {
            @Override
            public void onBrushFound(OBTBrush brush) {
            }

            @Override
            public void onBrushLost(String macAddress) {
            }

            @Override
            public void onConnectionTimeout() {
                events.add("timeout");
            }

            @Override
            public void onConnectionChanged(boolean connected) {
                events.add(String.valueOf(connected));
            }
        });
    }

    @Test
    public void knownBrushConnectsDirectlyAndFollowsTheBrush() {
        brush.addSession(3600, 135, 20, 2, 1);
        connectNewBrush();
        String user = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        // Waiting until nothing is left to upload means the later count of 2 comes from the second
        // session alone.
        await(() -> Dao.getSessionDao().getNotUploadedSessions().isEmpty());
        idleFor(1000); // connected a while before the app disconnects
        listen();
        // The app's disconnect gives the first "false" event and must end the stub's link too.
        OBTSDK.disconnectToothbrush();
        assertFalse(OBTSDK.isConnected());
        assertFalse(brush.isLinked());

        // The brush advertises again once the link is gone, and is picked from the list.
        brush.addSession(60, 120, 0, 0, 1);
        // Within 1100 ms of adverts, the brush is listed again.
        idleFor(1100);
        assertEquals(1, OBTSDK.getNearbyToothbrushes().size());
        OBTBrush found = OBTSDK.getNearbyToothbrushes().get(0);
        OBTSDK.connectToothbrush(found, false);
        // A known brush connects without opening the connection screen, so no activity start is
        // recorded.
        assertEquals(null, shadowOf(SdkTestSupport.app()).getNextStartedActivity());
        await(() -> brush.isLinked());
        // Gives the SDK time to read the brush's state after the link comes up.
        idleFor(100);
        OBTBrush connected = OBTSDK.getConnectedToothbrush();
        assertEquals(OBTBrush.State.IDLE, connected.getCurrentBrushState());
        assertEquals(OBTBrush.Mode.DAILY_CLEAN, connected.getCurrentBrushMode());
        assertEquals(OBTBrush.Sector.SECTOR1, connected.getCurrentSector());
        assertEquals(2, connected.getProtocolVersion());
        assertEquals(0x0102, connected.getFirmwareVersion());
        assertEquals("BRUSHWORKS SmartSeries (4 Modes)", connected.getName());

        await(() -> Dao.getSessionDao().getNotUploadedSessions().isEmpty() && cloud.sessions(user).size() == 2);
        // The second uploaded session is the one added with 120 while the brush was disconnected.
        assertEquals(120, cloud.sessions(user).get(1).optInt("brushingDuration"));

        brush.setMode(4);
        idleFor(10);
        // A mode change on the stub reaches the already fetched OBTBrush object within 10 ms.
        assertEquals(OBTBrush.Mode.WHITENING, connected.getCurrentBrushMode());

        OBTSDK.disconnectToothbrush();
        assertFalse(brush.isLinked());
        assertEquals(null, OBTSDK.getConnectedToothbrush());
        // The events are false from the first disconnect, true from the reconnect and false from
        // the final disconnect.
        assertEquals(java.util.Arrays.asList("false", "true", "false"), events);
        // Disconnecting uploads nothing more.
        assertEquals(2, cloud.sessions(user).size());
    }

    @Test
    public void brushThatEndsItsLinkAndGoesSilentTimesOutAndScanningGoesOn() {
        connectNewBrush();
        listen();
        brush.stopAdvertising();
        brush.dropLink();
        // With the link gone and no adverts, the SDK still counts as connected at 2000 ms but has
        // timed out by 3500 ms, reporting timeout and then false.
        idleFor(2000);
        assertTrue(OBTSDK.isConnected());
        idleFor(1500);
        assertEquals(java.util.Arrays.asList("timeout", "false"), events);
        assertFalse(OBTSDK.isConnected());
        assertEquals(null, OBTSDK.getConnectedToothbrush());
        // Scanning keeps running after the timeout, with its callback still registered.
        assertTrue(OBTSDK.isScanning());
        assertFalse(shadowOf(SdkTestSupport.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void brushingIsFollowedThroughAdvertisementsAndItsSessionIsUploadedOnce() {
        connectNewBrush();
        String user = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        OBTBrush connected = OBTSDK.getConnectedToothbrush();

        // While brushing, the stub drops its link, yet the SDK stays connected and reads state,
        // time, sector and pressure from the adverts.
        brush.startBrushing();
        idleFor(1100);
        brush.brush(65, true);
        idleFor(600);
        assertTrue(OBTSDK.isConnected());
        assertFalse(brush.isLinked());
        assertEquals(OBTBrush.State.BRUSHING, connected.getCurrentBrushState());
        // getBrushingTime is in milliseconds: 65 s of brushing gives 65000.
        assertEquals(65000, connected.getBrushingTime());
        assertEquals(OBTBrush.Sector.SECTOR3, connected.getCurrentSector());
        assertTrue(connected.isHighPressure());

        brush.brush(70, false);
        brush.stopBrushing();
        idleFor(1100);
        // Once brushing stops, the link returns and one session is uploaded; its totals match the
        // two brush calls, 65 + 70 = 135 s of brushing, 65 s of it under high pressure.
        await(() -> brush.isLinked() && cloud.sessions(user).size() == 1);
        assertEquals(135, cloud.sessions(user).get(0).optInt("brushingDuration"));
        assertEquals(65, cloud.sessions(user).get(0).optInt("pressureTime"));

        OBTSDK.disconnectToothbrush();
        // Reconnecting with the same OBTBrush after a disconnect must not upload that session
        // again; 1000 ms of idling gives a repeat upload time to show up.
        OBTSDK.connectToothbrush(connected, false);
        await(() -> brush.isLinked());
        idleFor(1000);
        assertEquals(1, cloud.sessions(user).size());
    }

    @Test
    public void backOnTheConnectionScreenDropsTheAttemptAndClosingCanShutBluetoothDown() {
        // The stub refuses connections, so the screen stays on its connecting status.
        brush.setConnectable(false);
        OBTBrush found = scanForBrush();
        OBTSDK.connectToothbrush(found, true);
        ActivityController<OBTActivity> screen = Robolectric.buildActivity(OBTActivity.class, shadowOf(SdkTestSupport.app()).getNextStartedActivity()).setup();
        android.widget.TextView status = screen.get().findViewById(com.elnovik.sdk.R.id.obt_brush_status);
        assertEquals("Connecting to your toothbrush…", status.getText().toString());

        // Back finishes the screen; 11 s later the status is unchanged and no connection was made,
        // so the attempt was dropped.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        idleFor(11000);
        assertEquals("Connecting to your toothbrush…", status.getText().toString());
        assertFalse(OBTSDK.isConnected());

        // With this flag set, destroying the screen stops the scan and unregisters its callback.
        screen.get().setCloseSdkOnDestroy(true);
        screen.destroy();
        assertFalse(OBTSDK.isScanning());
        assertTrue(shadowOf(SdkTestSupport.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
