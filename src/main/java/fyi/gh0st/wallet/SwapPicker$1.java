package fyi.gh0st.wallet;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/** Shared text watcher; the class id selects the action. */
public final class SwapPicker$1 implements TextWatcher {
    public final int $r8$classId;
    public final Object this$0;

    public SwapPicker$1(int classId, Object target) {
        this.$r8$classId = classId;
        this.this$0 = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch ($r8$classId) {
            case 0: {
                SwapPicker swapPicker = (SwapPicker) this.this$0;
                // Edits written by select() are ignored; any user edit always leaves native ETH.
                if (!swapPicker.setting) {
                    swapPicker.nativeEth = false;
                    swapPicker.refresh();
                }
                return;
            }
            case 1: {
                SwapBalance balance = (SwapBalance) this.this$0;
                // Every edit counts; a manual edit outside choosing also clears the selected
                // shortcut and redraws each chip unselected.
                balance.editRevision++;
                if (!balance.choosing && balance.selected != 0) {
                    balance.selected = 0;
                    for (Button button : balance.shortcuts) {
                        balance.activity.ui.balanceChip(button, button.isEnabled(), false);
                    }
                }
                return;
            }
            // Id 2 forwards every change to a Runnable, such as the dialog's search filter.
            default:
                ((Runnable) this.this$0).run();
                return;
        }
    }
}
