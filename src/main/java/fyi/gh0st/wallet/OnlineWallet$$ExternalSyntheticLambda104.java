/*
 * Reports a failed receipt check and schedules a retry. It runs with the wallet, a screen token,
 * the failure, the record being checked and a flag. It only acts if that screen is still visible:
 * it shows the error text and posts the same check again on the wallet's timer.
 */
package fyi.gh0st.wallet;

import org.json.JSONObject;

public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda104 implements Runnable {
    public final /* synthetic */ OnlineWallet f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Exception f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ boolean f$4;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda104(OnlineWallet onlineWallet, int i, Exception exc, JSONObject jSONObject, boolean z) {
        this.f$0 = onlineWallet;
        this.f$1 = i;
        this.f$2 = exc;
        this.f$3 = jSONObject;
        this.f$4 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OnlineWallet onlineWallet = this.f$0;
        int i = this.f$1;
        Exception exc = this.f$2;
        JSONObject jSONObject = this.f$3;
        boolean z = this.f$4;
        WalletActivity walletActivity = onlineWallet.walletActivity;
        // If the user has left the screen, nothing is shown and no retry is posted, which ends the
        // retry loop.
        if (walletActivity.visible(i)) {
            walletActivity.message("Receipt check unavailable. " + OnlineWallet.err(exc));
            // The retry fires after 15000 ms (15 s) and reuses the same record and flag, so it
            // repeats exactly the same check.
            onlineWallet.timer.postDelayed(new OnlineWallet$$ExternalSyntheticLambda49(onlineWallet, i, jSONObject, z), 15000L);
        }
    }
}
