/*
 * Drives WalletActivity from its start through Robolectric, tapping and typing as a person would
 * through AppDriver. The tests cover the lock after the app is stopped, wallet creation and
 * backup, restore from words and from a backup file, and file export with the picker timeout. They
 * also cover offline payment signing, tab navigation, pairing links and QR scanning. The helpers
 * read the numbered recovery words off the screen, click views by their text and turn text into a
 * PNG QR image for the scanner.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 12 of WalletActivity, DeviceAuth and ScanActivity, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Mixed-case address; the QR test expects the review screen to show it in lower case.
     */
    static final String ACCOUNT = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";
    static final String RECIPIENT = "0x" + "22".repeat(20);
    /**
     * Opened as an ACTION_VIEW link, this makes the app ask which network to connect.
     */
    static final String LINK = "wc:" + "a".repeat(64) + "@2?relay-protocol=irn&symKey=" + "b".repeat(64);

    /** The recovery words shown on the screen, in order. */
    private static String shownWords(AppDriver app) {
        List<String> words = new ArrayList<>();
        // Each word sits on its own line as a number, a dot, two spaces and the word; (?m) lets ^
        // and $ match at every line.
        Matcher word = Pattern.compile("(?m)^\\d+\\.  (\\S+)$").matcher(app.screen());
        while (word.find()) words.add(word.group(1));
        // Joined with single spaces so the result compares directly with vault.recoveryWords().
        return String.join(" ", words);
    }

    /** Taps the restore page's button, which has the page title's text. */
    private static void restore(AppDriver app) {
        // The search covers the whole window and moves past a matching view whose performClick
        // reports no listener, such as a plain title, until a clickable one runs.
        assertTrue(click(app.activity.getWindow().getDecorView(), "Restore wallet"));
        app.settle();
    }

    @Test
    public void unlockChecksTheStoredKeyAndReopensTheScreenCapturedOnStop() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        app.tap("Settings");
        app.tap("Advanced");
        app.tap("Offline signing");
        // A full pause, stop, restart and resume, as when the user leaves and returns, must lock
        // the wallet and hide the offline signing screen until it is unlocked.
        app.controller.pause().stop().restart().resume();
        app.settle();
        assertTrue(app.screen(), app.shows("Unlock wallet"));
        assertFalse(app.shows("Review request from file"));
        app.tap("Unlock wallet");
        app.confirm();
        // After unlocking, the screen captured on stop returns rather than home, and the vault can
        // sign.
        app.waitFor("Review request from file");
        assertTrue(app.activity.vault.readyToSign());
    }

    @Test
    public void createdWalletShowsItsWordsToBackUp() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("Settings");
        app.tap("Create wallet");
        // Creating a wallet first opens a device confirmation.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A second confirmation is refused and leaves the open one its own continuation.
        boolean[] second = {false};
        // A second auth request while the prompt is open throws, and its continuation must not run
        // even after the first prompt is confirmed.
        assertThrows(IllegalStateException.class, () -> app.activity.auth("Sign payment", () -> second[0] = true, null));
        app.confirm();
        app.waitFor("Wallet created");
        assertFalse(second[0]);
        app.tap("Back up now");
        app.confirm();
        // Waits for the twenty-fourth numbered line, so the whole list is on screen before it is
        // read.
        app.waitFor("24.  ");
        assertEquals(app.activity.vault.recoveryWords(), shownWords(app));
        assertEquals(24, shownWords(app).split(" ").length);
        app.tap("Done");
        assertEquals("home", app.activity.screen);
    }

    @Test
    public void wordsRestoreTheirWalletAndAWrongWordIsRefusedBeforeConfirmation() throws Exception {
        AppDriver app = AppDriver.start();
        String words = RecoveryWords.encodeGroup(new byte[32]);
        app.tap("Settings");
        app.tap("Restore wallet");
        // The first word is misspelled, so the words must fail before any confirmation.
        app.type("Recovery words", words.replaceFirst("abandon", "abandonn"));
        restore(app);
        assertTrue(app.screen(), app.shows("Check the spelling of recovery word 1."));
        // No biometric prompt and no activity started for a result show that the bad input stopped
        // before authentication.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        app.type("Recovery words", words);
        restore(app);
        app.confirm();
        app.waitFor("Wallet restored on this phone.");
        // The restored vault gives back exactly the words typed.
        assertEquals(words, app.activity.vault.recoveryWords());
    }

    @Test
    public void backupFileRestoresWithItsPassphraseAndAWrongOneIsReported() throws Exception {
        byte[] secret = RecoveryWords.fromSeeds(new byte[48]);
        byte[] backup = VaultTest.backupFile(secret).getBytes(StandardCharsets.UTF_8);

        AppDriver app = AppDriver.start();
        app.tap("Settings");
        app.tap("Restore wallet");
        // The wrong passphrase is tried first, so the restore must stay usable after a failed
        // unlock and succeed on the second pass.
        for (String passphrase : new String[] {"not the passphrase", "correct horse battery"}) {
            app.tap("Use an older backup file");
            AppDriver.pick(app.controller, backup);
            app.waitFor("Unlock your backup");
            app.type(null, passphrase);
            app.tap("Continue");
            app.confirm();
            app.waitFor(passphrase.startsWith("not") ? "Could not unlock the backup. Check its file and passphrase."
                    : "Wallet restored on this phone.");
        }
        // The restored key's public part matches the secret written into the backup file.
        assertEquals(Payment.hex(KeyMaterial.publicPart(secret)), app.activity.vault.publicKey());
    }

    @Test
    public void backupShowsTheThirtySixWordsOfALegacyWallet() throws Exception {
        AppDriver app = AppDriver.start();
        // Thirty-six legacy words built from the 48-byte key are restored through the same field
        // as the 24-word form.
        String words = RecoveryWords.legacyWords(RecoveryWords.fromSeeds(new byte[48]));
        app.tap("Settings");
        app.tap("Restore wallet");
        app.type("Recovery words", words);
        restore(app);
        app.confirm();
        app.waitFor("Wallet restored on this phone.");
        app.tap("Settings");
        app.tap("Wallet backup");
        app.tap("Show recovery words");
        app.confirm();
        // The screen heads its last group with Words 19–36, and all 36 numbered words must read
        // back in their typed order.
        app.waitFor("Words 19–36");
        assertEquals(words, shownWords(app));
        app.tap("Done");
        // Done returns to the recovery page it came from, not to home.
        assertEquals("recovery", app.activity.screen);
    }

    @Test
    public void publicKeyIsExportedToTheChosenFile() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        app.tap("Settings");
        app.tap("Advanced");
        app.tap("Export public key");
        // The saved file's bytes land in the returned stream, which is parsed below as JSON.
        ByteArrayOutputStream file = AppDriver.save(app.controller);
        app.waitFor("File saved.");
        JSONObject exported = new JSONObject(file.toString("UTF-8"));
        assertEquals("gh0st-wallet/public-key-v1", exported.getString("schema"));
        assertEquals(app.activity.vault.publicKey(), exported.getString("publicKey"));
    }

    @Test
    public void fileChosenLongAfterLeavingTheAppLocksTheWalletInstead() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        app.tap("Settings");
        app.tap("Advanced");
        app.tap("Export public key");
        // The picker's intent is kept so that its result can be delivered by hand later.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        app.controller.pause().stop();
        // Time is moved on by 121_000 while the activity is stopped, so the answer comes long
        // after the app was left.
        app.pass(121_000);
        app.controller.restart();
        // The result arrives after the restart but before resume, as a late picker answer would.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/late")));
        app.controller.resume();
        app.settle();
        // The file is not used; the wallet is locked instead, with a message asking the user to
        // unlock and pick again.
        assertTrue(app.screen(), app.shows("Wallet locked while the file picker was open. Unlock and select your file again."));
        assertTrue(app.shows("Unlock wallet"));
    }

    @Test
    public void reviewedPaymentIsPairedSignedAndExportedAndAnExpiredOneRefused() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        app.tap("Settings");
        // Locking and unlocking first shows that signing works after a later unlock, not only
        // right after creation.
        app.tap("Lock wallet");
        app.tap("Unlock wallet");
        app.confirm();
        app.waitFor("Explore");
        app.tap("Settings");
        app.tap("Advanced");
        app.tap("Offline signing");
        app.tap("Review request from file");
        // With a deadline of 1000, earlier than the test's clock, the request is shown as expired.
        AppDriver.pick(app.controller, Payload.paymentJson(new Payment(Payment.ROBINHOOD, ACCOUNT,
                "0x" + "00".repeat(20), RECIPIENT, "1000", "0", "1000")).getBytes(StandardCharsets.UTF_8));
        app.waitFor("Request expired");
        app.tap("Prepare a transfer");
        app.type("Wallet contract address", ACCOUNT);
        app.type("Recipient", RECIPIENT);
        app.type("Amount in ETH", "0.01");
        app.type("Current wallet nonce", "0");
        app.tap("Review transfer");
        app.tap("Pair this wallet address");
        // Pairing asks for the address's last eight hex characters; typing them in lower case
        // shows that the check ignores case.
        app.type(null, ACCOUNT.substring(34).toLowerCase());
        app.tap("Pair");
        app.tap("Approve on this device");
        app.confirm();
        app.waitFor("Payment signed");
        app.tap("Export signature");
        ByteArrayOutputStream file = AppDriver.save(app.controller);
        app.waitFor("File saved.");
        JSONObject signature = new JSONObject(file.toString("UTF-8"));
        assertEquals(app.activity.vault.publicKey(), signature.getString("publicKey"));
        // The exported public key, digest and signature must verify together.
        assertTrue(Payment.verify(Payment.unhex(32, signature.getString("publicKey")),
                Payment.unhex(32, signature.getString("digest")),
                Payment.unhex(7856, signature.getString("signature"))));

        // Leaving the app on the signed screen brings back the review of the same payment, not the signature.
        app.controller.pause().stop().restart().resume();
        app.tap("Unlock wallet");
        app.confirm();
        app.waitFor("The previous action was interrupted. Review and confirm again.");
        assertTrue(app.shows("Approve on this device"));
    }

    @Test
    public void tabsOpenTheirScreensAndBackReturnsToTheParent() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        // Each pair is a label to tap, or null for Back, then the screen name expected afterwards;
        // Back from a child screen returns to its parent, for example from recovery to keys.
        String[][] steps = {{"Explore", "explore"}, {"WalletConnect", "walletconnect"}, {null, "explore"},
                {"Activity", "activity"}, {"Settings", "keys"}, {"Wallet backup", "recovery"}, {null, "keys"},
                {"Advanced", "wallet-details"}, {null, "keys"}, {"Wallet", "home"}};
        for (String[] step : steps) {
            if (step[0] == null) app.activity.onBackPressed(); else app.tap(step[0]);
            app.settle();
            // String.valueOf turns a null label into "null" in the failure message.
            assertEquals(String.valueOf(step[0]), step[1], app.activity.screen);
        }
        // Back from home finishes the activity.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pairingLinkOffersANetworkOnLaunchAndByANewIntent() throws Exception {
        AppDriver.newDevice();
        // The link arrives in the launching intent, and the app asks for a network before anything
        // else.
        AppDriver app = AppDriver.launch(WalletActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        app.waitFor("Connect dapp on which network?");
        app.tapRow("Robinhood Chain");
        app.waitFor("WalletConnect invitation");
        app.tap("Review pairing");
        // Choosing Robinhood Chain keeps the pairing inside this activity.
        assertTrue(app.screen(), app.shows("Pairing link received."));

        // The same link delivered through a new intent must reach the same chooser.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        app.waitFor("Connect dapp on which network?");
        app.tapRow("Ethereum mainnet");
        // Choosing Ethereum mainnet forwards the unchanged link to EthereumWalletActivity.
        Intent forwarded = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(EthereumWalletActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(LINK, forwarded.getDataString());
    }

    /** Scans text from a QR image picked in the scanner, as a person does, and hands the result back. */
    private static void scan(AppDriver app, String text) throws Exception {
        app.tap("Explore");
        app.tap("Scan a QR code");
        // The scanner is built from the very intent the wallet started for a result, so it sees
        // what the app sent it.
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class,
                shadowOf(app.activity).peekNextStartedActivityForResult().intent).setup();
        click(scanner.get().getWindow().getDecorView(), "Scan an image");
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Set modules become opaque black and the rest -1, opaque white, so the image decodes like
        // a printed code.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) image.setPixel(x, y, code.get(x, y) ? 0xFF000000 : -1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        AppDriver.pick(scanner, png.toByteArray());
        // Polls the main looper every 10 ms for up to 30 seconds until the scanner finishes; on
        // timeout, the result code check below fails.
        for (long end = System.currentTimeMillis() + 30_000; !scanner.get().isFinishing() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // The scanner's result intent is handed back to the wallet as the answer to its request.
        AppDriver.answer(app.controller, shadowOf(scanner.get()).getResultIntent());
        app.settle();
    }

    private static boolean click(View view, String label) {
        // Matches a TextView's exact text; performClick returns false for a view without a click
        // listener, so the search continues to later matches.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedQrImageIsRoutedForAnAddressAndForAWebsite() throws Exception {
        AppDriver app = AppDriver.start();
        app.createWallet();
        scan(app, ACCOUNT);
        assertTrue(app.screen(), app.shows("Review QR code"));
        // The review shows the scanned address in lower case.
        assertTrue(app.screen(), app.shows(ACCOUNT.toLowerCase()));
        app.tap("Watch this address");
        assertTrue(app.screen(), app.shows("WATCHED ETH BALANCE"));
        // A web link is routed to an open-website review instead.
        scan(app, "https://app.uniswap.org");
        assertTrue(app.screen(), app.shows("Open website"));
        assertTrue(app.shows("https://app.uniswap.org"));
    }
}
