/*
 * Acts as both a Click and a Done callback for a TradeScreen and a DappTicket. The no-argument run
 * cancels the ticket's request for any id. Run with a result casts it to a String and finishes the
 * request through the activity with code 0 and an empty message.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda15 implements WalletActivity.Click, WalletActivity.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ DappTicket f$1;

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda15(TradeScreen tradeScreen, DappTicket dappTicket, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
        this.f$1 = dappTicket;
    }

    /**
     * The result must be a String or the cast throws, and $r8$classId is not read on this path.
     */
    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public void run(Object obj) {
        ((WalletActivity) this.f$0.activity).finishRequest(this.f$1, (String) obj, 0, "");
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public void run() {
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
