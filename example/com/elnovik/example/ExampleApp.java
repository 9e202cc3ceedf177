/*
 * A short app that uses the SDK through its public API only, against the two stand-ins: the
 * cloud API server (CloudServer) and a toothbrush (BrushStub). It runs under Robolectric, which
 * plays the phone. Run it with: mvn -q test-compile exec:java
 */
package com.elnovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.elnovik.sdk.*;
import com.elnovik.stubs.BrushStub;
import com.elnovik.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getTrace()));
        // Exits, as the SDK's and Robolectric's threads would keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The stand-ins, and the SDK pointed at the cloud stand-in before any SDK call.
        CloudServer cloud = new CloudServer("example-app", "example-key");
        cloud.start();
        // The property has to be set before OBTSDK.initialize below, so that every SDK request
        // built afterwards goes to this cloud server's base URL rather than the default API.
        System.setProperty("com.elnovik.sdk.api", cloud.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        BrushStub brush = new BrushStub(app, "00:11:22:33:44:55", 0x41, 2);
        brush.addSession(3600, 135, 20, 2, 1);
        // The app's manifest meta-data. Robolectric builds the app's package from the SDK's compiled
        // resources, whose manifest has none, so the example puts it into the package info.
        Bundle metaData = new Bundle();
        // The application id and key here are the same two strings the CloudServer was built with,
        // so the server accepts the SDK's credentials when it authorizes.
        metaData.putString("com.obt.sdk.ApplicationId", "example-app");
        metaData.putString("com.obt.sdk.ApplicationKey", "example-key");
        // The package info is changed in place through the shadow, so the SDK sees this meta-data
        // when it reads the application info, without the app's manifest having to declare it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The device's part: Bluetooth LE is there and on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // This has to come before initialize: a BluetoothManager, once built, only tells its first
        // state that services are ready if the adapter is already enabled at that moment.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        OBTSDK.initialize(app);
        print("initialize", "ok, Bluetooth available and on: " + OBTSDK.isBluetoothAvailableAndEnabled());

        // A one-element array lets the anonymous listener store its result while the await lambda
        // reads it, since a local captured by either must be effectively final.
        String[] sdkResult = new String[1];
        OBTSDK.authorizeSdk(new OBTSdkAuthorizationListener() {
            public void onSdkAuthorizationSuccess() { sdkResult[0] = "success"; }
            public void onSdkAuthorizationFailed(int code) { sdkResult[0] = "failed, code " + code; }
        });
        // The listener is called on the main looper, which only runs while await idles it, so
        // without this loop the result would stay null.
        await(() -> sdkResult[0] != null);
        print("authorizeSdk", sdkResult[0] + ", isSdkAuthorized=" + OBTSDK.isSdkAuthorized());

        String[] userResult = new String[1];
        OBTSDK.authorizeApplication(new OBTUserAuthorizationListener() {
            public void onUserAuthorizationSuccess() { userResult[0] = "success"; }
            public void onUserAuthorizationFailed(int code) { userResult[0] = "failed, code " + code; }
        });
        // authorizeApplication starts an activity; the next started intent is taken from the
        // shadow application and built through setup, which takes the activity through create,
        // start and resume.
        OBTActivity consent = Robolectric.buildActivity(OBTActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits until the consent screen has both created its WebView and loaded a URL into it,
        // because the page address only exists after that load.
        await(() -> consent.findViewById(R.id.obt_web_view) != null
                && shadowOf((WebView) consent.findViewById(R.id.obt_web_view)).getLastLoadedUrl() != null);
        WebView webView = consent.findViewById(R.id.obt_web_view);
        print("consent page", shadowOf(webView).getLastLoadedUrl());
        // The user taps Allow: the WebView's part is to follow the link and offer the redirect.
        String location = follow(shadowOf(webView).getLastLoadedUrl(), "Allow");
        // Passing the redirect URL to the SDK's WebViewClient is what lets it finish the user
        // authorization; its listener result then arrives on the main looper.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        await(() -> userResult[0] != null);
        print("authorizeApplication", userResult[0] + ", isAppAuthorizedByUser=" + OBTSDK.isAppAuthorizedByUser()
                + ", screen closed=" + consent.isFinishing());

        // Set by onConnectionChanged, so the direct connection below can be awaited without a
        // screen to watch.
        boolean[] connected = new boolean[1];
        OBTSDK.setOBTBrushListener(new OBTBrushListener() {
            public void onBrushFound(OBTBrush b) { print("  event", "brush found: " + b.getName() + " " + b.getMacAddress()); }
            public void onBrushLost(String mac) { print("  event", "brush lost: " + mac); }
            public void onConnectionTimeout() { print("  event", "connection timeout"); }
            public void onConnectionChanged(boolean c) { connected[0] = c; print("  event", "connection changed: " + c); }
        });
        print("setOBTBrushListener", "set");

        OBTSDK.startScanning();
        brush.startAdvertising();
        // The scan only receives the brush's advertisements as tasks on the main looper, so 600 ms
        // of looper time has to pass before the nearby list is filled.
        idleFor(600);
        for (OBTBrush b : OBTSDK.getNearbyToothbrushes()) {
            print("getNearbyToothbrushes", b.getName() + " " + b.getMacAddress() + " rssi " + b.getRSSI() + " known " + OBTSDK.isBrushKnown(b));
        }
        // Throws if the scan found no brush, which stops the run at this point.
        OBTBrush found = OBTSDK.getNearbyToothbrushes().get(0);

        // A new brush connects through the SDK's connection screen.
        OBTSDK.connectToothbrush(found, false);
        // The new brush's connection screen is built from the intent the SDK started; the screen
        // finishing is the sign that the connection ended, so it is awaited.
        ActivityController<OBTActivity> screen = Robolectric.buildActivity(OBTActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> screen.get().isFinishing());
        print("connectToothbrush (screen)", "connected=" + OBTSDK.isConnected() + ", known=" + OBTSDK.isBrushKnown(found));

        OBTSDK.disconnectToothbrush();
        print("disconnectToothbrush", "connected=" + OBTSDK.isConnected());
        // A known brush connects directly, without a screen.
        OBTSDK.connectToothbrush(found, false);
        // Waits for onConnectionChanged(true); no screen takes part here, so this event is the
        // only sign.
        await(() -> connected[0]);
        idleFor(100);
        // getNextStartedActivity returns the next pending intent and consumes it; a non-null value
        // here would mean the SDK started a screen for a brush it already knows.
        print("connectToothbrush (known)", "connected=" + OBTSDK.isConnected() + ", screen started=" + (shadowOf(app).getNextStartedActivity() != null));
        OBTBrush brushNow = OBTSDK.getConnectedToothbrush();
        // The modes are mapped to names and joined with "/", and the firmware version is printed
        // in hex.
        print("getConnectedToothbrush", brushNow.getName() + ", type " + brushNow.getHandleType() + ", modes "
                + Arrays.stream(brushNow.getAvailableModes()).mapToObj(ExampleApp::mode).collect(Collectors.joining("/")) + ", battery " + brushNow.getBatteryLevel()
                + ", firmware 0x" + Integer.toHexString(brushNow.getFirmwareVersion()) + ", protocol " + brushNow.getProtocolVersion());
        print("  live values", values(brushNow));

        // The user brushes: the brush drops the link and the SDK follows its advertisements.
        brush.startBrushing();
        idleFor(1100);
        print("brushing started", values(brushNow));
        brush.brush(65, true);
        idleFor(600);
        print("after 65 s, high pressure", values(brushNow));
        brush.brush(70, false);
        idleFor(600);
        print("after 135 s", values(brushNow));

        // Brushing ends: the SDK reconnects and uploads the brush's sessions.
        String userToken = Uri.parse(location).getQueryParameter("token");
        brush.stopBrushing();
        idleFor(1100);
        // Waits until the brush has a link again and the cloud holds two sessions for this user,
        // which is when the SDK's reconnect and upload are done.
        await(() -> brush.isLinked() && cloud.sessions(userToken).size() == 2);
        print("brushing stopped", values(brushNow) + "; sessions in the cloud: " + cloud.sessions(userToken).size());

        // onFailure throws on the main looper while await is idling it, so a failed fetch fails
        // the run instead of leaving await to time out.
        AtomicReference<List<OBTSession>> sessions = new AtomicReference<>();
        OBTSDK.fetchUserSessions(0, new OBTCloudListener() {
            public void onSessionsLoaded(List<OBTSession> loaded) { sessions.set(loaded); }
            public void onFailure(int code) { throw new AssertionError("fetchUserSessions failed, code " + code); }
        });
        await(() -> sessions.get() != null);
        print("fetchUserSessions", sessions.get().size() + " sessions");
        for (OBTSession s : sessions.get()) {
            print("  session", "brushing " + s.getBrushingTime() + " s, pressure " + s.getPressureDuration() + " s in "
                    + s.getPressureEventCount() + " events, mode " + mode(s.getPreferredBrushMode()) + ", handle " + s.getHandleId()
                    + ", handle session " + s.getHandleSessionId() + ", " + DATE.format(s.getStart()) + " to " + DATE.format(s.getEnd())
                    + ", created " + s.getCreateDate());
        }

        OBTSDK.disconnectToothbrush();
        print("disconnectToothbrush", "connected=" + OBTSDK.isConnected() + ", getConnectedToothbrush=" + OBTSDK.getConnectedToothbrush());
        brush.stopAdvertising();
        cloud.stop();
    }

    /**
     * Indexed by mode number, so the position of each name is its mode value.
     */
    private static final String[] MODES = {"off", "daily clean", "sensitive", "massage", "whitening", "deep clean", "tongue cleaning"};
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * A value outside the table maps to "unknown"; for example mode(2) is "sensitive", while
     * mode(7) and mode(-1) are both "unknown".
     */
    private static String mode(int mode) {
        return mode >= 0 && mode < MODES.length ? MODES[mode] : "unknown";
    }

    private static String values(OBTBrush b) {
        // IDLE and BRUSHING get names; any other state is printed as its number, such as "state
        // 5".
        int state = b.getCurrentBrushState();
        return (state == OBTBrush.State.IDLE ? "idle" : state == OBTBrush.State.BRUSHING ? "brushing" : "state " + state)
                + ", mode " + mode(b.getCurrentBrushMode()) + ", sector " + b.getCurrentSector()
                + ", high pressure " + b.isHighPressure() + ", brushing time " + b.getBrushingTime() + " ms";
    }

    private static void print(String step, String what) {
        // %-28s pads the step label and its colon to 28 characters so the values line up;
        // "initialize:" is 11 characters and gets 17 spaces.
        System.out.println(String.format("%-28s %s", step + ":", what));
    }

    /** Runs the main looper, where the SDK's callbacks come, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 10 s; the condition is checked before each idle, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs the main looper's tasks that are due now; the short sleep gives other
            // threads, such as the SDK's HTTP work, time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets brush time pass on the main looper's clock. */
    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every task due in that span, so delayed
        // posts fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Does the WebView's part of following a link on a page: GETs it, returns where it redirects. */
    private static String follow(String pageUrl, String linkText) throws Exception {
        String html;
        // The response body is read whole and decoded as UTF-8.
        try (InputStream in = new URL(pageUrl).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern matches an href whose closing quote is directly followed by ">" and the link
        // text, so only a link with exactly that text is found.
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + linkText + "<").matcher(html);
        m.find();
        // The href is resolved against the page URL, so a relative link becomes a full one.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), m.group(1)).openConnection();
        // Redirects are not followed, so the Location header of the link's own response is
        // returned; getHeaderField sends the request, and it returns null when the reply has no
        // Location.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }
}
