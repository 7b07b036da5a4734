package fyi.gh0st.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Id 0 reviews a plan for a dapp ticket, and any other id reports a submission result to the dapp.
 * The no-argument run is the cancel action.
 */
public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda14 implements WalletActivity.Done, WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ OnlineWallet f$0;
    public final /* synthetic */ DappTicket f$1;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda14(OnlineWallet onlineWallet, DappTicket dappTicket, int i) {
        this.$r8$classId = i;
        this.f$0 = onlineWallet;
        this.f$1 = dappTicket;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        OnlineWallet onlineWallet = this.f$0;
        DappTicket dappTicket = this.f$1;
        // A null ticket means the payment began inside the wallet, so cancel just returns home.
        // Otherwise the dapp receives code 4001.
        if (dappTicket != null) {
            onlineWallet.walletActivity.finishRequest(dappTicket, null, 4001, "Payment canceled.");
        } else {
            onlineWallet.home();
        }
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public final void run(Object obj) throws JSONException {
        switch (this.$r8$classId) {
            case 0: {
                OnlineWallet$RequestedPlan requestedPlan = (OnlineWallet$RequestedPlan) obj;
                OnlineWallet onlineWallet = this.f$0;
                onlineWallet.getClass();
                DappTicket dappTicket = this.f$1;
                // The ticket is checked again on the result because planning runs in the
                // background and may outlast the request.
                Payment.check(dappTicket.valid(), "The dapp request expired.");
                onlineWallet.reviewPlan(requestedPlan.quote, requestedPlan.payment, requestedPlan.symbol, requestedPlan.decimals, null, dappTicket);
                return;
            }
            default: {
                JSONObject jSONObject = (JSONObject) obj;
                OnlineWallet onlineWallet = this.f$0;
                onlineWallet.getClass();
                // getString throws JSONException when "state" or "hash" is missing, so the dapp
                // gets no answer from this path.
                String state = jSONObject.getString("state");
                String hash = jSONObject.getString("hash");
                boolean pending = "pending".equals(state);
                DappTicket dappTicket = this.f$1;
                WalletActivity walletActivity = onlineWallet.walletActivity;
                // Only "pending" and "confirmed" count as success and return the hash. Any other
                // state returns -32000, and the hash is included so the user can look it up before
                // retrying.
                if (!pending && !"confirmed".equals(state)) {
                    walletActivity.finishRequest(dappTicket, null, -32000, "Submission is " + state + ". Check Activity before retrying: " + hash);
                } else {
                    walletActivity.finishRequest(dappTicket, hash, 0, "");
                }
                return;
            }
        }
    }
}
