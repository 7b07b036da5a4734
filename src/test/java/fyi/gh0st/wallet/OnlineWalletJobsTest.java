package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import java.lang.reflect.Field;
import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Network;

/**
 * Jobs 13 to 18 of OnlineWallet, each reached from the app's start. No account attests here: the
 * stand-in runs no contract code, so planning and publishing stop at the account's getters (STOP),
 * and the post-quantum verifier's pinned code hash, checked next, cannot be matched, which stops
 * activation.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineWalletJobsTest {
    static final String ACCOUNT = "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed";
    static final String OTHER = "0x1111111111111111111111111111111111111111";
    static final String RECIPIENT = "0x" + "bb".repeat(20);
    static final String GHOST = "0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559";
    static final String TOKEN = "0x3333333333333333333333333333333333333333";
    static final BigInteger ETH = BigInteger.TEN.pow(18);
    static final String STOP = "calls to this contract are not modelled";

    /**
     * A wallet created from Settings whose fee address setup finds after a device confirmation,
     * which also lets it sign; its fees hold 0.5 ETH.
     */
    private static AppDriver unlockedWallet() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        app.tap("Settings");
        app.tap("Robinhood account");
        assertTrue(app.shows("Unlock to find the address that pays your Robinhood fees."));
        app.tap("Continue");
        app.confirm();
        app.waitFor("Fee address · ETH only\n" + app.activity.vault.feeAddress());
        Network.robinhood.account(app.activity.vault.feeAddress()).balance = ETH.divide(BigInteger.TWO);
        Network.robinhood.token(GHOST, "GH0ST", "GH0ST", 18).balances.put(ACCOUNT, ETH.multiply(BigInteger.valueOf(7)));
        Network.robinhood.account(ACCOUNT).balance = ETH.multiply(BigInteger.TWO);
        app.tap("Wallet");
        return app;
    }

    /**
     * Selects ACCOUNT, a version-5 wallet of this key, by pairing it in offline signing: linking
     * would attest it, which stops here.
     */
    private static void pair(AppDriver app) {
        Network.robinhood.account(ACCOUNT).code = "0x" + ChainCodec.deployment(5, app.activity.vault.publicKey()).substring(24);
        app.pair(ACCOUNT);
    }

    /** The activity's OnlineWallet, which it keeps private. */
    private static OnlineWallet online(AppDriver app) throws Exception {
        Field online = WalletActivity.class.getDeclaredField("online");
        online.setAccessible(true);
        return (OnlineWallet) online.get(app.activity);
    }

    private static AppDriver pairedWallet() throws Exception {
        AppDriver app = unlockedWallet();
        pair(app);
        return app;
    }

    @Test
    public void landingWatchesAnAddressAndReturns() throws Exception {
        AppDriver app = AppDriver.start();
        Network.robinhood.account(OTHER).balance = ETH.multiply(BigInteger.valueOf(3)).divide(BigInteger.TWO);
        Network.robinhood.token(GHOST, "GH0ST", "GH0ST", 18).balances.put(OTHER, ETH.multiply(BigInteger.valueOf(7)));
        app.tap("Watch an address");
        app.type("0x…", OTHER);
        app.tap("Continue");
        app.waitFor("WATCHED ETH BALANCE\n1.5 ETH\n" + OTHER);
        app.waitFor("GH0ST protocol\n7");
        app.tap("Return to my wallet");
        assertTrue(app.shows("Create wallet"));
        assertFalse(app.shows(OTHER));
    }

    @Test
    public void homeReadsTheFeeAccountAndTokenRefreshesSwitchesAndChoosesToken() throws Exception {
        AppDriver app = pairedWallet();
        String fee = app.activity.vault.feeAddress();
        app.waitFor("Network fees\n" + fee + "\n0.5 ETH\nGas only");
        Network.robinhood.account(fee).balance = ETH;
        app.tap("Refresh balances");
        app.waitFor(fee + "\n1 ETH");
        Network.robinhood.token(TOKEN, "Test Dollar", "TUSD", 6);
        app.tap("Choose token");
        app.type("0x…", TOKEN);
        app.tap("Continue");
        app.waitFor("TUSD\nSelected token");
        // Home offers Switch only for accounts whose verifier attests; setup switches to any
        // account an earlier link remembered.
        online(app).remember(app.activity.vault.publicKey(), OTHER);
        app.tap("Settings");
        app.tap("Robinhood account");
        app.tap("Switch account");
        assertTrue(app.shows("Wallet address\n" + OTHER));
        app.tap("Wallet");
        app.tap("Receive");
        assertTrue(app.shows("Wallet address\n" + OTHER));
    }

    @Test
    public void receiveShowsTheAccountAndCopiesIt() throws Exception {
        AppDriver app = pairedWallet();
        app.tap("Receive");
        assertTrue(app.shows("Wallet address\n" + ACCOUNT));
        app.tap("Copy address");
        assertTrue(app.shows("Wallet address copied."));
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals(ACCOUNT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendRefusesABadRecipientAndPlansUpToTheAccountAttestation() throws Exception {
        AppDriver app = pairedWallet();
        app.tap("Send");
        app.waitFor("Available\n7 GH0ST");
        app.type("Recipient address", "0x12");
        app.type("Amount in GH0ST", "1.5");
        app.tap("Continue");
        assertTrue(app.shows("Enter a valid recipient."));
        app.type("Recipient address", RECIPIENT);
        app.tap("Continue");
        // The account's code decoded to this key; its getters, then the verifier, are not matched.
        app.waitFor(STOP);
        assertTrue(app.shows("Send\nAvailable"));
        // The home's ETH row sends ether, not the selected token.
        app.tap("Wallet");
        app.tap("Ether");
        app.waitFor("Amount in ETH");
    }

    @Test
    public void setupReviewsActivationUpToTheVerifierAndReadsTheFeeAddress() throws Exception {
        AppDriver app = unlockedWallet();
        app.tap("Settings");
        app.tap("Robinhood account");
        app.tap("Review activation");
        app.waitFor("Unexpected post-quantum verifier code.");
        app.tap("Find my existing account");
        app.waitFor("Not a GH0ST smart account");
        pair(app);
        app.tap("Settings");
        app.tap("Robinhood account");
        app.tap("Check fee balance");
        // The fee address's own balance: the total of all accounts is unknown while ACCOUNT is
        // unverified, and ACCOUNT holds 2 ETH.
        app.waitFor("0.5 ETH available for Robinhood network fees.");
    }

    @Test
    public void activityTracksAHashAndOpensALocalRecord() throws Exception {
        AppDriver app = pairedWallet();
        Network.Tx tx = Network.robinhood.send(OTHER, RECIPIENT, ETH, "0x");
        app.tap("Activity");
        app.tap("Track a transaction hash");
        app.type("0x…", tx.hash);
        app.tap("Continue");
        app.waitFor("Pending\nSender\n" + OTHER);
        Network.robinhood.mine();
        app.tap("Refresh receipt");
        app.waitFor("Confirmed");
        assertTrue(app.shows("Confirmations\n1"));
        app.tap("Activity");
        app.tap(OnlineWallet.shortAddr(tx.hash));
        app.waitFor("Confirmed");
        app.tap("Remove from tracked hashes");
        assertFalse(app.shows(OnlineWallet.shortAddr(tx.hash)));

        // Planning stops at the attestation, so the review opens with the plan it would return: a
        // quote without calldata, which publish checks live after signing.
        OnlineWallet online = online(app);
        String fee = app.activity.vault.feeAddress(), key = app.activity.vault.publicKey();
        RobinhoodChain.Head head = online.chain.head();
        Payment payment = new Payment(4663, ACCOUNT, GHOST, RECIPIENT, "1500000000000000000", "0",
                "" + (System.currentTimeMillis() / 1000 + 900));
        BigInteger price = Network.robinhood.gasPrice;
        online.reviewPlan(new RobinhoodChain.Quote(fee, ACCOUNT, ACCOUNT, null, key, payment, null, BigInteger.ZERO,
                RobinhoodChain.PAYMENT_GAS_BUDGET, price, null, price, ETH, head), payment, "GH0ST", 18, null, null);
        app.tap("Approve and send");
        app.confirm();
        app.waitFor("Submission paused.");
        app.tap("Activity");
        app.tap("Send 1.5 GH0ST");
        assertTrue(app.screen(), app.shows("Prepared\nSubmission paused. RPC error: stand-in: " + STOP
                + "\nRecipient\n" + RECIPIENT + "\nToken\n" + GHOST));
        String hash = online.history.list(key).get(0).getString("hash");

        // A review of a fresh fee that the fee address cannot cover refreshes the same payment.
        online.reviewPlan(new RobinhoodChain.Quote(fee, ACCOUNT, ACCOUNT, null, key, payment, null, BigInteger.ZERO,
                RobinhoodChain.PAYMENT_GAS_BUDGET, price, null, price, BigInteger.ZERO, head), payment, "GH0ST", 18, hash, null);
        app.tap("Refresh quote");
        app.waitFor(STOP);
        assertFalse(app.shows("Recipient address"));
    }
}
