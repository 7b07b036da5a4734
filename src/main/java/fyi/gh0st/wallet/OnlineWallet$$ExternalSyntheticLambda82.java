/*
 * Applies the result of one home-screen fetch to the wallet. The result is dropped if fetchId no
 * longer matches the wallet's current fetch. Otherwise the reading flag is cleared, and the result
 * is still dropped if the view token, shown value, public key, fee address, watch state or
 * selection has changed since the fetch began. An accepted result sets both error fields, and a
 * non-null snapshot also replaces the cached snapshot, balances and update time. The home screen
 * is then repainted and the next refresh is scheduled.
 */
package fyi.gh0st.wallet;

import android.view.View;

public final class OnlineWallet$$ExternalSyntheticLambda82 implements Runnable {
    public final OnlineWallet wallet;
    public final int fetchId;
    public final int viewToken;
    public final String shown;
    public final String publicKey;
    public final String feeAddress;
    public final boolean watching;
    public final String selected;
    public final String readError;
    public final String tokenError;
    public final RobinhoodChain.Snapshot snapshot;
    public final RobinhoodChain.HomeBalances balances;

    public OnlineWallet$$ExternalSyntheticLambda82(OnlineWallet wallet, int fetchId, int viewToken, String shown,
            String publicKey, String feeAddress, boolean watching, String selected, String readError,
            String tokenError, RobinhoodChain.Snapshot snapshot, RobinhoodChain.HomeBalances balances) {
        this.wallet = wallet;
        this.fetchId = fetchId;
        this.viewToken = viewToken;
        this.shown = shown;
        this.publicKey = publicKey;
        this.feeAddress = feeAddress;
        this.watching = watching;
        this.selected = selected;
        this.readError = readError;
        this.tokenError = tokenError;
        this.snapshot = snapshot;
        this.balances = balances;
    }

    @Override
    public void run() {
        // Ignore results of an older fetch
        if (fetchId != wallet.fetchId) {
            return;
        }
        // reading is cleared only by the current fetch's result, even when a later check drops it,
        // so a stale result never ends a newer fetch's in-progress state.
        wallet.reading = false;
        WalletActivity activity = wallet.a;
        // Apply only if the screen, keys and selection are unchanged since the fetch started
        if (!activity.visible(viewToken)) {
            return;
        }
        if (!shown.equals(wallet.shown())) {
            return;
        }
        Vault vault = wallet.vault;
        if (!publicKey.equals(vault.publicKey())) {
            return;
        }
        if (!feeAddress.equals(vault.feeAddress())) {
            return;
        }
        // watching records whether the watch list was non-empty when the fetch began, and the
        // result is dropped if that has flipped either way.
        if (watching != !wallet.watch().isEmpty()) {
            return;
        }
        if (!selected.equals(wallet.selected())) {
            return;
        }
        wallet.readError = readError;
        wallet.tokenError = tokenError;
        // With a null snapshot the previous snapshot, balances and timestamp stay in place, and
        // only the error texts change.
        if (snapshot != null) {
            wallet.latest = snapshot;
            wallet.balances = balances;
            wallet.updated = System.currentTimeMillis();
        }
        WalletUi ui = wallet.ui;
        // The scroll offset is read before paintHome because repainting may replace ui.scroll. An
        // offset of 0 is not restored.
        int scrollY = 0;
        View scroll = ui.scroll;
        if (scroll != null) {
            scrollY = scroll.getScrollY();
        }
        wallet.paintHome();
        // Restore the scroll position of the repainted home screen
        View repainted = ui.scroll;
        if (repainted != null && scrollY > 0) {
            repainted.post(new WalletUi$$ExternalSyntheticLambda17(repainted, scrollY, 0));
        }
        // The next refresh is posted 20 seconds later with the activity's view token as it stands
        // after repainting.
        wallet.timer.postDelayed(new WalletUi$$ExternalSyntheticLambda17(wallet, activity.viewToken, 1), 20000L);
    }
}
