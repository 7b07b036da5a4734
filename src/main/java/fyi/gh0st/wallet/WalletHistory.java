/*
 * Stores each transaction as a JSON string in shared preferences under its hash and moves it
 * between states such as prepared, submitting, uncertain, pending and the five terminal ones.
 * Every read-modify-write runs under the static LOCK, and SENDING tracks hashes whose broadcast is
 * in flight between claimBroadcast and finishBroadcast. Each update bumps the record's revision,
 * which observed compares with the caller's snapshot to drop stale results. add allows one active
 * record per account key. The only exception is an explicit replacement of a prepared record that
 * was never submitted.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/** Transaction records kept in shared preferences, keyed by transaction hash. */
public final class WalletHistory {
    /**
     * Static, so separate WalletHistory objects still serialize against each other; synchronized
     * is reentrant, which lets add call outstanding and list while holding it.
     */
    public static final Object LOCK = new Object();
    /**
     * Hashes being broadcast right now; held only in memory and guarded by LOCK.
     */
    public static final HashSet<String> SENDING = new HashSet<>();
    public final SharedPreferences db;

    public WalletHistory(Context c) {
        db =
                c.getSharedPreferences("robinhood-transactions-v1", Context.MODE_PRIVATE);
    }

    /**
     * Every stored value must be a JSON string. Records come newest first by created, and one
     * without it counts as 0 and sorts last.
     */
    public ArrayList<JSONObject> list(String accountKey) throws JSONException {
        synchronized (LOCK) {
            ArrayList<JSONObject> out = new ArrayList<>();
            // Records are filtered by their key field only after parsing, so one unreadable record
            // makes the listing fail for every account.
            for (Object raw : db.getAll().values()) {
                JSONObject item = new JSONObject((String) raw);
                if (accountKey.equals(item.getString("key"))) out.add(item);
            }
            Collections.sort(out, new RouteComparator());
            return out;
        }
    }

    public JSONObject read(String hash) throws JSONException {
        synchronized (LOCK) {
            String raw = db.getString(hash, null);
            // A missing hash fails through Payment.check instead of yielding null.
            Payment.check(raw != null, "Payment record unavailable.");
            return new JSONObject(raw);
        }
    }

    public static boolean terminal(String state) {
        // These five states end a record's active life; outstanding treats every other state as
        // still in progress.
        return "confirmed".equals(state) || "reverted".equals(state)
                || "expired".equals(state)
                || "discarded".equals(state) || "superseded".equals(state);
    }

    /** Whether the account has a record that is not yet in a final state. */
    public boolean outstanding(String accountKey) throws JSONException {
        for (JSONObject item : list(accountKey))
            if (!terminal(item.getString("state"))) return true;
        return false;
    }

    public void add(String superseded, JSONObject value) throws JSONException {
        synchronized (LOCK) {
        String hash = value.getString("hash");
        // With superseded given, value replaces that record; without it, value must be a brand new
        // record.
        if (superseded != null) {
            JSONObject old = read(superseded);
            // The replacement must keep the account key, payer, nonce and payment; neither side
            // may be a deployment, and the old record must still be prepared and never marked
            // submitted.
            Payment.check(!old.getBoolean("deployment") && !value.getBoolean("deployment")
                    && !old.optBoolean("everSubmitted") && "prepared".equals(old.getString("state"))
                    && old.getString("key").equals(value.getString("key"))
                    && old.getString("payer").equals(value.getString("payer"))
                    && old.getString("nonce").equals(value.getString("nonce"))
                    && old.getString("payment").equals(value.getString("payment")),
                    "The previous payment cannot be replaced.");
            // Same hash means the record is overwritten in place with the next revision, for
            // example revision 3 becoming 4.
            if (hash.equals(superseded)) {
                value.put("revision", old.optLong("revision") + 1);
                save(hash, value);
            } else {
                Payment.check(!db.contains(hash), "The replacement is already recorded.");
                old.put("state", "superseded").put("revision", old.optLong("revision") + 1)
                        .put("note", "Replaced before broadcast. The new review authorizes the"
                                + " same recipient, amount, nonce and expiry.");
                old.remove("raw"); old.remove("signature");
                // Both records go in one editor commit, so the old one is marked superseded only
                // if the new one is written too.
                Payment.check(db.edit().putString(superseded, old.toString())
                        .putString(hash, value.toString()).commit(),
                        "Could not save the new fee review.");
            }
        } else {
            // A fresh record is refused while any record for the same account is not terminal, and
            // also when its hash is already stored.
            Payment.check(!outstanding(value.getString("key")),
                    "You already have a transaction to track. Open Activity first.");
            Payment.check(!db.contains(hash), "This transaction is already recorded.");
            save(hash, value);
        }
        }
    }

    /** Marks a prepared or uncertain record as submitting, unless it is already being sent. */
    public boolean claimBroadcast(String hash) throws JSONException {
        synchronized (LOCK) {
            JSONObject value = read(hash);
            String state = value.getString("state");
            // False for a hash already in SENDING, a record without its raw transaction, or any
            // state other than prepared or uncertain, so two callers cannot both claim one send.
            if (SENDING.contains(hash) || !value.has("raw")
                    || !("prepared".equals(state) || "uncertain".equals(state))) return false;
            // update runs before the hash joins SENDING, so a failed save leaves no stuck claim;
            // it also sets everSubmitted, which later blocks replacement and discarding.
            update(hash, "submitting", "Sending the signed transaction.", null, null, null);
            SENDING.add(hash);
            return true;
        }
    }

    public JSONObject finishBroadcast(String hash, String state, String note) throws JSONException {
        synchronized (LOCK) {
            try {
                JSONObject value = read(hash);
                // Only a record still in submitting takes the result; if another update has
                // already moved it on, the stored record is returned unchanged.
                if ("submitting".equals(value.getString("state")))
                    return update(hash, state, note, null, null, null);
                return value;
            } finally {
                // Released in finally so the hash is freed even when reading or saving fails.
                SENDING.remove(hash);
            }
        }
    }

    public JSONObject observed(JSONObject prior, String state, String note,
            String receipt, String block, String fee, boolean unseenVerified,
            String actualOut) throws JSONException {
        synchronized (LOCK) {
            String hash = prior.getString("hash");
            JSONObject current = read(hash);
            String currentState = current.getString("state");
            // A revision that differs from prior's means the record changed since the caller read
            // it, so the result is dropped; prior at 5 with 6 stored returns the stored record.
            if (current.optLong("revision") != prior.optLong("revision")
                    || "superseded".equals(currentState)
                    || "discarded".equals(currentState)
                    || "expired".equals(currentState)) return current;
            // While a broadcast is in flight, only pending, confirmed or reverted results apply.
            if (SENDING.contains(hash) && !"confirmed".equals(state)
                    && !"reverted".equals(state) && !"pending".equals(state)) return current;
            JSONObject updated = update(hash, state, note, receipt, block, fee);
            // update clears actualOut for every state but confirmed, so it is put back afterwards
            // and the record is saved a second time.
            if (actualOut != null) {
                updated.put("actualOut", actualOut);
                save(hash, updated);
            }
            if (unseenVerified) updated.put("unseenVerified", true);
            return updated;
        }
    }

    public JSONObject update(String hash, String state, String note,
            String receipt, String block, String fee) throws JSONException {
        synchronized (LOCK) {
        JSONObject value = read(hash);
        // Discarded and superseded records ignore every later state.
        if ("discarded".equals(value.getString("state"))
                || "superseded".equals(value.getString("state"))) return value;
        // A finished record never moves back to an active state.
        if (terminal(value.getString("state"))
                && ("submitting".equals(state) || "prepared".equals(state))) return value;
        // Receipt details passed as null keep earlier values, except that uncertain and pending
        // clear them first.
        if (!"confirmed".equals(state)) value.remove("actualOut");
        if ("submitting".equals(state)) value.put("everSubmitted", true);
        // Unconfirmed states carry no receipt details.
        if ("uncertain".equals(state) || "pending".equals(state)) {
            value.remove("block");
            value.remove("fee");
            value.remove("receiptHash");
        }
        value.put("state", state).put("note", note).put("revision",
                value.optLong("revision") + 1);
        if (receipt != null) value.put("receiptHash", receipt);
        if (block != null) value.put("block", block);
        if (fee != null) value.put("fee", fee);
        // Any terminal state strips the signature; claimBroadcast then refuses the record once raw
        // is gone too.
        if (terminal(state)) {
            // Confirmed or reverted deployments keep their raw transaction.
            if (!value.getBoolean("deployment") || !("confirmed".equals(state)
                    || "reverted".equals(state))) value.remove("raw");
            value.remove("signature");
        }
        save(hash, value);
        return value;
        }
    }

    /** Discards an account creation that was prepared but never submitted. */
    public JSONObject discardCreation(String hash) throws JSONException {
        synchronized (LOCK) {
            JSONObject value = read(hash);
            // Only a prepared deployment never marked submitting can be discarded, and update then
            // freezes it.
            Payment.check(value.getBoolean("deployment") && !value.optBoolean("everSubmitted")
                    && "prepared".equals(value.optString("state")),
                    "This account creation may already be on the network.");
            return update(hash, "discarded",
                    "This phone discarded the creation before broadcasting it.", null, null, null);
        }
    }

    public void save(String hash, JSONObject value) {
        // commit writes synchronously, and a false result becomes a failure instead of a silently
        // lost record.
        Payment.check(db.edit().putString(hash, value.toString()).commit(),
                "Could not save the transaction on this phone.");
    }
}
