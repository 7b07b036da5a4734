/*
 * Drives the whole app through AppDriver to test the in-app browser and the replies a page gets on
 * the GhostWallet channel. Each test starts a fresh app. Tests that need an account pair ACCOUNT
 * by creating, locking and unlocking a wallet. A page posts a JSON request with an id. Replies
 * arrive from background work, so reply polls the channel, settling the app in between. Each reply
 * is compared as a string against a JSON result or error built the same way.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 22 to 24: the dapp browser and a site's requests, from the app's start. The androidx.webkit
 * stand-in plays the page. The network stand-in runs no contract code, so the account attestation
 * that grants a page the account stops there; the request tests set the grant it would make.
 */
@RunWith(RobolectricTestRunner.class)
public class DappJobsTest {
    /**
     * Shares its address with DappRequestTest, so both use the same paired account.
     */
    static final String ACCOUNT = DappRequestTest.ACCOUNT, SITE = "https://app.uniswap.org";

    /** Creates a wallet, unlocks it and pairs ACCOUNT through offline signing, as a user does. */
    static void pairAccount(AppDriver app) {
        app.createWallet();
        app.tap("Settings");
        app.tap("Lock wallet");
        app.tap("Unlock wallet");
        app.confirm();
        app.waitFor("Settings");
        app.pair(ACCOUNT);
    }

    /** The page posts one request to the wallet; its replies collect on the returned channel. */
    static JavaScriptReplyProxy page(AppDriver app, int id, String method, Object params) throws Exception {
        // putOpt leaves params out entirely when it is null, as for eth_requestAccounts.
        JSONObject request = new JSONObject().put("id", id).put("method", method).putOpt("params", params);
        return WebViewCompat.postFromPage(app.activity.browser.web, "GhostWallet", SITE, request.toString());
    }

    /** The count-th reply on the page's channel, once the wallet's background work sent it. */
    static String reply(AppDriver app, JavaScriptReplyProxy channel, int count) {
        // Settles the app until count replies arrived or a minute passed; if they never come, the
        // get below fails instead of waiting forever.
        for (long end = System.currentTimeMillis() + 60_000; channel.posted.size() < count && System.currentTimeMillis() < end; ) app.settle();
        return channel.posted.get(count - 1);
    }

    /**
     * Replies are compared as whole strings, so the expected error must serialize exactly as the
     * wallet's does.
     */
    static String error(int id, int code, String message) throws Exception {
        return new JSONObject().put("id", id).put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    @Test
    public void browserOpensSitesConnectsAndForwardsReads() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("Explore");
        // Plain HTTP, a private IP address and a local name are each refused with the same
        // message.
        for (String refused : new String[] {"http://app.uniswap.org", "https://192.168.1.1", "printer.local"}) {
            app.type("Enter website address", refused);
            app.tap("Open");
            assertTrue(refused, app.shows("Enter a public HTTPS website address."));
        }
        // The lookalike domain shows the BLOCKED explanation instead of opening.
        app.type("Enter website address", "uniswap-rewards.app");
        app.tap("Open");
        assertTrue(app.shows(DomainRisk.explain(DomainRisk.BLOCKED)));
        app.tap("Uniswap");
        // The Uniswap shortcut opens the swap page with the chain query parameter.
        assertEquals(SITE + "/swap?chain=robinhood", shadowOf(app.activity.browser.web).getLastLoadedUrl());
        assertTrue(app.shows("Wallet disconnected"));
        JavaScriptReplyProxy channel = page(app, 1, "eth_requestAccounts", null);
        // With no paired account, requestAccounts is refused with 4100.
        assertEquals(error(1, 4100, "Set up a verified GH0ST smart account first."), reply(app, channel, 1));
        page(app, 2, "eth_chainId", null);
        // Chain id and block number are answered even while disconnected, and the fresh chain is
        // still at height 0.
        assertEquals("{\"id\":2,\"result\":\"0x1237\"}", reply(app, channel, 2));
        page(app, 3, "eth_blockNumber", new JSONArray());
        assertEquals("{\"id\":3,\"result\":\"0x0\"}", reply(app, channel, 3));
        page(app, 4, "eth_sendRawTransaction", new JSONArray().put("0x00"));
        // Writing methods are not forwarded as reads and get 4200.
        assertEquals(error(4, 4200, "Unsupported read."), reply(app, channel, 4));
        page(app, 5, "eth_getBalance", new JSONArray().put(ACCOUNT).put("earliest"));
        // The earliest block tag is rejected as an invalid parameter with -32602.
        assertEquals(error(5, -32602, "Unsupported block number."), reply(app, channel, 5));
        app.tap("Close");
        // Closing the browser drops its WebView.
        assertNull(app.activity.browser.web);

        pairAccount(app);
        app.tap("Explore");
        app.tap("Uniswap");
        channel = page(app, 1, "eth_requestAccounts", null);
        assertTrue(app.shows("Share wallet address?"));
        assertTrue(app.shows(ACCOUNT));
        app.tap("Connect");
        // Confirming the share fails verification, so the page stays ungranted and its next
        // transaction request is refused.
        assertEquals(error(1, 4100, "Could not verify this Robinhood account."), reply(app, channel, 1));
        page(app, 2, "eth_sendTransaction", new JSONArray().put(new JSONObject().put("from", ACCOUNT)));
        assertEquals(error(2, 4100, "Connect this website to your account first."), reply(app, channel, 2));
        // The back button also closes the browser.
        app.activity.onBackPressed();
        assertNull(app.activity.browser.web);
    }

    @Test
    public void siteTransactionReachesFeeReviewAndCancelAnswers4001() throws Exception {
        AppDriver app = AppDriver.start();
        pairAccount(app);
        app.tap("Explore");
        app.tap("Uniswap");
        // The grant is set directly, as successful verification would set it.
        app.activity.browser.granted = ACCOUNT;
        JavaScriptReplyProxy channel = page(app, 7, "eth_sendTransaction", new JSONArray().put(new JSONObject()
                .put("from", ACCOUNT).put("to", PaymentTest.RECIPIENT).put("value", "0x1").put("gas", "0x5208")));
        app.waitFor("Review network fees");
        // The page's gas 0x5208 shows as 21000 units in the fee review.
        assertTrue(app.shows("Gas limit  21000 units"));
        app.tap("Cancel");
        // Canceling answers the page with 4001 and leaves the same text on screen beside the site.
        assertEquals(error(7, 4001, "Canceled fee review."), reply(app, channel, 1));
        assertTrue(app.shows(SITE));
        assertTrue(app.shows("Canceled fee review."));
    }

    @Test
    public void permitRequestReachesItsCheck() throws Exception {
        AppDriver app = AppDriver.start();
        pairAccount(app);
        app.tap("Explore");
        app.tap("Uniswap");
        app.activity.browser.granted = ACCOUNT;
        JavaScriptReplyProxy channel = page(app, 8, "eth_signTypedData_v4", new JSONArray().put(ACCOUNT).put(DappRequestTest.permit().toString()));
        // With the grant in place, the permit stops at the smart-account check, and its message
        // goes both to the page as -32000 and to the screen.
        assertEquals(error(8, -32000, "Not a GH0ST smart account"), reply(app, channel, 1));
        assertTrue(app.shows("Not a GH0ST smart account"));
    }
}
