/*
 * Runs one of four UI actions chosen by the id fixed at construction. The largest action builds
 * the token picker dialog. That dialog has a search field and a height-capped list. A filter
 * runnable refills the list's adapter and a parallel match list on every keystroke, and buttons
 * let the user cancel or paste an address. The other actions redraw the landing logo, refresh the
 * trade screen's swap, or tell an inline price that something changed.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Shared runnable; the class id selects the action. */
public final class SwapPicker$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Picks the branch in run(): 0 opens the dialog, 1 and 2 take a logo and a trade screen, and
     * any other value treats f$0 as an inline price.
     */
    public final int $r8$classId;
    /**
     * Cast in run() to the type the chosen branch expects, so an id paired with the wrong target
     * fails with ClassCastException.
     */
    public final Object f$0;

    public SwapPicker$$ExternalSyntheticLambda0(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0: {
                // Opens the searchable token list dialog.
                SwapPicker swapPicker = (SwapPicker) this.f$0;
                WalletActivity activity = swapPicker.activity;
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(activity.ui.dp(16), 0, activity.ui.dp(16), 0);
                EditText editText = new EditText(activity);
                editText.setSingleLine(true);
                editText.setHint("Search tokens");
                editText.setContentDescription("Search name, symbol or address");
                WalletUi ui = activity.ui;
                editText.setTypeface(ui.regular);
                editText.setTextSize(16.0F);
                editText.setTextColor(-14670816);
                editText.setHintTextColor(-12432570);
                editText.setMinimumHeight(ui.dp(48));
                editText.setBackground(ui.rounded(-521, 14, -1842984));
                ui.pad(editText, 13, 8);
                linearLayout.addView(editText);
                // The list caps its own height in onMeasure, so the dialog stays usable on short
                // screens.
                SwapPicker.TokenList tokenList = new SwapPicker.TokenList(swapPicker, activity);
                tokenList.setBackgroundColor(-329227);
                linearLayout.addView(tokenList);
                TextView emptyText = activity.ui.type("No matching tokens. You can paste a Robinhood contract address.", 14, -12432570, false);
                linearLayout.addView(emptyText);
                // The empty text shows only when the adapter has no rows. When the search is a
                // full address with no matches, the filter adds a "Use this token address" row, so
                // this text stays hidden.
                tokenList.setEmptyView(emptyText);
                // Shared by the filter and the click listener. The filter fills it in step with
                // the adapter, so a clicked row position indexes straight into it.
                ArrayList<SwapTokens.Asset> matches = new ArrayList<>();
                SwapPicker.TokenAdapter adapter = new SwapPicker.TokenAdapter(swapPicker, activity);
                tokenList.setAdapter(adapter);
                SwapPicker$$ExternalSyntheticLambda1 filter = new SwapPicker$$ExternalSyntheticLambda1(editText, adapter, matches, 0);
                editText.addTextChangedListener(new SwapPicker.FieldWatcher(2, filter));
                // Runs the filter once with empty text before the dialog opens. Every label
                // contains the empty string, so the list starts with every asset.
                filter.run();
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(swapPicker.side).setView(linearLayout)
                        .setNegativeButton("Cancel", null)
                        .setNeutralButton("Paste address", new SwapPicker$$ExternalSyntheticLambda2(swapPicker))
                        .create();
                // Attached only after create(), because the listener needs the dialog in order to
                // dismiss it when a token is picked.
                tokenList.setOnItemClickListener(new SwapPicker$$ExternalSyntheticLambda3(swapPicker, matches, editText, dialog));
                linearLayout.setFocusableInTouchMode(true);
                linearLayout.requestFocus();
                dialog.show();
                Window window = dialog.getWindow();
                // The background styling below is skipped if the dialog has no window.
                if (window != null) {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                            new int[]{-1, -395797, -1051665});
                    drawable.setCornerRadius(ui.dp(24));
                    drawable.setStroke(ui.dp(1), -1);
                    window.setBackgroundDrawable(new InsetDrawable(drawable, ui.dp(7)));
                    // Blur is used only from API 31 and only when the window manager reports
                    // cross-window blur as enabled. Otherwise the first gradient colors stay and
                    // the dim is heavier, 0.34 instead of 0.2.
                    boolean blur = Build.VERSION.SDK_INT >= 31
                            && ui.activity.getWindowManager().isCrossWindowBlurEnabled();
                    if (blur) {
                        drawable.setColors(new int[]{-67108865, -50858513, -51317518});
                        window.setBackgroundBlurRadius(ui.dp(24));
                    }
                    window.setDimAmount(blur ? 0.2F : 0.34F);
                }
                ui.enter(linearLayout, 5);
                return;
            }
            case 1:
                ((LandingLogo) this.f$0).invalidate();
                return;
            case 2:
                ((TradeScreen) this.f$0).refreshSwap();
                return;
            // Every id other than 0, 1 and 2 lands here, so any such id must be given an
            // InlinePrice target.
            default:
                ((TradeScreen.InlinePrice) this.f$0).changed();
                return;
        }
    }
}
