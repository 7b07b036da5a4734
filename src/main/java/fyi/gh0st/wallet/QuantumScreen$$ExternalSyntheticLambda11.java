/*
 * A UI-thread task that writes one progress count into a bar and a text line, as "label\nprogress
 * / total". It does nothing if the run was cancelled or the host no longer shows the same
 * generation.
 */
package fyi.gh0st.wallet;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QuantumScreen$$ExternalSyntheticLambda11
        implements
            Runnable {
    @Override
    public final void run() {
        // The check runs when the task executes, so updates queued before a cancel or a page
        // change are dropped. For example, label "Checking", 40 and 100 show "Checking\n40 / 100".
        if (! cancel.get() && host.visible(generation)) {
            bar.setProgress(progress);
            text.setText(label + "\n" + progress + " / "
                    + total);
        }
    }

    public QuantumScreen$$ExternalSyntheticLambda11(
            AtomicBoolean cancel,
            final WalletActivity host, int generation,
            ProgressBar bar, int progress, TextView text,
            String label, int total) {
        this.cancel = cancel;
        this.host = host;
        this.generation = generation;
        this.bar = bar;
        this.progress = progress;
        this.text = text;
        this.label = label;
        this.total = total;
    }

    public final AtomicBoolean cancel;

    public final WalletActivity host;

    public final int generation;

    public final ProgressBar bar;

    public final int progress;

    public final TextView text;

    public final String label;

    public final int total;
}
