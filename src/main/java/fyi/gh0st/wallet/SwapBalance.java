/*
 * Shows the connected account's balance of the chosen swap token under an amount field, with
 * percentage chips that fill the field with a share of that balance. Each call to refresh bumps a
 * revision, disables the chips, and then either asks the user to connect, asks for a token, or
 * posts a SwapBalanceLoad on the label. That load moves to the reads executor and posts
 * SwapBalanceApply, or a failure task, back to the UI thread. Every later step compares its stamp
 * with revision, so only the newest refresh can change the UI. editRevision and choosing tell user
 * typing apart from the amount that the apply step writes.
 */
package fyi.gh0st.wallet;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

/** Token-balance percentage controls. */
public final class SwapBalance {
    public final WalletActivity activity;
    public final OnlineWallet wallet;
    public final RobinhoodChain chain;
    public final ExecutorService reads;
    public final SwapPicker picker;
    public final EditText amount;
    public final TextView label;
    public final LinearLayout row;
    /**
     * One button per Payload.PRESETS entry, matched by index.
     */
    public final Button[] shortcuts = new Button[4];
    /**
     * Run when the label is tapped while no account is connected; may be null, in which case the
     * tap does nothing.
     */
    public Runnable connect;
    /**
     * The load waiting on the label, removed at the next refresh so at most one is pending.
     */
    public SwapBalanceLoad scheduled;
    /**
     * Raised by each refresh; results carrying an older stamp are dropped.
     */
    public int revision;
    /**
     * Percentage of the highlighted chip, or 0 when none is highlighted.
     */
    public int selected;
    /**
     * Counts user edits to the amount so a slow chip fill can tell that the field changed under
     * it.
     */
    public int editRevision;
    /**
     * True only while SwapBalanceApply writes the amount, so that write is not counted as a user
     * edit.
     */
    public boolean choosing;

    public SwapBalance(WalletActivity activity, OnlineWallet wallet, RobinhoodChain chain,
                ExecutorService reads, SwapPicker picker, EditText amount,
                LinearLayout container) {
        this.activity = activity;
        this.wallet = wallet;
        this.chain = chain;
        this.reads = reads;
        this.picker = picker;
        this.amount = amount;
        label = activity.ui.type("", 13, -12432570, false);
        label.setPadding(0, activity.ui.dp(5), 0, activity.ui.dp(5));
        label.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(label);
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        row = new LinearLayout(activity);
        container.addView(row);

        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                    int after) {}

            @Override public void onTextChanged(CharSequence text, int start, int before,
                                                int count) {
                // Skipping the programmatic fill keeps the chip it just selected highlighted.
                if (choosing) return;
                // A real edit outdates any pending chip fill and clears the highlight, while each
                // chip keeps its enabled state.
                editRevision++;
                selected = 0;
                for (int i = 0; i < shortcuts.length; i++) {
                    activity.ui.balanceChip(shortcuts[i], shortcuts[i].isEnabled(), false);
                }
            }

            @Override public void afterTextChanged(Editable text) {}
        });

        for (int i = 0; i < shortcuts.length; i++) {
            int percent = Payload.PRESETS[i];
            Button button = activity.ui.action(
                    percent + "%", false, new SwapBalanceTask(this, percent, 0));
            button.setTextSize(14);
            button.setContentDescription("Use " + percent +
                    " percent of available balance");
            shortcuts[i] = button;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) params.setMarginStart(activity.ui.dp(4));
            row.addView(button, params);
        }
    }

    /**
     * percent carries the requested percentage. 0 is a plain refresh; any other value is a chip tap
     * that fills the amount once the balance arrives.
     */
    public final void refresh(int percent) {
        int stamp = ++revision;
        // Captured now and checked at apply time, so typing before the balance arrives cancels the
        // fill.
        int inputRevision = editRevision;
        if (percent == 0) selected = 0;
        // Stops an earlier delayed load from also running.
        if (scheduled != null) label.removeCallbacks(scheduled);
        String account = wallet.dappAccount();
        // The chips stay disabled until a balance arrives that gives each of them a nonzero share.
        for (Button button : shortcuts) activity.ui.balanceChip(button, false, false);
        label.setOnClickListener(null);
        if (account.isEmpty()) {
            label.setText("Connect wallet to use percentages");
            label.setMinHeight(activity.ui.dp(48));
            label.setTextColor(-14670816);
            label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            label.setOnClickListener(ignored -> {
                if (connect != null) connect.run();
            });
            return;
        }
        label.setMinHeight(activity.ui.dp(32));
        label.setPaintFlags(label.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        label.setTextColor(-12432570);
        String token;
        try {
            token = picker.swapAddress();
        } catch (IllegalArgumentException ignored) {
            label.setText("Choose a token to see your balance.");
            return;
        }
        String amountText = amount.getText().toString();
        label.setText("Checking balance…");
        scheduled = new SwapBalanceLoad(
                this, stamp, token, account, inputRevision, amountText, percent);
        label.setOnClickListener(null);
        // Plain refreshes wait 150 ms, so three refreshes within 100 ms start only the last load;
        // chip taps run at once.
        label.postDelayed(scheduled, percent == 0 ? 150 : 0);
    }
}
