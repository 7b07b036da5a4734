/*
 * Restarts a receipt check once a delay has passed. When run, it checks that the screen token is
 * still visible. If it is, it queues the check for the captured record on the wallet's reads
 * executor. Id 0 passes false as the flag and any other id passes true. Nothing happens if the
 * screen is gone.
 */
package fyi.gh0st.wallet;

import org.json.JSONObject;

public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ OnlineWallet f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda20(OnlineWallet onlineWallet, int i, JSONObject jSONObject, int i2) {
        this.$r8$classId = i2;
        this.f$0 = onlineWallet;
        this.f$1 = i;
        this.f$2 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                OnlineWallet onlineWallet = this.f$0;
                WalletActivity walletActivity = onlineWallet.walletActivity;
                int i = this.f$1;
                // Only the visibility test runs on the posting thread. The check itself runs on
                // the reads executor.
                if (walletActivity.visible(i)) {
                    onlineWallet.reads.execute(new OnlineWallet$$ExternalSyntheticLambda49(onlineWallet, this.f$2, i, false));
                    return;
                }
                return;
            default:
                OnlineWallet onlineWallet2 = this.f$0;
                WalletActivity walletActivity2 = onlineWallet2.walletActivity;
                int i2 = this.f$1;
                if (walletActivity2.visible(i2)) {
                    // This branch is the same as case 0 except that it passes true as the check's
                    // flag.
                    onlineWallet2.reads.execute(new OnlineWallet$$ExternalSyntheticLambda49(onlineWallet2, this.f$2, i2, true));
                    return;
                }
                return;
        }
    }
}
