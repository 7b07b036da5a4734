/*
 * As a click, re-checks the signing key and links the chosen account. As background work, collects
 * the wallets the account controls at or above minVersion, using deployment history, the stored
 * "accounts." preference set and, if none of those pass attestation, contracts derived from the
 * deployer's nonces. It returns either an unfinished deployment record or {"available": [...]};
 * the latter is the shape OnlineWalletDone kind 1 lists.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * extra holds onReady for the first constructor and a deployer address for the second. run() casts
 * it to Runnable and compute() to String, so each method works only with its matching constructor.
 */
public final class OnlineWalletLink implements WalletActivity.Click, WalletActivity.Work {
    private final OnlineWallet wallet;
    private final String current;
    private final String account;
    private final int minVersion;
    private final Object extra;
    public OnlineWalletLink(OnlineWallet wallet, String account, String current, int minVersion, Runnable onReady) {
        this.wallet = wallet;
        this.account = account;
        this.current = current;
        this.minVersion = minVersion;
        this.extra = onReady;
    }

    public OnlineWalletLink(OnlineWallet wallet, String account, int minVersion, String current, String deployer) {
        this.wallet = wallet;
        this.account = account;
        this.minVersion = minVersion;
        this.current = current;
        this.extra = deployer;
    }

    @Override
    public void run() {
        Payment.check(current.equals(wallet.vault.publicKey()), "Wallet changed. Open Swap again.");
        wallet.link(account, minVersion, (Runnable) extra);
    }

    @Override
    public Object compute() throws IOException, JSONException {
        // Insertion order is kept, and an address that appears in both history and preferences is
        // attested only once.
        Set<String> owned = new LinkedHashSet<>();
        for (JSONObject record : wallet.history.list(account)) {
            if (!record.optBoolean("deployment")) continue;
            // A non-terminal deployment is refreshed once. If it is still pending, that record is
            // returned in place of the list.
            if (!WalletHistory.terminal(record.getString("state")))
                record = wallet.track(record.getString("hash"));
            if (!WalletHistory.terminal(record.getString("state"))) return record;
            // A record without accountVersion counts as version 1, so it passes only when
            // minVersion is at most 1.
            if ("confirmed".equals(record.getString("state"))
                    && record.optInt("accountVersion", 1) >= minVersion)
                owned.add(record.getString("account"));
        }
        owned.addAll(wallet.prefs.getStringSet("accounts." + account, Collections.emptySet()));
        JSONArray found = new JSONArray();
        for (String value : owned) {
            // Values equal to current are skipped unless current is empty. Each remaining value
            // costs one attestation call.
            if ((!value.equals(current) || current.isEmpty())
                    && wallet.chain.attest(value, account).version >= minVersion) {
                found.put(value);
            }
        }
        if (found.length() == 0) {
            RobinhoodChain.Head head = wallet.chain.head();
            BigInteger txCount = RobinhoodChain.quantity(
                    wallet.chain.rpc("eth_getTransactionCount", RobinhoodChain.nonzero((String) extra), head.tag));
            // Probe the first and the most recent nonces of the deployer for created wallets
            Set<BigInteger> nonces = new LinkedHashSet<>();
            // Takes nonces from both ends of the deployer's history. With txCount 3 it gives {0,
            // 2, 1}. With txCount 20 it gives 0–7 plus 19 down to 12, for 16 probes. With txCount
            // 0 it gives none.
            for (int attempt = 0; attempt < 8
                    && BigInteger.valueOf(attempt).compareTo(txCount) < 0; attempt++) {
                nonces.add(BigInteger.valueOf(attempt));
                nonces.add(txCount.subtract(BigInteger.valueOf(attempt + 1L)));
            }
            List<String> recovered = new ArrayList<>();
            for (BigInteger nonce : nonces) {
                String address = ChainCodec.createAddress((String) extra, nonce);
                String code = wallet.chain.code(address, head.tag);
                // "0x" means no contract code exists at the derived address.
                if (code.equals("0x")) continue;
                ChainCodec.Keys keys;
                try {
                    keys = ChainCodec.decodeWallet(code);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (keys.version >= minVersion && keys.primary.equals(RobinhoodChain.normalizedHash(account))) {
                    // Every code read and attestation here uses one head, which is then passed to
                    // canonical afterwards.
                    wallet.chain.attest(address, account, head);
                    recovered.add(address);
                }
            }
            wallet.chain.canonical(head.tag, head.hash);
            // Recovered addresses are added only in this fallback, and only when they differ from
            // current.
            for (String value : recovered) if (!value.equals(current)) found.put(value);
        }
        return new JSONObject().put("available", found);
    }
}
