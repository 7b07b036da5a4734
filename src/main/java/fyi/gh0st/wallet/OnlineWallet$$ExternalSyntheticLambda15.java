/*
 * Serves as the error handler for a dapp request. It turns the exception into text with err,
 * answers the request on the captured DappTicket with code -32000 and that text, and then reports
 * the exception through the activity. Both branches do the same thing, so classId does not change
 * the behavior.
 */
package fyi.gh0st.wallet;

import java.util.function.Consumer;

public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda15 implements Consumer {
    public final /* synthetic */ int classId;
    public final /* synthetic */ DappTicket f$1;
    public final /* synthetic */ OnlineWallet f$0;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.classId;
        Exception exc = (Exception) obj;
        OnlineWallet onlineWallet = this.f$0;
        switch (i) {
            case 0:
                onlineWallet.getClass();
                String err = OnlineWallet.err(exc);
                WalletActivity walletActivity = onlineWallet.walletActivity;
                // The dapp receives the err(exc) text as its -32000 answer, and fail(exc) then
                // reports the same exception on the wallet side.
                walletActivity.finishRequest(this.f$1, null, -32000, err);
                walletActivity.fail(exc);
                return;
            default:
                onlineWallet.getClass();
                String err2 = OnlineWallet.err(exc);
                WalletActivity walletActivity2 = onlineWallet.walletActivity;
                walletActivity2.finishRequest(this.f$1, null, -32000, err2);
                walletActivity2.fail(exc);
                return;
        }
    }

    /**
     * The id is stored but does not change accept(), since both of its branches are identical.
     */
    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda15(OnlineWallet onlineWallet, DappTicket dappTicket, int i) {
        this.classId = i;
        this.f$0 = onlineWallet;
        this.f$1 = dappTicket;
    }
}
