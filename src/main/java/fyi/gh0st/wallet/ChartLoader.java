/*
 * Runs one of two background jobs off the UI thread and posts the outcome back. Kind 0 fetches the
 * candle series for an asset and range, then posts either a chart render or a failure callback,
 * each carrying the view token. Kind 1 lowers the thread priority and runs each reference-vector
 * descriptor against its bundled asset file. It adds each file's results to shared stats and
 * reports progress through a callback. Finally it posts the stats with the elapsed time, or the
 * failure. An interruption only restores the thread's interrupt flag and posts nothing.
 */
package fyi.gh0st.wallet;

import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Background work: market candle loading and quantum reference vector checks. */
public final class ChartLoader implements Runnable {
  /**
   * Fields are shared by two jobs. Kind 0 loads candles: first is the asset, selected the view
   * token, extra the title. Kind 1 checks reference vectors: first is the descriptor list, extra
   * the cancel flag, range the view token, selected the case total.
   */
  public final int range, selected, kind;
  public final WalletActivity activity;
  public final Object first;
  public final Serializable extra;
  public final TextView note;
  public final View view;

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        String asset = (String) first;
        WalletActivity host = activity;
        int token = selected;
        final ChartMarket.Series data;
        try {
          // Any exception, including a network failure, goes to a kind-0 ChartCallback, which
          // shows it only if the same page token is still visible.
          data = ChartMarket.load(range, asset);
        } catch (final Exception failure) {
          host.runOnUiThread(new ChartCallback(host, token, failure, 0));
          return;
        }
        host.runOnUiThread(new ChartRender(host, token, note, (LinearLayout) view, data, (String) extra, asset));
        return;
      }
      default: {
        List<JSONObject> targets = (List<JSONObject>) first;
        WalletActivity vectorActivity = activity;
        AtomicBoolean cancel = (AtomicBoolean) extra;
        int visit = range;
        ProgressBar progress = (ProgressBar) view;
        int total = selected;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        final QuantumVectors.Stats stats = new QuantumVectors.Stats();
        long started = SystemClock.elapsedRealtime();
        try {
          // A single holder is shared by every descriptor's progress reporter, rather than a fresh
          // one per file.
          long[] lastReport = {0L};
          for (JSONObject descriptor : targets) {
            String name = descriptor.getString("name");
            String file = descriptor.getString("file");
            // The count of cases completed before this descriptor is captured and handed to its
            // progress reporter together with the overall total.
            int done = stats.done;
            // The name must match one of twelve forms, such as sha2-128s.bin or shake-256f.bin, so
            // the opened path stays a plain file directly under quantum/.
            Payment.check(file.matches("(sha2|shake)-(128|192|256)[sf]\\.bin"), "Invalid reference asset.");
            InputStream stream = vectorActivity.getAssets().open("quantum/" + file);
            stats.add(QuantumVectors.run(stream, descriptor, new QuantumScreen$$ExternalSyntheticLambda7(cancel,
              lastReport, done, vectorActivity, visit, progress, note, name, total)));
          }
          // The elapsed time covers all descriptors, measured on the monotonic clock, so
          // wall-clock changes do not affect it.
          long finishedAt = SystemClock.elapsedRealtime();
          vectorActivity.runOnUiThread(new QuantumScreen$$ExternalSyntheticLambda8(cancel, vectorActivity, visit, stats, finishedAt - started));
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        } catch (Exception failed) {
          vectorActivity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda6(cancel, vectorActivity, visit, failed));
        }
        return;
      }
    }
  }

  public ChartLoader(String asset, int range, WalletActivity host, int token, TextView status, LinearLayout buttons, String symbol) {
    kind = 0;
    first = asset;
    this.range = range;
    activity = host;
    selected = token;
    note = status;
    view = buttons;
    extra = symbol;
  }

  public ChartLoader(ArrayList<JSONObject> vectors, WalletActivity host, AtomicBoolean cancel, int visit, ProgressBar barView, TextView message, int total) {
    kind = 1;
    first = vectors;
    activity = host;
    extra = cancel;
    range = visit;
    view = barView;
    note = message;
    selected = total;
  }
}
