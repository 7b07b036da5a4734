/*
 * Kind 0 starts a refresh, with the stamp used as the chip percentage. Any other kind shows the
 * retry message for the refresh that matches the stamp.
 */
package fyi.gh0st.wallet;

final class SwapBalanceTask implements Runnable {
    private final int kind;
    private final SwapBalance balance;
    private final int stamp;
    SwapBalanceTask(SwapBalance balance, int stamp, int kind) {
        this.kind = kind;
        this.balance = balance;
        this.stamp = stamp;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: balance.refresh(stamp); break;
            default:
                // A failure from an outdated refresh must not overwrite the label of a newer one.
                if (stamp != balance.revision || !balance.label.isAttachedToWindow()) return;
                balance.label.setText("Balance unavailable. Tap to retry.");
                // The retry tap starts a plain refresh.
                balance.label.setOnClickListener(new SwapBalanceClick(balance, 1));
                break;
        }
    }
}
