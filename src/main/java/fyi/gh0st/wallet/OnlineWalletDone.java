/*
 * Runs the follow-up step after a wallet lookup finishes: it either reviews an on-chain
 * attestation before making a wallet active, or lists the wallets that the signing key already
 * controls. Which path runs depends on the constructor used. Both paths first check that the key
 * and addresses captured at construction still match the wallet's live state, and stop through
 * Payment.check if they do not. The attestation path calls onReady directly when nothing needs
 * confirming. Otherwise it builds a confirmation page whose buttons hand off to OnlineWalletSwitch
 * or OnlineWalletAction. The availability path builds a page of review buttons that create
 * OnlineWalletLink instances.
 */
package fyi.gh0st.wallet;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineWalletDone implements WalletActivity.Done {
    /**
     * Set to 0 by the first constructor and 1 by the second; run() casts its argument by this
     * value, so each instance must receive the matching result type.
     */
    private final int kind;
    private final OnlineWallet wallet;
    private final String expectedKey;
    private final String address;
    private final String target;
    private final Runnable onReady;
    private final int minVersion;
    public OnlineWalletDone(OnlineWallet wallet, int minVersion, String expectedKey,
                     String address, String target, Runnable onReady) {
        kind = 0;
        this.wallet = wallet;
        this.minVersion = minVersion;
        this.expectedKey = expectedKey;
        this.address = address;
        this.target = target;
        this.onReady = onReady;
    }
    /**
     * Takes the same values as the first constructor but in a different parameter order. That
     * order alone selects kind 1, where address is checked against the fee address and target
     * against the active wallet.
     */
    public OnlineWalletDone(OnlineWallet wallet, String expectedKey,
                     String address, String target, int minVersion,
                     Runnable onReady) {
        kind = 1;
        this.wallet = wallet;
        this.expectedKey = expectedKey;
        this.address = address;
        this.target = target;
        this.minVersion = minVersion;
        this.onReady = onReady;
    }
    @Override
    public void run(Object value) throws IOException, JSONException {
        switch (kind) {
            case 0:
                reviewAttestation((RobinhoodChain.Attestation) value);
                break;
            case 1:
                reviewAvailable((JSONObject) value);
                break;
        }
    }

    private void reviewAttestation(RobinhoodChain.Attestation attestation) throws IOException, JSONException {
        // Rejects an attestation whose version is below minVersion before any page is built.
        Payment.check(attestation.version >= minVersion, "This wallet does not support the selected swap.");
        // Detects a key or active-wallet change between the request and its result, so the page
        // never offers a switch based on stale state.
        boolean same = expectedKey.equals(wallet.vault.publicKey())
                && address.equals(wallet.own());
        Payment.check(same, "Wallet changed. Review the address again.");
        // When the target is already the active address and the watch list is empty, nothing needs
        // confirming.
        if (target.equals(address) && wallet.watch().isEmpty()) onReady.run();
        else {
            String title = address.isEmpty()
                    ? "Select this wallet?" : "Switch active wallet?";
            wallet.a.layout("link", title);
            wallet.ui.hint("This wallet uses your post-quantum signing key. Send, Receive and connected apps use the wallet you select. Switching is free and leaves your funds at their existing addresses.");
            // The current-wallet row appears only when a wallet is active and it differs from the
            // target.
            if (!address.isEmpty() && !address.equals(target))
                wallet.address("Current wallet", address);
            wallet.address("Wallet to use", target);
            // Only versions 5, 4 and 2 get their own labels; any other version, 3 included, is
            // shown as "Payment account · v1".
            wallet.ui.line(wallet.a.page, "Type",
                    attestation.version == 5 ? "Website trading account · v5"
                            : attestation.version == 4 ? "Website trading account · v4"
                            : attestation.version == 2
                            ? "Trading account · v2" : "Payment account · v1");
            wallet.a.btn(address.isEmpty()
                            ? "Use this wallet" : "Switch to this wallet",
                    true, new OnlineWalletSwitch(wallet, target,
                            address, expectedKey, onReady));
            wallet.a.btn(address.isEmpty()
                    ? "Not now" : "Keep current wallet", false, new OnlineWalletAction(wallet, 9));
        }
    }

    private void reviewAvailable(JSONObject existing) throws IOException, JSONException {
        boolean same = expectedKey.equals(wallet.vault.publicKey())
                && address.equals(wallet.vault.feeAddress())
                && target.equals(wallet.own());
        Payment.check(same, "Wallet changed. Open Swap again.");
        // A result without an "available" array is treated as a record and opened instead of
        // listing wallets.
        if (!existing.has("available")) { wallet.openRecord(existing); return; }
        JSONArray available = existing.getJSONArray("available");
        wallet.a.layout("setup", "Connect your trading wallet");
        if (available.length() > 0) {
            wallet.ui.hint("Your key already controls a wallet for this swap. Selecting it is free. Funds stay at their current address.");
            // Each found address gets its own review button, which links it through
            // OnlineWalletLink using the same key, version floor and callback.
            for (int index = 0; index < available.length(); index++) {
                String found = available.getString(index);
                wallet.ui.line(wallet.a.page, "Wallet", found);
                wallet.a.btn("Review wallet " + OnlineWallet.shortAddr(found), true,
                        new OnlineWalletLink(wallet, found, expectedKey, minVersion, onReady));
            }
        } else wallet.ui.hint("If you already created a trading wallet, link its address for free. Creating a new one has a one-time network fee.");
        // This button is the primary one only when no wallets were found; otherwise the per-wallet
        // review buttons take that role.
        wallet.a.btn("Link an existing wallet", available.length() == 0,
                new OnlineWalletVersionAction(wallet, minVersion, onReady, 1));
        if (available.length() == 0) wallet.a.btn("Review one-time setup", false,
                new OnlineWalletAction(wallet, 17));
        wallet.a.btn("Back to swap", false, new TradeScreenAction(wallet.trades, 2));
    }
}
