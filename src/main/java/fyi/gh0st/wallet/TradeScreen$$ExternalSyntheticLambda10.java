/*
 * Consumer of an Exception that reports the failure for the captured DappTicket through the
 * TradeScreen's failed method. The five branches, ids 0 to 3 and the default, make the same call,
 * so the id only tells instances apart.
 */
package fyi.gh0st.wallet;

import java.util.function.Consumer;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda10 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ DappTicket f$1;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast happens before the switch, so an argument that is not an Exception throws
        // ClassCastException whatever the id.
        Exception exception = (Exception) obj;
        switch (this.$r8$classId) {
            case 0:
                this.f$0.failed(this.f$1, exception);
                return;
            case 1:
                this.f$0.failed(this.f$1, exception);
                return;
            case 2:
                this.f$0.failed(this.f$1, exception);
                return;
            case 3:
                this.f$0.failed(this.f$1, exception);
                return;
            default:
                this.f$0.failed(this.f$1, exception);
                return;
        }
    }

    /**
     * The ticket is passed on to failed as given, and nothing here checks it for null.
     */
    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda10(TradeScreen tradeScreen, DappTicket dappTicket, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
        this.f$1 = dappTicket;
    }
}
