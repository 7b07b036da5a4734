/*
 * Runs on the UI thread with a finished balance read. It ignores the result if a newer refresh
 * started, the label is detached, or the account changed. Otherwise it shows the balance, enables
 * each chip whose share is nonzero, and, for a chip tap whose input is still unchanged, writes
 * that share into the amount field.
 */
package fyi.gh0st.wallet;

import java.math.BigDecimal;
import java.math.BigInteger;

final class SwapBalanceApply implements Runnable {
    private final SwapBalance balance;
    private final int stamp;
    private final String account;
    private final BigInteger available;
    private final int decimals;
    private final int editRevision;
    private final String amountText;
    private final int percent;
    SwapBalanceApply(SwapBalance balance, int stamp, String account, BigInteger available,
                     int decimals, int editRevision, String amountText, int percent) {
        this.balance = balance;
        this.stamp = stamp;
        this.account = account;
        this.available = available;
        this.decimals = decimals;
        this.editRevision = editRevision;
        this.amountText = amountText;
        this.percent = percent;
    }
    @Override public final void run() {
        // Stale stamp, detached label or switched account means a newer or irrelevant result, so
        // nothing is touched.
        if (stamp != balance.revision || !balance.label.isAttachedToWindow() ||
                !account.equals(balance.wallet.dappAccount())) return;
        balance.label.setText("Available  " + plain(available, decimals));
        // The fill goes ahead only if no edit was counted and the text still matches the text
        // captured at refresh.
        boolean fresh = editRevision == balance.editRevision &&
                amountText.contentEquals(balance.amount.getText());
        int requested = percent;
        // Highlighting is set before the chips are redrawn, and only when the share is positive.
        if (requested > 0 && fresh &&
                Payload.part(requested, available).signum() > 0) balance.selected = requested;
        for (int i = 0; i < balance.shortcuts.length; i++) {
            int preset = Payload.PRESETS[i];
            balance.activity.ui.balanceChip(balance.shortcuts[i],
                    Payload.part(preset, available).signum() > 0,
                    balance.selected == preset);
        }
        if (requested == 0 || !fresh) return;
        BigInteger share = Payload.part(requested, available);
        if (share.signum() == 0) {
            balance.activity.message("The balance is too small for that percentage.");
            return;
        }
        // Keeps the watcher from treating this setText as typing, which would reset selected and
        // editRevision.
        balance.choosing = true;
        try {
            balance.amount.setText(plain(share, decimals));
            balance.amount.setSelection(balance.amount.length());
        } finally {
            balance.choosing = false;
        }
    }

    /** Base units as a plain decimal string without trailing zeros. */
    private static String plain(BigInteger units, int decimals) {
        // For example, 12000 units at 2 decimals is 120.00; stripping gives 1.2E+2, and
        // toPlainString prints "120". Zero is handled separately and prints as "0".
        BigDecimal value = new BigDecimal(units, decimals);
        return (value.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                : value.stripTrailingZeros()).toPlainString();
    }
}
