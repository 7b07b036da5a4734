/*
 * Looks up a transaction receipt in two steps, and the constructor used selects the step through
 * its argument order. Variant 0 starts the lookup only while wallet.a still reports viewToken as
 * visible, by queuing a variant 1 copy on wallet.reads. Variant 1 queries the chain for the hash
 * and posts either the receipt or the exception back to the UI thread, each tagged with the same
 * viewToken and hash.
 */
package fyi.gh0st.wallet;

import android.app.Activity;

public final class OnlineWallet$$ExternalSyntheticLambda75 implements Runnable {
    public final int variant;
    public final OnlineWallet wallet;
    public final int viewToken;
    public final String hash;

    public OnlineWallet$$ExternalSyntheticLambda75(OnlineWallet wallet, int viewToken, String hash) {
        this.variant = 0;
        this.wallet = wallet;
        this.viewToken = viewToken;
        this.hash = hash;
    }

    public OnlineWallet$$ExternalSyntheticLambda75(OnlineWallet wallet, String hash, int viewToken) {
        this.variant = 1;
        this.wallet = wallet;
        this.hash = hash;
        this.viewToken = viewToken;
    }

    @Override
    public void run() {
        switch (variant) {
            case 0:
                // Only start the lookup while the same screen is still shown
                if (wallet.a.visible(viewToken)) {
                    wallet.reads.execute(new OnlineWallet$$ExternalSyntheticLambda75(wallet, hash, viewToken));
                }
                break;
            default:
                Activity activity = wallet.a;
                try {
                    // Any exception from the lookup is caught and sent to the UI thread instead of
                    // escaping the reads executor.
                    RobinhoodChain.PublicReceipt receipt = wallet.chain.lookup(hash);
                    activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda6(wallet, viewToken, hash, receipt, 2));
                } catch (Exception e) {
                    activity.runOnUiThread(new ChartScreen$$ExternalSyntheticLambda4(wallet, viewToken, e, 2));
                }
        }
    }
}
