/*
 * Click handler that requests a fresh swap quote from the current form. It first drops any pending
 * inline price. It bumps revision, removes the scheduled runnable from the text view's message
 * queue and cancels the running future. It then reads both token addresses, the amount and the
 * tolerance text and passes them to requestQuote.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

import java.util.concurrent.Future;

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
        inlinePrice.revision++;
        Runnable runnable = inlinePrice.scheduled;
        if (runnable != null) {
            inlinePrice.text.removeCallbacks(runnable);
        }
        Future future = inlinePrice.work;
        if (future != null) {
            // cancel(false) does not interrupt a task that has already started. It only stops one
            // that has not yet begun.
            future.cancel(false);
        }
        String inputToken = this.f$2.swapAddress();
        String outputToken = this.f$3.swapAddress();
        String quantity = TradeScreen.val(this.f$4);
        // A leading dot gets a zero, so ".5" is sent as "0.5".
        if (quantity.startsWith(".")) {
            quantity = "0" + quantity;
        }
        // The tolerance text goes through as read, without the leading-zero change applied to the
        // amount.
        tradeScreen.requestQuote(inputToken, outputToken, quantity, TradeScreen.val(this.f$5));
    }

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda2(TradeScreen tradeScreen, TradeScreen.InlinePrice inlinePrice, SwapPicker input, SwapPicker output, EditText amount, EditText tolerance) {
        this.f$0 = tradeScreen;
        this.f$1 = inlinePrice;
        this.f$2 = input;
        this.f$3 = output;
        this.f$4 = amount;
        this.f$5 = tolerance;
    }
}
