package fyi.gh0st.wallet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class SwapPicker$3 extends ArrayAdapter<String> {
    public final SwapPicker this$0;

    public SwapPicker$3(SwapPicker swapPicker, Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1);
        this.this$0 = swapPicker;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Styling is reapplied on every call so new and recycled rows look the same; wrapping lets
        // long labels grow past the 52dp minimum.
        TextView view = (TextView) super.getView(position, convertView, parent);
        WalletUi ui = this.this$0.activity.ui;
        view.setTypeface(ui.regular);
        view.setTextColor(-14670816);
        view.setTextSize(16);
        view.setMinHeight(ui.dp(52));
        view.setSingleLine(false);
        ui.pad(view, 12, 10);
        return view;
    }
}
