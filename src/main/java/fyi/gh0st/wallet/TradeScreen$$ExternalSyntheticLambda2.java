package fyi.gh0st.wallet;

import android.widget.EditText;

import java.util.concurrent.Future;

/**
 * Click handler that requests a fresh quote. It first stops any inline price still in flight, so
 * an earlier request does not run alongside the new one.
 */
public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda2 implements WalletActivity.Click {
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ TradeScreen.InlinePrice f$1;
    public final /* synthetic */ SwapPicker f$2;
    public final /* synthetic */ SwapPicker f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        TradeScreen tradeScreen = this.f$0;
        tradeScreen.getClass();
        TradeScreen.InlinePrice inlinePrice = this.f$1;
        // The revision is bumped, the scheduled runnable is removed and the future is cancelled
        // without interrupting a task that is already running.
        inlinePrice.revision++;
        Runnable runnable = inlinePrice.scheduled;
        if (runnable != null) {
            inlinePrice.text.removeCallbacks(runnable);
        }
        Future future = inlinePrice.work;
        if (future != null) {
            future.cancel(false);
        }
        String swapAddress = this.f$2.swapAddress();
        String swapAddress2 = this.f$3.swapAddress();
        String trim = TradeScreen.val(this.f$4).trim();
        // A leading dot gets a zero, so ".5" is sent as "0.5". Only the first amount is trimmed
        // and padded; the second is passed as typed.
        if (trim.startsWith(".")) {
            trim = "0" + trim;
        }
        tradeScreen.requestQuote(swapAddress, swapAddress2, trim, TradeScreen.val(this.f$5));
    }

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda2(TradeScreen tradeScreen, TradeScreen.InlinePrice inlinePrice, SwapPicker swapPicker, SwapPicker swapPicker2, EditText editText, EditText editText2) {
        this.f$0 = tradeScreen;
        this.f$1 = inlinePrice;
        this.f$2 = swapPicker;
        this.f$3 = swapPicker2;
        this.f$4 = editText;
        this.f$5 = editText2;
    }
}
