/*
 * Two UI-thread tasks that share fields by kind. Kind 0 replaces the chart's loading note with the
 * rendered chart. It adds a price heading, a candle view, hover text and pool details, inserted
 * just after the range buttons. Kind 1 starts a signing and submission job for a reviewed payment
 * quote, with a follow-up action once the job is done.
 */
package fyi.gh0st.wallet;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ChartRender implements Runnable {
  public final String unit, token;
  public final Object target, extra, extra2, extra3;
  public final int number, kind;

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        WalletActivity host = (WalletActivity) target;
        // Skipped when the page has changed since the fetch began, so a late result never lands on
        // a newer screen.
        if (host.visible(number)) {
          host.ui.message(false, "");
          host.page.removeView((TextView) extra);
          // The chart goes right after the range buttons: if the buttons sit at index 2, the shell
          // is added at index 3.
          int position = host.page.indexOfChild((LinearLayout) extra2) + 1;
          LinearLayout chartShell = new LinearLayout(host);
          chartShell.setOrientation(LinearLayout.VERTICAL);
          host.page.addView(chartShell, position);

          ChartMarket.Series data = (ChartMarket.Series) extra3;
          // The headline price starts at the close of the last, most recent bar.
          ChartMarket.Candle last = data.bars.get(data.bars.size() - 1);
          host.ui.gap(chartShell, 14);
          chartShell.addView(host.ui.type("USD per " + unit, 13, 0xff424b46, true));
          TextView picked = host.ui.type(ChartScreen.price(last.close), 32, 0xff202420, true);
          chartShell.addView(picked);
          TextView hover = host.ui.type("", 13, 0xff424b46, false);
          host.ui.gap(chartShell, 8);
          // This kind-0 ChartPicker only holds values: first is the large price text, second the
          // hover text and third the series, all read by ChartView.select.
          ChartScreen.ChartView candles = new ChartScreen.ChartView(host, data, new ChartPicker(picked, hover, data, 0));
          chartShell.addView(candles, new LinearLayout.LayoutParams(-1, host.ui.dp(217)));
          host.ui.gap(chartShell, 8);
          chartShell.addView(hover);
          // Selecting the last bar fills the hover text and places the marker before any touch.
          candles.select(data.bars.size() - 1);

          host.ui.line(chartShell, "Pool", data.pool.name);
          host.ui.line(chartShell, "Source", "GeckoTerminal · " + data.bars.size() + " reported candles");
          // An offline series labels its time as the last available update instead of "Updated".
          host.ui.line(chartShell, data.offline ? "Last available update" : "Updated", ChartScreen.utc(data.fetchedAt) + " UTC");
          host.ui.line(chartShell, "Token", token);
          host.ui.line(chartShell, "Pool ID", data.pool.id);
          host.ui.gap(chartShell, 8);
        }
        return;
      default:
        OnlineWallet wallet = (OnlineWallet) target;
        // The work receives the quote, the payment, the display symbol in unit, the decimals in
        // number, the unsigned data in token and the origin in extra3.
        TradeScreen$$ExternalSyntheticLambda24 work = new TradeScreen$$ExternalSyntheticLambda24(wallet, (RobinhoodChain.Quote) extra, (Payment) extra2, unit, number, token, (String) extra3);
        OnlineWalletAction2 ready = new OnlineWalletAction2(wallet, 18);
        wallet.walletActivity.job("Signing and submitting to Robinhood…", work, ready);
    }
  }

  public ChartRender(OnlineWallet owner, RobinhoodChain.Quote quote, Payment value, String display, int decimals, String unsigned, String origin) {
    kind = 1;
    target = owner;
    extra = quote;
    extra2 = value;
    unit = display;
    number = decimals;
    token = unsigned;
    extra3 = origin;
  }

  public ChartRender(WalletActivity host, int visit, TextView loading, LinearLayout buttons, ChartMarket.Series data, String symbol, String asset) {
    kind = 0;
    target = host;
    number = visit;
    extra = loading;
    extra2 = buttons;
    extra3 = data;
    unit = symbol;
    token = asset;
  }
}
