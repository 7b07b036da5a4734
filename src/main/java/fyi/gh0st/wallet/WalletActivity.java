/*
 * Runs the wallet's main screen as a small state machine over named screens. `layout` builds each
 * screen, `job` runs slow work one task at a time on a background thread and returns results on
 * the UI thread, and `auth` puts unlock, restore and signing behind a device confirmation. A lock
 * boundary ties these together. Stopping the activity, a late job result or an interrupted
 * confirmation captures the current screen into a bundle, drops in-flight callbacks by bumping
 * `screenGeneration`, and `openUnlocked` restores that bundle once the stored key has been
 * checked. Website requests hold at most one `DappTicket` at a time. Pairing links wait in
 * `nextPair` until the screen is idle.
 */
package fyi.gh0st.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main wallet screen: locking, device confirmation, payment review, signing, dapp requests
 * and file import/export. Slow work runs on {@code worker}.
 */
public class WalletActivity extends Activity {
 /**
  * Subtitle of the device prompt raised by the review screen's approve button; package-visible.
  */
 static final String SIGN_PAYMENT_PROMPT = "Use your post-quantum key to sign this amount and recipient.";

 /**
  * Request codes passed to startActivityForResult. onActivityResult matches the document codes
  * against documentRequest, while AUTH belongs to the device-credential prompt.
  */
 private static final int IMPORT_PAYMENT = 12, EXPORT_JSON = 13, IMPORT_BACKUP = 14;
 private static final int SCAN_CODE = 15, IMPORT_PROOF = 16, AUTH = 11;
 // How long a file picker may stay open after the activity stops before the wallet locks.
 private static final long DOCUMENT_RETURN_MS = 120_000;
 /**
  * A single thread, so jobs run one at a time in submission order; job() also refuses new work
  * while busy.
  */
 private final ExecutorService worker = Executors.newSingleThreadExecutor();
 /**
  * One process-wide instance created in onCreate. Blocks that read or change key material
  * synchronize on it.
  */
 Vault vault;
 WalletUi ui;
 private DeviceAuth deviceAuth;
 private OnlineWallet online;
 DappBrowser browser;
 private WalletConnectHub connections;
 LinearLayout page;
 /**
  * Identity of the current screen as passed to layout. Back navigation, link delivery and state
  * capture all branch on it.
  */
 String screen;
 /**
  * Incremented by every layout call. visible(token) compares against it so asynchronous callers
  * can tell whether the page they built is still showing.
  */
 int viewToken;
 /**
  * Last payment opened in review. showLock clears it, and it is saved as unsigned JSON when the
  * review or signed screen is captured.
  */
 private Payment lastRequest;
 /**
  * Text waiting to be written once the create-document picker returns. A non-null value also marks
  * the captured state as interrupted.
  */
 private String exportData;
 /**
  * Continuations for the confirmation started by auth. finishAuth takes and clears both before
  * running one of them, and onDestroy runs onCancel.
  */
 private Runnable afterAuth, onCancel;
 /**
  * The one dialog opened through showSecure. While it is non-null, link delivery and new dapp
  * requests wait.
  */
 private AlertDialog activeDialog;
 private Done<String> proofFile;
 /**
  * locked stays true from showLock until openUnlocked. stopped is true between onStop and onStart.
  */
 private volatile boolean locked, stopped;
 /**
  * busy is set by job and auth. It blocks guarded clicks, back navigation and new requests.
  * stoppedForAuth records that onStop put off locking because a confirmation was pending.
  */
 private boolean busy, stoppedForAuth;
 /**
  * screenGeneration changes only in showLock, which makes in-flight job callbacks stale.
  * documentRequest holds the request code of the open picker or scanner, and is zero when none is
  * open.
  */
 private int screenGeneration, documentRequest;
 /**
  * elapsedRealtime of the first onStop while a picker is open; zero otherwise.
  */
 private long documentStoppedAt;
 /**
  * Screen state captured when locking and restored by openUnlocked; null reopens the home screen.
  */
 private Bundle resumeView;
 /**
  * Pairing link taken from a "wc" intent, held until deliverLink can show it.
  */
 private String nextPair;
 /**
  * The single pending website request. It is set before its review starts and cleared only through
  * finishRequest, showLock or onDestroy.
  */
 private DappTicket request;
 /**
  * Secret inputs are tracked so onStop, layout and dialog dismissal can clear their text.
  */
 private EditText recoveryInput, backupPassphraseInput;
 /** Posts to the UI thread; the approvals page schedules its redraws on it. */
 public final Handler handler = new Handler(Looper.getMainLooper());

 @Override public void onCreate(Bundle state) {
  super.onCreate(state);
  Payload.protectWindow(getWindow());
  // Keeps the recents thumbnail from showing wallet content on API 33 and above.
  if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
  Vault shared;
  // Created under the class lock so that two activities starting together still share one Vault.
  synchronized (Vault.class) {
   if (Vault.shared == null) Vault.shared = new Vault(getApplicationContext());
   shared = Vault.shared;
  }
  vault = shared;
  ui = new WalletUi(this);
  deviceAuth = new DeviceAuth(this);
  online = new OnlineWallet(this);
  // Wraps the browser's reply as a DappTicket.Reply, so browser requests pass the same checks as
  // paired dapps and are marked as coming from the browser.
  browser = new DappBrowser(this, (origin, params, reply) -> beginRequest(origin, true, params,
   new DappTicket.Reply() {
    @Override public boolean valid() { return reply.valid(); }

    @Override public void success(String result) { reply.success(result); }

    @Override public void error(int code, String message) { reply.error(code, message); }
   }));
  // The hub calls deliverLink back, so a pairing link waiting for an idle screen gets another
  // chance.
  connections = new WalletConnectHub(this, this::deliverLink);
  // Captures a pairing link from the launching intent before any screen is built.
  rememberLink(getIntent());
  // With no stored public key there is nothing to protect, so the saved screen opens directly.
  // Once a wallet exists the activity always starts locked.
  if (vault.publicKey().isEmpty()) restoreView(state);
  else {
   // Only the screen name, unsigned request and interrupted flag carry over into the locked state.
   Bundle restored = state == null ? null : new Bundle();
   // A fresh launch has a null state, so unlocking then lands on the home screen.
   if (restored != null) {
    restored.putString("walletScreen", state.getString("walletScreen"));
    restored.putString("unsignedPayment", state.getString("unsignedPayment"));
    restored.putBoolean("interrupted", state.getBoolean("interrupted"));
   }
   showLock(restored);
  }
 }

 /**
  * Records which screen to reopen after a lock or a recreation. The interrupted flag is set when
  * work was in flight, a signature was on screen, a picker was open or an export was pending, so
  * the restored screen asks the user to confirm again. A payment on the review or signed screen is
  * saved only in unsigned form. A signed screen therefore comes back as the review of the same
  * payment.
  */
 private Bundle captureView() {
  Bundle state = new Bundle();
  state.putString("walletScreen", screen);
  boolean signed = "signed".equals(screen);
  state.putBoolean("interrupted", busy || signed || documentRequest != 0 || exportData != null);
  if (lastRequest != null && ("review".equals(screen) || signed)) {
   try {
    state.putString("unsignedPayment", Payload.paymentJson(lastRequest));
   } catch (Exception failure) {
    // If the payment can no longer be serialized, the restored view falls back to the requests
    // list instead of a review.
    state.putString("walletScreen", "requests");
   }
  }
  return state;
 }

 @Override public void onSaveInstanceState(Bundle state) {
  super.onSaveInstanceState(state);
  // While locked, the visible screen is the lock page, so the bundle captured at lock time is
  // saved instead. After recreation, onCreate finds a wallet and hands that bundle to showLock
  // again.
  Bundle src = locked ? resumeView : captureView();
  if (src != null) {
   state.putString("walletScreen", src.getString("walletScreen"));
   state.putString("unsignedPayment", src.getString("unsignedPayment"));
   state.putBoolean("interrupted", src.getBoolean("interrupted"));
  }
 }

 /**
  * Reopens a captured screen. A saved unsigned payment wins over the screen name and goes back
  * through review, which checks expiry again; unknown or missing names open home. Example:
  * {walletScreen "signed", unsignedPayment json, interrupted true} shows the review of that
  * payment plus the interrupted notice. Any failure, such as an expired payment, lands on the
  * requests list with the error shown.
  */
 private void restoreView(Bundle state) {
  if (state == null) { home(); return; }
  String name = state.getString("walletScreen", "");
  String unsigned = state.getString("unsignedPayment");
  try {
   if (unsigned != null) review(Payload.payment(unsigned));
   else if ("recovery".equals(name)) recovery();
   else if ("keys".equals(name)) keys();
   else if ("requests".equals(name)) requests();
   else if ("compose".equals(name)) compose();
   else if ("activity".equals(name)) online.activity();
   else if ("setup".equals(name)) online.setup();
   else home();
   if (state.getBoolean("interrupted"))
    message("The previous action was interrupted. Review and confirm again.");
  } catch (Exception failure) {
   requests();
   fail(failure);
  }
 }

 /**
  * Handles three kinds of result: the device-credential confirmation, the scanner, and the
  * document pickers for import and export.
  */
 @Override public void onActivityResult(int requestCode, int result, Intent data) {
  super.onActivityResult(requestCode, result, data);
  if (requestCode == AUTH) {
   // waitingForCredential is false when this instance has no credential prompt pending, for
   // example after recreation. The result is then not allowed to approve anything.
   if (!deviceAuth.waitingForCredential) {
    message("Device confirmation was interrupted. Review and confirm again.");
   } else if (result == RESULT_OK) {
    // The hooks are cleared before approved runs, so the approved continuation can itself start
    // another confirmation.
    Runnable approved = deviceAuth.approved;
    deviceAuth.approved = null;
    deviceAuth.declined = null;
    deviceAuth.waitingForCredential = false;
    deviceAuth.biometricSignal = null;
    if (approved != null) approved.run();
   } else deviceAuth.reject("Device confirmation canceled.");
   return;
  }
  // Results for any other request code, or results arriving after the wallet locked, are dropped.
  // Locking already cleared the pending export data and proof callback.
  if (requestCode != documentRequest || locked) return;
  Done<String> readDone = proofFile;
  // Pending picker state is cleared first, so every exit path below leaves no picker outstanding.
  proofFile = null; documentRequest = 0;
  // The scanner returns its text in an extra rather than a data URI, so only the pickers need
  // getData().
  boolean unavailable = result != RESULT_OK || data == null || (requestCode != SCAN_CODE && data.getData() == null);
  boolean stoppedMeanwhile = documentStoppedAt != 0;
  // Example: stopped at 10 000 ms of elapsedRealtime and returning at 131 000 ms gives 121 000,
  // which is at least 120 000, so the result is discarded and the wallet locks.
  boolean expired = stoppedMeanwhile
   && SystemClock.elapsedRealtime() - documentStoppedAt >= DOCUMENT_RETURN_MS;
  documentStoppedAt = 0;
  if (unavailable || expired) {
   exportData = null; // abandon a pending write
   // onStop skipped locking while the picker was open, so any return after a stop locks now,
   // whether the picker was canceled or timed out.
   if (stoppedMeanwhile && !vault.publicKey().isEmpty()) showLock(captureView());
   if (expired) message("Wallet locked while the file picker was open. Unlock and select your file again.");
   return;
  }
  if (requestCode == SCAN_CODE) {
   try {
    scanned(ScanPayload.parse(data.getStringExtra(ScanActivity.EXTRA_TEXT)));
   } catch (Exception failure) { explore(); fail(failure); }
   return;
  }
  Uri uri = data.getData();
  // A proof file is read only if the proof screen that asked for it is still showing.
  if (requestCode == IMPORT_PROOF && readDone != null && "payment-proof".equals(screen))
   job("Reading public proof file…", () -> read(uri), readDone);
  if (requestCode == IMPORT_PAYMENT) job("Reading request…", () -> Payload.payment(read(uri)), this::review);
  if (requestCode == IMPORT_BACKUP) job("Checking encrypted backup…", () -> parseBackup(uri),
   backup -> promptForBackupPassphrase(backup));
  if (requestCode == EXPORT_JSON) {
   // Taken and cleared before the write starts, so a second result cannot write the same data
   // again.
   String pending = exportData; exportData = null;
   if (pending == null) { message("Reopen the export from the reviewed screen."); return; }
   job("Writing file…", () -> writeFile(uri, pending), ok -> message("File saved."));
  }
 }

 /**
  * Runs on the worker. It reads and parses a backup file, then checks the backup belongs to this
  * device. With no wallet yet, any backup is accepted; otherwise the backup's public key in hex
  * must equal the stored key. Holding the vault lock stops a concurrent create or restore from
  * changing the stored key between the read and the comparison.
  */
 private BackupEnvelope parseBackup(Uri uri) throws IOException {
  String text = read(uri);
  BackupEnvelope envelope;
  synchronized (vault) {
   envelope = BackupEnvelope.parse(text);
   String backupKey = Payment.hex(envelope.publicKey);
   String deviceKey = vault.publicKey();
   Payment.check(deviceKey.isEmpty() || deviceKey.equals(backupKey),
    "This backup’s public key differs from the key on this device.");
  }
  return envelope;
 }

 private void showLock(Bundle restoreView) {
  // Reject a pending website request rather than leave it hanging behind the lock.
  if (request != null) { request.error(4001, "Wallet locked."); request = null; }
  // Set early so dappAvailable reports false while the rest of the teardown runs.
  locked = true;
  browser.close();
  // Pairing stays paused until openUnlocked resumes it.
  connections.pause();
  resumeView = restoreView;
  // A job already running keeps going, but its callback compares this counter and is dropped.
  screenGeneration++; // stale job callbacks must not unlock or overwrite this boundary
  if (activeDialog != null) activeDialog.dismiss();
  // Do not keep secure-screen UI state around the lock boundary.
  lastRequest = null; exportData = null; proofFile = null;
  // The interrupted job will never deliver, so busy is reset here. Without this, the guarded
  // unlock button below would ignore taps.
  busy = false;
  layout("locked", "Wallet locked");
  ui.hint("Unlock to view your wallet and review payments.");
  btn("Unlock wallet", true, this::authUnlock);
 }

 /**
  * No cancel action is given, so declining leaves the lock page up.
  */
 private void authUnlock() { auth("Unlock wallet", this::unlockOrOpen, null); }

 private void unlockOrOpen() {
  // The stored key is checked in the background before the wallet opens.
  if (vault.readyToSign()) { openUnlocked(); return; }
  // A vault not yet ready to sign is checked on the worker, and the saved screen opens only after
  // that check succeeds.
  job("Opening your wallet…", this::unlockWithStoredKey, this::openUnlockedAfterAuth);
 }

 /**
  * Runs on the worker. It loads the seed and checks it against the stored public key, derives the
  * network-fee address from it, and requires that address to equal any fee address already
  * recorded. Both values are then committed synchronously, and a failed commit aborts the unlock.
  * The seed is zeroed in every case.
  */
 private Boolean unlockWithStoredKey() throws Exception {
  synchronized (vault) {
   // Checked again under the lock, because another thread may have made the vault ready after
   // unlockOrOpen looked.
   if (vault.readyToSign()) return true;
   byte[] signingSeed = vault.load();
   try {
    String account = vault.publicKey();
    Vault.checkSecret(signingSeed, account);
    BigInteger scalar = FeeSigner.derive(signingSeed);
    // The fee address comes from the seed-derived scalar times the generator point of
    // FeeSigner.DOMAIN.
    String fee = FeeSigner.addressOf(FeeSigner.DOMAIN.getG().multiply(scalar).normalize());
    Payment.check(vault.feeAddress().isEmpty() || vault.feeAddress().equals(fee),
     "Network fee address does not match this wallet.");
    Payment.check(vault.prefs.edit().putString("fee.address.v1", fee).putString("device.checked.v1", account)
     .commit(), "Could not save the verified device key.");
   } finally { Arrays.fill(signingSeed, (byte) 0); }
  }
  return true;
 }

 private void openUnlockedAfterAuth(Boolean ignored) {
  openUnlocked();
 }

 /**
  * Takes resumeView and clears it before restoring, so a later lock starts fresh. It then resumes
  * pairing and offers any waiting link.
  */
 private void openUnlocked() {
  Bundle state = resumeView; resumeView = null; locked = false;
  restoreView(state);
  connections.resume();
  deliverLink();
 }

 @Override public void onStart() {
  super.onStart();
  stopped = false;
  // A locked wallet keeps pairing paused until it is unlocked.
  if (connections != null && !locked) connections.resume();
 }

 /**
  * Tries a waiting pairing link again once the activity is fully resumed.
  */
 @Override public void onPostResume() { super.onPostResume(); deliverLink(); }

 @Override public void onNewIntent(Intent intent) {
  super.onNewIntent(intent);
  // A link arriving while the activity runs is stored, then offered at once if the screen allows
  // it.
  rememberLink(intent);
  deliverLink();
 }

 /**
  * Handles only "wc" view intents. A link over 4096 characters is not kept, but it is still
  * cleared from the intent. A newer link replaces an older one that was not yet delivered.
  */
 private void rememberLink(Intent intent) {
  if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
   && "wc".equalsIgnoreCase(intent.getScheme())) {
   String payload = intent.getDataString();
   if (payload != null && payload.length() <= 4_096) nextPair = payload;
   // The link carries pairing material; keep it here and clear it from the intent.
   intent.setData(null);
  }
 }

 /**
  * Offers the waiting link only when nothing else holds the screen: unlocked, started, no job or
  * confirmation, no pending request, no dialog, and only on the home, explore, pairing or settings
  * screens. onPostResume, layout, openUnlocked and finishRequest call it again, so a skipped link
  * waits instead of being lost. nextPair is cleared before dispatch, so each link is shown once.
  */
 private void deliverLink() {
  if (nextPair == null || locked || stopped || busy || request != null || activeDialog != null) return;
  if (!"home".equals(screen) && !"explore".equals(screen)
   && !"walletconnect".equals(screen) && !"keys".equals(screen)) return;
  String pair = nextPair;
  nextPair = null;
  // When Payload.ethereum is set, the link goes straight to pairing; otherwise the user first
  // chooses a network.
  if (Payload.ethereum) { openPairLink(pair); return; }
  showSecure(new AlertDialog.Builder(this)
   .setTitle("Connect dapp on which network?")
   .setItems(new String[] {"Robinhood Chain", "Ethereum mainnet"},
    (dialog, which) -> chooseNetworkForLink(pair, which))
   .setNegativeButton("Cancel", null));
 }

 /**
  * Index 0, the first listed network, pairs here. Index 1 forwards the link to
  * EthereumWalletActivity, where CLEAR_TOP with SINGLE_TOP reuses an instance that is already
  * running.
  */
 private void chooseNetworkForLink(String pair, int which) {
  if (which == 0) { openPairLink(pair); return; }
  Intent ethereum = new Intent(this, EthereumWalletActivity.class);
  ethereum.setAction(Intent.ACTION_VIEW).setData(Uri.parse(pair))
   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  startActivity(ethereum);
 }

 private void openPairLink(String pair) {
  // A link that fails to parse returns to Explore with the error shown.
  try { scanned(ScanPayload.parse(pair)); }
  catch (Exception failure) { explore(); fail(failure); }
 }

 /**
  * Closes the browser so no open page stays bound to the earlier account, then resumes the pairing
  * hub.
  */
 public void accountChanged() {
  browser.close();
  connections.resume();
 }

 public String dappAccount() { return online.dappAccount(); }

 /**
  * False while locked, stopped or shutting down. finishRequest uses it to skip restoring screens
  * that are not showing.
  */
 public boolean dappAvailable() {
  return !locked && !stopped && !isDestroyed() && !isFinishing();
 }

 /**
  * Also requires that no job, dapp request, dialog or picker is in progress, so only one review
  * owns the screen at a time.
  */
 final boolean readyForRequest() {
  return dappAvailable() && !busy && request == null && activeDialog == null && documentRequest == 0;
 }

 /**
  * Runs the network attestation for the current dapp account and public key. The account is
  * checked before the call, and the account and key are checked again after it. A switch made
  * while the call was out then fails instead of attesting an outdated pair. An empty account is
  * always rejected.
  */
 public void attestDappAccount(String account) throws IOException, JSONException {
  String key = vault.publicKey();
  Payment.check(!account.isEmpty() && account.equals(online.dappAccount()), "Account changed. Reconnect the dapp.");
  online.chain.attest(account, key);
  Payment.check(account.equals(online.dappAccount()) && key.equals(vault.publicKey()),
   "Account changed during verification.");
 }

 /**
  * Accepts a spending-permit request only when the wallet is idle, the account matches the dapp
  * account, the origin's risk is not rejected and the reply is still valid; every other case
  * answers 4100. Malformed parameters answer -32602 and create no ticket. Once the request is
  * accepted, the ticket is recorded, the browser is paused, and the permit check runs as a job.
  * Success opens the review; failure goes to permitFailed with the same ticket.
  */
 public void beginPermit(String origin, String account, JSONObject params, DappTicket.Reply reply) {
  if (readyForRequest() && account.equals(dappAccount()) && !DomainRisk.reject(Payload.check(this, origin))
   && reply.valid()) {
   WebsitePermit permit;
   try {
    permit = new WebsitePermit(account, params);
   } catch (Exception failure) {
    reply.error(-32602, failure.getMessage());
    return;
   }
   request = new DappTicket(origin, true, reply);
   if (browser.web != null) {
    // The browser page is paused and detached behind the review; finishRequest reattaches it.
    browser.suspended = true; browser.web.onPause(); browser.detach();
   }
   TradeScreen trades = online.trades;
   DappTicket ticket = request;
   String publicKey = vault.publicKey();
   job("Checking Uniswap’s spending request…",
    () -> trades.checkPermit(permit, publicKey),
    checked -> trades.reviewPermit(ticket, permit, publicKey, checked),
    failure -> trades.permitFailed(ticket, failure));
   return;
  }
  reply.error(4100, "Reconnect the website to this account.");
 }

 /**
  * Entry point for transaction requests from the browser or a paired dapp. The checks run in
  * order, each with its own code: a busy wallet answers -32002, no verified account 4100, a
  * rejected origin 4100 (also shown on screen), undecodable params -32602, and a changed
  * connection 4100. The envelope is decoded as an action first, and as a plain transfer only when
  * that yields null.
  */
 final void beginRequest(String origin, boolean fromBrowser, JSONObject params, DappTicket.Reply reply) {
  if (!readyForRequest()) {
   reply.error(-32002, "Finish the current wallet review first.");
   return;
  }
  String account = dappAccount();
  if (account.isEmpty()) {
   reply.error(4100, Payload.label("A verified Robinhood smart account is required."));
   return;
  }
  int risk = Payload.check(this, origin);
  if (DomainRisk.reject(risk)) {
   String reason = DomainRisk.explain(risk);
   reply.error(4100, reason);
   message(reason);
   return;
  }
  String feeSettings;
  DappAction action;
  DappTransfer transfer;
  try {
   DappEnvelope envelope = new DappEnvelope(account, params);
   feeSettings = envelope.feeSettings;
   action = DappAction.decode(envelope);
   transfer = action == null ? DappTransfer.decode(envelope) : null;
  } catch (Exception failure) {
   reply.error(-32602, failure.getMessage());
   return;
  }
  DappTicket ticket = new DappTicket(origin, fromBrowser, reply);
  if (!ticket.valid()) {
   ticket.error(4100, "The dapp connection changed.");
   return;
  }
  request = ticket;
  if (fromBrowser && browser.web != null) {
   browser.suspended = true; browser.web.onPause(); browser.detach();
  }
  Runnable proceed = () -> continueRequest(ticket, account, action, transfer);
  // With no website fee settings the review starts at once. Otherwise the user first sees that the
  // site's fee settings will be replaced.
  if (feeSettings.isEmpty()) {
   proceed.run();
   return;
  }
  layout("site-fee-review", "Review network fees");
  ui.line(page, "Website", origin);
  ui.line(page, "Website fee settings", feeSettings);
  ui.hint("Your fee account pays for the post-quantum signature check too. Continuing replaces the website’s fee settings. You’ll see GH0ST’s maximum ETH fee before sending.");
  btn("Review with GH0ST fees", true, proceed::run);
  // Canceling settles the ticket with 4001 and brings back the browser or pairing screen.
  btn("Cancel", false, () -> finishRequest(ticket, null, 4001, "Canceled fee review."));
 }

 /**
  * Checks the ticket and account again because the fee page may have waited; a change answers
  * 4100. Actions go to the trade screen. Transfers are checked on the network as a job before
  * their review.
  */
 private void continueRequest(DappTicket ticket, String account, DappAction action, DappTransfer transfer) {
  if (ticket.valid() && account.equals(dappAccount())) {
   if (action != null) online.trades.prepare(ticket, action, null, null);
   else job(Payload.label("Checking requested payment on Robinhood…"),
    new ChartPicker(online, ticket, transfer, 2), new OnlineWallet$$ExternalSyntheticLambda14(online, ticket, 0),
    new OnlineWallet$$ExternalSyntheticLambda15(online, ticket, 0));
   return;
  }
  finishRequest(ticket, null, 4100, "Reconnect the site to this account.");
 }

 /** Settles the pending dapp request and resumes the surface that raised it. */
 public void finishRequest(DappTicket ticket, String result, int code, String message) {
  // A ticket other than the pending one is ignored, so only the current request can be settled,
  // and only once.
  if (request != ticket) return;
  request = null;
  if (result == null) { ticket.error(code, message); }
  else if (ticket.open) {
   ticket.open = false;
   if (ticket.reply.valid()) ticket.reply.success(result);
   else ticket.reply.error(4100, "Connection changed. Check Activity for the submitted transaction.");
  }
  // While locked or stopped the screen is left as it is; unlocking or restarting rebuilds it.
  if (!dappAvailable()) return;
  if (ticket.browser) {
   // Only a browser that this request suspended is reattached.
   if (browser.web != null && browser.suspended && dappAvailable()) {
    browser.suspended = false; browser.attach(); browser.web.onResume();
   }
  } else connections.show();
  deliverLink();
 }

 /**
  * Settles a request that the online wallet reviewed: a transaction hash answers it, and
  * "user-cancelled" declines it with 4001.
  */
 public void finishText(DappTicket ticket, String text) {
  if ("user-cancelled".equals(text)) finishRequest(ticket, null, 4001, "User rejected the request.");
  else finishRequest(ticket, text, 0, "");
 }

 /**
  * Text from the relay or a dapp as one line: control, format and separator characters become
  * spaces, and text over max characters is cut with an ellipsis.
  */
 public String cleanSessionText(String text, int max) {
  String clean = text.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}\\s]+", " ").trim();
  return clean.length() <= max ? clean : clean.substring(0, max - 1) + "…";
 }

 /**
  * Starts a new screen. It clears any recovery-word input, applies the window secure flag by
  * screen, bumps viewToken and builds an empty page through ui.begin, which the caller then fills.
  */
 public void layout(String identity, String title) {
  if (recoveryInput != null) { recoveryInput.getText().clear(); recoveryInput = null; }
  boolean fullscreen = switch (identity) {
   case "activity", "allowances", "explore", "home", "send", "chart",
    "allowance-discovery", "trade-quote", "receive", "portfolio", "trade-compose",
    "allowance-detail", "dapp-browser", "transaction" -> true;
   default -> false;
  };
  // Screens not listed above are kept out of screenshots and the recents thumbnail.
  if (!fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  // Navigation animates only when moving to a listed screen from a different one, and never on the
  // first screen shown.
  boolean animateNavigation = fullscreen && screen != null && !identity.equals(screen);
  // The arrival time is stamped only when coming from another screen, not when home rebuilds
  // itself.
  if ("home".equals(identity) && !identity.equals(screen)) ui.homeArrival = SystemClock.uptimeMillis();
  screen = identity;
  viewToken++;
  ui.begin(title);
  page = ui.page;
  if (animateNavigation) ui.enter(page, 8);
  if (fullscreen) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  // Posting puts delivery off until after the caller has filled the new page.
  if (nextPair != null) page.post(this::deliverLink);
 }

 /**
  * Tears down in order. It cancels a biometric prompt and drops the confirmation hooks, rejects
  * any pending dapp request, closes the browser and the pairing engine, stops network polling,
  * then shuts down the worker. onCancel runs last so a pending confirmation can wipe the secrets
  * it captured, such as the restore phrase.
  */
 @Override public void onDestroy() {
  CancellationSignal signal = deviceAuth.biometricSignal;
  deviceAuth.biometricSignal = null;
  if (signal != null) signal.cancel();
  deviceAuth.approved = null;
  deviceAuth.declined = null;
  deviceAuth.waitingForCredential = false;
  if (request != null) { request.error(4001, "Wallet closed."); request = null; }
  browser.close();
  // closed keeps the hub from being torn down twice.
  if (!connections.closed) {
   connections.pause();
   connections.closed = true;
   WebView engine = connections.engine;
   if (engine != null) {
    engine.removeJavascriptInterface("GhostWalletConnect");
    connections.engine.stopLoading();
    connections.engine.destroy();
    connections.engine = null;
   }
   connections.active.clear();
  }
  online.timer.removeCallbacksAndMessages(null);
  online.reads.shutdownNow();
  super.onDestroy();
  // shutdown lets a running job finish; its UI callback then finds isDestroyed true and does
  // nothing.
  worker.shutdown();
  Runnable canceled = onCancel;
  if (canceled != null) canceled.run();
  onCancel = null;
  afterAuth = null;
  exportData = null;
 }

 /**
  * Locks the wallet whenever the activity leaves the screen, except across configuration changes,
  * while finishing, or when already locked. Secret inputs are cleared first in every case.
  */
 @Override public void onStop() {
  super.onStop();
  stopped = true;
  if (recoveryInput != null) recoveryInput.getText().clear();
  if (backupPassphraseInput != null) backupPassphraseInput.getText().clear();
  if (isChangingConfigurations() || isFinishing() || locked) return;
  if (vault.publicKey().isEmpty()) {
   // Before a wallet exists there is no signing boundary to protect.
   if (connections != null) connections.pause();
   return;
  }
  // An open picker keeps the wallet unlocked. Only the time of the first stop is kept, and
  // onActivityResult decides whether the return came too late.
  if (documentRequest != 0) {
   if (documentStoppedAt == 0) documentStoppedAt = SystemClock.elapsedRealtime();
   return;
  }
  // A device confirmation owns the screen; let its result settle before locking.
  if (afterAuth != null) { stoppedForAuth = true; return; }
  showLock(captureView());
 }

 /**
  * Back is ignored while work runs. A pending dapp request is canceled with 4001 before anything
  * else. The browser walks back through its own history, then closes to home. Other screens map to
  * their parent screen, and unlisted ones go home.
  */
 @Override public void onBackPressed() {
  if (busy) return;
  if (request != null) { finishRequest(request, null, 4001, "Payment canceled."); return; }
  if (screen != null && screen.startsWith("dapp-browser") && browser.web != null
   && "dapp-browser".equals(screen)) {
   if (browser.web.canGoBack()) browser.web.goBack(); else { browser.close(); home(); }
   return;
  }
  // On the lock page or home, the system default applies, which leaves the activity.
  if (locked || "home".equals(screen)) { super.onBackPressed(); return; }
  if ("wallet-created".equals(screen)) { online.walletReady(); return; }
  if ("wallet-details".equals(screen)) { keys(); return; }
  if ("recovery-words".equals(screen)) { recovery(); return; }
  if ("recovery".equals(screen)) { keys(); return; }
  if ("review".equals(screen)) { requests(); return; }
  if (("trade-quote".equals(screen) || "swap-review".equals(screen))
   && online.trades.hasDraft()) { online.trades.swapForm(); return; }
  if ("transaction".equals(screen)) { online.activity(); return; }
  if ("qr-result".equals(screen) || "chart".equals(screen)) {
   explore(); return;
  }
  if (screen != null && (screen.startsWith("walletconnect") || screen.startsWith("dapp-browser"))) {
   explore(); return;
  }
  if ("network-review".equals(screen)) { online.home(); return; }
  home();
 }

 /**
  * Adds the floating tab bar to the current page. "Keys" selects the Settings tab. Every tab
  * action is guarded, so taps during a job do nothing.
  */
 public void nav(String selected) {
  String current = "Keys".equals(selected) ? "Settings" : selected;
  String[] tabs = {"Wallet", "Explore", "Activity", "Settings"};
  Runnable[] actions = {
   guarded(this::home), guarded(this::explore),
   guarded(online::activity), guarded(this::keys)};
  Activity activity = ui.activity;
  FrameLayout bar = new FrameLayout(activity);
  bar.setBackground(ui.lens(36, false));
  bar.setElevation(ui.dp(6));
  bar.setOutlineSpotShadowColor(-11118254);
  bar.setClickable(true);
  bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
  barParams.setMargins(ui.dp(14), 0, ui.dp(14), ui.dp(8));
  ui.viewport.addView(bar, barParams);
  ScrollView scroll = ui.scroll;
  // Keep the page's last rows clear of the floating tab bar.
  bar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
   int clearance = v.getHeight() + ui.dp(8);
   if (scroll.getPaddingBottom() != clearance)
    scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(), scroll.getPaddingRight(), clearance);
  });
  LinearLayout row = ui.group(false);
  ui.pad(row, 4, 4);
  List<String> names = Arrays.asList(tabs);
  // indexOf gives -1 for names not in the bar, which removes the indicator or its slide.
  int selectedIndex = names.indexOf(current);
  int previousIndex = names.indexOf(ui.previousTab);
  // Stored for the next page's bar, which slides its indicator from this tab.
  ui.previousTab = current;
  if (selectedIndex >= 0) {
   View indicator = new View(activity);
   indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
   indicator.setBackground(ui.rounded(-805308962, 28, -1694498817));
   bar.addView(indicator, new FrameLayout.LayoutParams(1, 1));
   // Size the indicator to the selected tab and slide it over from the previous one.
   row.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
    View target = row.getChildAt(selectedIndex);
    if (target == null || target.getWidth() == 0) return;
    ViewGroup.LayoutParams size = indicator.getLayoutParams();
    if (size.width != target.getWidth() || size.height != target.getHeight()) {
     size.width = target.getWidth();
     size.height = target.getHeight();
     indicator.setLayoutParams(size);
    }
    indicator.setTranslationY(row.getTop() + target.getTop());
    float x = row.getLeft() + target.getLeft();
    View from = previousIndex >= 0 && previousIndex != selectedIndex ? row.getChildAt(previousIndex) : null;
    // The tag records that the slide has started, so later layout passes do not restart it.
    // Example: moving from Wallet (0) to Explore (1) puts the indicator at tab 0's left edge and
    // animates it to tab 1 over 220 ms.
    if (from != null && indicator.getTag() == null) {
     indicator.setTag(Boolean.TRUE);
     indicator.setTranslationX(row.getLeft() + from.getLeft());
     indicator.animate().translationX(x).setDuration(220).start();
    } else if (from == null) indicator.setTranslationX(x);
   });
  }
  bar.addView(row, new FrameLayout.LayoutParams(-1, -2));
  for (int i = 0; i < 4; i++) {
   boolean selectedTab = tabs[i].equals(current);
   LinearLayout tab = ui.group(true);
   tab.setGravity(Gravity.CENTER);
   tab.setMinimumHeight(ui.dp(49));
   Runnable action = actions[i];
   tab.setOnClickListener(v -> action.run());
   tab.setFocusable(true);
   tab.setSelected(selectedTab);
   tab.setContentDescription(tabs[i]);
   WalletUi.Symbol symbol = new WalletUi.Symbol(ui, tabs[i], selectedTab ? -9616887 : -12432570);
   tab.addView(symbol, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(21)));
   ui.gap(tab, 2);
   TextView label = ui.type(tabs[i], 12, selectedTab ? -14670816 : -12432570, selectedTab);
   label.setGravity(Gravity.CENTER);
   label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
   tab.addView(label);
   row.addView(tab, WalletUi.flex());
  }
 }

 /**
  * Builds the Explore page. It holds an address bar for the dapp browser, wallet tools, preset
  * dapp links that change with Payload.ethereum, security and connection tools, and market charts.
  */
 private void explore() {
  layout("explore", "Explore");
  // Wrapped in guarded, so opening is ignored while busy and failures are shown.
  Consumer<String> openAddress = address -> guarded(() -> browser.open(address)).run();
  LinearLayout card = ui.group(true);
  ui.pad(card, 16, 15);
  card.setBackground(ui.smokedGlass(19));
  ui.page.addView(card, new LinearLayout.LayoutParams(-1, -2));
  LinearLayout title = ui.group(false);
  card.addView(title, new LinearLayout.LayoutParams(-1, -2));
  title.addView(ui.type("Dapp browser", 20, -262, true), WalletUi.flex());
  WalletUi.Symbol symbol = new WalletUi.Symbol(ui, "Explore", -542898);
  title.addView(symbol, new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
  ui.gap(card, 12);
  LinearLayout bar = ui.group(false);
  ui.pad(bar, 8, 4);
  bar.setBackground(ui.rounded(-262, 12, 0));
  card.addView(bar, new LinearLayout.LayoutParams(-1, -2));
  EditText address = new EditText(ui.activity);
  address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
  address.setSingleLine(true);
  address.setTypeface(ui.mono);
  address.setTextSize(13.0F);
  address.setTextColor(-14670816);
  address.setHintTextColor(-12432570);
  address.setHint("Enter website address");
  address.setContentDescription("Dapp website address");
  address.setBackgroundColor(0);
  address.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
  address.setMinimumHeight(ui.dp(48));
  bar.addView(address, WalletUi.flex());
  Runnable open = () -> openAddress.accept(address.getText().toString().trim());
  Button button = ui.action("Open", true, open);
  button.setMinWidth(ui.dp(62));
  button.setMinimumWidth(ui.dp(62));
  bar.addView(button, new LinearLayout.LayoutParams(-2, -2));
  address.setImeOptions(EditorInfo.IME_ACTION_GO);
  // The keyboard action opens the address just like the button does. Returning true consumes the
  // event.
  address.setOnEditorActionListener((v, actionId, event) -> {
   open.run();
   return true;
  });
  ui.heading("Wallet tools");
  if (!Payload.ethereum)
   ui.row("ether", "Ethereum mainnet", "Open the Ethereum wallet",
    () -> startActivity(new Intent(this, EthereumWalletActivity.class)));
  else ui.row("ether", "Ethereum balances", "Watch a public address", this::ethereumWatch);
  TradeScreen trades = online.trades;
  ui.row("swap", "Swap tokens", "Preview the price and network fee", guarded(trades::swapForm));
  ui.row("key", "Token approvals", "Manage what apps can spend", guarded(trades::allowanceDiscovery));
  ui.row("chart", "Portfolio and history", "View balances and recent transactions",
   guarded(() -> PortfolioScreen.open(this, online.shown())));
  if (Payload.ethereum) {
   ui.heading("Ethereum dapps");
   ui.row("swap", "Uniswap", "Ethereum swaps",
    guarded(() -> browser.open("https://app.uniswap.org/swap?chain=mainnet")));
  } else {
   ui.heading("Robinhood dapps");
   ui.row("swap", "Uniswap", "Token markets and swaps",
    guarded(() -> browser.open("https://app.uniswap.org/swap?chain=robinhood")));
   ui.row("protocol", "Morpho", Payload.label("Lending · Robinhood USDG vault"),
    guarded(() -> browser.open("https://app.morpho.org/robinhood-chain/vault/0x8c258F25fc6fBe3f01ccC828E2C3840A46a4a9A2/yearn-stonk-usdg")));
   ui.row("ether", "Arbitrum Portal", Payload.label("Ethereum to Robinhood · canonical bridge"),
    guarded(() -> browser.open("https://portal.arbitrum.io/bridge?destinationChain=robinhood-chain&sourceChain=ethereum")));
   ui.row("protocol", "Relay", Payload.label("Bridge to Robinhood Chain"),
    guarded(() -> browser.open("https://relay.link/bridge/robinhood")));
  }
  ui.row("protocol", "GH0ST Protocol", "protocol.example",
   guarded(() -> browser.open("https://protocol.example/")));
  ui.heading("Security");
  ui.row("key", "Post-quantum verification", "Check a signature or run test cases offline",
   guarded(() -> Payload.openVerification(this)));
  ui.row("◎", "Site safety", "Check a website against offline phishing reports",
   guarded(() -> Payload.openSiteSafety(this)));
  ui.heading("Connect");
  ui.row("walletconnect", "WalletConnect", "Pair a dapp and manage sessions", guarded(connections::show));
  ui.row("scan", "Scan a QR code", "Camera or saved image", guarded(this::scanQr));
  ui.heading("Markets");
  if (!Payload.ethereum)
   ui.row("chart", "GH0ST chart", Payload.label("Robinhood pool price in USD"),
    guarded(this::exploreGh0stChart));
  ui.row("ether", "Wrapped ETH chart", Payload.label("Robinhood pool price in USD"),
   guarded(this::exploreWrappedEthChart));
  nav("Explore");
 }

 private void exploreGh0stChart() {
  ChartScreen.load(this, ChartMarket.asset("0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559"), "GH0ST", 1);
 }

 private void exploreWrappedEthChart() {
  ChartScreen.load(this, ChartMarket.asset(null), "Wrapped ETH", 1);
 }

 /**
  * Opens the scanner as a document request. onStop then keeps the wallet unlocked while the camera
  * is up, and the result is routed by SCAN_CODE.
  */
 public void scanQr() {
  openDocumentActivity(new Intent(this, ScanActivity.class), SCAN_CODE);
 }

 // Kinds: 1 address, 2 payment request, 3 trade draft, 4 WalletConnect invitation, 5 website.
 private void scanned(ScanPayload payload) {
  String value = payload.value;
  if (payload.kind == ScanPayload.SWAP) {
   TradeScreen trades = online.trades;
   // Trade drafts are colon-separated, and -1 keeps empty trailing fields so the indexes stay
   // fixed. Field 7 names the account the draft was made for, or "-" for any account. It must
   // match the dapp account, ignoring case.
   String[] parts = value.split(":", -1);
   Payment.check("-".equals(parts[7]) || parts[7].equalsIgnoreCase(dappAccount()),
    "Select the same wallet address you used in Chrome, then scan again.");
   // Field 6 is the tolerance in hundredths of a percent. "50" becomes 0.50 and prints as 0.5, and
   // "0" prints as 0.
   BigDecimal tolerance = BigDecimal.valueOf(Integer.parseInt(parts[6]), 2);
   String percent = (tolerance.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : tolerance.stripTrailingZeros())
    .toPlainString();
   // Fields 3 to 5 fill in the swap form.
   trades.swapForm(parts[3], parts[4], parts[5], percent);
   message("Draft from Chrome. Price tolerance " + percent + "%. Preview for a fresh price.");
   return;
  }
  layout("qr-result", "Review QR code");
  int kind = payload.kind;
  if (kind == ScanPayload.ADDRESS || kind == ScanPayload.TOKEN) {
   ui.line(page, "Network", Payload.label("Robinhood · 4663"));
   ui.line(page, "Recipient", payload.address);
   if (kind == ScanPayload.TOKEN) {
    String token = payload.token;
    ui.line(page, "Asset", token == null ? "Native ETH" : token);
    ui.line(page, "Base units", payload.amount);
   }
   btn("Prepare payment", true, () -> online.composeAsset(payload.token, payload.address, payload.amount));
   if (kind == ScanPayload.ADDRESS) btn("Watch this address", false, () -> {
    // Payment.address validates the scanned address before it is saved as the watched address.
    online.prefs.edit().putString("watch", Payment.address(payload.address)).apply();
    online.home();
   });
  } else if (kind == ScanPayload.WC) {
   ui.note("WalletConnect invitation",
    "Open this invitation to review the dapp and its requested permissions.");
   btn("Review pairing", true, () -> connections.pair(value));
  } else if (kind == ScanPayload.WEB) {
   ui.line(page, "Website", value);
   btn("Open website", true, () -> browser.open(value));
  }
  btn("Cancel", false, this::explore);
 }

 /** Shows the result of an approval discovery scan on the trade screen's results page. */
 public void completeTradeScan(String owner, boolean bySpender, Object state) {
  AllowanceDiscoveryScreen discovery = (AllowanceDiscoveryScreen) online.trades.discoveryScreen;
  discovery.state = (AllowanceDiscovery.State) state;
  discovery.bySpender = bySpender;
  online.trades.showDiscovery(discovery);
 }

 /**
  * Wraps an action for the UI. It does nothing while busy, and any exception is shown through fail
  * instead of escaping the click handler.
  */
 public Runnable guarded(Click click) {
  return () -> {
   if (!busy) {
    try {
     click.run();
    } catch (Exception failure) {
     fail(failure);
    }
   }
  };
 }

 public void btn(String label, boolean primary, Click click) {
  ui.button(label, primary, guarded(click));
 }

 public void message(String text) {
  ui.message(false, text);
 }

 public void copy(String label, String value) {
  new OnlineWalletWork(online, label, value, 1).run();
 }

 /**
  * AEADBadTagException signals a failed authenticated decryption, so it is reported as a wrong
  * backup file or passphrase. A null message gets a generic text.
  */
 public void fail(Exception failure) {
  String text = failure instanceof AEADBadTagException
   ? "Could not unlock the backup. Check its file and passphrase." : failure.getMessage();
  ui.message(true, text == null ? "This action could not be completed." : text);
 }

 public <T> void job(String label, Work<T> work, Done<T> done) {
  job(label, work, done, this::fail);
 }

 /**
  * Runs work on the worker and delivers the result on the UI thread. A call made while busy is
  * dropped without notice. The generation captured here is compared on return: if showLock ran in
  * between, or the activity was destroyed, the callback is discarded. If the activity stopped
  * while a wallet exists, the result is withheld and the wallet locks instead. Exceptions from
  * work and from done both go to failed.
  */
 public <T> void job(String label, Work<T> work, Done<T> done, Consumer<Exception> failed) {
  if (busy) return;
  busy = true;
  message(label);
  int generation = screenGeneration;
  worker.submit(() -> {
   try {
    T result = work.compute();
    runOnUiThread(() -> {
     // On discard, busy is left alone, because showLock already reset it for the new generation.
     if (isDestroyed() || generation != screenGeneration) return;
     busy = false;
     if (stopped && !vault.publicKey().isEmpty()) {
      showLock(captureView());
      return;
     }
     try {
      done.run(result);
     } catch (Exception failure) {
      failed.accept(failure);
     }
    });
   } catch (Exception failure) {
    runOnUiThread(() -> {
     if (isDestroyed() || generation != screenGeneration) return;
     busy = false;
     failed.accept(failure);
    });
   }
  });
 }

 public void home() {
  online.home();
 }

 /**
  * True only if no later layout replaced the page built with this token, and the wallet is idle,
  * unlocked and shown.
  */
 public boolean visible(int token) {
  return token == viewToken && !busy && !locked && !stopped && !isDestroyed();
 }

 /** False once the activity is finishing or destroyed. */
 public boolean alive() {
  return !isFinishing() && !isDestroyed();
 }

 /**
  * Runs action on the UI thread, unless the activity has gone or the wallet locked meanwhile; a
  * failure is shown. Unlike guarded, it also runs while busy.
  */
 public void ui(Click action) {
  runOnUiThread(() -> {
   if (alive() && !locked) try { action.run(); } catch (Exception failure) { fail(failure); }
  });
 }

 /**
  * Settings page. Without a wallet it offers create and restore. With one, it links account setup,
  * backup and advanced tools, plus a manual lock that reopens home after unlock.
  */
 public void keys() {
  layout("keys", Payload.ethereum ? "Ethereum settings" : "Settings");
  if (Payload.ethereum)
   ui.row("ether", "Return to Robinhood", "Switch wallet network", this::finish);
  if (!Payload.ethereum)
   ui.row("ether", "Ethereum mainnet", "Open the Ethereum wallet",
    () -> startActivity(new Intent(this, EthereumWalletActivity.class)));
  else ui.row("ether", "Ethereum balances", "Watch a public address", this::ethereumWatch);
  if (vault.publicKey().isEmpty()) {
   ui.hint(Payload.label("Set up a Robinhood wallet on this phone."));
   btn("Create wallet", true, this::createWallet);
   btn("Restore wallet", false, this::importWallet);
  } else {
   ui.row("◇", Payload.label("Robinhood account"), "Manage your wallet address and network fees",
    guarded(online::setup));
   ui.row("key", "Wallet backup", "Your recovery words", guarded(this::recovery));
   ui.row("◎", "Advanced", "Public key and offline signing tools", guarded(this::walletDetails));
   btn("Lock wallet", false, () -> showLock(null));
  }
  nav("Keys");
 }

 private void ethereumWatch() {
  layout("ethereum-watch", "Ethereum mainnet");
  ui.hint("Check an Ethereum address through PublicNode. This balance lookup is read-only.");
  EditText address = field("Ethereum address", "");
  btn("Check ETH balance", true, () -> checkEthereumAddress(address));
 }

 /**
  * The address is validated on the UI thread, so a bad entry shows its error without starting a
  * job.
  */
 void checkEthereumAddress(EditText input) {
  String address;
  try {
   address = Payment.address(input.getText().toString().trim());
  } catch (Exception failure) {
   fail(failure);
   return;
  }
  job("Reading Ethereum mainnet…", () -> readEthereumBalance(address),
   balance -> showEthereumBalance(address, balance));
 }

 // Reads the balance at the latest finalized block; returns {ETH balance, block number}.
 private static String[] readEthereumBalance(String address) throws IOException, JSONException {
  RobinhoodRpc rpc = new RobinhoodRpc("https://ethereum-rpc.publicnode.com");
  // A different chain id aborts before any balance is used.
  if (!"0x1".equals(rpc.request("eth_chainId", new JSONArray()))) {
   throw new IOException("Unexpected network.");
  }
  JSONObject block = (JSONObject) rpc.request("eth_getBlockByNumber",
   new JSONArray().put("finalized").put(false));
  String hash = block.getString("hash");
  String number = block.getString("number");
  // Both fields are checked for shape before use; the number allows at most 16 hex digits, so it
  // fits in a long-sized value.
  if (!hash.matches("0x[0-9a-fA-F]{64}") || !number.matches("0x[0-9a-fA-F]{1,16}")) {
   throw new IOException("Invalid Ethereum block.");
  }
  // Querying by hash with requireCanonical ties the balance to that exact finalized block.
  JSONObject at = new JSONObject().put("blockHash", hash).put("requireCanonical", true);
  String wei = (String) rpc.request("eth_getBalance", new JSONArray().put(address).put(at));
  if (!wei.matches("0x[0-9a-fA-F]{1,64}")) {
   throw new IOException("Invalid Ethereum balance.");
  }
  // Converts wei to ETH at scale 18. Example: 0x2386f26fc10000 wei is 10^16, which prints as 0.01.
  // Zero prints as plain 0, and the hex block number prints in decimal, so "0x10" becomes "16".
  BigDecimal eth = new BigDecimal(new BigInteger(wei.substring(2), 16), 18);
  return new String[] {(eth.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : eth.stripTrailingZeros())
   .toPlainString(), new BigInteger(number.substring(2), 16).toString()};
 }

 private void showEthereumBalance(String address, String[] balance) {
  layout("ethereum-result", "Ethereum mainnet");
  ui.line(page, "Address", address);
  ui.line(page, "Balance", balance[0] + " ETH");
  ui.line(page, "Finalized block", balance[1]);
  btn("Check another address", false, this::ethereumWatch);
 }

 public void createWallet() {
  // An existing wallet simply goes home; creation always needs a device confirmation first.
  if (!vault.publicKey().isEmpty()) {
   home();
   return;
  }
  auth("Create wallet", "Use your screen lock to protect this wallet.",
   () -> job("Creating wallet…", this::generateWallet, this::walletCreated), null);
 }

 /**
  * Runs on the worker after confirmation. The empty-key check is repeated under the vault lock, so
  * two creations cannot both store a seed. The 32-byte random seed is zeroed after storing, even
  * when storing fails.
  */
 private Boolean generateWallet() throws Exception {
  synchronized (vault) {
   Payment.check(vault.publicKey().isEmpty(), "This device already has a wallet.");
   byte[] seed = new byte[32];
   KeyMaterial.rng.nextBytes(seed);
   try {
    vault.storeFromWords(seed);
   } finally {
    Arrays.fill(seed, (byte) 0);
   }
  }
  return Boolean.TRUE;
 }

 private void walletCreated(Boolean ignored) {
  layout("wallet-created", "Wallet created");
  ui.hint("Use your fingerprint or screen lock each time you unlock or sign.");
  ui.note("Keep a way back in",
   "Write down your 24 recovery words before adding funds. If you lose this phone, those words restore your wallet.");
  btn("Open wallet", true, online::walletReady);
  btn("Back up now", false, this::showRecoveryWords);
 }

 /**
  * Restore page. The words field is registered as recoveryInput so layout and onStop clear it, and
  * input is capped at 1024 characters. Switching to a backup file clears the words first.
  */
 public void importWallet() {
  layout("restore-wallet", "Restore wallet");
  ui.hint("Enter your GH0ST recovery words in order. New wallets use 24 words. Earlier wallets use 36.");
  EditText words = field("Recovery words", "");
  recoveryInput = words;
  words.setSingleLine(false);
  words.setMinLines(3);
  words.setMaxLines(6);
  words.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
   | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  words.setImeOptions(words.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
  Payload.protectSecret(words);
  words.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1024)});
  btn("Restore wallet", true, () -> confirmRestore(words));
  btn("Use an older backup file", false, () -> {
   words.getText().clear();
   pick(IMPORT_BACKUP);
  });
  btn("Back", false, this::home);
 }

 /**
  * Checks the typed words, copies them into a char array and clears the field before confirmation
  * starts. wipe zeroes that array either when the restore job ends or, through onCancel, when
  * confirmation is declined or the activity is destroyed.
  */
 void confirmRestore(EditText input) throws Exception {
  String words = input.getText().toString();
  // Reject invalid words before asking for device confirmation.
  Arrays.fill(RecoveryWords.decode(words), (byte) 0);
  char[] phrase = words.toCharArray();
  input.getText().clear();
  Runnable wipe = () -> Arrays.fill(phrase, '\0');
  auth("Restore wallet", "Confirm to save this wallet on your phone.", () -> job("Restoring wallet…",
   () -> restoreWords(phrase, wipe), ok -> {
   online.walletRecovered();
   message("Wallet restored on this phone.");
  }), wipe);
 }

 /** Runs on the worker after confirmation; wipe runs when it ends. */
 Boolean restoreWords(char[] phrase, Runnable wipe) throws Exception {
  try {
   String text = new String(phrase);
   synchronized (vault) {
    // Decoded again under the vault lock. The seed is zeroed after storing, even when storing
    // fails.
    byte[] seed = RecoveryWords.decode(text);
    try {
     vault.storeFromWords(seed);
    } finally {
     Arrays.fill(seed, (byte) 0);
    }
   }
   return Boolean.TRUE;
  } finally {
   wipe.run();
  }
 }

 /**
  * Shows the public key and any account paired for the default network. Export writes the key as
  * indented JSON through the create-document picker.
  */
 private void walletDetails() {
  layout("wallet-details", "Advanced");
  String key = vault.publicKey();
  ui.line(page, "Algorithm", "SLH-DSA-SHA2-128s");
  ui.line(page, "Public key", key);
  String paired = vault.pinned(Payment.ROBINHOOD);
  if (!paired.isEmpty()) ui.line(page, "Paired account", paired);
  btn("Export public key", false, () -> export("gh0st-public-key.json",
   new JSONObject().put("schema", "gh0st-wallet/public-key-v1").put("publicKey", key).toString(2)));
  ui.row("↗", "Offline signing", "Exchange a payment request with a relayer", guarded(this::requests));
  nav("Keys");
 }

 public void recovery() {
  // Without a wallet, the backup entry opens restore instead.
  if (vault.publicKey().isEmpty()) {
   importWallet();
   return;
  }
  layout("recovery", "Wallet backup");
  ui.hint("Write down your " + vault.recoveryWordCount()
   + " words in order and keep them somewhere private. They restore this wallet on another phone.");
  btn("Show recovery words", true, this::showRecoveryWords);
  nav("Keys");
 }

 /**
  * The current screen is captured now, so Done returns to the wallet-ready flow after creation and
  * to the backup page otherwise.
  */
 private void showRecoveryWords() {
  boolean created = "wallet-created".equals(screen);
  auth("Show recovery words", "Anyone who has these words can spend from your wallet.", () ->
   job("Opening recovery words…", vault::recoveryWords, words -> showWords(created, words)), null);
 }

 /**
  * The phrase must split into exactly the stored word count, which must be 24 or 36, before
  * anything is drawn. Words appear two per row with their positions, so 24 words make 12 rows.
  * With 36 words, headings come before words 1 and 19. Each word view and the page are protected.
  */
 private void showWords(boolean created, String phrase) {
  layout("recovery-words", "Your recovery words");
  Payload.protectSecret(page);
  ui.hint("Write these down in order. Anyone who has them can use your wallet.");
  String[] words = phrase.split(" ");
  Payment.check(words.length == vault.recoveryWordCount() && (words.length == 24 || words.length == 36),
   "Could not display recovery words.");
  for (int first = 0; first < words.length; first += 2) {
   if (words.length == 36 && (first == 0 || first == 18)) {
    ui.heading(first == 0 ? "Words 1–18" : "Words 19–36");
   }
   LinearLayout row = new LinearLayout(this);
   for (int index = first; index < first + 2; index++) {
    TextView word = ui.type((index + 1) + ".  " + words[index], 16, -14670816, true);
    word.setPadding(0, ui.dp(6), 0, ui.dp(6));
    Payload.protectSecret(word);
    row.addView(word, new LinearLayout.LayoutParams(0, -2, 1.0F));
   }
   page.addView(row);
  }
  Click done;
  if (created) done = online::walletReady;
  else done = this::recovery;
  btn("Done", true, done);
 }

 public void requests() {
  layout("requests", "Requests");
  // The last reviewed payment stays reachable here until a lock clears it.
  if (lastRequest != null) {
   ui.row("↗", "Last reviewed request", lastRequest.quantity() + Payload.label(" · Robinhood"),
    guarded(() -> review(lastRequest)));
  }
  btn("Review request from file", true, () -> pick(IMPORT_PAYMENT));
  btn("Paste payment request", false, this::pasteRequest);
  btn("Prepare a transfer", false, this::compose);
  nav("Keys");
 }

 /**
  * Parses the pasted JSON when Review is tapped. A parse or expiry error is shown, and the dialog
  * closes either way.
  */
 private void pasteRequest() {
  EditText json = new EditText(this);
  json.setHint("Unsigned payment JSON");
  showSecure(new AlertDialog.Builder(this).setTitle("Import payment").setView(json)
   .setNegativeButton("Cancel", null)
   .setPositiveButton("Review", (dialog, which) -> reviewPasted(json)));
 }

 void reviewPasted(EditText json) {
  try {
   review(Payload.payment(json.getText().toString()));
  } catch (Exception failure) {
   fail(failure);
  }
 }

 public void showSecure(AlertDialog.Builder builder) {
  showSecure(builder, null);
 }

 /**
  * Every dialog is tracked as activeDialog so showLock can dismiss it and link delivery waits. The
  * dismiss hook clears the field only if no newer dialog has taken its place, then runs the
  * caller's cleanup.
  */
 private void showSecure(AlertDialog.Builder builder, Runnable dismissed) {
  AlertDialog dialog = builder.create();
  activeDialog = dialog;
  dialog.setOnDismissListener(di -> {
   if (activeDialog == dialog) activeDialog = null;
   if (dismissed != null) dismissed.run();
  });
  Payload.protectWindow(dialog.getWindow());
  dialog.show();
 }

 public EditText field(String label, String value) {
  return field(page, label, value);
 }

 /**
  * Adds a labeled single-line input. setLabelFor ties the label to the input's generated id so
  * accessibility services read them together.
  */
 public EditText field(LinearLayout parent, String label, String value) {
  TextView title = ui.type(label, 13, -12432570, true);
  ui.gap(parent, 12);
  parent.addView(title);
  EditText input = new EditText(this);
  int id = View.generateViewId();
  input.setId(id);
  title.setLabelFor(id);
  input.setText(value);
  input.setTextColor(-14670816);
  input.setSingleLine(true);
  input.setTextSize(16.0F);
  input.setSelectAllOnFocus(false);
  input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
  GradientDrawable background = new GradientDrawable();
  background.setColor(-262);
  background.setCornerRadius(ui.dp(10));
  background.setStroke(ui.dp(1), -1842984);
  input.setBackground(background);
  input.setMinimumHeight(ui.dp(48));
  input.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
  params.topMargin = ui.dp(5);
  parent.addView(input, params);
  return input;
 }

 private void compose() {
  layout("compose", "Prepare transfer");
  ui.line(page, "Network", Payload.label("Robinhood Chain · 4663"));
  EditText account = field("Wallet contract address", vault.pinned(Payment.ROBINHOOD));
  EditText recipient = field("Recipient", "");
  EditText token = field("Token contract · leave empty for native", "");
  EditText amount = field("Amount in ETH", "");
  EditText nonce = field("Current wallet nonce", "");
  // Expiry defaults to the current time plus 900 seconds.
  EditText expiry = field("Expires at · Unix seconds", "" + (System.currentTimeMillis() / 1000L + 900L));
  // field adds its label directly before the input, so the child just before amount is its label.
  TextView amountLabel = (TextView) page.getChildAt(page.indexOfChild(amount) - 1);
  // Token transfers take base units; native ETH takes a decimal amount.
  token.addTextChangedListener(new TextWatcher() {
   @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

   @Override public void afterTextChanged(Editable s) {
    amountLabel.setText(s.toString().trim().isEmpty() ? "Amount in ETH" : "Amount in base units");
   }
  });
  ui.hint(Payload.label("Copy the current nonce and smart-account address from a trusted Robinhood chain reader."));
  btn("Review transfer", true, () -> reviewTransfer(account, token, recipient, amount, nonce, expiry));
  btn("Back to wallet", false, this::home);
 }

 /**
  * Builds a payment from the form. An empty token field means native ETH, and typing the zero
  * address as a token is refused. Native amounts are decimal ETH turned into wei: "1.5" becomes
  * 1500000000000000000. More than 18 decimals, leading zeros or over 80 characters are rejected.
  * Token amounts pass through unchanged as base units.
  */
 private void reviewTransfer(EditText accountField, EditText tokenField, EditText recipientField,
  EditText amountField, EditText nonceField, EditText expiryField) {
  String account = val(accountField);
  String token = val(tokenField);
  String recipient = val(recipientField);
  String amount = val(amountField);
  String nonce = val(nonceField);
  String expiry = val(expiryField);
  boolean nativeEth = token.isEmpty();
  Payment.check(nativeEth || !"0x0000000000000000000000000000000000000000".equals(Payment.address(token)),
   "Leave the token field empty for native ETH");
  String asset = nativeEth ? "0x0000000000000000000000000000000000000000" : token;
  if (nativeEth) {
   Payment.check(amount != null && amount.length() <= 80 && amount.matches("(0|[1-9][0-9]*)(\\.[0-9]{1,18})?"),
    "Enter ETH with up to 18 decimal places");
   // toBigIntegerExact cannot fail here, because the pattern limits decimals to 18.
   amount = new BigDecimal(amount).movePointRight(18).toBigIntegerExact().toString();
   Payment.uint256(amount);
  }
  review(new Payment(Payment.ROBINHOOD, account, asset, recipient, amount, nonce, expiry));
 }

 private static String val(EditText text) {
  return text.getText().toString().trim();
 }

 /**
  * Shows a payment for approval. An expired payment throws before any state changes. The payment
  * becomes lastRequest, so it can be reopened or saved across a lock.
  */
 private void review(Payment payment) {
  payment.requireLive(System.currentTimeMillis() / 1000L);
  lastRequest = payment;
  layout("review", "Review transfer");
  ui.valueCard(payment);
  ui.line(page, "To", payment.recipient);
  String account = payment.account;
  ui.line(page, "From", account);
  String token = payment.token;
  ui.line(page, "Asset", "0x0000000000000000000000000000000000000000".equals(token) ? "Native ETH" : token);
  LinearLayout details = ui.details(ui.page, "Transaction details");
  int chainId = payment.chainId;
  ui.line(details, "Network", Payload.label("Robinhood Chain") + " · " + chainId);
  ui.line(details, "Base units", payment.amount);
  ui.line(details, "Nonce", payment.nonce);
  String expiry = payment.expiry;
  BigInteger expirySeconds = new BigInteger(expiry);
  DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.US);
  format.setTimeZone(TimeZone.getTimeZone("UTC"));
  // Expiry shows as a UTC date only below 2^45 seconds, so multiplying by 1000 stays inside a
  // long; larger values show only the raw number. Example: 1700000000 shows its date, then the
  // seconds.
  String when = expirySeconds.bitLength() < 45
   ? format.format(new Date(expirySeconds.longValue() * 1000L)) + " · " : "";
  ui.line(details, "Expires", when + expiry);
  ui.line(details, "Digest", Payment.hex(payment.digest()));
  ui.note("Post-quantum payment signature",
   "Your signature authorizes this recipient, asset and amount. Check the balance, fees and nonce with the online relayer.");
  // Signing is offered only when the vault is ready to sign. An unpaired network goes through
  // pairing, a different paired account is blocked, and the matching account asks for device
  // confirmation.
  if (vault.readyToSign()) {
   String paired = vault.pinned(chainId);
   if (paired.isEmpty()) {
    btn("Pair this wallet address", true, () -> pair(payment));
   } else if (!paired.equals(account)) {
    ui.hint("Different account from the wallet paired on this network. Signing is blocked.");
   } else {
    btn("Approve on this device", true,
     () -> auth("Sign payment", SIGN_PAYMENT_PROMPT, () -> signReviewed(payment), null));
   }
  } else {
   ui.hint("Set up and unlock your wallet to sign.");
  }
  btn("Export unsigned request", false, () -> export("gh0st-payment.json", Payload.paymentJson(payment)));
  btn("Back to wallet", false, this::home);
 }

 private void signReviewed(Payment payment) {
  job("Signing the reviewed transfer…", () -> signPayment(payment),
   signature -> signed(payment, signature));
 }

 /**
  * Runs on the worker. Expiry and pairing are checked again, since time passed during
  * confirmation. The signature is verified against the public part of the secret before use, and
  * expiry is checked once more after signing. The secret bytes are zeroed in every case.
  */
 private String signPayment(Payment payment) throws Exception {
  payment.requireLive(System.currentTimeMillis() / 1000L);
  boolean paired = vault.readyToSign() && payment.account.equals(vault.pinned(payment.chainId));
  Payment.check(paired, "Wallet pairing changed");
  byte[] secret = vault.load();
  try {
   byte[] digest = payment.digest();
   byte[] publicKey = KeyMaterial.publicPart(secret);
   byte[] signature = Payment.sign(secret, digest);
   Payment.check(Payment.verify(publicKey, digest, signature), "Signature verification failed");
   payment.requireLive(System.currentTimeMillis() / 1000L);
   return Payload.signature(payment, publicKey, signature);
  } finally {
   Arrays.fill(secret, (byte) 0);
  }
 }

 /**
  * Pins the payment's account after the user types the last eight characters from an independent
  * source, compared ignoring case. The review then reopens so the approve button appears.
  */
 private void pair(Payment payment) {
  EditText suffix = new EditText(this);
  suffix.setSingleLine(true);
  suffix.setHint("Last 8 characters from trusted address");
  showSecure(new AlertDialog.Builder(this)
   .setTitle("Pair " + Payload.label("Robinhood Chain") + " account")
   .setMessage("Use a separate trusted source to confirm the deployed account uses your public key. Compare its full address and enter the final eight characters.")
   .setView(suffix).setNegativeButton("Cancel", null)
   .setPositiveButton("Pair", (dialog, which) -> pairChecked(suffix, payment)));
 }

 void pairChecked(EditText suffix, Payment payment) {
  try {
   String entered = val(suffix);
   String account = payment.account;
   // An account shorter than eight characters throws here, and the error is shown through fail.
   Payment.check(entered.equalsIgnoreCase(account.substring(account.length() - 8)), "Account suffix differs");
   vault.pin(payment.chainId, payment.account);
   review(payment);
  } catch (Exception failure) {
   fail(failure);
  }
 }

 /**
  * The signature is held only by the export button and never saved into captured state, so a lock
  * or recreation reopens the review instead of this page.
  */
 private void signed(Payment payment, String signature) {
  layout("signed", "Payment signed");
  ui.valueCard(payment);
  ui.line(page, "Network", Payload.label("Robinhood Chain"));
  ui.line(page, "To", payment.recipient);
  String token = payment.token;
  ui.line(page, "Asset", "0x0000000000000000000000000000000000000000".equals(token) ? "Native ETH" : token);
  ui.note("Post-quantum signature ready",
   "Give this file only to the intended relayer. It can submit this exact payment until expiry or until the nonce is used.");
  btn("Export signature", true, () -> export("gh0st-signature.json", signature));
  btn("Back to wallet", false, this::home);
 }

 public void auth(String title, Runnable afterAuth, Runnable onCancel) {
  auth(title, "Confirm with your device to continue.", afterAuth, onCancel);
 }

 /**
  * Confirms with the device, checks the stored key as unlocking does when the vault is not yet
  * ready to sign, then runs next.
  */
 public void authenticateThen(Runnable next) {
  auth("Unlock wallet", () -> {
   if (vault.readyToSign()) next.run();
   else job("Opening your wallet…", this::unlockWithStoredKey, ok -> next.run());
  }, null);
 }

 /**
  * Starts a device confirmation and marks the activity busy until finishAuth runs. On API 30 and
  * up it inspects the keystore key. A key requiring strong biometrics, or a missing key while no
  * wallet exists, leads to a biometric prompt when one is available; a keystore error counts as no
  * biometrics. Otherwise the credential screen is used. Without a secure lock screen the request
  * is rejected at once.
  */
 public void auth(String title, String subtitle, Runnable afterAuth, Runnable onCancel) {
  // Only one confirmation may be open at a time.
  if (deviceAuth.approved != null) {
   throw new IllegalStateException("Device confirmation is already open.");
  }
  this.afterAuth = afterAuth;
  this.onCancel = onCancel;
  busy = true;
  stoppedForAuth = false;
  // Prefer a biometric prompt when the stored key requires strong biometrics.
  boolean biometricKey = false;
  synchronized (vault) {
   if (Build.VERSION.SDK_INT >= 30) {
    try {
     KeyStore store = KeyStore.getInstance("AndroidKeyStore");
     store.load(null);
     SecretKey key = (SecretKey) store.getKey(Vault.ALIAS, null);
     if (key == null) {
      biometricKey = vault.publicKey().isEmpty();
     } else {
      KeyInfo info = (KeyInfo) SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore")
       .getKeySpec(key, KeyInfo.class);
      biometricKey = (info.getUserAuthenticationType() & KeyProperties.AUTH_BIOMETRIC_STRONG) != 0;
     }
    } catch (Exception ignored) {}
   }
  }
  deviceAuth.approved = () -> finishAuth(true, null);
  deviceAuth.declined = reason -> finishAuth(false, reason);
  KeyguardManager keyguard = getSystemService(KeyguardManager.class);
  if (keyguard != null && keyguard.isDeviceSecure()) {
   if (biometricKey && Build.VERSION.SDK_INT >= 30) {
    try {
     BiometricManager biometrics = getSystemService(BiometricManager.class);
     if (biometrics != null && biometrics.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      == BiometricManager.BIOMETRIC_SUCCESS) {
      deviceAuth.startBiometric(title, subtitle, keyguard);
      return;
     }
    } catch (RuntimeException failure) {
     CancellationSignal signal = deviceAuth.biometricSignal;
     deviceAuth.biometricSignal = null;
     if (signal != null) signal.cancel();
    }
   }
   deviceAuth.startCredential(title, subtitle, keyguard);
  } else {
   deviceAuth.reject("Set a device PIN, pattern or password, then try again.");
  }
 }

 /**
  * Called through deviceAuth's hooks. The continuations are taken and cleared, and busy is reset,
  * before either runs, so the continuation may start a job or another confirmation. A repeated
  * call finds next null and does nothing. On decline the cancel action runs first. If the activity
  * stopped during confirmation, onStop had put off locking, so the wallet locks now.
  */
 void finishAuth(boolean approved, String reason) {
  boolean interrupted = stoppedForAuth || stopped;
  stoppedForAuth = false;
  Runnable next = afterAuth;
  Runnable canceled = onCancel;
  afterAuth = null;
  onCancel = null;
  busy = false;
  if (next == null) return;
  if (approved) {
   next.run();
   return;
  }
  if (canceled != null) canceled.run();
  if (interrupted && !locked && !vault.publicKey().isEmpty()) showLock(captureView());
  message(reason == null ? "Device confirmation canceled." : reason);
 }

 /**
  * The field is tracked so onStop clears it, and closing the dialog by any route clears it as
  * well.
  */
 private void promptForBackupPassphrase(BackupEnvelope envelope) {
  EditText passphrase = new EditText(this);
  passphrase.setSingleLine(true);
  passphrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  passphrase.setAutofillHints((String[]) null);
  Payload.protectSecret(passphrase);
  backupPassphraseInput = passphrase;
  passphrase.setImeOptions(passphrase.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
  showSecure(new AlertDialog.Builder(this).setTitle("Unlock your backup")
   .setMessage("Enter the passphrase for this encrypted file.").setView(passphrase)
   .setNegativeButton("Cancel", null)
   .setPositiveButton("Continue", (dialog, which) -> confirmBackupPassphrase(passphrase, envelope)),
   () -> {
    passphrase.getText().clear();
    if (backupPassphraseInput == passphrase) backupPassphraseInput = null;
   });
 }

 /**
  * Copies the passphrase into a char array and clears the field before checking its length.
  * Outside 14 to 512 characters the array is zeroed and a length message is shown. An accepted
  * passphrase is zeroed after the restore job or on cancel, the same way as in confirmRestore.
  */
 void confirmBackupPassphrase(EditText input, BackupEnvelope envelope) {
  int length = input.length();
  char[] passphrase = new char[length];
  input.getText().getChars(0, input.length(), passphrase, 0);
  input.getText().clear();
  if (length >= 14 && length <= 512) {
   Runnable wipe = () -> Arrays.fill(passphrase, '\0');
   auth("Restore wallet", () -> job("Restoring wallet…", () -> restoreBackup(envelope, passphrase, wipe), ok -> {
    online.walletRecovered();
    message("Wallet restored on this phone.");
   }), wipe);
   return;
  }
  Arrays.fill(passphrase, '\0');
  message("Passphrase must be 14–512 characters.");
 }

 /** Runs on the worker after confirmation; wipe runs when it ends. */
 Boolean restoreBackup(BackupEnvelope envelope, char[] passphrase, Runnable wipe) throws Exception {
  try {
   vault.restore(envelope, passphrase);
   return Boolean.TRUE;
  } finally {
   wipe.run();
  }
 }

 /**
  * documentRequest is set before launching, so onStop sees an open picker and does not lock. If
  * launching throws, the pending state is undone and the exception reaches guarded.
  */
 private void openDocumentActivity(Intent intent, int requestCode) {
  documentRequest = requestCode;
  documentStoppedAt = 0L;
  try {
   startActivityForResult(intent, requestCode);
  } catch (RuntimeException failure) {
   documentRequest = 0;
   exportData = null;
   throw failure;
  }
 }

 /**
  * The callback gets the file text only if the proof screen is still shown when the picker
  * returns.
  */
 public void chooseProofFile(Done<String> proofFile) {
  this.proofFile = proofFile;
  pick(IMPORT_PROOF);
 }

 private void pick(int requestCode) {
  openDocumentActivity(new Intent(Intent.ACTION_OPEN_DOCUMENT)
   .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), requestCode);
 }

 /**
  * The data waits in exportData until the user picks a destination.
  */
 private void export(String fileName, String exportData) {
  this.exportData = exportData;
  openDocumentActivity(new Intent(Intent.ACTION_CREATE_DOCUMENT)
   .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
   .putExtra(Intent.EXTRA_TITLE, fileName), EXPORT_JSON);
 }

 /**
  * Reads the whole file as UTF-8, with a 64000-byte cap checked before each append. Example: after
  * 61440 bytes, another 4096-byte chunk would reach 65536, so the read throws.
  */
 private String read(Uri uri) throws IOException {
  try (InputStream stream = getContentResolver().openInputStream(uri);
   ByteArrayOutputStream out = new ByteArrayOutputStream()) {
   if (stream == null) throw new IOException("File could not be opened");
   byte[] buffer = new byte[4096];
   int read;
   while ((read = stream.read(buffer)) != -1) {
    if (out.size() + read > 64000) throw new IOException("File too large");
    out.write(buffer, 0, read);
   }
   return out.toString("UTF-8");
  }
 }

 /**
  * Mode "wt" truncates an existing file, so no old content remains after the new text.
  */
 Boolean writeFile(Uri uri, String text) throws IOException {
  try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
   if (stream == null) throw new IOException("File could not be written");
   stream.write(text.getBytes(StandardCharsets.UTF_8));
  }
  return Boolean.TRUE;
 }

 /**
  * Unit of work returning its result. It may throw any exception (network, keystore, key spec,
  * cipher, JSON), so implementations need not catch them; job hands it to the failure handler.
  */
 public interface Work<T> {
  T compute() throws Exception;
 }

 /**
  * Takes a finished result. Implementations cast it to the type they expect.
  */
 public interface Done<T> {
  void run(T result) throws IOException, JSONException;
 }

 /**
  * Action run on a tap, which may throw any exception; guarded shows it.
  */
 public interface Click {
  void run() throws Exception;
 }
}
