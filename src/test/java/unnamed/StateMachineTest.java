/*
 * Drives the SDK's brush state classes directly through a fake host instead of a real connection.
 * postDelayed only stores runnables in pending and cancelPending removes them, so timeouts fire
 * only when runPending is called. isActive reports the active flag, and setBrushState attaches the
 * recording listener before making a state current. This lets the tests follow transitions that
 * states start themselves. Tests feed states crafted adverts and GATT errors, then check the
 * numeric code from getState and the listener events in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanRecord;

import com.elnovik.sdk.IBrushState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The brush states' own rules, run by a host that records what they ask of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final List<String> events = new ArrayList<>();
    /**
     * Timeouts posted by the states. Nothing runs them except runPending, which stands in for time
     * passing.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private IBrushState state;
    /**
     * Returned by isActive. A test clears it so that a timeout takes the inactive-adapter path.
     */
    private boolean active = true;

    /**
     * The listener is attached on every state change, including changes a state makes itself, so
     * each state reports to the same event list.
     */
    private final BrushConnectionHost host = new BrushConnectionHost() {
        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            pending.add(runnable);
        }

        @Override
        public void cancelPending(Runnable runnable) {
            pending.remove(runnable);
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void setBrushState(IBrushState brushState) {
            brushState.setListener(listener);
            state = brushState;
        }
    };

    /**
     * Declared after host, but host reads this field only when setBrushState is called, by which
     * time it is set.
     */
    private final BrushStateListener listener = new BrushStateListener() {
        @Override
        public void onBrushFound(BrushDevice device) {
            events.add("found");
        }

        @Override
        public void onBrushLost(String address) {
            events.add("lost");
        }

        @Override
        public void onConnectionTimeout() {
            events.add("timeout");
        }

        @Override
        public void close() {
            events.add("close");
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initialize();
    }

    /**
     * Builds a 21-byte record with AD length 20. Record offsets 14 and 15 are payload offsets 10
     * and 11, where BrushStub puts the status byte and the 0x20 connectable flag.
     */
    private static ScanResult advert(String mac, int status, boolean connectable) {
        byte[] record = new byte[21];
        record[0] = 20;
        record[1] = (byte) 0xff;
        record[14] = (byte) status;
        record[15] = (byte) (connectable ? 0x20 : 0);
        return ScanResult.from(new android.bluetooth.le.ScanResult(
                SdkTestSupport.adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -50, 0));
    }

    /**
     * Iterates over a copy, so tasks that post or cancel timeouts while running don't disturb the
     * loop. Tasks posted during the pass wait for the next call.
     */
    private void runPending() {
        for (Runnable task : new ArrayList<>(pending)) {
            pending.remove(task);
            task.run();
        }
    }

    @Test
    public void failedAttemptIsRetriedOrFollowedWhileBrushing() {
        BrushDevice device = new BrushDevice(advert(MAC, 2, true));
        host.setBrushState(new ConnectingState(host, device));
        // A GATT error 133 while connecting moves the machine to state code 6.
        state.onError(133, "GATT error");
        assertEquals(6, state.getState());

        // An advert from another address leaves the state unchanged.
        state.onPacketReceived(advert("66:55:44:33:22:11", 3, false));
        assertEquals(6, state.getState());
        // The brush's own non-connectable advert with status 3 moves to code 2 and updates the
        // device's stored status.
        state.onPacketReceived(advert(MAC, 3, false));
        assertEquals(2, state.getState());
        assertEquals(3, device.getStatus().getStatus());

        state.onPacketReceived(advert(MAC, 3, true));
        assertEquals(2, state.getState());
        // Only when the brush advertises status 2 and connectable again does the state move on, to
        // code 5.
        state.onPacketReceived(advert(MAC, 2, true));
        assertEquals(5, state.getState());
    }

    @Test
    public void statesTimeOutBackToScanningOrToTheAdapter() {
        BrushDevice device = new BrushDevice(advert(MAC, 2, true));
        // The reconnect state posts a timeout; running it reports "timeout" and moves to code 4.
        host.setBrushState(new ReconnectState(host, device));
        runPending();
        assertEquals("timeout", events.get(0));
        assertEquals(4, state.getState());

        host.setBrushState(new AdvertisementState(host, device));
        // With the host inactive, the advertisement state's timeout reports "lost" instead and
        // moves to code 7.
        active = false;
        runPending();
        assertEquals("lost", events.get(1));
        assertEquals(7, state.getState());
    }

    @Test
    public void failedAttemptsWithdrawTheirTimeouts() {
        BrushDevice device = new BrushDevice(advert(MAC, 2, true));
        host.setBrushState(new ScanningState(host));
        state.acceptHandle(device);
        // acceptHandle posts exactly one timeout, and the following error withdraws it.
        assertEquals(1, pending.size());
        state.onError(133, "GATT error");
        assertEquals(0, pending.size());

        // Uses a shadow GATT opened with a null callback, since only the task's error path is
        // exercised.
        host.setBrushState(new GattConnectTask(host, device, SdkTestSupport.adapter().getRemoteDevice(MAC).connectGatt(SdkTestSupport.app(), false, null)));
        state.onError(133, "GATT error");
        assertEquals(3, state.getState());
        runPending();
        // Exactly one "timeout" event shows that the withdrawn timeout from the first attempt
        // never fired.
        assertEquals(Arrays.asList("timeout"), events);
    }

    @Test
    public void connectedStateIgnoresOtherBrushesAndReconnectsOnItsOwnAdvert() {
        BrushDevice device = new BrushDevice(advert(MAC, 2, true));
        device.connect();
        host.setBrushState(new GattConnectTask(host, device, SdkTestSupport.adapter().getRemoteDevice(MAC).connectGatt(SdkTestSupport.app(), false, null)));
        // Creating the task posts one timeout. After the own-advert transition to code 3 the count
        // is still 1.
        assertEquals(1, pending.size());
        // A foreign advert keeps the task at code 1.
        state.onPacketReceived(advert("66:55:44:33:22:11", 3, false));
        assertEquals(1, state.getState());
        state.onPacketReceived(advert(MAC, 3, false));
        assertEquals(3, state.getState());
        assertEquals(1, pending.size());
    }
}
