package fyi.gh0st.wallet;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/**
 * Builds every screen in code. begin() gives the activity a new view tree: the viewport frame
 * (page glass, and the floating tab bar that nav adds) holds a vertical root with the message line
 * and the scroll view, whose one child is the page the screens fill.
 */
public final class WalletUi {
    /** Text on light glass, and its secondary shade. */
    private static final int INK = 0xFF202420, MUTED = 0xFF424B46;
    public final Activity activity;
    public final Typeface mono = Typeface.MONOSPACE, bold = Typeface.DEFAULT_BOLD, regular = Typeface.DEFAULT;
    public FrameLayout viewport;
    public ScrollView scroll;
    public LinearLayout page;
    /** The tab selected on the previous page, so the next tab bar can slide from it. */
    public String previousTab;
    /** Uptime of the last arrival on home, which the landing logo animates from. */
    public long homeArrival;
    private TextView notice;

    public WalletUi(Activity activity) {
        this.activity = activity;
    }

    /** Replaces the activity's content with an empty page titled title (no title when empty). */
    public void begin(String title) {
        viewport = new FrameLayout(activity);
        viewport.setBackground(new WalletGlass());
        LinearLayout root = group(true);
        viewport.addView(root, new FrameLayout.LayoutParams(-1, -1));
        notice = type("", 14, INK, true);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(View.GONE);
        pad(notice, 18, 10);
        root.addView(notice, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(activity);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        page = group(true);
        pad(page, 18, 16);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        if (!title.isEmpty()) {
            TextView heading = type(title, 28, INK, true);
            heading.setAccessibilityHeading(true);
            page.addView(heading);
            gap(page, 6);
        }
        activity.setContentView(viewport);
    }

    /** Slides a new view up by distance dp into place. */
    public void enter(View view, int distance) {
        view.setTranslationY(dp(distance));
        view.animate().translationY(0).setDuration(220).start();
    }

    /** Shows text above the page, in red when it is an error; empty text hides the line. */
    public void message(boolean error, String text) {
        notice.setText(text);
        notice.setTextColor(error ? 0xFF9D1F16 : INK);
        notice.setBackgroundColor(error ? 0xFFFBE1DC : 0xE6FFFEF8);
        notice.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public LinearLayout group(boolean vertical) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return group;
    }

    public void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /** Adds empty space of size dp along the parent's direction. */
    public void gap(ViewGroup parent, int size) {
        parent.addView(new Space(activity), dp(size), dp(size));
    }

    public TextView type(String text, int size, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(strong ? bold : regular);
        return view;
    }

    /** Width 0 and weight 1, to share a horizontal row. */
    public static LinearLayout.LayoutParams flex() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    /** Adds view to the page below a gap of top dp. */
    private void add(View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        page.addView(view, params);
    }

    public void heading(String text) {
        TextView view = type(text, 18, INK, true);
        view.setAccessibilityHeading(true);
        add(view, 20);
    }

    public void hint(String text) {
        add(type(text, 14, MUTED, false), 8);
    }

    public void note(String title, String body) {
        LinearLayout card = group(true);
        pad(card, 16, 12);
        card.setBackground(lens(16, false));
        card.addView(type(title, 15, INK, true));
        card.addView(type(body, 14, MUTED, false));
        add(card, 10);
    }

    /** A label over its selectable value. */
    public void line(ViewGroup parent, String label, String value) {
        gap(parent, 8);
        parent.addView(type(label, 12, MUTED, true));
        TextView text = type(value, 15, INK, false);
        text.setTextIsSelectable(true);
        parent.addView(text);
    }

    /** A glass row with a title, a detail and optionally a value and a badge at its end. */
    private LinearLayout item(String title, String detail, String value, String badge, Runnable action) {
        LinearLayout row = group(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        pad(row, 14, 10);
        row.setBackground(lens(16, false));
        LinearLayout text = group(true);
        text.addView(type(title, 16, INK, true));
        if (!TextUtils.isEmpty(detail)) text.addView(type(detail, 13, MUTED, false));
        row.addView(text, flex());
        if (value != null) {
            LinearLayout end = group(true);
            end.setGravity(Gravity.END);
            end.addView(type(value, 15, INK, true));
            if (!TextUtils.isEmpty(badge)) end.addView(type(badge, 12, MUTED, false));
            row.addView(end);
        }
        if (action != null) row.setOnClickListener(v -> action.run());
        add(row, 8);
        return row;
    }

    public void row(String icon, String title, String subtitle, Runnable action) {
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(26), dp(26));
        size.setMarginEnd(dp(12));
        item(title, subtitle, null, null, action).addView(new Symbol(this, icon, 0xFF6D4209), 0, size);
    }

    public void accountBalanceRow(String name, String address, String balance, String badge, Runnable action) {
        item(name, address, balance, badge, action);
    }

    public void assetRow(String symbol, String name, String amount, Runnable action) {
        item(symbol, name, amount, null, action);
    }

    public void activityRow(String title, String date, String state, Runnable action) {
        item(title, date, state, null, action);
    }

    /** A card with a caption over a large amount ("—" while null), an address and a tag. */
    public void amountCard(String caption, String amount, String address, String tag, boolean hero) {
        int ink = hero ? 0xFFFFFFFF : INK, soft = hero ? 0xFFE6E6DB : MUTED;
        LinearLayout card = group(true);
        pad(card, 18, 16);
        card.setBackground(hero ? smokedGlass(22) : lens(22, false));
        card.addView(type(caption, 12, soft, true));
        TextView value = type(amount == null ? "—" : amount, hero ? 32 : 26, ink, true);
        value.setTextIsSelectable(true);
        card.addView(value);
        if (!address.isEmpty()) {
            TextView text = type(address, 13, soft, false);
            text.setTypeface(mono);
            text.setTextIsSelectable(true);
            card.addView(text);
        }
        if (!tag.isEmpty()) card.addView(type(tag, 13, soft, false));
        add(card, 8);
    }

    public void valueCard(Payment payment) {
        amountCard("AMOUNT", payment.quantity(), "", "", false);
    }

    /** A glass card added to the page, for one side of a swap. */
    public LinearLayout swapCard() {
        LinearLayout card = group(true);
        pad(card, 16, 14);
        card.setBackground(lens(22, false));
        add(card, 8);
        return card;
    }

    /** Adds a header to parent that shows or hides the returned section, which starts hidden. */
    public LinearLayout details(ViewGroup parent, String title) {
        LinearLayout body = group(true);
        body.setVisibility(View.GONE);
        TextView header = type("+ " + title, 15, INK, true);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinHeight(dp(48));
        header.setOnClickListener(v -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            header.setText((open ? "− " : "+ ") + title);
        });
        gap(parent, 8);
        parent.addView(header);
        parent.addView(body);
        return body;
    }

    public EditText input(String hint) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setMinimumHeight(dp(48));
        input.setBackground(rounded(0xE8FFFEF8, 12, 0x40202420));
        pad(input, 12, 8);
        return input;
    }

    /** A button that runs action, amber when primary, not yet added anywhere. */
    public Button action(String label, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(INK);
        button.setTypeface(bold);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        glass(button, primary);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** Adds an action button to the page. */
    public Button button(String label, boolean primary, Runnable action) {
        Button button = action(label, primary, action);
        add(button, 10);
        return button;
    }

    /** Adds a home action to parent, shown dimmed and disabled when action is null. */
    public void walletAction(LinearLayout parent, String label, Runnable action, boolean primary) {
        Button button = action(label, primary, action);
        button.setEnabled(action != null);
        button.setAlpha(action != null ? 1 : .45f);
        LinearLayout.LayoutParams params = flex();
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(button, params);
    }

    /** Restyles a balance percentage chip: dimmed when disabled, amber when selected. */
    public void balanceChip(Button chip, boolean enabled, boolean selected) {
        chip.setEnabled(enabled);
        chip.setSelected(selected);
        chip.setAlpha(enabled ? 1 : .45f);
        glass(chip, selected);
    }

    private void glass(Button button, boolean amber) {
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), lens(14, amber), null));
    }

    /** Control glass: amber (finish 2) or translucent white. */
    public GlassLens lens(int radius, boolean amber) {
        return new GlassLens(dp(radius), activity.getResources().getDisplayMetrics().density, amber ? 2 : 0, viewport);
    }

    /** Dark glass (finish 3), for cards with light text. */
    public GlassLens smokedGlass(int radius) {
        return new GlassLens(dp(radius), activity.getResources().getDisplayMetrics().density, 3, viewport);
    }

    public Drawable rounded(int fill, int radius, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    /** The home landing card: a frame whose children take FrameLayout parameters. */
    public class EngravedCard extends FrameLayout {
        public EngravedCard() {
            super(activity);
        }
    }

    /**
     * A symbol in color: a one-character glyph as its text; a named icon, which has no art here,
     * as one solid dot.
     */
    public static class Symbol extends View {
        public final String name;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Symbol(WalletUi ui, String name, int color) {
            super(ui.activity);
            this.name = name;
            paint.setColor(color);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(20);
        }

        @Override protected void onDraw(Canvas canvas) {
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.translate(getWidth() / 2f - 12 * scale, getHeight() / 2f - 12 * scale);
            canvas.scale(scale, scale);
            if (name.codePointCount(0, name.length()) > 1) canvas.drawCircle(12, 12, 7, paint);
            else canvas.drawText(name, 12, 12 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
