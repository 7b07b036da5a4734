/*
 * Drives the WalletConnect hub from the Explore screen, reading the hub and its WebView through
 * the WalletActivity field "connections" and Robolectric shadows. Bridge events are fed through a
 * WalletConnectHub.Events built with the hub's current webGeneration. The hub's replies are
 * checked as the last JavaScript evaluated in its engine. bridgeServes calls the WebView client's
 * request interceptor directly, to show which URLs the bridge serves and which it refuses with
 * 403.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25: the WalletConnect hub from the app's start. Robolectric's WebView runs no JavaScript, so
 * the relay bridge does not run: a test delivers its events to the hub's Events interface and
 * reads the commands the hub sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletConnectJobsTest {
    /**
     * 32 hex characters in mixed case; the hub stores it lower-cased.
     */
    static final String PROJECT = "0123456789abcdef0123456789ABCDEF";

    static void setUpRelay(AppDriver app, String project) {
        app.tap("Set up relay");
        app.type("32-character hex ID", project);
        app.tap("Save");
    }

    /** The hub is a private part of WalletActivity that no view leads to. */
    static WalletConnectHub hub(AppDriver app) throws Exception {
        // Reflection, because the field is private.
        Field field = WalletActivity.class.getDeclaredField("connections");
        field.setAccessible(true);
        return (WalletConnectHub) field.get(app.activity);
    }

    /** The latest command the hub sent to the bridge. */
    static String command(WalletConnectHub hub) {
        // Only the most recent evaluated script is visible, so each check must follow the action
        // that sent it.
        return shadowOf(hub.engine).getLastEvaluatedJavascript();
    }

    static String bridgeServes(WalletConnectHub hub, String url) throws Exception {
        // A minimal GET request for a subframe, passed straight to the client's interceptor.
        WebResourceResponse response = shadowOf(hub.engine).getWebViewClient().shouldInterceptRequest(hub.engine, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // A 403 maps to the string "403"; any other response is read as UTF-8 text.
        return response.getStatusCode() == 403 ? "403" : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void relaySetupAndPairingLinkFromExplore() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("Explore");
        app.tap("WalletConnect");
        assertTrue(app.shows("Set up a Reown project ID to pair external dapps on Robinhood."));
        // 16 characters, rejected before the relay starts.
        setUpRelay(app, "0123456789abcdef");
        assertTrue(app.shows("Enter a 32-character hexadecimal project ID."));
        setUpRelay(app, PROJECT);
        assertTrue(app.shows("Connecting to relay…"));
        WalletConnectHub hub = hub(app);
        assertEquals("https://walletconnect-bridge.example/index.html", shadowOf(hub.engine).getLastLoadedUrl());
        assertTrue(bridgeServes(hub, "https://walletconnect-bridge.example/bridge.js").contains("WalletConnectCommand"));
        // A different host is refused with 403, although the path matches the bridge script's.
        assertEquals("403", bridgeServes(hub, "https://cdn.example/bridge.js"));
        app.tap("Paste pairing link");
        // This link has a 32-character topic and no symKey; the link accepted later has a
        // 64-character topic and a symKey.
        app.type("wc:…", "wc:" + PROJECT + "@2?relay-protocol=irn");
        app.tap("Pair");
        assertTrue(app.shows("Use a WalletConnect v2 pairing link."));

        app.controller.pause().stop().destroy();
        AppDriver again = AppDriver.launch(WalletActivity.class, new Intent(Intent.ACTION_MAIN));
        again.tap("Explore");
        again.tap("WalletConnect");
        // After a restart, the hub reads back the saved ID, lower-cased.
        assertEquals(PROJECT.toLowerCase(), hub(again).project);
        assertTrue(again.shows("Paste pairing link"));
    }

    @Test
    public void hubDrawsRelayStateAndAnswersRequestsThroughTheReview() throws Exception {
        AppDriver app = AppDriver.start();
        DappJobsTest.pairAccount(app);
        app.tap("Explore");
        app.tap("WalletConnect");
        setUpRelay(app, PROJECT);
        WalletConnectHub hub = hub(app);
        // Events built with the current webGeneration, so the hub accepts them as coming from the
        // bridge it loaded.
        WalletConnectHub.Events bridge = hub.new Events(hub.webGeneration);
        bridge.event("{\"event\":\"ready\"}");
        // The init command is sent after "ready" and carries the paired account.
        assertTrue(command(hub), command(hub).contains("\"op\":\"init\"") && command(hub).contains(DappJobsTest.ACCOUNT));
        bridge.event("{\"event\":\"started\"}");
        // The peer fragment is left open, so each use can close it differently: the proposal adds
        // verified, the request and session add topic t1.
        String peer = ",\"expiry\":4102444800,\"peer\":{\"origin\":\"https://app.uniswap.org\"";
        String account = ",\"topic\":\"t1\",\"account\":\"" + DappJobsTest.ACCOUNT + "\"" + peer + "}}";
        bridge.event("{\"event\":\"state\",\"connected\":true,\"proposals\":[{\"id\":\"5\",\"methods\":[\"eth_sendTransaction\"]" + peer
                + ",\"verified\":true}}],\"requests\":[{\"id\":\"6\",\"method\":\"eth_sendTransaction\",\"params\":[{\"from\":\""
                + DappJobsTest.ACCOUNT + "\",\"to\":\"" + PaymentTest.RECIPIENT + "\",\"value\":\"0x1\",\"gas\":\"0x5208\"}]" + account
                + "],\"sessions\":[{\"id\":\"0\"" + account + "]}");
        assertTrue(app.shows("Connection request"));
        assertTrue(app.shows("Transaction request"));
        assertTrue(app.shows("Manage connection"));

        String link = "wc:" + PROJECT + PROJECT + "@2?relay-protocol=irn&symKey=" + PROJECT + PROJECT;
        app.tap("Paste pairing link");
        app.type("wc:…", link);
        app.tap("Pair");
        assertEquals("window.WalletConnectCommand({\"op\":\"pair\",\"uri\":\"" + link + "\"})", command(hub));
        app.tap("Connection request");
        app.tap("Decline");
        assertEquals("window.WalletConnectCommand({\"op\":\"decline\",\"id\":\"5\"})", command(hub));
        app.tap("Connection request");
        app.tap("Connect");
        // Connect is refused for an account the app does not treat as a GH0ST smart account, and
        // no approve command is sent.
        app.waitFor("Not a GH0ST smart account");
        assertFalse(command(hub).contains("approve"));
        app.tap("Manage connection");
        app.tap("Disconnect");
        assertEquals("window.WalletConnectCommand({\"op\":\"disconnect\",\"topic\":\"t1\"})", command(hub));

        app.tap("Transaction request");
        app.waitFor("Review network fees");
        app.tap("Cancel");
        // Cancelling the fee review answers the dapp with code 4001 and leaves the request listed
        // for another attempt.
        assertTrue(command(hub), command(hub).contains("\"op\":\"answer\"") && command(hub).contains("{\"code\":4001,\"message\":\"Canceled fee review.\"}"));
        assertTrue(app.shows("Transaction request"));
        app.tap("Transaction request");
        app.waitFor("Review network fees");
        // Open answers are keyed by topic and request id, here "t1:6".
        WalletConnectHub.Answer open = hub.active.get("t1:6");
        // Pausing and stopping the activity finishes the open answer, clears active and sends the
        // bridge a lock command.
        app.controller.pause().stop();
        assertTrue(open.finished);
        assertTrue(hub.active.isEmpty());
        assertEquals("window.WalletConnectCommand({\"op\":\"lock\"})", command(hub));
        // A pasted link whose posted turn comes after the lock leaves the lock up.
        hub.pair("wc:" + PROJECT);
        // The pair call after the lock leaves the hub paused and the lock screen shown.
        assertTrue(app.screen(), app.shows("Wallet locked") && hub.paused);
    }
}
