package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SdkTestSupport.await;
import static unnamed.SdkTestSupport.idleFor;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elnovik.sdk.OBTBrush;
import com.elnovik.sdk.OBTSDK;
import com.elnovik.stubs.BrushStub;
import com.elnovik.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Handle registration and session upload after a connection, and what stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

    private static final String MAC = "00:11:22:33:44:66";
    private CloudServer cloud;
    private BrushStub brush;
    /**
     * Read only after authorize has stored it; tests use it both to query the cloud and to restore
     * a cleared token.
     */
    private String user;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initialize();
        cloud = SdkTestSupport.startCloud();
        SdkTestSupport.authorize(cloud);
        user = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
    }

    @After
    public void tearDown() {
        // Every test calls connect, so brush is set here. stopAdvertising also removes the stub's
        // queued ticks from the main looper.
        brush.stopAdvertising();
        cloud.stop();
    }

    /**
     * Connects the brush as a known one, so that the connection runs without the screen.
     */
    private void connect(int protocol, int handleIndex) {
        brush = new BrushStub(SdkTestSupport.app(), MAC, 0x42, protocol);
        brush.setHandleIndex(handleIndex);
        // 7200 seconds ago, lasting 135 s, with 20 s of high pressure, 3 pressure events and mode
        // 2; the upload test asserts these same numbers on the cloud side.
        brush.addSession(7200, 135, 20, 3, 2);
        OBTSDK.startScanning();
        brush.startAdvertising();
        // startAdvertising sends its first tick at once and the next after 500 ms, so 600 ms lets
        // two adverts reach the running scan.
        idleFor(600);
        // Takes the first nearby brush, relying on the stub being the only advertiser.
        OBTBrush found = OBTSDK.getNearbyToothbrushes().get(0);
        BluetoothManager.getInstance().connect(found);
        // The stub raises its link in a posted task, so the looper must run before isLinked turns
        // true.
        await(() -> brush.isLinked());
        idleFor(100);
    }

    /**
     * Counts local sessions still marked as not uploaded.
     */
    private int pending() {
        return Dao.getSessionDao().getNotUploadedSessions().size();
    }

    @Test
    public void basicCycleLayoutIsUploadedWithTheMatchingServerHandle() throws Exception {
        // A server handle with local id "7" exists before the brush reports index 7, so the upload
        // can pair them.
        registerHandle("7");
        connect(1, 7);
        await(() -> pending() == 0 && cloud.sessions(user).size() == 1);
        assertEquals(1, cloud.handles(user).size());
        // The uploaded session must carry the id of the only server handle.
        assertEquals(cloud.handles(user).get(0).getLong("id"), cloud.sessions(user).get(0).getLong("handleId"));
        assertEquals(135, cloud.sessions(user).get(0).getInt("brushingDuration"));
        assertEquals(20, cloud.sessions(user).get(0).getInt("pressureTime"));
        assertEquals(3, cloud.sessions(user).get(0).getInt("pressureCount"));
        assertEquals(2, cloud.sessions(user).get(0).getInt("preferredBrushMode"));
    }

    @Test
    public void offlineBrushIsKeptWithoutIndexAndItsSessionsWait() {
        ConnectivityManager connectivity = (ConnectivityManager) SdkTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the SDK sees itself offline, so nothing reaches the cloud.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connect(2, 0);
        idleFor(100);
        // The brush keeps index 0 and the local record gets local id "0" with remote id 0.
        assertEquals(0, brush.getHandleIndex());
        List<HandleRecord> records = Dao.getHandleDao().getAll();
        assertEquals("0", records.get(0).getLocalHandleId());
        assertEquals(0, records.get(0).getRemoteId());
        assertTrue(cloud.handles(user).isEmpty());
        assertTrue(cloud.sessions(user).isEmpty());
    }

    /**
     * Registers a handle through the SDK's own ApiClient with the bearer and user tokens, then
     * waits for the non-zero server id. An error callback fails with its reason.
     */
    private long registerHandle(String localHandleId) {
        final long[] id = {0};
        RemoteHandle handle = new RemoteHandle();
        handle.setLocalHandleId(localHandleId);
        ApiClient.getInstance().updateBrush(Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN), user, handle, new ApiClient.ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                id[0] = result;
            }

            @Override
            public void onError(int httpCode, String reason) {
                throw new AssertionError(reason);
            }
        });
        await(() -> id[0] != 0);
        return id[0];
    }

    /**
     * Starts an upload, then polls the uploader's private uploading flag through reflection until
     * the run has finished.
     */
    private void upload() throws Exception {
        SessionUploader.getInstance().uploadPendingSessions();
        java.lang.reflect.Field uploading = SessionUploader.class.getDeclaredField("uploading");
        uploading.setAccessible(true);
        await(() -> {
            try {
                return !uploading.getBoolean(SessionUploader.getInstance());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void sessionsWaitForTokensAndStayPendingAfterAFailedUpload() throws Exception {
        // With an empty user token at connect time, the handle is stored locally with remote id 0
        // and nothing is registered on the cloud.
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, "");
        connect(2, 9);
        HandleRecord record = Dao.getHandleDao().getAll().get(0);
        assertEquals(0, record.getRemoteId());
        assertTrue(cloud.handles(user).isEmpty());

        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, user);
        // Points the record's sessions at remote handle 99, which the cloud never issued; the
        // upload fails and the session stays pending.
        Dao.getSessionDao().link(record.getId(), 99);
        upload();
        assertEquals(1, pending());
        assertTrue(cloud.sessions(user).isEmpty());

        // Relinks to a handle the cloud did register, after which the pending session is accepted.
        Dao.getSessionDao().link(record.getId(), registerHandle("9"));
        upload();
        upload();
        assertEquals(0, pending());
        assertEquals(1, cloud.sessions(user).size());
    }
}
