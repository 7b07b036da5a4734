/*
 * Runnable that carries up to five objects and picks its action by $r8$classId. Id 0 reads the two
 * SwapPicker values and the two EditText texts from a TradeScreen, wraps them in a new id-1
 * instance and passes that to chooseSwapAccount with 2. Id 1 later reopens swapForm with those
 * four strings. Any other id forwards the five objects to a static WalletActivity method as
 * activity, ticket, string, action and transfer.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Object f$4;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                TradeScreen screen = (TradeScreen) this.f$0;
                screen.getClass();
                String fromValue = ((SwapPicker) this.f$1).value();
                String toValue = ((SwapPicker) this.f$2).value();
                String firstText = TradeScreen.val((EditText) this.f$3);
                String secondText = TradeScreen.val((EditText) this.f$4);
                // The four strings are read here, when id 0 runs, so edits made to the fields
                // while an account is being chosen do not reach the reopened form.
                TradeScreen$$ExternalSyntheticLambda1 openForm = new TradeScreen$$ExternalSyntheticLambda1(screen, fromValue, toValue, firstText, secondText, 1);
                ((OnlineWallet) screen.wallet).chooseSwapAccount(2, openForm);
                return;
            case 1:
                ((TradeScreen) this.f$0).swapForm((String) this.f$1, (String) this.f$2, (String) this.f$3, (String) this.f$4);
                return;
            // Every id other than 0 and 1 lands here, so the casts assume f$0 to f$4 hold an
            // activity, ticket, string, action and transfer.
            default:
                DappAction action = (DappAction) this.f$3;
                DappTransfer transfer = (DappTransfer) this.f$4;
                WalletActivity.$r8$lambda$TinKA0eZ1_d7enf055BmsSCqZ_A((WalletActivity) this.f$0, (DappTicket) this.f$1, (String) this.f$2, action, transfer);
                return;
        }
    }

    /**
     * The last argument is the id, and the five objects are stored in order as f$0 to f$4. The
     * casts in run throw ClassCastException if the objects do not match the id's expected types.
     */
    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda1(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
        this.f$3 = obj4;
        this.f$4 = obj5;
    }
}
