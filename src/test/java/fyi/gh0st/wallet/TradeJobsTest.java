/*
 * Exercises the swap form, the quote path and token approvals from the start screen against the
 * standin Robinhood chain. swapForm registers USDG and one unlisted token before opening the form,
 * so tests that use it can pick or paste either token. The approval test sets balances, an
 * allowance and one mined block directly on the chain, then reads them back through two separate
 * approval screens.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Network;

/** Trade jobs from the app's start: the swap form, the quote, and token approvals. */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {
    /**
     * Mixed-case checksummed addresses; the tests lower-case them only where the app displays
     * lower case.
     */
    static final String OWNER = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";
    static final String SPENDER = "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359";
    /**
     * Not in the app's token list, so it can only be reached by pasting its address.
     */
    static final String UNLISTED = "0x52908400098527886E0F7030069857D2E4169EE7";

    /**
     * Registers USDG with 6 decimals and the unlisted token with 18 before opening the swap form,
     * so both token reads succeed.
     */
    static AppDriver swapForm() throws Exception {
        AppDriver app = AppDriver.start();
        Network.robinhood.token(DexRouter.USDG, "Global Dollar", "USDG", 6);
        Network.robinhood.token(UNLISTED, "Gh0st Test", "GTT", 18);
        app.tap("Explore");
        app.tap("Swap tokens");
        return app;
    }

    @Test
    public void swapFormPicksListedAndPastedTokensAndRefusesABadChecksum() throws Exception {
        AppDriver app = swapForm();
        // The default form pays ETH, shows 0.00 and, with no wallet connected, offers percentage
        // buttons only as a prompt.
        assertTrue(app.shows("ETH \u00b7 Ether   \u25be\n0.00\nConnect wallet to use percentages\n25%"));
        app.tap("USDG \u2014 Global Dollar   \u25be");
        app.type("Search tokens", "tesla");
        app.tapRow("TSLA \u2014 Tesla");
        // The arrow button swaps the pay and receive sides, which moves the chosen TSLA to "You
        // pay".
        app.tap("\u21c5");
        assertTrue(app.screen(), app.shows("You pay\nTSLA \u2014 Tesla   \u25be"));
        app.tap("ETH \u00b7 Ether   \u25be");
        app.tap("Paste address");
        app.type("Paste a Robinhood contract address", UNLISTED);
        // Lets the input delay pass before the contract read of the pasted address.
        app.pass(250);
        app.waitFor("Gh0st Test \u00b7 GTT   \u25be");
        assertTrue(app.shows("Contract-reported name \u00b7 unverified address"));
        // Lower-casing only the E letters breaks the mixed-case checksum, so the picker returns to
        // a custom token and shows the checksum hint.
        app.type("Paste a Robinhood contract address", UNLISTED.replace('E', 'e'));
        assertTrue(app.shows("Custom token   \u25be"));
        assertTrue(app.shows("Check the address length and checksum."));
    }

    @Test
    public void quoteStopsAtThePinnedRouterAndATolerance() throws Exception {
        AppDriver app = swapForm();
        // The amount field is found by its "0.00" hint.
        app.type("0.00", "0.01");
        app.pass(400);
        app.waitFor("Estimate unavailable");
        app.tap("Preview swap");
        // Chain id, block and gas price pass; the stand-in holds no router code to match the pinned hash.
        app.waitFor("Robinhood swap contracts differ from the verified versions.");
        app.tap("+ Swap settings");
        app.type("Price tolerance (%)", "100");
        app.tap("Preview swap");
        // 100 is rejected because the tolerance must stay below 100%.
        assertTrue(app.shows("Enter a slippage tolerance below 100%."));
    }

    @Test
    public void approvalsReadALimitAndDiscoverPairsFromLogsAndExplorer() throws Exception {
        AppDriver app = AppDriver.start();
        Network.Chain chain = Network.robinhood;
        // USDG has 6 decimals, so 7_000_000 is 7 USDG and the 5_000_000 limit below is 5 USDG.
        chain.token(DexRouter.USDG, "Global Dollar", "USDG", 6).balances.put(OWNER.toLowerCase(), BigInteger.valueOf(7_000_000));
        // Gives the owner 1 ETH (10^18 wei).
        chain.account(OWNER).balance = BigInteger.TEN.pow(18);
        chain.approve(DexRouter.USDG, OWNER, SPENDER, BigInteger.valueOf(5_000_000));
        // Mines the approval into block 1, the block that discovery later reports.
        chain.mine();
        app.tap("Explore");
        app.tap("Token approvals");
        app.type("Wallet address", OWNER);
        app.type("ERC-20 token", DexRouter.USDG);
        app.type("Spender address", SPENDER);
        app.tap("Check spending limit");
        app.waitFor("Current limit\n5 USDG\nBalance\n7 USDG");
        // Reopens the approvals screen, so discovery runs with only the wallet address filled in.
        app.tap("Explore");
        app.tap("Token approvals");
        app.type("Wallet address", OWNER);
        app.tap("Discover approvals");
        app.waitFor("Approvals found");
        assertTrue(app.shows("Last approved at block 1"));
        // Discovery must succeed from logs and the explorer without showing the unavailable-index
        // notice.
        assertFalse(app.screen(), app.shows("Address index unavailable"));
        app.tap("Check current limits");
        // Spenders are listed lower-cased, with the limit and balance read again for each pair.
        app.waitFor("USDG \u00b7 spender " + SPENDER.toLowerCase() + "\nLimit 5 USDG \u00b7 balance 7 USDG");
    }
}
