/*
 * A UI-thread task that replaces the page with the final summary of a verification run. It does
 * nothing if the run was cancelled or the host no longer shows the same generation.
 */
package fyi.gh0st.wallet;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QuantumScreen$$ExternalSyntheticLambda8
        implements
            Runnable {
    @Override
    public final void run() {
        if (! cancel.get()) {
            if (host.visible(generation)) {
                host.layout("quantum-result",
                    stats.mismatches == 0
                            ? "Reference tests passed"
                            : "Reference mismatch");
                // Matched is done minus mismatches, so 500 done with 2 mismatches reads "498 of
                // 500".
                host.ui.line(host.page,
                    "Matched expected result",
                    (stats.done - stats.mismatches) + " of "
                            + stats.done);
                host.ui.line(host.page, "Expected valid",
                    String.valueOf(stats.positive));
                host.ui.line(host.page, "Expected invalid",
                    String.valueOf(stats.negative));
                // Converts milliseconds to seconds with two decimals; Locale.US keeps a dot, so
                // 1234 shows "1.23 s".
                host.ui.line(host.page, "Elapsed",
                    String.format(Locale.US, "%.2f s",
                        elapsedMs / 1000.0));
                // The first failing case is shown only when at least one mismatch occurred.
                if (stats.mismatches > 0)
                    host.ui.note("First mismatching case",
                        stats.first);
                host.btn("Back to verification", true,
                    () -> Payload.openVerification(host));
                host.nav("Explore");
            }
        }
    }

    public QuantumScreen$$ExternalSyntheticLambda8(
            AtomicBoolean cancel, final WalletActivity host,
            int generation, QuantumVectors.Stats stats,
            long elapsedMs) {
        this.cancel = cancel;
        this.host = host;
        this.generation = generation;
        this.stats = stats;
        this.elapsedMs = elapsedMs;
    }

    public final AtomicBoolean cancel;

    public final WalletActivity host;

    public final int generation;

    public final QuantumVectors.Stats stats;

    public final long elapsedMs;
}
