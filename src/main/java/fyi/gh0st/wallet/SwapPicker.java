/*
 * Lets the user choose the token for one side of a swap: native ETH, a listed asset or a pasted
 * contract address. select() writes the field under the setting guard and calls refresh().
 * refresh() bumps a revision counter, cancels any pending timer and lookup, and shows or hides the
 * address input. It then either labels the button directly or schedules a debounced on-chain name
 * lookup, whose result is shown only if the revision has not moved. Typing in the address field
 * clears the native flag and also goes through refresh(), and onChange is run on every refresh.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Token-name selector with a contract-address escape hatch. */
public final class SwapPicker {
    public final WalletActivity activity;
    public final RobinhoodChain chain;
    public final ExecutorService reads;
    /**
     * Used as the row label, the dialog title and part of the button's content description.
     */
    public final String side;
    public final Button button;
    public final TextView detail;
    public final LinearLayout addressInput;
    public final EditText field;
    /**
     * When set, value() ignores the field and returns the native marker.
     */
    public boolean nativeEth;
    /**
     * True only while select() writes the field, so the watcher can tell a programmatic write from
     * typing.
     */
    public boolean setting;
    /**
     * Run at the start of every refresh, before any lookup finishes, so listeners see each change,
     * including partial addresses.
     */
    public Runnable onChange;
    /**
     * Incremented on each refresh. Queued timers and lookups carry the value they started with and
     * are ignored once it has moved.
     */
    public int revision;
    /**
     * Last scheduled debounce runnable, kept so refresh can remove it from the field's queue.
     */
    public SwapPicker$$ExternalSyntheticLambda4 pending;
    /**
     * Last submitted lookup. cancel(false) does not interrupt a read already running, but that
     * read's result is then dropped by the revision check.
     */
    public Future<?> read;

    public SwapPicker(WalletActivity activity, RobinhoodChain chain, ExecutorService reads, String title,
               String initial, LinearLayout parent) {
        this.activity = activity;
        this.chain = chain;
        this.reads = reads;
        side = title;

        WalletUi ui = activity.ui;
        LinearLayout row = ui.group(false);
        TextView label = ui.type(title, 14, -12432570, true);
        // At a font scale of 1.35 or more, the label and button stack vertically at full width.
        // Otherwise they share the row by weights of 0.7 and 1.3.
        boolean expanded = ui.activity.getResources().getConfiguration().fontScale >= 1.35f;
        if (expanded) row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.addView(label, expanded ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 0.7f));
        if (expanded) ui.gap(row, 7);
        button = ui.action("Select token", false, new SwapPicker$$ExternalSyntheticLambda0(0, this));
        button.setSingleLine(false);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(370611986), ui.lens(24, false), null));
        row.addView(button, expanded ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1.3f));
        parent.addView(row);

        addressInput = new LinearLayout(activity);
        addressInput.setOrientation(LinearLayout.VERTICAL);
        parent.addView(addressInput);
        field = activity.field(addressInput, "Contract address", "");
        field.setHint("Paste a Robinhood contract address");
        field.setSelectAllOnFocus(true);
        field.setTextSize(14);
        detail = activity.ui.type("", 13, -12432570, false);
        // A polite live region makes screen readers announce status changes such as lookup
        // results.
        detail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(detail);

        // Attached before the first select(), but the setting guard suppresses the watcher there,
        // so construction runs refresh once.
        field.addTextChangedListener(new FieldWatcher(0, this));
        select(initial);
    }

    /** Native ETH marker or the trimmed text of the contract field. */
    public final String value() {
        if (nativeEth) return "native:ETH";
        return field.getText().toString().trim();
    }

    /** Normalizes the entered contract and rejects the zero address; native ETH maps to zero. */
    public final String swapAddress() {
        // Native ETH goes to swaps as the zero address, which is why a typed zero address is
        // rejected below.
        if (nativeEth) return "0x0000000000000000000000000000000000000000";
        // refresh() treats an IllegalArgumentException from this normalization as a malformed
        // address.
        String address = Payment.address(value());
        Payment.check(!address.equals("0x0000000000000000000000000000000000000000"),
                "Enter a nonzero token contract.");
        return address;
    }

    public final void select(String raw) {
        // Both the marker and the zero address select native ETH. For example, select of the zero
        // address empties the field and sets nativeEth.
        nativeEth = "native:ETH".equals(raw) || "0x0000000000000000000000000000000000000000".equals(raw);
        setting = true;
        // Written under the setting guard so onTextChanged neither clears nativeEth nor triggers a
        // second refresh.
        field.setText(nativeEth ? "" : raw);
        setting = false;
        refresh();
    }

    public final void display(String name, String status) {
        button.setText(name + "   \u25be");
        button.setContentDescription(side + ", " + name + ", select token");
        detail.setText(status);
        // An empty status hides the detail line completely.
        detail.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void refresh() {
        // Incremented first, so any timer or lookup queued earlier now holds an older revision.
        final int rev = ++revision;
        if (onChange != null) onChange.run();
        // Drops the previous debounce timer and asks the previous lookup to stop before anything
        // new is scheduled.
        if (pending != null) field.removeCallbacks(pending);
        if (read != null) read.cancel(false);
        // The contract field is hidden for native ETH and for a value that matches a listed asset.
        addressInput.setVisibility(nativeEth || SwapTokens.find(value()) != null
                ? View.GONE : View.VISIBLE);

        if (nativeEth) {
            display("ETH \u00b7 Ether", "");
            return;
        }
        String raw = value();
        if (raw.isEmpty()) {
            display("Select token", "Choose from the list or paste an address.");
            return;
        }
        final String address;
        // A malformed address shows a hint instead of starting a lookup.
        try { address = swapAddress(); }
        catch (IllegalArgumentException e) {
            display("Custom token", "Check the address length and checksum.");
            return;
        }
        // Looked up by the normalized address, so a listed asset gets its label without a chain
        // read.
        SwapTokens.Asset known = SwapTokens.find(address);
        if (known != null) {
            display(known.label(), "");
            return;
        }
        // The placeholder shows at once, and the looked-up name replaces it if the read for this
        // revision succeeds. For example, pasting a full address and then pausing starts one read
        // after 250 ms, because each earlier keystroke's timer was removed above.
        display("Custom token", "Reading token name on Robinhood\u2026");
        // Debounce the on-chain name lookup while the address is still being edited.
        field.postDelayed(pending = new SwapPicker$$ExternalSyntheticLambda4(
                this, rev, address), 250);
    }

    /** Shared text watcher; the kind selects the action. */
    public static final class FieldWatcher implements TextWatcher {
        /**
         * 0 drives a picker, 1 drives a SwapBalance, and any other kind runs the target as a
         * Runnable.
         */
        public final int kind;
        public final Object target;

        public FieldWatcher(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void afterTextChanged(Editable editable) {
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            switch (kind) {
                case 0: {
                    SwapPicker swapPicker = (SwapPicker) this.target;
                    // User typing drops native ETH and refreshes, while writes from select() skip
                    // both.
                    if (!swapPicker.setting) {
                        swapPicker.nativeEth = false;
                        swapPicker.refresh();
                    }
                    return;
                }
                case 1: {
                    SwapBalance balance = (SwapBalance) this.target;
                    // Every edit bumps the balance's edit revision. If a shortcut was selected and
                    // the edit did not come from choosing one, the selection resets to 0 and each
                    // chip is redrawn unselected.
                    balance.editRevision++;
                    if (!balance.choosing && balance.selected != 0) {
                        balance.selected = 0;
                        for (Button button : balance.shortcuts) {
                            balance.activity.ui.balanceChip(button, button.isEnabled(), false);
                        }
                    }
                    return;
                }
                default:
                    ((Runnable) this.target).run();
                    return;
            }
        }
    }

    public static final class TokenList extends ListView {
        public final SwapPicker picker;

        public TokenList(SwapPicker swapPicker, Context ctx) {
            super(ctx);
            this.picker = swapPicker;
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the list at a third of the screen height, between 96dp and 320dp.
            int min = Math.min(320, Math.max(96, this.picker.activity.getResources().getConfiguration().screenHeightDp / 3));
            // The cap is a third of the screen height, kept between 96dp and 320dp. For example,
            // 720dp gives 240, 1200dp gives 400 capped to 320, and 240dp gives 80 raised to 96. A
            // bounded parent lowers it further, and AT_MOST lets a short list stay shorter.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED ? Math.min(this.picker.activity.ui.dp(min), View.MeasureSpec.getSize(heightMeasureSpec)) : this.picker.activity.ui.dp(min), View.MeasureSpec.AT_MOST));
        }
    }

    public static final class TokenAdapter extends ArrayAdapter<String> {
        public final SwapPicker picker;

        public TokenAdapter(SwapPicker swapPicker, Context ctx) {
            super(ctx, android.R.layout.simple_list_item_1);
            this.picker = swapPicker;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Restyles the stock single-TextView row on every call, whether the view is new or
            // reused. Rows allow several lines with a 52dp minimum height, so long labels wrap.
            TextView view = (TextView) super.getView(position, convertView, parent);
            WalletUi ui = this.picker.activity.ui;
            view.setTypeface(ui.regular);
            view.setTextColor(-14670816);
            view.setTextSize(16);
            view.setMinHeight(ui.dp(52));
            view.setSingleLine(false);
            ui.pad(view, 12, 10);
            return view;
        }
    }
}
