/*
 * Runnable that cancels the captured DappTicket's request on a TradeScreen. Both branches, id 0
 * and any other id, make the same cancel call.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ DappTicket f$1;

    /**
     * The ticket is passed to cancel as given, and nothing here checks it for null.
     */
    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda36(TradeScreen tradeScreen, DappTicket dappTicket, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
        this.f$1 = dappTicket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.cancel(this.f$1);
                return;
            default:
                this.f$0.cancel(this.f$1);
                return;
        }
    }
}
