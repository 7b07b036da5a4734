/*
 * Builds the chart page and draws it. load lays out range buttons, a status line and a refresh
 * button, then queues a ChartLoader on a single network thread. The loader's result comes back as
 * a ChartRender that adds a ChartView. ChartView maps candle times and prices to pixels, lets
 * touch or arrow keys pick a candle, and writes that candle's figures into the two text views held
 * by its ChartPicker.
 */
package fyi.gh0st.wallet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Candle chart screen for token pool prices. */
public abstract class ChartScreen {
  /**
   * One worker and a one-slot queue. When a new task arrives while one is running and one is
   * waiting, the waiting task is dropped, so rapid range taps keep only the newest pending fetch.
   */
  public static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS,
    new ArrayBlockingQueue<Runnable>(1), new ChartThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
  static {
    // Lets the only worker thread exit after 15 idle seconds instead of staying alive.
    NETWORK.allowCoreThreadTimeOut(true);
  }

  /**
   * Rebuilds the page as a chart screen for one asset and starts the background fetch for the
   * chosen range.
   */
  public static void load(final WalletActivity host, final String asset, final String unit, int range) {
    // Two token addresses get fixed titles. Any other asset uses the unit, or "Token" when the unit
    // is null or empty.
    final String title = asset.equals("0x0bd7d308f8e1639fab988df18a8011f41eacad73") ? "Wrapped ETH"
      : asset.equals("0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559") ? "GH0ST"
      : unit == null || unit.isEmpty() ? "Token" : unit;
    host.layout("chart", title + " chart");
    LinearLayout ranges = new LinearLayout(host);
    ranges.setOrientation(LinearLayout.HORIZONTAL);
    host.page.addView(ranges);
    // Presets 1, 2 and 3 each get a button. The one equal to the current range is marked as
    // selected, and each click rebuilds the whole screen through load.
    for (final int preset : new int[] {1, 2, 3}) {
      View button = host.ui.action(ChartMarket.Range.of(preset).label, preset == range, host.guarded(new ChartAction(host, asset, title, preset, 0)));
      button.setContentDescription("Show " + ChartMarket.Range.of(preset).label + " price history");
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      params.rightMargin = host.ui.dp(4);
      ranges.addView(button, params);
    }
    TextView status = host.ui.type("USD · Robinhood pool prices", 14, 0xff424b46, false);
    host.ui.gap(host.page, 12);
    host.page.addView(status);
    // The view token is captured before the fetch, so the result can be matched against the page
    // still showing.
    final int token = host.viewToken;
    // Refresh reruns load with the same range through kind 1.
    host.btn("Refresh chart", false, new ChartAction(host, asset, title, range, 1));
    host.nav("Explore");
    host.ui.message(false, "Loading market prices…");
    NETWORK.execute(new ChartLoader(asset, range, host, token, status, ranges, title));
  }

  public static final class ChartView extends View {
    public final ChartMarket.Series series;
    public final double min;
    public final double max;
    public final ChartPicker picked;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int index = -1;

    public ChartView(WalletActivity c, ChartMarket.Series data, ChartPicker hoverBoxes) {
      super(c);
      series = data;
      picked = hoverBoxes;
      double low = Double.MAX_VALUE;
      double high = 0;
      for (ChartMarket.Candle item : data.bars) {
        low = Math.min(low, item.low);
        high = Math.max(high, item.high);
      }
      // The vertical range is padded by 8% of the span on each side, or by 2% of the price when
      // every candle is flat, with the floor clamped at 0. For example, low 100 and high 150 give
      // a pad of 4, so the range is 96 to 154; flat at 100, it is 98 to 102.
      double pad = high - low;
      if (pad == 0) pad = low * 0.02;
      else pad *= 0.08;
      min = Math.max(0, low - pad);
      max = high + pad;
      setFocusable(true);
      setClickable(true);
      setContentDescription("Price candles. Swipe, or use left and right keys, to inspect prices.");
    }

    public final float dp(float value) {
      return value * getResources().getDisplayMetrics().density;
    }

    public final float xx(long time) {
      float left = dp(11), width = getWidth() - dp(22);
      // Places a time between 11dp margins, relative to the series start and end, shifted half a
      // candle step so each bar sits in the middle of its slot.
      return (float) (left + (time - series.start + ChartMarket.Range.of(series.range).step * .5) / (series.end - series.start) * width);
    }

    public final float yy(double price) {
      // Maps max to 19dp from the top and min to 29dp above the bottom, linearly in between.
      float height = getHeight() - dp(48), bottom = getHeight() - dp(29);
      return (float) (bottom - ((price - min) / (max - min)) * height);
    }

    public final void select(int selected) {
      // Clamps to a valid bar, so arrow keys stop at either end: -1 becomes 0.
      index = Math.min(Math.max(selected, 0), series.bars.size() - 1);
      ChartMarket.Candle candle = series.bars.get(index);
      ((TextView) picked.first).setText(price(candle.close));
      ((TextView) picked.second).setText(utc(candle.time) + " UTC  ·  "
        + ChartMarket.Range.of(((ChartMarket.Series) picked.third).range).step / 3600
        + "h candle\nOpen " + price(candle.open) + "   High " + price(candle.high)
        + "\nLow " + price(candle.low) + "   Close " + price(candle.close));
      invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
      // Down, move and up all pick the candle whose x is nearest the touch; the click is reported
      // only on up.
      if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
        int nearest = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < series.bars.size(); i++) {
          float distance = Math.abs(xx(series.bars.get(i).time) - event.getX());
          if (distance < best) {
            best = distance;
            nearest = i;
          }
        }
        select(nearest);
        if (event.getAction() == MotionEvent.ACTION_UP) super.performClick();
        return true;
      }
      return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
      super.performClick();
      return true;
    }

    @Override
    public final boolean onKeyDown(int code, KeyEvent event) {
      if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_LEFT) {
        select(index + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
        return true;
      }
      return super.onKeyDown(code, event);
    }

    @Override
    public final void onDraw(Canvas c) {
      super.onDraw(c);
      paint.setColor(0xff191b17);
      c.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
      paint.setColor(0xff383d33);
      paint.setStrokeWidth(dp(1));
      for (int row = 0; row < 4; row++) {
        // Four evenly spaced grid lines cover the band that yy uses, from 19dp down to the height
        // minus 29dp.
        float yy = dp(19) + row * (getHeight() - dp(48)) / 3;
        c.drawLine(dp(10), yy, getWidth() - dp(10), yy, paint);
      }
      // Each candle body is 30% of one slot each side of centre, at least 1px. A slot is the plot
      // width divided by the range's limit.
      float plotWidth = getWidth() - dp(22), body = Math.max(1, plotWidth / ChartMarket.Range.of(series.range).limit * .30f);
      for (ChartMarket.Candle item : series.bars) {
        float xx = xx(item.time);
        // Green when close is at least open, red otherwise. The wick runs from high to low, and
        // the body runs from open to close plus 1dp so a flat candle still shows.
        paint.setColor(item.close >= item.open ? 0xff56c288 : 0xffe98777);
        paint.setStrokeWidth(dp(1));
        c.drawLine(xx, yy(item.high), xx, yy(item.low), paint);
        c.drawRect(xx - body, Math.min(yy(item.open), yy(item.close)), xx + body, Math.max(yy(item.open), yy(item.close)) + dp(1), paint);
      }
      // index stays -1 until select first runs, so no marker is drawn before then.
      if (index >= 0) {
        float xx = xx(series.bars.get(index).time);
        paint.setColor(0xfff6bd60);
        paint.setAlpha(150);
        c.drawLine(xx, dp(11), xx, getHeight() - dp(24), paint);
        paint.setAlpha(255);
      }
      paint.setColor(0xffbbbbab);
      paint.setTextSize(dp(11));
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText(utc(series.start), dp(10), getHeight() - dp(9), paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText(utc(series.end) + " UTC", getWidth() - dp(10), getHeight() - dp(9), paint);
    }
  }

  /**
   * Formats seconds since the epoch in UTC with US month names: 0 becomes Jan 1, 00:00.
   */
  public static String utc(long seconds) {
    SimpleDateFormat format = new SimpleDateFormat("MMM d, HH:mm", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(seconds * 1000L));
  }

  public static String price(double value) {
    // Rounds to six significant digits and strips trailing zeros, so 1234.5678 becomes $1234.57.
    // Zero gets a fixed scale-0 value instead of going through stripTrailingZeros. Values below
    // 1e-9 or above 1e14 use engineering notation.
    BigDecimal rounded = BigDecimal.valueOf(value).round(new MathContext(6));
    BigDecimal canonical = rounded.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : rounded.stripTrailingZeros();
    boolean scientific = value < 1e-9 || value > 1e14;
    return "$" + (scientific ? canonical.toEngineeringString() : canonical.toPlainString());
  }

}
