package fyi.gh0st.wallet;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets the shared cancel flag when the view detaches, so workers and posted updates stop touching
 * a screen that is gone.
 */
public final class QuantumScreen$1 implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewDetachedFromWindow(View view) {
        cancel.set(true);
    }

    /**
     * Reattaching does not clear the flag; a cancelled run stays cancelled.
     */
    @Override
    public final void onViewAttachedToWindow(View view) {}

    public QuantumScreen$1(AtomicBoolean cancel) {
        this.cancel = cancel;
    }

    public final AtomicBoolean cancel;
}
