/*
 * Posts the outcome of background work back to its owner on the UI thread, dispatching on kind:
 * chart load failures (0), wallet failures (2), pending browser requests (1), inline price text
 * (4), picked scan images (3) and, by default, connect-hub errors. Kinds 0, 2 and 4 first check a
 * view token, so a result for a page that has since changed is dropped.
 */
package fyi.gh0st.wallet;

import android.net.Uri;
import android.widget.TextView;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Runs results and failures on the UI thread. */
public final class ChartCallback implements Runnable {
  public final Object target, payload;
  public final int number, kind;

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        WalletActivity host = (WalletActivity) target;
        if (host.visible(number)) {
          Exception failure = (Exception) payload;
          // Unreachable-host and timeout failures get a fixed connection hint; any other failure
          // shows its own message.
          host.ui.message(true, failure instanceof UnknownHostException || failure instanceof SocketTimeoutException ? "Couldn’t reach the price service. Check your connection and refresh." : failure.getMessage());
        }
        return;
      case 2:
        WalletActivity activity = ((OnlineWallet) target).walletActivity;
        if (activity.visible(number)) activity.fail((Exception) payload);
        return;
      case 1:
        ((DappBrowser.Pending) target).finish(null, number, (String) payload);
        return;
      case 4:
        TradeScreen.InlinePrice price = (TradeScreen.InlinePrice) target;
        // The result is stale if the price revision has moved on or the screen visit is no longer
        // the visible one.
        if (number != price.revision || !((WalletActivity) price.screen.activity).visible(price.visit)) return;
        TextView text = price.text;
        // A detached view gets neither the text nor a further 30-second refresh, which ends the
        // repeating cycle.
        if (text.isAttachedToWindow()) {
          text.setText((String) payload);
          text.postDelayed(price.scheduled = new SwapPicker$$ExternalSyntheticLambda0(3, price), 30_000L);
        }
        return;
      case 3:
        ((ScanActivity) target).readPicked((Uri) payload, number);
        return;
      default:
        ((WalletConnectHub.Answer) target).error(number, (String) payload);
    }
  }

  public ChartCallback(Object target, int number, Serializable payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.number = number;
    this.payload = payload;
  }

  public ChartCallback(ScanActivity owner, Uri route, int token) {
    kind = 3;
    target = owner;
    payload = route;
    number = token;
  }
}
