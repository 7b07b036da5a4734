/*
 * Drives each Explore tool from the app's start screen through AppDriver against the standin
 * Network chains and market host. Several tests swap or age shared static state mid-test to make a
 * later step fail: Network.robinhood, Network.ethereum, Network.marketStatus and
 * ChartMarket.history. The Ethereum test switches the process name to the :ethereum process.
 * Payload.ethereum is a static flag that outlives a test, so the @After hook resets it.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.Network;

/** The Explore tools from the app's start: site safety, verification, charts, portfolio, Ethereum balance. */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {
    static final String GH0ST = "0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559";

    /**
     * Runs after every test, so a test that ran as the :ethereum process cannot leave the next one
     * in that mode.
     */
    @After
    public void mainProcess() {
        Payload.ethereum = false;
    }

    @Test
    public void siteSafetyChecksAClearSiteAListedSiteAndRefusesAMalformedAddress() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("Explore");
        app.tap("Site safety");
        // The landing text mentions the index's entry count, so "entries" confirms the index
        // loaded before any check.
        assertTrue(app.screen(), app.shows("entries"));
        for (String[] site : new String[][] {{"app.uniswap.org", "No match in the installed phishing lists."}, {"login.uniswap-rewards.app", "Blocked website"}}) {
            app.type("Website address", site[0]);
            app.tap("Check website");
            assertTrue(app.screen(), app.shows(site[1]) && app.shows("https://" + site[0]));
            // Returns to the empty form, so the next host is typed into a fresh field.
            app.tap("Check another site");
        }
        app.type("Website address", "not a website");
        app.tap("Check website");
        assertTrue(app.screen(), app.shows("Enter a public HTTPS website address."));
    }

    @Test
    public void verificationChecksSignatureFilesTheExampleTheTestDataAndAReferenceSet() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("Explore");
        app.tap("Post-quantum verification");
        // Reads the bundled payment and approval text through Payload.example, so the pasted pair
        // matches the bundled example checked next.
        String payment = Payload.example(app.activity, "payment"), signature = Payload.example(app.activity, "approval");
        app.tap("Check a signature file");
        app.type("Payment request", payment);
        app.type("Signature file", signature);
        app.tap("Verify signature");
        app.waitFor("Signature verified");
        app.tap("Back to verification");
        app.tap("Check the bundled example");
        app.waitFor("Signature verified");

        app.tap("Back to verification");
        app.tap("Test data and scope");
        // The scope page lists its counts as label and value on separate lines, 24 files and 12
        // expected valid.
        assertTrue(app.screen(), app.shows("Included on this phone\n24\nExpected valid\n12"));
        app.tap("Back to verification");
        app.tap("Run selected set");
        app.waitFor("Reference tests passed");
        assertTrue(app.screen(), app.shows("8 of 8"));
        // A file whose bytes differ from its catalogue hash, as a tampered one does.
        JSONObject catalogue = new JSONObject(QuantumScreen.asset(app.activity, QuantumScreen.CATALOGUE));
        // Replaces only the first file's expected hash in a parsed copy, so the asset itself is
        // untouched.
        catalogue.getJSONArray("files").getJSONObject(0).put("sha256", "00".repeat(32));
        // Starts the run directly on the altered catalogue; afterwards the run button must still
        // be shown, so the failure leaves the form usable.
        Payload.start(app.activity, catalogue, 0);
        app.waitFor("Reference file integrity check failed.");
        assertTrue(app.screen(), app.shows("Run selected set"));
    }

    @Test
    public void chartDrawsTheStandInCandlesInspectsOneChangesRangeAndFallsBackOffline() throws Exception {
        AppDriver app = AppDriver.start();
        // Rounds down to the start of the hour, for example now = 7205 gives hour = 7200, so
        // candles sit on whole-hour boundaries.
        long now = System.currentTimeMillis() / 1000, hour = now - now % 3600;
        Network.Pool pool = Network.pool("robinhood", "0x" + "66".repeat(20), "GH0ST / USDG", GH0ST, "0x" + "55".repeat(20), 5000);
        // Adds 192 hourly candles going back from the current hour; the close falls by 0.001 per
        // step back, so the latest close is 2.5 and the one before it is 2.499.
        for (int i = 0; i < 192; i++) pool.candle(GH0ST, hour - i * 3600L, 2, 3, 1, 2.5 - i / 1000.0, 1);
        app.tap("Explore");
        app.tap("GH0ST chart");
        app.waitFor("GeckoTerminal · 24 reported candles");
        assertTrue(app.screen(), app.shows("$2.5") && app.shows("Updated"));
        // The candle inspector: the left key steps from the latest candle to the one before.
        ArrayList<View> candles = new ArrayList<>();
        // Finds the chart by its content description, because the chart view has no visible label
        // to tap.
        app.activity.getWindow().getDecorView().findViewsWithText(candles, "Price candles", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        candles.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // After one step left, the inspector shows the earlier candle's close of 2.499 (2.5 -
        // 1/1000).
        assertTrue(app.screen(), app.shows("$2.499\n") && app.shows("Close $2.499"));
        app.tap("7D");
        app.waitFor("GeckoTerminal · 42 reported candles");
        // The host goes down and the last series ages past its 30 seconds of freshness.
        Network.marketStatus = 503;
        // Rebuilds every cached series with fetchedAt 60 seconds earlier and the last flag false,
        // so the refresh cannot use the cache and must reach the failing host.
        ChartMarket.history.replaceAll((key, s) -> new ChartMarket.Series(s.pool, s.bars, s.range, s.start, s.end, s.fetchedAt - 60, false));
        app.tap("Refresh chart");
        app.waitFor("Last available update");
        // The fallback still shows the 7D series with 42 candles, the last one that loaded.
        assertTrue(app.screen(), app.shows("GeckoTerminal · 42 reported candles"));
    }

    @Test
    public void portfolioShowsATokenPageAndRetriesTheFailedNextPageForAPastedAddress() throws Exception {
        AppDriver app = AppDriver.start();
        String owner = "0x" + "ab".repeat(20);
        // Creates 21 tokens, TK0 to TK20, with 18 decimals; token i receives (i + 1) × 10^18, so
        // TK20 shows 21 and TK1 shows 2.
        for (int i = 0; i <= 20; i++) {
            String token = String.format("0x%040x", 0x1000 + i);
            Network.robinhood.token(token, "Token " + i, "TK" + i, 18);
            Network.robinhood.transfer(token, "0x" + "cd".repeat(20), owner, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(i + 1)));
        }
        Network.robinhood.mine();
        app.tap("Explore");
        app.tap("Portfolio and history");
        // Surrounds the address with spaces and a newline, so the form must trim them before
        // accepting it.
        app.type("Public Robinhood address", "  " + owner + " \n");
        app.tap("View portfolio");
        app.waitFor("Page 1");
        // Page 1 holds TK20 and TK1 but not TK0, which is left for page 2.
        assertTrue(app.screen(), app.shows("21 TK20") && app.shows("\n2 TK1\n") && !app.shows("1 TK0"));
        // The node loses the snapshot block: the failure page offers a retry.
        Network.Chain chain = Network.robinhood;
        // Points the Robinhood host at the Ethereum chain, which lacks the snapshot block the
        // first page was read at.
        Network.robinhood = Network.ethereum;
        app.tap("Load next page");
        app.waitFor("Couldn’t load tokens");
        // Restores the chain before the retry, so the same page request now succeeds.
        Network.robinhood = chain;
        app.tap("Retry page");
        app.waitFor("Page 2");
        assertTrue(app.screen(), app.shows("1 TK0") && !app.shows("TK20"));
    }

    @Test
    public void ethereumBalanceIsReadAtTheFinalizedBlockAndAWrongChainRefused() throws Exception {
        // Starts from an empty device and runs the application setup under the :ethereum process
        // name, which makes the activity launch in that process's mode.
        AppDriver.newDevice();
        ShadowApplication.setProcessName("fyi.gh0st.wallet:ethereum");
        new NetworkApplication().attachBaseContext(RuntimeEnvironment.getApplication());
        AppDriver app = AppDriver.launch(EthereumWalletActivity.class, new Intent(Intent.ACTION_MAIN));
        String address = "0x" + "ef".repeat(20);
        // 1.5 × 10^18 wei, displayed as 1.5 ETH.
        Network.ethereum.account(address).balance = new BigInteger("1500000000000000000");
        // Three mined blocks; the balance must be read at block 3, reported as the finalized
        // block.
        for (int i = 0; i < 3; i++) Network.ethereum.mine();
        app.tap("Explore");
        // A row of the :ethereum process's own wording; the main process has none.
        app.tap("Ethereum balances");
        // A leading space, which the form must trim.
        app.type("Ethereum address", " " + address);
        app.tap("Check ETH balance");
        app.waitFor("1.5 ETH");
        assertTrue(app.screen(), app.shows("Finalized block\n3"));
        // The Ethereum host answers as a Robinhood node.
        Network.ethereum = Network.robinhood;
        app.tap("Check another address");
        app.type("Ethereum address", address);
        app.tap("Check ETH balance");
        app.waitFor("Unexpected network.");
        assertFalse(app.shows("1.5 ETH"));
    }
}
