/*
 * Drives the user-consent flow. authorizeApplication starts OBTActivity, whose WebFragment loads
 * the server's consent page. The test fetches that page over HTTP itself, follows the Allow or
 * Deny link to get the redirect, and hands the redirect URL to the WebView's client as the WebView
 * would. The listener appends each outcome to events so the tests can check what was reported and
 * in what order. setUp gives every test a freshly initialized SDK and server, and tearDown stops
 * that server.
 */
package com.elnovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elnovik.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PreferenceKey;
import unnamed.Preferences;
import unnamed.SdkTestSupport;
import unnamed.WebFragment;

@RunWith(RobolectricTestRunner.class)
public class UserAuthorizationTest {

    private final List<String> events = new ArrayList<>();
    private final OBTUserAuthorizationListener listener = new OBTUserAuthorizationListener() {
        @Override
        public void onUserAuthorizationSuccess() {
            // Records isAppAuthorizedByUser at callback time, so "success true" shows the user
            // token was stored before the listener ran.
            events.add("success " + OBTSDK.isAppAuthorizedByUser());
        }

        @Override
        public void onUserAuthorizationFailed(int failCode) {
            events.add("failed " + failCode);
        }
    };
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initialize();
        server = SdkTestSupport.startCloud();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void allowStoresUserTokenNotifiesAndCloses() throws Exception {
        // SDK authorization must come first, because authorizeApplication throws without a bearer
        // token.
        assertEquals(0, SdkTestSupport.authorizeSdk());
        OBTActivity activity = launch();
        WebView webView = awaitWebView(activity);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The page URL doubles as the assertion message, so a failure shows what was actually
        // loaded.
        assertTrue(page, page.startsWith(server.baseUrl() + "/consent?session="));

        String location = follow(page, "Allow");
        // True means the client handled the redirect itself: it reads the token, stores it,
        // notifies the listener and finishes the activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));

        assertEquals("[success true]", events.toString());
        assertTrue(OBTSDK.isAppAuthorizedByUser());
        // The stored user token must equal the token query parameter of the redirect.
        assertEquals(Uri.parse(location).getQueryParameter("token"), Preferences.getInstance().getString(PreferenceKey.USER_TOKEN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalAndFailuresReachListenerWithCode() throws Exception {
        try {
            // Called before authorizeSdk, so it must throw instead of starting the activity.
            OBTSDK.authorizeApplication(listener);
            fail("SDK not authorized yet");
        } catch (IllegalStateException expected) {
        }
        assertEquals(0, SdkTestSupport.authorizeSdk());

        // The user refuses on the consent page.
        OBTActivity activity = launch();
        WebView webView = awaitWebView(activity);
        String location = follow(shadowOf(webView).getLastLoadedUrl(), "Deny");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        assertEquals("[failed " + OBTUserAuthorizationListener.APPLICATION_UNAUTHORIZED + "]", events.toString());
        assertFalse(OBTSDK.isAppAuthorizedByUser());
        assertTrue(activity.isFinishing());

        // The server does not know the bearer token: /authorize answers 401.
        events.clear();
        // Overwriting the stored bearer token with one the server never issued makes /authorize
        // answer 401.
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "unknown-bearer");
        launch();
        // No WebView is awaited here; the failure reaches the listener without a consent page
        // being shown, so the test waits for the event alone.
        SdkTestSupport.await(() -> !events.isEmpty());
        assertEquals("[failed " + OBTUserAuthorizationListener.SDK_UNAUTHORIZED + "]", events.toString());

        // No server answers at all.
        events.clear();
        // With the server stopped, the request has nothing to connect to and must be reported as
        // NO_INTERNET.
        server.stop();
        launch();
        SdkTestSupport.await(() -> !events.isEmpty());
        assertEquals("[failed " + OBTUserAuthorizationListener.NO_INTERNET + "]", events.toString());
        assertFalse(OBTSDK.isAppAuthorizedByUser());
    }

    @Test
    public void backWalksWebHistoryThenCloses() throws Exception {
        assertEquals(0, SdkTestSupport.authorizeSdk());
        OBTActivity activity = launch();
        WebView webView = awaitWebView(activity);
        // ShadowWebView.loadUrl records no history; pushEntryToHistory stands in for two pages visited.
        ShadowWebView shadow = shadowOf(webView);
        String consent = shadow.getLastLoadedUrl();
        // Two history entries give the WebView one step to go back.
        shadow.pushEntryToHistory(consent);
        shadow.pushEntryToHistory(server.baseUrl() + "/help");
        assertTrue(webView.canGoBack());

        // The first back press steps back in the web history instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(consent, webView.getUrl());
        assertFalse(webView.canGoBack());

        // With no history left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private OBTActivity launch() {
        OBTSDK.authorizeApplication(listener);
        // authorizeApplication starts the activity itself; the test takes the intent Robolectric
        // recorded and builds the activity from it.
        Intent intent = shadowOf(SdkTestSupport.app()).getNextStartedActivity();
        // The authorization screen is started with 75 in this extra; the connection screen in
        // BrushConnectionTest uses 41.
        assertEquals(75, intent.getIntExtra("com.elnovik.sdk.extra_obt_type", 0));
        // setup() drives the activity through create, start and resume so its fragment gets
        // attached.
        return Robolectric.buildActivity(OBTActivity.class, intent).setup().get();
    }

    private static WebView awaitWebView(OBTActivity activity) {
        // The fragment and its WebView may appear only after setup returns, so the test polls
        // until both exist.
        SdkTestSupport.await(() -> webFragment(activity) != null && webFragment(activity).getWebView() != null);
        return webFragment(activity).getWebView();
    }

    private static WebFragment webFragment(OBTActivity activity) {
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.obt_activity_fragment_frame);
        // Any other fragment, or none, yields null, which keeps the await condition false.
        return f instanceof WebFragment ? (WebFragment) f : null;
    }

    /** Does the WebView's part of following a link: GETs it and returns where it redirects. */
    private String follow(String pageUrl, String linkText) throws Exception {
        String html;
        try (InputStream in = new URL(pageUrl).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            html = s.useDelimiter("\\A").next();
        }
        // Finds the anchor whose text is exactly linkText and captures its href; linkText goes
        // into the regex unquoted, so only plain words like Allow and Deny are safe.
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + linkText + "<").matcher(html);
        assertTrue(html, m.find());
        // The href is resolved against the page URL, so relative links work.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), m.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
