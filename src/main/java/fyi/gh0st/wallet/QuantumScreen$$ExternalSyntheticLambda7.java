/*
 * A progress callback for QuantumVectors that aborts the run by throwing InterruptedException once
 * it is cancelled or its thread is interrupted. Otherwise it limits updates by time and posts a
 * QuantumScreen$$ExternalSyntheticLambda11 to the host's UI thread with the overall count.
 */
package fyi.gh0st.wallet;

import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QuantumScreen$$ExternalSyntheticLambda7
        implements
            QuantumVectors.Progress {
    /** Reports progress at most every 200 ms, and always on the last step. */
    @Override
    public final void step(int done, int count)
            throws InterruptedException {
        // This runs before the time limit, so any step can stop the run, even one whose update
        // would be skipped.
        if (cancel.get()
                || Thread.currentThread().isInterrupted())
            throw new InterruptedException();
        long now = SystemClock.elapsedRealtime();
        if (done != count && now - last[0] < 200)
            return;
        last[0] = now;
        // Shifts a per-set count into the overall total: offset 300 and done 25 report 325.
        final int progress = offset + done;
        host.runOnUiThread(
                new QuantumScreen$$ExternalSyntheticLambda11(cancel,
                    host, generation, bar, progress, text, label, total));
    }

    public QuantumScreen$$ExternalSyntheticLambda7(
            AtomicBoolean cancel, long[] last, int offset,
            final WalletActivity host, int generation,
            ProgressBar bar, TextView text, String label,
            int total) {
        this.cancel = cancel;
        this.last = last;
        this.offset = offset;
        this.host = host;
        this.generation = generation;
        this.bar = bar;
        this.text = text;
        this.label = label;
        this.total = total;
    }

    public final AtomicBoolean cancel;

    /**
     * A one-element array, so the time of the last update can change through a final field and
     * carry over between calls.
     */
    public final long[] last;

    public final int offset;

    public final WalletActivity host;

    public final int generation;

    public final ProgressBar bar;

    public final TextView text;

    public final String label;

    public final int total;
}
