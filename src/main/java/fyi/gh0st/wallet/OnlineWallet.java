/*
 * Runs the online side of the wallet on the Robinhood chain. It reads balances for the home
 * screen, builds the send and activation reviews, signs and records transactions, broadcasts them,
 * and follows their receipts until they reach a final state. Network reads run on a two-thread
 * pool, and their results come back through walletActivity.ui before any field is changed or the
 * screen is repainted. Each saved transaction is a JSON record in WalletHistory: submit creates
 * it, publish sends it, and track moves it between states such as prepared, pending, confirmed,
 * reverted, expired, superseded and uncertain. Preferences hold the watched address, the selected
 * token, the accounts known for each key, and the public hashes the user tracks. Delayed re-polls
 * go through a main-thread Handler and act only while the screen that scheduled them is still
 * visible.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared state of the online screens. The home cache fields below are written inside
 * callbacks posted with walletActivity.ui, and they are read when home is repainted.
 */
public final class OnlineWallet {
    public final WalletActivity walletActivity;
    public final WalletUi ui;
    /**
     * One RPC client for everything here: home reads, receipt tracking, publishing, and the
     * TradeScreen built in the constructor.
     */
    public final RobinhoodChain chain = new RobinhoodChain();
    public final Vault vault;
    public final WalletHistory history;
    public final TradeScreen trades;
    public final SharedPreferences prefs;
    /**
     * Runs the delayed re-polls on the main looper: 1.8 s on Activity, 4 s on an open record, and
     * 12 s on a tracked public hash.
     */
    public final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads for blocking chain reads. TradeScreen gets the same pool, so a home
     * refresh and trade work can run at the same time.
     */
    public final ExecutorService reads = Executors.newFixedThreadPool(2);
    /**
     * Last snapshot shown on home. home sets it to null when the shown account, fee address,
     * token, key or watch mode changes, so old figures never appear under a different account.
     */
    public RobinhoodChain.Snapshot latest;
    /**
     * Balances of every known account for the own wallet. refreshHome leaves it null while an
     * address is being watched.
     */
    public RobinhoodChain.HomeBalances balances;
    /**
     * Wall-clock millis of the last refresh that returned any balance. Zero means nothing has been
     * read yet, and paintHome then words its error hint without a time.
     */
    public long updated;
    /**
     * Raised once per refreshHome. A background result whose captured ticket no longer matches is
     * dropped, so only the newest read can paint.
     */
    public int fetchId;
    /**
     * True from refreshHome until its own result arrives. Together with readingVisit, it lets home
     * skip a second read during the same visit.
     */
    public boolean reading;
    public int readingVisit;
    /**
     * The inputs of the last refresh. home compares them with the current values to decide whether
     * the cached snapshot and balances still belong to what is shown.
     */
    public String latestAccount = "";
    public String latestPayer = "";
    public String latestToken = "";
    public String latestKey = "";
    public boolean latestWatching;
    /**
     * Message from the last failed home read. It is empty after a read that succeeded.
     */
    public String readError = "";
    /**
     * Set when the selected token gives a symbol but no balance. paintHome shows it under the
     * token row.
     */
    public String tokenError = "";

    /**
     * walletActivity.ui and walletActivity.vault must already exist, because they are copied here.
     * The preferences file is private to the app.
     */
    public OnlineWallet(WalletActivity walletActivity) {
        this.walletActivity = walletActivity;
        ui = walletActivity.ui;
        vault = walletActivity.vault;
        history = new WalletHistory(walletActivity);
        trades = new TradeScreen(walletActivity, this, chain, reads);
        prefs = walletActivity.getSharedPreferences("robinhood-preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Checks one saved record against the chain and returns the record as WalletHistory.observed
     * stores it. Deployment, action and payment records each use their own receipt call. A saved
     * receiptHash points at the transaction that actually executed the instruction, and in that
     * case the payer is not passed. Every call here is a blocking network read, so callers run it
     * through walletActivity.job or the reads pool.
     */
    public final JSONObject track(String hash) throws IOException, JSONException {
        WalletHistory history = this.history;
        JSONObject record = history.read(hash);
        String account = record.getString("account");
        String payer = record.getString("payer");
        String key = record.getString("key");
        boolean deployment = record.getBoolean("deployment");
        WalletAction action = record.has("action")
                ? WalletAction.fromJson(record.getJSONObject("action")) : null;
        // Only plain payments carry a payment. It stays null for deployments and actions, and the
        // later code reads payment only on branches where both of those are excluded.
        Payment payment = !deployment && action == null
                ? Payload.payment(record.getString("payment")) : null;
        // Without a saved receiptHash, the record's own signed hash is the one checked.
        String receiptHash = record.optString("receiptHash", hash);
        RobinhoodChain chain = this.chain;
        RobinhoodChain.Receipt receipt;
        if (deployment) {
            receipt = chain.receiptInternal(receiptHash, account, payer, null, true, null, null);
        } else if (action != null) {
            // The payer is passed only when the checked hash is the record's own, because a hash
            // found by the search can come from another sender.
            receipt = chain.actionReceipt(receiptHash, account,
                    receiptHash.equals(hash) ? payer : null, action);
        } else {
            receipt = chain.receipt(receiptHash, account,
                    receiptHash.equals(hash) ? payer : null, payment);
        }
        String found = receiptHash;
        if (!deployment) {
            String first = receipt.state;
            // When the own transaction is unseen or reverted, the search runs from the review
            // block that submit saved. The first receipt is replaced only when the search finds
            // something.
            if ("unseen".equals(first) || "reverted".equals(first)) {
                // A relayer may have executed the signed instruction in another transaction.
                BigInteger reviewBlock = new BigInteger(record.getString("reviewBlock"));
                String execution;
                if (action == null) {
                    // submit always stores reviewBlock. A negative value stops tracking with this
                    // message before any search is made.
                    Payment.check(reviewBlock.signum() >= 0, "Missing payment review block.");
                    execution = chain.findExecution(payment, null, reviewBlock);
                } else {
                    Payment.check(reviewBlock.signum() >= 0, "Missing action review block.");
                    execution = chain.findExecution(null, action, reviewBlock);
                }
                // An empty result means no matching execution was found, so the receipt of the
                // record's own hash decides.
                if (!execution.isEmpty()) {
                    // The found hash is stored as the receipt hash. openRecord then shows it as
                    // the transaction and labels the fee "Relayer fee".
                    found = execution;
                    if (action == null) {
                        receipt = chain.receipt(execution, account, null, payment);
                    } else {
                        receipt = chain.actionReceipt(execution, account, null, action);
                    }
                }
            }
        }
        String state = receipt.state;
        BigInteger block = receipt.block;
        BigInteger fee = receipt.fee;
        // A confirmed creation is accepted only if the attested account version matches the one
        // saved at review. Records without accountVersion are compared with 1.
        if ("confirmed".equals(state)) {
            if (deployment) {
                RobinhoodChain.Attestation attestation = chain.attest(account, key);
                Payment.check(attestation.version == record.optInt("accountVersion", 1),
                        "Created account version differs from review.");
            }
            String note = (deployment ? "Account code and signing key verified. "
                    : action != null ? "Authorized action event verified. " : "Payment event verified. ")
                    + "Included on Robinhood with " + receipt.confirmations + " confirmation(s).";
            // A swap action stores its realized output. Approvals and plain payments pass null.
            String output = action != null && !action.approval
                    ? receipt.realized.toString() : null;
            JSONObject confirmed = this.history.observed(record, "confirmed", note, found,
                    block.toString(), fee.toString(), false, output);
            // The account joins the key's known accounts only when observed actually stored
            // confirmed, so a write that keeps another state adds nothing.
            if (deployment && "confirmed".equals(confirmed.optString("state"))) {
                remember(key, account);
            }
            return confirmed;
        }
        if ("reverted".equals(state)) {
            return this.history.observed(record, "reverted",
                    "Robinhood included the transaction and execution reverted.", found,
                    block.toString(), fee.toString(), false, null);
        }
        if ("pending".equals(state)) {
            return this.history.observed(record, "pending",
                    "Robinhood has the transaction. Waiting for inclusion.",
                    null, null, null, false, null);
        }
        // Deployments have no signed expiry, so the check below always runs for them. For signed
        // instructions, it runs only when receipt.timestamp is later than the expiry. For example,
        // an expiry of 1000 enters at a timestamp of 1001 but not at 1000.
        String expiry = deployment ? null : action != null ? action.expiry : payment.expiry;
        // Only look at the safe block once a signed instruction could have expired.
        if (deployment || receipt.timestamp.compareTo(new BigInteger(expiry)) > 0) {
            String checkedAccount = deployment ? null : account;
            // This runs before the raw rpc calls below, in the same way publish calls it before
            // eth_sendRawTransaction.
            chain.network();
            RobinhoodChain.SafeBlock safe = null;
            Object safeBlock;
            try {
                // If the block tagged safe cannot be read, safe stays null, and the saved-state
                // rule at the end decides the result.
                safeBlock = chain.rpc("eth_getBlockByNumber", "safe", Boolean.FALSE);
            } catch (IOException unavailable) {
                safeBlock = JSONObject.NULL;
            }
            if (safeBlock != JSONObject.NULL) {
                JSONObject header = RobinhoodChain.obj(safeBlock);
                String number = header.getString("number");
                RobinhoodChain.quantity(number);
                String blockHash = RobinhoodChain.normalizedHash(header.get("hash"));
                BigInteger timestamp = RobinhoodChain.quantity(header.get("timestamp"));
                // The fee address's nonce at that block number. It shows whether a deployment's
                // fee nonce has already been used.
                BigInteger feeNonce = RobinhoodChain.quantity(chain.rpc("eth_getTransactionCount",
                        RobinhoodChain.nonzero(payer), number));
                // For payments and actions, the account must have code at that block, or no
                // verdict is taken from it. Deployments skip this test because checkedAccount is
                // null for them.
                if (checkedAccount == null
                        || !chain.code(RobinhoodChain.nonzero(checkedAccount), number).equals("0x")) {
                    // The account's nextNonce() is read at the same block number, so all three
                    // values describe one block.
                    BigInteger accountNonce = checkedAccount == null ? null
                            : RobinhoodChain.integerWord(chain.call(checkedAccount,
                            ChainCodec.selector("nextNonce()"), number));
                    chain.canonical(number, blockHash);
                    // Holds the safe block's time, fee-address nonce and account nonce.
                    safe = new RobinhoodChain.SafeBlock(timestamp, feeNonce, accountNonce);
                }
            }
            if (safe != null) {
                if (deployment) {
                    // The nonce signed into the creation transaction. If the fee nonce at the safe
                    // block is higher, that nonce is used up. For example, a signed nonce of 7
                    // against a fee nonce of 8 is consumed, while a fee nonce of 7 falls through.
                    BigInteger nonce = new BigInteger(record.getString("nonce"));
                    if (safe.feeNonce.compareTo(nonce) > 0) {
                        // Before the record is marked superseded, the original hash is queried
                        // once more. Any state other than unseen returns the stored record
                        // instead.
                        if (!"unseen".equals(this.chain.receiptInternal(hash, account, payer,
                                null, true, null, null).state)) {
                            return history.read(hash);
                        }
                        return this.history.observed(record, "superseded",
                                "Robinhood's safe block has already consumed this fee nonce. The original hash is unavailable. Use Find my existing account to check the predicted address.",
                                null, null, null, false, null);
                    }
                }
                if (!deployment) {
                    BigInteger deadline = new BigInteger(expiry);
                    // Expiry is decided only once the safe block's time is past the signed deadline.
                    // Until then the instruction could still execute.
                    if (safe.timestamp.compareTo(deadline) > 0) {
                        // The account nonce the instruction was signed with, taken from the
                        // payment or from the action.
                        BigInteger signedNonce = new BigInteger(action == null ? payment.nonce : action.nonce);
                        // This compares the safe block's account nonce with the signed nonce. A
                        // value of 0 means the nonce is unused but can no longer run after expiry. A positive value
                        // means another instruction consumed it. A negative value falls through to
                        // the saved-state rule.
                        int used = safe.accountNonce.compareTo(signedNonce);
                        // For example, with a signed nonce of 5, an account nonce of 5 gives 0 and
                        // 6 gives 1. Both enter this branch, while 4 gives -1 and skips it.
                        if (used >= 0) {
                            BigInteger reviewBlock = new BigInteger(record.getString("reviewBlock"));
                            String execution;
                            if (action == null) {
                                Payment.check(reviewBlock.signum() >= 0, "Missing payment review block.");
                                execution = chain.findExecution(payment, null, reviewBlock);
                            } else {
                                Payment.check(reviewBlock.signum() >= 0, "Missing action review block.");
                                execution = chain.findExecution(null, action, reviewBlock);
                            }
                            // Expiry is recorded only if the search found nothing and the original
                            // hash is still unseen. A late receipt or a relayed execution keeps
                            // the record as it is.
                            RobinhoodChain.Receipt original = action == null ? chain.receipt(hash, account, payer, payment)
                                    : chain.actionReceipt(hash, account, payer, action);
                            if (execution.isEmpty() && "unseen".equals(original.state)) {
                                String note = used == 0
                                        ? "The signed payment expired at Robinhood's safe block without executing."
                                        : "The payment expired and another instruction used its account nonce. No matching payment event was found.";
                                return this.history.observed(record, "expired", note, null, null, null, false,
                                        null);
                            }
                            // Something was found, so this pass returns the record unchanged, and
                            // a later track can pick up the receipt.
                            return history.read(hash);
                        }
                    }
                }
            }
        }
        // The saved-state rule. States other than pending, submitting, confirmed and reverted are
        // kept, such as prepared or uncertain. Those four become uncertain, because the node no
        // longer reports a receipt that settles them.
        String saved = record.getString("state");
        String next;
        if (!"pending".equals(saved) && !"submitting".equals(saved) && !"confirmed".equals(saved)
                && !"reverted".equals(saved)) {
            next = saved;
        } else {
            next = "uncertain";
        }
        String previousNote = record.optString("note", "");
        // The old note is kept only when it is non-empty and the state did not change. Otherwise
        // the no-receipt note replaces it.
        String note = !previousNote.isEmpty() && next.equals(saved) ? previousNote
                : "The RPC has no receipt for this hash yet.";
        return this.history.observed(record, next, note, null, null, null, true, null);
    }

    /**
     * Checks a saved signed transaction against live chain values and broadcasts it, then returns
     * the record as stored. Before claimBroadcast, a failure leaves the saved state and writes a
     * "paused" note. After it, a failure is stored as uncertain through finishBroadcast. A quote
     * is reused only for deployments, so retries price everything again.
     */
    public final JSONObject publish(JSONObject record, RobinhoodChain.Quote quote, DappTicket ticket)
            throws JSONException {
        WalletHistory history = this.history;
        String hash = record.getString("hash");
        String raw = record.getString("raw");
        // The raw bytes must hash to the stored hash. A mismatched record stops here, before any
        // network call.
        Payment.check(hash.equals(ChainCodec.hash(raw)), "Saved signed transaction does not match its hash.");
        boolean broadcast = false;
        Exception problem;
        try {
            boolean deployment = record.getBoolean("deployment");
            String payer = record.getString("payer");
            String key = record.getString("key");
            RobinhoodChain chain = this.chain;
            RobinhoodChain.Quote live;
            if (deployment) {
                // With no quote, such as on a retry, the deployment is priced again for the saved
                // account version, which defaults to 1.
                live = quote == null ? chain.quoteDeployment(record.optInt("accountVersion", 1), payer, key)
                        : quote;
            } else if (record.has("action")) {
                WalletAction action = WalletAction.fromJson(record.getJSONObject("action"));
                String signature = record.getString("signature");
                String from = RobinhoodChain.nonzero(payer);
                // The stored signature must verify against the stored key over the action digest.
                // Key and signature are decoded with fixed byte lengths, so a malformed value
                // fails here.
                Payment.check(Payment.verify(Payment.unhex(32, key), action.digest(),
                        Payment.unhex(7856, signature)), "Signature does not authorize this action.");
                RobinhoodChain.Head head = chain.head();
                // The action is checked against the current head, and the same head is then used
                // for the exact quote.
                chain.checkAction(action, key, head);
                String data = action.encode(signature);
                BigInteger nonce = chain.gasNonce(from);
                String account = action.account;
                // The exact quote rebuilds the outer call with the fee address's current gas
                // nonce. That nonce must match the one signed into the raw transaction.
                live = chain.quoteExact(from, account, account, data, key, null, action, nonce, head);
            } else {
                Payment payment = Payload.payment(record.getString("payment"));
                String signature = record.getString("signature");
                String from = RobinhoodChain.nonzero(payer);
                Payment.check(Payment.verify(Payment.unhex(32, key), payment.digest(),
                        Payment.unhex(7856, signature)), "This signature does not authorize the reviewed payment.");
                RobinhoodChain.Head head = chain.head();
                // As with actions, the payment is checked against the current head before its
                // calldata is encoded and quoted.
                chain.checkPayment(payment, key, head);
                BigInteger nonce = chain.gasNonce(from);
                String data = ChainCodec.encodePayment(payment, signature);
                String account = payment.account;
                live = chain.quoteExact(from, account, account, data, key, payment, null, nonce, head);
            }
            BigInteger estimatedGas = live.estimatedGas;
            BigInteger gasLimit = new BigInteger(record.getString("gasLimit"));
            BigInteger gasPrice = new BigInteger(record.getString("gasPrice"));
            // If another transaction from the fee address has taken the signed nonce, or the quote
            // points at another account, the saved raw transaction can no longer be used as
            // reviewed.
            Payment.check(live.nonce.toString().equals(record.getString("nonce"))
                    && live.account.equals(record.getString("account")),
                    "The fee-account nonce changed. Check the original transaction.");
            // Example: with a gas limit of 100000 and a gas price of 2 gwei, the live estimate
            // must stay at or below 100000 gas, and the live fee at or below the estimated gas
            // times 2 gwei.
            Payment.check(estimatedGas.compareTo(gasLimit) <= 0
                    && live.estimatedFee.compareTo(estimatedGas.multiply(gasPrice)) <= 0,
                    "The live cost exceeds your approved gas ceiling.");
            // The fee address must still hold at least the maximum fee saved at review time.
            Payment.check(live.payerBalance.compareTo(new BigInteger(record.getString("maxFee"))) >= 0,
                    "Fee address balance is below the approved maximum.");
            chain.recheck(live, gasLimit, gasPrice);
            if (ticket != null) {
                // A dapp request that has stopped being valid stops the broadcast, and the
                // transfer stays reviewable in Activity.
                Payment.check(ticket.valid(), "Dapp disconnected. Review this transfer in Activity.");
            }
            if (record.has("action")) {
                // Action records are sent only while dapp signing is available and dappAccount
                // still resolves to the record's account.
                Payment.check(walletActivity.dappAvailable() && record.getString("account").equals(dappAccount()),
                        "Trading account changed or wallet locked.");
            }
            // When claimBroadcast returns false, nothing is sent, and the stored record is
            // returned as it is.
            if (!history.claimBroadcast(hash)) {
                return history.read(hash);
            }
            // From here the node may have the transaction, so failures leave it uncertain.
            broadcast = true;
            chain.network();
            // The hash the node reports must equal the hash of the raw bytes, or the broadcast is
            // treated as uncertain.
            Payment.check(ChainCodec.hash(raw)
                    .equals(RobinhoodChain.normalizedHash(chain.rpc("eth_sendRawTransaction", raw))),
                    "The node returned a different transaction hash. Track the original hash before retrying.");
            return history.finishBroadcast(hash, "pending", "Submitted to Robinhood. Waiting for a receipt.");
        } catch (Exception failure) {
            problem = failure;
        }
        // Whether the failure came before or after the broadcast claim chooses both the stored
        // state and the wording of the note.
        String state = broadcast ? "uncertain" : "prepared";
        String note = (broadcast ? "Submission could not be confirmed. " : "Submission paused. ") + err(problem);
        if (broadcast) {
            return history.finishBroadcast(hash, state, note);
        }
        // Nothing was sent, so the saved state stays and only the note is replaced with the reason
        // for the pause.
        return this.history.observed(record, record.getString("state"), note, null, null, null, false, null);
    }

    /**
     * The account pinned for Robinhood in the vault. It is empty when no account is pinned.
     */
    public final String own() {
        return vault.pinned(Payment.ROBINHOOD);
    }

    /**
     * The watched address. It is empty when the wallet shows its own account.
     */
    public final String watch() {
        return prefs.getString("watch", "");
    }

    /**
     * The selected token contract, or the built-in default when none has been chosen.
     */
    public final String selected() {
        return prefs.getString("token", "0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559");
    }

    /**
     * Returns the own account only when no address is being watched, the vault can sign, and both
     * the account and the fee address are set. In every other case it returns an empty string.
     */
    public final String dappAccount() {
        String owner = own();
        return watch().isEmpty() && vault.readyToSign() && !owner.isEmpty()
                && !vault.feeAddress().isEmpty() ? owner : "";
    }

    /**
     * The watched address when there is one, otherwise the own account.
     */
    public final String shown() {
        return watch().isEmpty() ? own() : watch();
    }

    /**
     * Scales base units down by the token's decimals. For example, 18 decimals and
     * 1500000000000000000 give "1.5". With 6 decimals, 10000000 gives "10", because toPlainString
     * keeps stripTrailingZeros from printing an exponent.
     */
    public static String units(int decimals, BigInteger value) {
        BigDecimal decimal = new BigDecimal(value, decimals);
        // Zero is shown without a scale.
        return (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                .toPlainString();
    }

    /**
     * A null value shows as a dash, so unread balances show a placeholder.
     */
    public static String eth(BigInteger value) {
        return value == null ? "—" : units(18, value) + " ETH";
    }

    /**
     * Exceptions without a message are shown as a connection problem.
     */
    public static String err(Exception e) {
        return e.getMessage() == null ? "Connection unavailable." : e.getMessage();
    }

    /**
     * Draws a card with a selectable monospace address. The copy button is added only when guarded
     * returns a runnable.
     */
    public final void address(String label, String value) {
        Runnable copy = walletActivity.guarded(() -> walletActivity.copy(label, value));
        WalletUi ui = this.ui;
        LinearLayout card = ui.group(true);
        ui.pad(card, 16, 15);
        card.setBackground(ui.lens(19, false));
        ui.page.addView(card, new LinearLayout.LayoutParams(-1, -2));
        card.addView(ui.type(label, 13, 0xff424b46, true));
        ui.gap(card, 8);
        TextView text = ui.type(value, 17, 0xff202420, false);
        text.setTypeface(ui.mono);
        text.setTextIsSelectable(true);
        text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        card.addView(text, new LinearLayout.LayoutParams(-1, -2));
        if (copy != null) {
            ui.gap(card, 10);
            View button = ui.action("Copy address", false, copy);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1419140a), ui.lens(12, false), null));
            card.addView(button, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Leaving watch mode is part of becoming ready, so home then reads the own wallet.
     */
    public final void walletReady() {
        prefs.edit().remove("watch").apply();
        walletActivity.accountChanged();
        home();
    }

    /**
     * Searches for accounts in the background after a restore. The result is dropped if the
     * activity died or the key or fee address changed in the meantime. It is painted only on home
     * or setup, and only while own() is still empty, the account the scan was made for.
     */
    public final void walletRecovered() {
        walletReady();
        String key = vault.publicKey();
        String payer = vault.feeAddress();
        // The scan runs only when no account is pinned and a fee address exists. Otherwise there
        // is nothing to rebuild from.
        if (own().isEmpty() && !payer.isEmpty()) {
            reads.execute(() -> {
                try {
                    // The scan starts from the fee address and key alone, with no shown account,
                    // no known accounts and no token.
                    RobinhoodChain.HomeBalances rebuilt = chain.homeBalances("", payer,
                            key, new TreeSet<>(), null);
                    walletActivity.ui(() -> {
                        if (!walletActivity.alive() || !key.equals(vault.publicKey())
                                || !payer.equals(vault.feeAddress())) return;
                        // Only balances are set, and latest stays as it was, so home lists the
                        // found accounts for the user to pick one.
                        balances = rebuilt;
                        readError = "";
                        if (("home".equals(walletActivity.screen)
                                || "setup".equals(walletActivity.screen))
                                && own().isEmpty()) paintHome();
                    });
                } catch (IOException | JSONException ignored) {
                    // Balances stay unknown until the next refresh.
                }
            });
        }
    }

    /**
     * Shows the landing page when there is neither a key nor a watched address. Otherwise it
     * paints the cached wallet view and starts a refresh, unless one for the same inputs is
     * already running on this visit.
     */
    public final void home() {
        if (vault.publicKey().isEmpty() && watch().isEmpty()) {
            walletActivity.layout("home", "");
            WalletUi.EngravedCard card = ui.new EngravedCard();
            card.setBackground(ui.smokedGlass(26));
            card.setClipToOutline(true);
            ui.page.addView(card, new LinearLayout.LayoutParams(-1, -2));
            // From a font scale of 1.45 upward, the card stacks its parts: at 1.5, the headline
            // takes the full width with a 48 dp logo below it. At 1.0, the headline and a 154 dp
            // logo sit side by side, weighted 1.23 to 1.
            boolean large = ui.activity.getResources()
                    .getConfiguration().fontScale >= 1.45f;
            LinearLayout copy = ui.group(large);
            copy.setGravity(large ? Gravity.START : Gravity.CENTER_VERTICAL);
            ui.pad(copy, 21, large ? 14 : 24);
            copy.setMinimumHeight(ui.dp(large ? 145 : 204));
            card.addView(copy, new FrameLayout.LayoutParams(-1, -2));
            LinearLayout headline = ui.group(true);
            copy.addView(headline, large ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1.23f));
            TextView title = ui.type("Your wallet", 34, 0xffffffff, true);
            title.setLetterSpacing(-.052f);
            title.setAccessibilityHeading(true);
            headline.addView(title);
            ui.gap(headline, 10);
            TextView detail = ui.type("Your keys stay on this device.", 15, 0xffe6e6db,
                    false);
            detail.setIncludeFontPadding(true);
            detail.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            headline.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            LandingLogo identity = new LandingLogo(ui.activity, ui.homeArrival);
            identity.setContentDescription(null);
            identity.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (large) {
                ui.gap(copy, 5);
                int logoSize = ui.dp(48);
                copy.addView(identity, new LinearLayout.LayoutParams(logoSize, logoSize));
            } else {
                copy.addView(identity, new LinearLayout.LayoutParams(0, ui.dp(154), 1f));
            }
            ui.gap(ui.page, 9);
            walletActivity.btn("Create wallet", true, walletActivity::createWallet);
            walletActivity.btn("Import wallet", false, walletActivity::importWallet);
            ui.row("◎", "Watch an address", "View balances without signing in",
                    walletActivity.guarded(() -> inputAddress("Watch address",
                            watch(), value -> {
                                // The check runs inside the guarded callback, so a bad address
                                // stops before anything is saved.
                                if (!Payment.isAddress(value))
                                    throw new IllegalArgumentException("Check the address.");
                                prefs.edit().putString("watch", value).apply();
                                walletActivity.accountChanged();
                                home();
                            })));
            walletActivity.nav("Wallet");
            return;
        }
        boolean watching = !watch().isEmpty();
        // Any difference from the inputs of the last refresh counts as a change, including
        // switching into or out of watch mode.
        boolean changed = !shown().equals(latestAccount)
                || !vault.feeAddress().equals(latestPayer)
                || !selected().equals(latestToken)
                || !vault.publicKey().equals(latestKey)
                || latestWatching != watching;
        // A repeated tap during a read on the same visit does nothing, so two reads for the same
        // inputs do not overlap.
        if (!changed && reading && walletActivity.visible(readingVisit)
                && "home".equals(walletActivity.screen)) return;
        // Cached values are cleared before painting, so figures from another account or token
        // never appear under the new one.
        if (changed) {
            latest = null;
            balances = null;
            updated = 0;
            readError = "";
            tokenError = "";
        }
        // The cached values are painted first, and the refresh result later repaints through
        // paintHome.
        paintHome();
        refreshHome();
    }

    /**
     * Draws home from the cached fields alone, with no network access. refreshHome calls it again
     * when new data arrives.
     */
    public final void paintHome() {
        walletActivity.layout("home", "");
        String accountAddress = shown();
        boolean watching = !watch().isEmpty();
        if (watching) {
            ui.amountCard("WATCHED ETH BALANCE", latest == null ? null
                            : eth(latest.accountBalance), accountAddress, "Watch only",
                    true);
            ui.row("↩", "Return to my wallet", "Leave watch-only view",
                    walletActivity.guarded(() -> {
                        prefs.edit().remove("watch").apply();
                        walletActivity.accountChanged();
                        home();
                    }));
        } else {
            ui.amountCard("TOTAL ETH",
                    balances == null ? null : eth(balances.total), "",
                    "Wallets and network fees", true);
            ui.heading("Your accounts");
            String payer = vault.feeAddress();
            // The account address created from the fee address with nonce zero. It is used to name
            // and sort the original wallet.
            String firstAddress = payer.isEmpty() ? ""
                    : ChainCodec.createAddress(RobinhoodChain.nonzero(payer), BigInteger.ZERO);
            if (balances == null) {
                if (!accountAddress.isEmpty()) {
                    ui.accountBalanceRow("Wallet", accountAddress, "—",
                            "Selected", null);
                }
                if (!payer.isEmpty()) {
                    ui.accountBalanceRow("Network fees", payer, "—", "Gas only", null);
                }
                if (readError.isEmpty()) ui.hint("Checking accounts on Robinhood…");
            } else {
                ArrayList<RobinhoodChain.HomeAccount> displayed = new ArrayList<>(balances.accounts);
                // Booleans sort false first, so the fee account comes first, then the original
                // wallet, then the rest by address text.
                displayed.sort(Comparator
                        .comparing((RobinhoodChain.HomeAccount account) -> !account.fee)
                        .thenComparing(account -> !account.address.equalsIgnoreCase(firstAddress))
                        .thenComparing(account -> account.address));
                for (RobinhoodChain.HomeAccount account : displayed) {
                    boolean selected = !account.fee
                            && account.address.equalsIgnoreCase(accountAddress);
                    String name = account.fee ? "Network fees"
                            : account.address.equalsIgnoreCase(firstAddress) ? "Original wallet"
                                    : account.version >= 2 ? "Trading wallet" : "Wallet";
                    // Only verified, non-fee accounts other than the selected one can be switched
                    // to. Version 0 shows as "Unverified" with no action.
                    boolean switchable = !account.fee && !selected && account.version > 0;
                    String badge = account.fee ? "Gas only" : selected ? "Selected"
                            : switchable ? "Switch" : "Unverified";
                    Runnable action = switchable ? walletActivity.guarded(() -> {
                        vault.pin(Payment.ROBINHOOD, account.address);
                        prefs.edit().remove("watch").apply();
                        walletActivity.accountChanged();
                        home();
                    }) : null;
                    ui.accountBalanceRow(name, account.address, eth(account.balance), badge,
                            action);
                }
                // When discovery was incomplete, the total is not trusted, and the user can link a
                // wallet by hand.
                if (!balances.discoveryComplete) {
                    ui.hint("Some accounts could not be checked. A complete total is unavailable.");
                    ui.row("+", "Link an existing wallet", "Enter a Robinhood wallet address",
                            walletActivity.guarded(() -> inputAddress("Existing wallet", "", this::link)));
                } else if (balances.total == null) {
                    ui.hint("The total will appear when all balances are available.");
                }
            }
        }
        if (!readError.isEmpty()) {
            // Once any read has succeeded, the hint gives the time of the last good values along
            // with the error.
            ui.hint((updated == 0 ? "Couldn’t refresh Robinhood. "
                    : "Showing balances from "
                    + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(updated))
                    + ". Couldn’t refresh Robinhood. ") + readError);
        }
        // After a read finishes with no selected account, the screen asks the user to pick from
        // found wallets, or offers setup when only the fee account was found.
        if (!watching && accountAddress.isEmpty() && (balances != null || !readError.isEmpty())) {
            if (balances != null && balances.accounts.stream().anyMatch(account -> !account.fee)) {
                ui.hint("Select a wallet to send and receive.");
            } else {
                ui.row("◇", "Set up a wallet", "Activate or link an existing Robinhood wallet",
                        walletActivity.guarded(this::setup));
            }
        }

        // Send and Receive get no runnable while watching or without an account. Swap and Scan are
        // always given one.
        Runnable send = !watching && !accountAddress.isEmpty()
                ? walletActivity.guarded(() -> compose(null, null, null))
                : null;
        Runnable receive = !watching && !accountAddress.isEmpty() ? walletActivity.guarded(() -> {
            walletActivity.layout("receive", "Receive");
            address("Wallet address", own());
            walletActivity.nav("Wallet");
        }) : null;
        Runnable swap = walletActivity.guarded(trades::swapForm);
        Runnable scan = walletActivity.guarded(walletActivity::scanQr);
        ui.gap(ui.page, 12);
        LinearLayout actions = ui.group(false);
        ui.page.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        ui.walletAction(actions, "Send", send, true);
        ui.walletAction(actions, "Receive", receive, false);
        ui.walletAction(actions, "Swap", swap, false);
        ui.walletAction(actions, "Scan", scan, false);

        if (!accountAddress.isEmpty()) {
            ui.heading(watching ? "Watched assets" : "Selected wallet assets");
            ui.row("chart", "Portfolio and history", "Tokens, NFTs, positions and incoming transfers",
                    walletActivity.guarded(new OnlineWalletAction(this, accountAddress, 10)));
            ui.assetRow("ETH", "Ether",
                    latest == null || latest.accountBalance == null ? "—"
                            : eth(latest.accountBalance),
                    walletActivity.guarded(() -> composeAsset(null, "", null)));
            String token = selected();
            String tokenSymbol = PortfolioData.sym(token,
                    latest == null ? "ERC-20" : latest.tokenSymbol);
            // A token with unknown decimals (negative) shows its raw base units instead of a
            // scaled amount.
            String tokenAmount = latest == null || latest.tokenBalance == null ? "—"
                    : latest.tokenDecimals >= 0 ? units(latest.tokenDecimals, latest.tokenBalance)
                    : latest.tokenBalance + " base units";
            ui.assetRow(tokenSymbol,
                    "0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559".equals(selected()) ? "GH0ST protocol"
                            : "Selected token",
                    tokenAmount, walletActivity.guarded(new OnlineWalletAction(this, tokenSymbol, 11)));
            if (!tokenError.isEmpty()) {
                ui.hint("Token balance unavailable. " + tokenError);
            }
            ui.row("+", "Choose token", shortAddr(selected()),
                    walletActivity.guarded(() -> inputAddress("Token contract", selected(), value -> {
                        // Only the token preference changes. The next home call sees a different
                        // token and clears the cached snapshot.
                        if (!Payment.isAddress(value)) throw new IllegalArgumentException("Check the contract.");
                        prefs.edit().putString("token", value).apply();
                        home();
                    })));
        }

        ui.heading("Network");
        ui.line(walletActivity.page, "Gas price",
                latest == null || latest.gasPrice == null ? "—"
                        : units(9, latest.gasPrice) + " gwei");
        if (latest != null) ui.line(walletActivity.page, "Block", latest.block.toString());
        // The refresh row goes back through home, which ignores it while a read for the same
        // inputs is running.
        ui.row("↻", "Refresh balances", reading ? "Connecting to Robinhood" : "Read latest block and fees",
                walletActivity.guarded(this::home));
        ui.row("◎", "Watch an address", "View a Robinhood balance",
                walletActivity.guarded(() -> inputAddress("Watch address", watch(), value -> {
                    if (!Payment.isAddress(value))
                        throw new IllegalArgumentException("Check the address.");
                    prefs.edit().putString("watch", value).apply();
                    walletActivity.accountChanged();
                    home();
                })));
        walletActivity.nav("Wallet");
    }

    /**
     * Captures the current inputs, raises fetchId, and reads on the pool. The result is applied on
     * the UI thread only if it is still the newest read, home is still showing on the same visit,
     * and none of the captured inputs has changed.
     */
    public final void refreshHome() {
        String account = shown();
        String payer = vault.feeAddress();
        String chosen = selected();
        String key = vault.publicKey();
        boolean watching = !watch().isEmpty();
        int screen = walletActivity.viewToken;
        // This copy is compared with fetchId when the result comes back.
        int ticket = ++fetchId;
        latestAccount = account;
        latestPayer = payer;
        latestToken = chosen;
        latestKey = key;
        latestWatching = watching;
        reading = true;
        readingVisit = screen;
        reads.execute(() -> {
            RobinhoodChain.Snapshot fresh = null;
            String freshError = "";
            RobinhoodChain.HomeBalances freshBalances = null;
            try {
                // Watched addresses have no fee address of their own, so balances stay null while
                // watching. Otherwise the snapshot comes from the same read as the balances, and a
                // token that fails leaves it without token fields.
                if (!watching) freshBalances = chain.homeBalances(account, payer, key, new TreeSet<>(
                        prefs.getStringSet("accounts." + key, Collections.emptySet())), chosen);
                try {
                    fresh = watching ? chain.snapshot(account, payer, chosen) : freshBalances.selected;
                } catch (IOException | JSONException | IllegalArgumentException token) {
                    // A watched read whose token fails is read again without it, and the partial
                    // snapshot is shown together with the error.
                    freshError = err(token);
                    fresh = chain.snapshot(account, payer, null);
                }
            } catch (IOException | JSONException | IllegalArgumentException problem) {
                // Same fallback as err, applied to the outer failure.
                freshError = problem.getMessage() == null ? "Connection unavailable."
                        : problem.getMessage();
            }
            RobinhoodChain.Snapshot finalSnapshot = fresh;
            String finalError = freshError;
            RobinhoodChain.HomeBalances finalBalances = freshBalances;
            walletActivity.ui(() -> {
                // A stale result returns before reading is cleared, because the newer read still
                // owns that flag.
                if (ticket != fetchId) return;
                // reading is cleared before the visibility check, so leaving home during a read
                // does not leave it set.
                reading = false;
                if (!walletActivity.visible(screen) || !"home".equals(walletActivity.screen)) return;
                if (!Objects.equals(shown(), account)
                        || !Objects.equals(vault.feeAddress(), payer)
                        || !Objects.equals(selected(), chosen)
                        || !Objects.equals(vault.publicKey(), key)) return;
                // After a total failure, the old snapshot stays and is shown with the error hint.
                // Balances are replaced even when the new value is null.
                if (finalSnapshot != null) latest = finalSnapshot;
                balances = finalBalances;
                // The timestamp moves only when the read produced balances or an account balance.
                if (finalBalances != null || (finalSnapshot != null
                        && finalSnapshot.accountBalance != null)) updated = System.currentTimeMillis();
                // A token that gave a symbol but no balance is flagged as not behaving like an
                // ERC-20.
                if (finalSnapshot != null && finalSnapshot.tokenSymbol != null
                        && finalSnapshot.tokenBalance == null) {
                    tokenError = "The selected token does not respond like an ERC-20.";
                } else {
                    tokenError = "";
                }
                readError = finalError;
                paintHome();
            });
        });
    }

    /**
     * Opens a single-line dialog without autofill. The trimmed text reaches done through guarded,
     * so errors thrown by done are handled there.
     */
    public final void inputAddress(String title, String initial, WalletActivity.Done<String> done) {
        EditText field = new EditText(walletActivity);
        field.setSingleLine(true);
        field.setHint("0x…");
        field.setText(initial);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        walletActivity.showSecure(new AlertDialog.Builder(walletActivity).setTitle(title).setView(field)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (dialog, which) -> walletActivity.guarded(
                        () -> done.run(field.getText().toString().trim())).run()));
    }

    /**
     * replaced is the hash of an earlier unsubmitted record being priced again. recipient and
     * amount prefill the form, with the amount in base units. A watched address gets a message,
     * and a wallet that cannot sign yet is sent to setup.
     */
    public final void compose(String replaced, String recipient, String amount) {
        boolean replacing = replaced != null;
        if (!watch().isEmpty()) {
            walletActivity.message("This address is watch only. Return to your wallet to send or receive.");
            return;
        }
        if (!own().isEmpty() && !vault.feeAddress().isEmpty() && vault.readyToSign()) {
            String account = own();
            String payer = vault.feeAddress();
            // The balance and token details are read off the UI thread. The form is built in the
            // callback.
            walletActivity.job("Reading balance and network fee…",
                    () -> chain.snapshot(account, payer, selected()),
                    snapshot -> {
                        String token = selected();
                        String symbol = PortfolioData.sym(token, snapshot.tokenSymbol);
                        int decimals = snapshot.tokenDecimals;
                        walletActivity.layout("send", replacing ? "Review a fresh fee" : "Send");
                        ui.line(walletActivity.page, "Available",
                                snapshot.tokenBalance == null || decimals < 0 ? "—"
                                        : units(decimals, snapshot.tokenBalance) + " " + symbol);
                        EditText target = ui.input("Recipient address");
                        if (recipient != null) target.setText(recipient);
                        ui.page.addView(target, new LinearLayout.LayoutParams(-1, -2));
                        EditText value = ui.input("Amount in " + symbol);
                        // The prefilled amount is converted only when the token's decimals are
                        // known.
                        if (amount != null && decimals >= 0) {
                            value.setText(units(decimals, new BigInteger(amount)));
                        }
                        ui.page.addView(value, new LinearLayout.LayoutParams(-1, -2));
                        walletActivity.btn("Continue", true, () -> {
                            String to = target.getText().toString().trim();
                            if (!Payment.isAddress(to)) throw new IllegalArgumentException("Enter a valid recipient.");
                            // The typed amount is turned into base units using the token's
                            // decimals before the second background read.
                            BigInteger baseUnits = amount(decimals, value.getText().toString().trim());
                            // The second read produces a Plan. Its quote and payment go to
                            // reviewPlan, along with the form's symbol, decimals and replaced.
                            walletActivity.job("Reading current network value…",
                                    new OnlineWallet$$ExternalSyntheticLambda22(this, account, true, token, to, baseUnits, payer),
                                    plan -> reviewPlan(((Plan) plan).quote, ((Plan) plan).payment,
                                    symbol, decimals, replaced, null));
                        });
                        walletActivity.nav("Wallet");
                    });
            return;
        }
        setup();
    }

    /**
     * The send form that takes its asset: token is an ERC-20 contract, or null for native ETH, and
     * amount is in base units. It can switch between ETH and the selected token. Watching or a
     * wallet that cannot sign yet goes where compose sends it.
     */
    public final void composeAsset(String token, String recipient, String amount) {
        String account = own();
        String payer = vault.feeAddress();
        // Any state in which compose would refuse falls back to compose, which shows the right
        // message or screen.
        if (!watch().isEmpty() || account.isEmpty() || payer.isEmpty() || !vault.readyToSign()) {
            compose(null, null, null);
            return;
        }
        walletActivity.job("Reading balance and network fee…", () -> chain.snapshot(account, payer, token),
                new OnlineWallet$$ExternalSyntheticLambda22(this, token != null, token, recipient, amount, account, payer));
    }

    /**
     * Shows one of three stages. Without a key, it offers to create or import one. Without a fee
     * address, it asks to unlock first. Otherwise it offers activation or linking when no account
     * is pinned, and account management when one is.
     */
    public final void setup() {
        walletActivity.layout("setup", "Robinhood account");
        if (vault.publicKey().isEmpty()) {
            walletActivity.btn("Create wallet", true, walletActivity::createWallet);
            walletActivity.btn("Import wallet", false, walletActivity::importWallet);
            walletActivity.nav("Keys");
            return;
        }
        if (vault.feeAddress().isEmpty()) {
            ui.hint("Unlock to find the address that pays your Robinhood fees.");
            walletActivity.btn("Continue", true, () -> walletActivity.authenticateThen(this::setup));
            walletActivity.nav("Keys");
            return;
        }
        String feeAddress = vault.feeAddress();
        String currentAccount = own();
        if (currentAccount.isEmpty()) {
            ui.hint("Activation creates your wallet address on Robinhood. Review the one-time network fee before you sign.");
            walletActivity.btn("Review activation", true, () -> deploy());
            ui.heading("Used this wallet before?");
            // Looks for the account created from the fee address with nonce zero, needs version 1
            // or higher, and then rescans as a restore.
            walletActivity.btn("Find my existing account", false,
                    () -> link(ChainCodec.createAddress(RobinhoodChain.nonzero(feeAddress), BigInteger.ZERO),
                            1, this::walletRecovered));
            walletActivity.btn("Enter an existing wallet address", false,
                    () -> inputAddress("Existing wallet", "", this::link));
        } else {
            address("Wallet address", currentAccount);
            walletActivity.btn("Receive funds", true, () -> {
                walletActivity.layout("receive", "Receive");
                address("Wallet address", own());
                walletActivity.nav("Wallet");
            });
            walletActivity.btn("Trading account options", false, new OnlineWalletAction2(this, 2));
            // Every other account remembered for this key gets a row that pins it and redraws
            // setup.
            for (String knownAccount : prefs.getStringSet(
                    "accounts." + vault.publicKey(), Collections.emptySet())) {
                if (!knownAccount.equals(currentAccount)) {
                    ui.row("◇", "Switch account", knownAccount,
                            walletActivity.guarded(() -> {
                                vault.pin(Payment.ROBINHOOD, knownAccount);
                                prefs.edit().remove("watch").apply();
                                walletActivity.accountChanged();
                                setup();
                            }));
                }
            }
            String firstAddress = ChainCodec.createAddress(
                    RobinhoodChain.nonzero(feeAddress), BigInteger.ZERO);
            // The first account is offered only when it is not already the pinned one.
            if (!firstAddress.equals(currentAccount)) {
                walletActivity.btn("Find my first account", false, () -> link(firstAddress));
            }
            walletActivity.btn("Link another wallet address", false,
                    () -> inputAddress("Existing wallet", "", this::link));
        }
        ui.heading("Network fees");
        ui.hint("Send Robinhood ETH here to cover network fees. Receive tokens at your wallet address.");
        address("Fee address · ETH only", feeAddress);
        // Reads only the fee address, with no account or token, and shows its ETH balance.
        walletActivity.btn("Check fee balance", false, () -> walletActivity.job(
                "Reading fee address…", () -> chain.snapshot(null, feeAddress,
                        null),
                snapshot -> ui.hint(eth(snapshot.payerBalance)
                        + " available for Robinhood network fees.")));
        walletActivity.nav("Keys");
    }

    /**
     * Adds an account to the key's known set. It is synchronized because track calls it from
     * worker threads. The set is copied, because Android forbids changing the instance that
     * getStringSet returns. A duplicate writes nothing, and a failed commit throws.
     */
    public final synchronized void remember(String key, String account) {
        if (account.isEmpty()) return;
        String name = "accounts." + key;
        HashSet<String> values = new HashSet<>(
                prefs.getStringSet(name, Collections.emptySet()));
        if (values.add(account)) {
            Payment.check(prefs.edit().putStringSet(name, values).commit(), "Could not save the account address.");
        }
    }

    /**
     * Makes sure a signing wallet has an account for swaps. A watched address offers a way back,
     * and a wallet that cannot sign goes to setup. Otherwise a background search returns either a
     * pending creation record, which is opened, or a list of available accounts.
     */
    public final void chooseSwapAccount(int version, Runnable callback) {
        String key = vault.publicKey();
        String payer = vault.feeAddress();
        String selected = own();
        if (!watch().isEmpty()) {
            walletActivity.layout("setup", "Connect your wallet");
            ui.hint("You’re viewing a watch-only address. Return to your wallet to swap.");
            walletActivity.btn("Return to my wallet", true, () -> {
                prefs.edit().remove("watch").apply();
                walletActivity.accountChanged();
                callback.run();
            });
            return;
        }
        if (key.isEmpty() || payer.isEmpty() || !vault.readyToSign()) {
            setup();
            return;
        }
        walletActivity.job("Finding your trading wallet…",
                new OnlineWalletLink(this, key, version, selected, payer), found -> {
                    // The key may have changed while the search ran, so the result is not applied
                    // to another wallet.
                    if (!key.equals(vault.publicKey())) throw new SecurityException("Wallet changed.");
                    // A creation still pending comes back as its record, which is opened instead.
                    if (!((JSONObject) found).has("available")) { openRecord((JSONObject) found); return; }
                    JSONArray available = ((JSONObject) found).getJSONArray("available");
                    // The first available account is used. With none found, it falls back to the
                    // address created from the fee address with nonce zero.
                    String chosen = available.length() == 0 ? ChainCodec.createAddress(
                            RobinhoodChain.nonzero(payer), BigInteger.ZERO) : available.getString(0);
                    remember(key, chosen);
                    vault.pin(Payment.ROBINHOOD, chosen);
                    prefs.edit().remove("watch").apply();
                    walletActivity.ui(() -> {
                        walletActivity.accountChanged();
                        callback.run();
                    });
                });
    }

    /**
     * Signs and records a reviewed quote, then publishes it. A null payment means an account
     * creation. Both the inner payment signature and the outer transaction are signed here, and
     * the record is stored before publish, so the signed bytes persist even if sending fails.
     * replaced marks a re-quote of an earlier record and skips requireClear.
     */
    public final JSONObject submit(RobinhoodChain.Quote quote, Payment payment, String asset, int decimals,
            String replaced, DappTicket ticket, String account) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (ticket != null) {
            Payment.check(ticket.valid(), "The dapp request expired.");
        }
        if (replaced == null) {
            requireClear();
        }
        Vault vault = this.vault;
        String key = vault.publicKey();
        String payer = vault.feeAddress();
        boolean deployment = payment == null;
        // The vault must still hold the key and fee address the quote was built for.
        Payment.check(vault.readyToSign() && key.equals(quote.publicKey) && payer.equals(quote.from),
                "Wallet changed. Review again.");
        String paired;
        String expected;
        // For a creation, the pinned account must be the one captured at review. For a payment,
        // the payment's account must still be the pinned one.
        if (deployment) {
            paired = own();
            expected = account;
        } else {
            paired = payment.account;
            expected = own();
        }
        Payment.check(paired.equals(expected), "The paired account changed.");
        String data = quote.data;
        String signature;
        if (!deployment) {
            // The payment's own time limits are checked against the current time in seconds.
            payment.requireLive(System.currentTimeMillis() / 1000L);
            byte[] secret = vault.load();
            try {
                signature = Payment.hex(Payment.sign(secret, payment.digest()));
            } finally {
                // The secret key bytes are zeroed even when signing throws.
                Arrays.fill(secret, (byte) 0);
            }
            data = ChainCodec.encodePayment(payment, signature);
        } else {
            signature = "";
        }
        byte[] callData = ChainCodec.bytes(data);
        // The outer transaction is signed with the quoted nonce, gas price, gas limit and target,
        // and the fee address pays for it.
        String raw = this.vault.signOuter(payer, quote.nonce, quote.gasPrice, quote.gasLimit, quote.to, callData);
        String hash = ChainCodec.hash(raw);
        // Everything that track and publish later need is stored, including the review block and
        // time and the maximum fee.
        JSONObject record = new JSONObject().put("key", key).put("hash", hash).put("raw", raw)
                .put("created", System.currentTimeMillis()).put("account", quote.account).put("payer", payer)
                .put("deployment", deployment).put("state", "prepared").put("nonce", quote.nonce.toString())
                .put("gasLimit", quote.gasLimit.toString()).put("gasPrice", quote.gasPrice.toString())
                .put("reviewBlock", quote.block.toString()).put("reviewTime", quote.timestamp.toString())
                .put("maxFee", quote.maxFee.toString());
        if (deployment) {
            // The quoted creation code tells which account version is being created.
            int version;
            // Creation code that matches none of versions 5, 4 or 2 is recorded as version 1.
            if (quote.data.equals(ChainCodec.deployment(5, key))) {
                version = 5;
            } else if (quote.data.equals(ChainCodec.deployment(4, key))) {
                version = 4;
            } else if (quote.data.equals(ChainCodec.deployment(2, key))) {
                version = 2;
            } else {
                version = 1;
            }
            record.put("accountVersion", version);
        }
        if (!deployment) {
            record.put("payment", Payload.paymentJson(payment)).put("signature", signature).put("asset", asset)
                    .put("decimals", decimals);
        }
        if (ticket != null) {
            // The ticket is checked again after signing, just before the record is stored.
            Payment.check(ticket.valid(), "The dapp request expired.");
        }
        // Storing before publish keeps the signed transaction even if the broadcast fails.
        history.add(replaced, record);
        // Only a creation reuses its quote. A payment is priced again inside publish.
        return publish(record, deployment ? quote : null, ticket);
    }

    /**
     * Links with the lowest version requirement and returns to home.
     */
    public final void link(String account) {
        link(account, 1, this::home);
    }

    /**
     * Attests the account off the UI thread. It then requires the same key and at least
     * minVersion, remembers and pins the account, and leaves watch mode. accountChanged runs only
     * when the account actually differs from the one pinned before.
     */
    public final void link(String account, int minVersion, Runnable completion) {
        String current = own();
        String key = vault.publicKey();
        walletActivity.job("Verifying the account code, signer and verifier…",
                () -> chain.attest(account, key), attestation -> {
                    if (!key.equals(vault.publicKey()))
                        throw new SecurityException("Wallet changed. Link the account again.");
                    Payment.check(attestation.version >= minVersion, "This wallet does not support the selected swap.");
                    remember(key, account);
                    vault.pin(Payment.ROBINHOOD, account);
                    prefs.edit().remove("watch").apply();
                    walletActivity.ui(() -> {
                        if (!current.equals(account)) walletActivity.accountChanged();
                        completion.run();
                    });
                });
    }

    /**
     * A creation needs a signing wallet and no outstanding transaction. The review gets a null
     * payment, which marks it as an activation priced in ETH with 18 decimals.
     */
    public final void deploy() throws JSONException {
        Payment.check(vault.readyToSign(), "Unlock your wallet to continue.");
        requireClear();
        String payer = vault.feeAddress();
        String key = vault.publicKey();
        walletActivity.job("Checking verifier and pricing deployment…",
                () -> chain.quoteDeployment(0, payer, key),
                quote -> reviewPlan(quote, null, "ETH", 18, null, null));
    }

    /**
     * Parses a typed amount into base units. For example, "12.5" with 6 decimals has scale 1 and
     * becomes 12500000. "1.0000001" with 6 decimals is rejected for its scale. "0", ".5", "01" and
     * "1e3" are rejected as well. The 160-character cap applies before BigDecimal parses anything.
     */
    public static BigInteger amount(int decimals, String value) {
        Payment.check(value.length() <= 160
                && value.matches("(0|[1-9][0-9]*)(\\.[0-9]+)?"),
                "Enter a positive amount in ordinary decimal notation.");
        BigDecimal parsed = new BigDecimal(value);
        Payment.check(parsed.scale() <= decimals && parsed.signum() > 0,
                "Check the amount and the asset’s decimal places.");
        BigInteger result = parsed.movePointRight(decimals).toBigIntegerExact();
        // The result must also fit the uint256 range.
        Payment.uint256(result.toString());
        return result;
    }

    /**
     * Stops a new transaction while this key has an outstanding one in history.
     */
    public final void requireClear() throws JSONException {
        Payment.check(!history.outstanding(vault.publicKey()),
                "Track your previous transaction in Activity before starting another.");
    }

    /**
     * Builds the Activity screen: tracked public hashes for the current key and watch mode, then
     * this device's records with their state labels. When a record is not final, one delayed
     * redraw is scheduled. Any failure goes to fail, and the navigation is still set.
     */
    public final void activity() {
        walletActivity.layout("activity", "Activity");
        try {
            walletActivity.btn("Track a transaction hash", false, () -> inputAddress(
                    "Transaction hash", "", value -> {
                        // The hash is lowercased and must decode to 32 bytes before it is looked
                        // up and remembered.
                        String hash = value.trim().toLowerCase(Locale.US);
                        Payment.unhex(32, hash);
                        lookup(true, hash);
                    }));
            if (!shown().isEmpty()) {
                walletActivity.btn("View address in explorer", false, () -> walletActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://robinhoodchain.blockscout.com/address/" + shown()))));
            }
            // Tracked hashes are stored per key and per watched address.
            Set<String> tracked = prefs.getStringSet(publicHistoryKey(), Collections.emptySet());
            if (!tracked.isEmpty()) {
                ui.heading("Tracked hashes");
                for (String hash : tracked) {
                    ui.row("◎", shortAddr(hash), "Check on Robinhood",
                            walletActivity.guarded(() -> lookup(false, hash)));
                }
            }
            ui.heading("Sent from this device");
            ArrayList<JSONObject> records = history.list(vault.publicKey());
            if (records.isEmpty()) {
                ui.hint("Payments and account creations submitted from this phone will appear here.");
            }
            for (JSONObject record : records) {
                String state = record.getString("state");
                ui.activityRow(title(record), DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(new Date(record.getLong("created"))),
                        stateLabel(state),
                        walletActivity.guarded(() -> openRecord(record)));
            }
            int screen = walletActivity.viewToken;
            for (JSONObject record : records) {
                if (!WalletHistory.terminal(
                        record.getString("state"))) {
                    timer.postDelayed(() -> {
                        if (walletActivity.alive() && walletActivity.visible(screen)
                                && "activity".equals(walletActivity.screen)) activity();
                    }, 1_800);
                    // One non-final record is enough, so at most one redraw timer is scheduled per
                    // render.
                    break;
                }
            }
        } catch (Exception problem) {
            walletActivity.fail(problem);
        }
        walletActivity.nav("Activity");
    }

    /**
     * Including the watched address keeps hashes tracked while watching separate from those of the
     * own wallet.
     */
    public final String publicHistoryKey() {
        return "publicTx." + vault.publicKey() + "." + watch();
    }

    /**
     * Reads the receipt off the UI thread. When remember is true, the hash is added to the tracked
     * set for the current key and watch mode before the receipt is rendered. Adding a hash that is
     * already tracked changes nothing.
     */
    public final void lookup(boolean remember, String hash) {
        walletActivity.job("Looking up transaction…",
                () -> chain.lookup(hash), receipt -> walletActivity.ui(() -> {
                    if (remember) {
                        String key = vault.publicKey();
                        String watched = watch();
                        LinkedHashSet<String> tracked = new LinkedHashSet<>(prefs.getStringSet(
                                "publicTx." + key + "." + watched,
                                Collections.emptySet()));
                        tracked.add(hash);
                        prefs.edit().putStringSet("publicTx." + key + "." + watched,
                                tracked).apply();
                    }
                    renderPublic(hash, receipt);
                }));
    }

    /**
     * Shows a receipt for any hash. While it is pending or unseen, it looks the hash up again
     * after 12 s if the same visit is still on the transaction or activity screen.
     */
    public final void renderPublic(String hash, RobinhoodChain.PublicReceipt transaction) {
        walletActivity.layout("transaction", "Tracked transaction");
        String state = "unseen".equals(transaction.state) ? "Not seen on Robinhood"
                : stateLabel(transaction.state);
        ui.heading(state);
        if (transaction.from != null) ui.line(walletActivity.page, "Sender", transaction.from);
        // The target is shown only when the sender is known. A null target means contract
        // creation.
        if (transaction.from != null) {
            ui.line(walletActivity.page, "Target",
                    transaction.to == null ? "Contract creation" : transaction.to);
        }
        if (transaction.value != null) ui.line(walletActivity.page, "Native value",
                eth(transaction.value));
        if (transaction.block != null) {
            ui.line(walletActivity.page, "Block", transaction.block.toString());
            ui.line(walletActivity.page, "Confirmations",
                    transaction.confirmations.toString());
        }
        if (transaction.fee != null) ui.line(walletActivity.page, "Network fee",
                eth(transaction.fee));
        ui.line(walletActivity.page, "Hash", hash);
        walletActivity.btn("Refresh receipt", false, () -> lookup(false, hash));
        walletActivity.btn("View in explorer", false, () -> openExplorer(hash));
        // Removes the hash from the set for the current key and watch mode and returns to
        // Activity.
        walletActivity.btn("Remove from tracked hashes", false, () -> {
            String publicKey = vault.publicKey();
            String watched = watch();
            String key = "publicTx." + publicKey + "." + watched;
            LinkedHashSet<String> tracked = new LinkedHashSet<>(prefs.getStringSet(key,
                    Collections.emptySet()));
            tracked.remove(hash);
            prefs.edit().putStringSet(key, tracked).apply();
            activity();
        });
        walletActivity.nav("Activity");
        if ("pending".equals(transaction.state) || "unseen".equals(transaction.state)) {
            int screen = walletActivity.viewToken;
            timer.postDelayed(() -> {
                if (walletActivity.alive() && walletActivity.visible(screen)
                        && ("transaction".equals(walletActivity.screen) || "activity".equals(walletActivity.screen))) {
                    // From the transaction screen, the re-lookup remembers the hash, which is a
                    // no-op if it is already tracked. From Activity, it does not.
                    lookup("transaction".equals(walletActivity.screen), hash);
                }
            }, 12_000);
        }
    }

    /**
     * The hash must decode to 32 bytes before the explorer intent is built.
     */
    public final void openExplorer(String hash) {
        Payment.unhex(32, hash);
        Intent request = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://robinhoodchain.blockscout.com/tx/" + hash));
        walletActivity.startActivity(request);
    }

    /**
     * Any state not listed, such as uncertain or submitting, shows as "Checking".
     */
    public static String stateLabel(String value) {
        return switch (value) {
            case "superseded" -> "Replaced";
            case "expired" -> "Expired";
            case "prepared" -> "Prepared";
            case "confirmed" -> "Confirmed";
            case "pending" -> "Pending";
            case "reverted" -> "Reverted";
            case "discarded" -> "Discarded";
            default -> "Checking";
        };
    }

    /**
     * A 42-character address keeps its first 8 and last 6 characters, joined by an ellipsis.
     */
    public static String shortAddr(String address) {
        return address.substring(0, 8) + "…"
                + address.substring(address.length() - 6);
    }

    /**
     * Builds a record's title from its kind. An approval with amount "0" reads "Revoke", a swap
     * names both assets, and a payment of 2500000 with 6 decimals reads "Send 2.5" followed by the
     * asset.
     */
    public static String title(JSONObject record) throws IOException, JSONException {
        if (record.getBoolean("deployment")) return "Create smart account";
        if (record.has("action")) {
            WalletAction action = WalletAction.fromJson(record.getJSONObject("action"));
            return action.approval
                    ? ("0".equals(action.amount) ? "Revoke " : "Set limit for ")
                    + record.getString("asset")
                    : "Swap " + record.getString("asset") + " → "
                    + record.getString("outputAsset");
        }
        Payment item = Payload.payment(record.getString("payment"));
        BigInteger value = new BigInteger(item.amount);
        return "Send " + units(record.getInt("decimals"), value) + " "
                + record.getString("asset");
    }

    /**
     * Renders one stored record, with buttons that depend on its state. While the state is not
     * final, it tracks the record again on the pool after 4 s and redraws it, as long as the same
     * visit still shows a transaction.
     */
    public final void openRecord(JSONObject record) throws IOException, JSONException {
        String title = title(record);
        walletActivity.layout("transaction", title);
        String state = record.getString("state");
        String hash = record.getString("hash");
        String receiptHash = record.optString("receiptHash", hash);
        boolean deployment = record.getBoolean("deployment");
        ui.heading(stateLabel(state));
        if (!record.optString("note").isEmpty()) {
            ui.hint(record.getString("note"));
        }
        if (record.has("action")) {
            WalletAction action = WalletAction.fromJson(record.getJSONObject("action"));
            String asset = record.getString("asset");
            int decimals = record.getInt("decimals");
            if (record.has("origin")) {
                ui.line(walletActivity.page, "Requested by", record.getString("origin"));
            }
            ui.line(walletActivity.page, action.approval ? "Spender" : "Router", action.spender);
            ui.line(walletActivity.page, "Input token", action.tokenIn);
            ui.line(walletActivity.page, action.approval ? "Authorized limit" : "Exact input",
                    units(decimals, new BigInteger(action.amount)) + " " + asset);
            if (!action.approval) {
                ui.line(walletActivity.page, "Output token", action.tokenOut);
                ui.line(walletActivity.page, "Minimum output",
                        units(record.getInt("outputDecimals"),
                                new BigInteger(action.minOut)) + " "
                                + record.getString("outputAsset"));
                if (record.has("actualOut")) {
                    ui.line(walletActivity.page, "Received",
                            units(record.getInt("outputDecimals"), new BigInteger(
                                    record.getString("actualOut"))) + " "
                                    + record.getString("outputAsset"));
                }
            }
        } else if (!deployment) {
            Payment item = Payload.payment(record.getString("payment"));
            ui.line(walletActivity.page, "Recipient", item.recipient);
            if (!item.token.equals("0x0000000000000000000000000000000000000000")) {
                ui.line(walletActivity.page, "Token", item.token);
            }
        }
        ui.line(walletActivity.page, "Account", record.getString("account"));
        ui.line(walletActivity.page, "Fee payer", record.getString("payer"));
        ui.line(walletActivity.page, "Maximum fee", eth(
                new BigInteger(record.getString("maxFee"))));
        // The fee is labeled as a relayer's when the receipt came from a hash other than the
        // signed one.
        if (record.has("fee")) ui.line(walletActivity.page,
                receiptHash.equals(hash) ? "Fee paid" : "Relayer fee",
                eth(new BigInteger(record.getString("fee"))));
        if (record.has("block")) {
            ui.line(walletActivity.page, "Block", record.getString("block"));
        }
        ui.line(walletActivity.page, "Transaction", receiptHash);
        if (!receiptHash.equals(hash)) {
            ui.line(walletActivity.page, "Original hash", hash);
        }
        if (!"discarded".equals(state) && !"superseded".equals(state)) {
            walletActivity.btn("Check receipt", false, () -> walletActivity.job("Checking receipt…",
                    () -> track(hash), updated -> walletActivity.ui(() -> openRecord(updated))));
        }
        if (!"discarded".equals(state) && !"superseded".equals(state)) {
            walletActivity.btn("View in explorer", false, () -> openExplorer(receiptHash));
        }
        if (deployment && "confirmed".equals(state)) {
            String account = record.getString("account");
            int accountVersion = record.optInt("accountVersion", 1);
            // A confirmed creation of version 2 or higher can resume a pending swap draft.
            // Otherwise the new account can be reviewed when it is not already pinned.
            if (trades.hasDraft() && accountVersion >= 2) {
                walletActivity.btn(own().equals(account) ? "Continue swap" : "Review wallet for swap", true,
                        new OnlineWalletRecheck(this, account, record, 0));
            } else if (!own().equals(account)) {
                walletActivity.btn("Review wallet", true, () -> link(account));
            }
        }
        // Only prepared payments that were never submitted can be re-quoted. The stored payment is
        // planned again and reviewed with the old hash as replaced.
        if (!deployment && !record.has("action") && "prepared".equals(state)
                && !record.optBoolean("everSubmitted")) {
            walletActivity.btn("Review a fresh fee", false, new OnlineWalletRecheck(this, hash, record, 1));
        }
        // Only a creation that was never submitted can be discarded.
        if (deployment && "prepared".equals(state) && !record.optBoolean("everSubmitted")) {
            walletActivity.btn("Discard unsubmitted creation", false, () -> {
                try {
                    history.discardCreation(hash);
                    activity();
                } catch (JSONException problem) {
                    walletActivity.fail(problem);
                }
            });
        }
        if (record.has("raw") && ("uncertain".equals(state) || "prepared".equals(state)
                || "submitting".equals(state))) {
            walletActivity.btn("Retry same signed transaction", false, () -> {
                try {
                    // The record is read again when the button is tapped, and publish gets no
                    // quote, so a creation is priced again.
                    JSONObject current = history.read(hash);
                    walletActivity.job("Resubmitting the saved transaction…",
                            () -> publish(current, null, null), updated ->
                                    walletActivity.ui(() -> openRecord(updated)));
                } catch (JSONException problem) {
                    walletActivity.fail(problem);
                }
            });
        }
        walletActivity.nav("Activity");
        if (!WalletHistory.terminal(state)) {
            int screen = walletActivity.viewToken;
            timer.postDelayed(() -> {
                if (walletActivity.alive() && walletActivity.visible(screen)
                        && "transaction".equals(walletActivity.screen)) {
                    reads.execute(() -> {
                        try {
                            JSONObject updated = track(hash);
                            walletActivity.ui(() -> openRecord(updated));
                        } catch (Exception problem) {
                            walletActivity.ui(() -> walletActivity.fail(problem));
                        }
                    });
                }
            }, 4_000);
        }
    }

    /**
     * replaced is passed on to submit as its replaced argument. When it is non-null, submit skips
     * requireClear.
     */
    public final void reviewPlan(RobinhoodChain.Quote quote, Payment payment, String symbol, int decimals, String replaced, DappTicket ticket) {
        // A null payment means this review is for account creation.
        boolean needsActivate = payment == null;
        String account = own();
        walletActivity.layout("network-review", needsActivate ? "Review activation" : "Review payment");
        if (ticket != null) {
            String site = ticket.browser ? "Website" : "Dapp-reported site";
            ui.line(walletActivity.page, site, ticket.origin);
            // For dapp requests, the site and a risk explanation for its origin are shown first.
            ui.hint(DomainRisk.explain(Payload.check(walletActivity, ticket.origin)));
        }

        if (needsActivate) {
            ui.note("Create a wallet",
                    "Robinhood charges a one-time fee in ETH to create this address. After confirmation, you can choose whether to use it for payments and swaps.");
            if (!account.isEmpty()) ui.line(walletActivity.page, "Current account", account);
            ui.line(walletActivity.page, "New account", quote.account);
        } else {
            String sent = units(decimals, new BigInteger(payment.amount)) + " " + symbol;
            ui.amountCard("YOU SEND", sent, payment.account, "Robinhood smart account", false);
            ui.line(walletActivity.page, "Recipient", payment.recipient);
            String token = payment.token;
            ui.line(walletActivity.page, "Asset",
                    "0x0000000000000000000000000000000000000000".equals(token) ? "Native ETH" : token);
            ui.line(walletActivity.page, "Expires",
                    java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM)
                            .format(new java.util.Date(Long.parseLong(payment.expiry) * 1000)));
        }

        ui.line(walletActivity.page, "Network", "Robinhood · 4663");
        ui.line(walletActivity.page, "Fee payer", quote.from);
        if (quote.estimatedFee != null)
            ui.line(walletActivity.page, "Estimated fee", eth(quote.estimatedFee));
        ui.line(walletActivity.page, "Maximum fee", eth(quote.maxFee));
        ui.line(walletActivity.page, "Gas ceiling", quote.gasLimit.toString());
        ui.line(walletActivity.page, "Gas price", units(9, quote.gasPrice) + " gwei");

        if (!needsActivate)
            ui.note("Post-quantum payment signature",
                    "Your key authorizes this recipient, asset and amount. Robinhood simulates the signed payment before submission. Your fee address pays the gas used.");
        // When the fee address holds less than the maximum fee, the shortfall is shown. For
        // example, a maximum of 0.003 ETH against a balance of 0.001 ETH asks for 0.002 ETH.
        // Signing is then replaced by a refresh.
        if (quote.payerBalance.compareTo(quote.maxFee) < 0) {
            ui.hint("Add at least " + eth(quote.maxFee.subtract(quote.payerBalance))
                    + " to the network fee address to cover this maximum.");
            address("Network fee address · ETH only", quote.from);
            if (ticket == null)
                walletActivity.btn("Refresh quote", false, () -> {
                    // The refresh repeats whichever flow produced this review: activation,
                    // re-quote of the replaced record, or a new send with the same recipient and
                    // amount.
                    if (needsActivate) deploy();
                    else if (replaced != null)
                        new OnlineWalletRecheck(this, replaced, history.read(replaced), 1).run();
                    else compose(null, payment.recipient, payment.amount);
                });
        } else {
            String send = "Approve and send";
            // A dapp request signs with no replaced hash and no captured account, and its result
            // also answers the dapp.
            if (ticket != null)
                walletActivity.btn(send, true, () ->
                        walletActivity.authenticateThen(() -> walletActivity.job(
                                "Re-checking live balance and signing…",
                                () -> submit(quote, payment, symbol, decimals, null, ticket, null),
                                transaction -> walletActivity.ui(() -> {
                                    // Only a pending or confirmed transaction answers the dapp with
                                    // its hash; any other state answers with an error.
                                    new OnlineWallet$$ExternalSyntheticLambda14(this, ticket, 1).run(transaction);
                                    openRecord(transaction);
                                }))));
            else
                walletActivity.btn(needsActivate ? "Approve account creation" : send, true, () ->
                        walletActivity.authenticateThen(() -> walletActivity.job(
                                needsActivate ? "Finalizing live activation…"
                                        : "Re-checking live balance and signing…",
                                () -> {
                                    // An activation quote is checked again just before signing. A
                                    // planned payment has no calldata to recheck, so publish checks
                                    // its live values before sending.
                                    if (needsActivate) chain.recheck(quote, quote.gasLimit,
                                            quote.gasPrice);
                                    // A creation passes no payment. Either way, submit gets the
                                    // account captured when this review was drawn.
                                    return !needsActivate
                                            ? submit(quote, payment, symbol, decimals,
                                            replaced, ticket, account)
                                            : submit(quote, null, symbol, decimals,
                                            replaced, null, account);
                                },
                                transaction -> walletActivity.ui(() -> {
                                    // walletReady leaves watch mode and repaints home, and
                                    // openRecord then replaces that screen with the new record.
                                    walletReady();
                                    openRecord(transaction);
                                }))));
        }
        // Cancelling answers a pending dapp request before returning home.
        walletActivity.btn("Cancel", false, () -> {
            // A dapp request that is cancelled is answered with code 4001.
            if (ticket != null) walletActivity.finishText(ticket, "user-cancelled");
            home();
        });
    }

    /**
     * Carries the quote and payment from compose's background job to reviewPlan.
     */
    public static final class Plan {
        public final RobinhoodChain.Quote quote;
        public final Payment payment;
        public Plan(RobinhoodChain.Quote quote, Payment payment) {
            this.quote = quote;
            this.payment = payment;
        }
    }

    /**
     * Like Plan, but also carries the symbol and decimals the amount is shown with.
     */
    public static final class RequestedPlan {
        public final RobinhoodChain.Quote quote;
        public final Payment payment;
        public final String symbol;
        public final int decimals;
        public RequestedPlan(RobinhoodChain.Quote quote, Payment payment,
                      String symbol, int decimals) {
            this.quote = quote;
            this.payment = payment;
            this.symbol = symbol;
            this.decimals = decimals;
        }
    }
}
