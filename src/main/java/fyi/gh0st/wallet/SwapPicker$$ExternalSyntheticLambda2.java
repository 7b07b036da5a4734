/*
 * Handles the dialog's "Paste address" button. It selects an empty address, which clears native
 * ETH and empties the contract field, then focuses that field and asks the input method to show
 * the keyboard implicitly.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SwapPicker$$ExternalSyntheticLambda2 implements DialogInterface.OnClickListener {
    public final SwapPicker f$0;

    public SwapPicker$$ExternalSyntheticLambda2(SwapPicker swapPicker) {
        this.f$0 = swapPicker;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SwapPicker swapPicker = this.f$0;
        swapPicker.select("");
        View field = swapPicker.field;
        field.requestFocus();
        ((InputMethodManager) swapPicker.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }
}
