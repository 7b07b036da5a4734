package fyi.gh0st.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public final class SwapPicker$2 extends ListView {
    public final SwapPicker this$0;

    public SwapPicker$2(SwapPicker swapPicker, Context ctx) {
        super(ctx);
        this.this$0 = swapPicker;
    }

    @Override
    public final void onMeasure(int i, int i2) {
        // Caps the list at a third of the screen height, between 96dp and 320dp.
        int min = Math.min(320, Math.max(96, this.this$0.activity.getResources().getConfiguration().screenHeightDp / 3));
        // AT_MOST lets the list shrink below the cap; under an UNSPECIFIED parent the cap alone
        // applies, so an 900dp screen gives 300dp.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(i2) != 0 ? Math.min(this.this$0.activity.ui.dp(min), View.MeasureSpec.getSize(i2)) : this.this$0.activity.ui.dp(min), Integer.MIN_VALUE));
    }
}
