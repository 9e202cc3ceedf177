/*
 * Exercises the SDK's cloud calls against a local CloudServer under Robolectric: authorizing the
 * SDK to obtain a bearer token, fetching uploaded brushing sessions by creation date, and the
 * codes each call reports when something goes wrong. Most tests initialize the SDK, start a server
 * and authorize. They seed data by POSTing straight to the server with the stored tokens, then
 * fetch it back through OBTSDK. A Result listener captures the reply, and the test polls it until
 * one of its callbacks has fired. Any server still held in the field is stopped after each test.
 */
package com.elnovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.elnovik.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import unnamed.PreferenceKey;
import unnamed.Preferences;
import unnamed.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    /**
     * Fixed session start, used both to build the uploaded JSON and to check the fetched start and
     * end, so the round trip compares exactly; each session ends at START + 120000 ms.
     */
    private static final long START = 1709280000000L;
    /**
     * Kept in a field so stopCloud can shut the server down even when an assertion fails; a test
     * that stops it early sets it to null.
     */
    private CloudServer server;

    @After
    public void stopCloud() {
        // The null check covers tests that never start a server and tests that already stopped
        // theirs.
        if (server != null) server.stop();
    }

    @Test
    public void authorizeSdkStoresBearerToken() throws Exception {
        SdkTestSupport.initialize();
        server = SdkTestSupport.startCloud();
        assertFalse(OBTSDK.isSdkAuthorized());

        // authorizeSdk hands back the code the authorization listener received; 0 is what this
        // test treats as success.
        assertEquals(0, SdkTestSupport.authorizeSdk());

        assertTrue(OBTSDK.isSdkAuthorized());
        // The stand-in only issues user tokens for bearer tokens it handed out for the right id/key.
        assertNotNull(server.issueUserToken(token(PreferenceKey.BEARER_TOKEN)));
    }

    @Test
    public void authorizeSdkReportsUnauthorizedAndNoInternet() throws Exception {
        SdkTestSupport.initialize();
        // This server knows the SDK's app id with a different key, so it refuses the SDK's
        // credentials; startCloud is bypassed, so the SDK's base URL has to be pointed at it by
        // hand.
        server = new CloudServer(SdkTestSupport.APP_ID, "other-key");
        server.start();
        // baseUrl is a private static field of HttpRequest, so reflection sets it with a null
        // target.
        Field baseUrl = Class.forName("unnamed.HttpRequest").getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(null, server.baseUrl());
        assertEquals(OBTSdkAuthorizationListener.UNAUTHORIZED, SdkTestSupport.authorizeSdk());

        // After the stop the field is nulled so @After does not stop the server again, and the
        // next authorization finds nothing listening and must report NO_INTERNET.
        server.stop();
        server = null;
        assertEquals(OBTSdkAuthorizationListener.NO_INTERNET, SdkTestSupport.authorizeSdk());
        assertFalse(OBTSDK.isSdkAuthorized());
    }

    @Test
    public void authorizeSdkWithoutAppKeyThrows() throws Exception {
        SdkTestSupport.initialize();
        // Clearing the static appKey makes authorizeSdk fail its precondition and throw before any
        // request, so a null listener is never used.
        Field appKey = OBTSDK.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        appKey.set(null, null);

        assertThrows(IllegalStateException.class, () -> OBTSDK.authorizeSdk(null));
    }

    @Test
    public void fetchUserSessionsReturnsUploadedSessions() throws Exception {
        authorizedCloud();
        // Registers a handle directly on the server; the handleId in its JSON reply is the id the
        // uploaded sessions must reference.
        long handleId = new JSONObject(post("/handles", "{\"firmwareVersion\":1,\"type\":2,\"protocolVersion\":3,\"localHandleId\":\"AB\"}")).getLong("handleId");
        // /sessions takes a JSON array, here holding one session.
        post("/sessions", "[" + session(handleId, 7) + "]");

        Result r = new Result();
        // The upper bound is a minute past now, so a session created moments ago falls inside the
        // window.
        OBTSDK.fetchUserSessions(0, System.currentTimeMillis() + 60000, r);
        // The fetch answers asynchronously; await polls done() until a callback has stored its
        // result.
        SdkTestSupport.await(r::done);

        assertEquals(1, r.sessions.size());
        OBTSession s = r.sessions.get(0);
        assertEquals(START, s.getStart());
        assertEquals(START + 120000, s.getEnd());
        assertEquals(118, s.getBrushingTime());
        assertEquals(4, s.getPressureEventCount());
        assertEquals(15, s.getPressureDuration());
        assertEquals(2, s.getPreferredBrushMode());
        assertEquals(handleId, s.getHandleId());
        assertEquals(7, s.getHandleSessionId());
        // createDate is assigned by the server, so the expected value is read from the server's
        // own record rather than computed.
        assertEquals(server.sessions(token(PreferenceKey.USER_TOKEN)).get(0).getString("createDate"), s.getCreateDate());
    }

    @Test
    public void fetchUserSessionsFiltersByCreateDate() throws Exception {
        authorizedCloud();
        long handleId = new JSONObject(post("/handles", "{\"firmwareVersion\":1,\"type\":2,\"protocolVersion\":3,\"localHandleId\":\"AB\"}")).getLong("handleId");
        post("/sessions", "[" + session(handleId, 1) + "]");
        // The sleeps on both sides of between put the two sessions' creation times at least 20 ms
        // before and after it.
        Thread.sleep(20);
        long between = System.currentTimeMillis();
        Thread.sleep(20);
        post("/sessions", "[" + session(handleId, 2) + "]");

        Result before = new Result();
        OBTSDK.fetchUserSessions(0, between, before);
        Result after = new Result();
        // The two-argument overload takes only a lower bound, so with between it should return
        // only session 2.
        OBTSDK.fetchUserSessions(between, after);
        // Both fetches are in flight at once; wait until each has answered.
        SdkTestSupport.await(() -> before.done() && after.done());

        assertEquals(1, before.sessions.size());
        assertEquals(1, before.sessions.get(0).getHandleSessionId());
        assertEquals(1, after.sessions.size());
        assertEquals(2, after.sessions.get(0).getHandleSessionId());
    }

    @Test
    public void fetchUserSessionsReportsServerError() throws Exception {
        authorizedCloud();
        // setFailure makes the server answer with this status, which reaches the listener through
        // onFailure.
        server.setFailure(500);

        Result r = new Result();
        OBTSDK.fetchUserSessions(0, 1, r);
        SdkTestSupport.await(r::done);

        assertEquals(Integer.valueOf(500), r.failure);

        // A status below 400 other than 200 comes with no error stream.
        server.setFailure(201);
        // A fresh Result is needed because done() would already be true on the first one.
        Result created = new Result();
        OBTSDK.fetchUserSessions(0, 1, created);
        SdkTestSupport.await(created::done);
        assertEquals(Integer.valueOf(201), created.failure);
    }

    @Test
    public void fetchUserSessionsWithoutTokensThrows() throws Exception {
        SdkTestSupport.initialize();
        try {
            // With no bearer token stored, the fetch throws IllegalStateException at once instead
            // of reporting through the listener.
            OBTSDK.fetchUserSessions(0, new Result());
            throw new AssertionError("no bearer token");
        } catch (IllegalStateException expected) {
        }
        server = SdkTestSupport.startCloud();
        // authorizeSdk stores a bearer token but no user token, because authorizeApplication never
        // ran, so the next fetch must still throw.
        assertEquals(0, SdkTestSupport.authorizeSdk());
        try {
            OBTSDK.fetchUserSessions(0, 1, new Result());
            throw new AssertionError("no user token");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void isOnlineFollowsActiveNetwork() {
        // isOnline follows the active network info: CONNECTED gives true, DISCONNECTED gives
        // false, and no active network (null) gives false.
        ConnectivityManager cm = SdkTestSupport.app().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);

        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(OBTSDK.isOnline(SdkTestSupport.app()));
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(OBTSDK.isOnline(SdkTestSupport.app()));
        shadow.setActiveNetworkInfo(null);
        assertFalse(OBTSDK.isOnline(SdkTestSupport.app()));
    }

    /**
     * Shared setup: a fresh SDK and server, then SdkTestSupport.authorize, which leaves both
     * tokens stored for post and the fetch calls.
     */
    private void authorizedCloud() throws Exception {
        SdkTestSupport.initialize();
        server = SdkTestSupport.startCloud();
        SdkTestSupport.authorize(server);
    }

    private static String token(PreferenceKey key) {
        // Reads a token that the SDK saved in its Preferences singleton.
        return Preferences.getInstance().getString(key);
    }

    private static String session(long handleId, int handleSessionId) {
        // Dates carry milliseconds and a numeric zone offset; Locale.US keeps the digits ASCII,
        // and format accepts the epoch millis as a Number.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // brushingDuration 118, pressureTime 15, pressureCount 4 and preferredBrushMode 2 are the
        // values fetchUserSessionsReturnsUploadedSessions expects back from getBrushingTime,
        // getPressureDuration, getPressureEventCount and getPreferredBrushMode.
        return "{\"handleId\":" + handleId + ",\"handleSessionId\":" + handleSessionId
                + ",\"timeStart\":\"" + f.format(START) + "\",\"timeEnd\":\"" + f.format(START + 120000)
                + "\",\"brushingDuration\":118,\"pressureTime\":15,\"pressureCount\":4,\"preferredBrushMode\":2,\"hidden\":false}";
    }

    /** POSTs as the SDK's upload would, with the stored tokens. */
    private String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token(PreferenceKey.BEARER_TOKEN));
        c.setRequestProperty("X-User-Token", token(PreferenceKey.USER_TOKEN));
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test here, so callers can parse the reply without
        // checking it.
        assertEquals(200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Records whichever callback fires; done() is the condition the tests poll.
     */
    private static final class Result implements OBTCloudListener {
        List<OBTSession> sessions;
        Integer failure;

        @Override
        public void onSessionsLoaded(List<OBTSession> loaded) {
            sessions = loaded;
        }

        @Override
        public void onFailure(int errorCode) {
            failure = errorCode;
        }

        boolean done() {
            // An empty session list still counts as done, because it is non-null.
            return sessions != null || failure != null;
        }
    }
}
