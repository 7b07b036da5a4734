/*
 * Loads a balance in two stages. Kind 1 is posted on the label and runs on the UI thread. If its
 * stamp is still current, it submits a kind 0 copy to the reads executor. Kind 0 takes a chain
 * snapshot off the UI thread, works out the spendable amount, and posts SwapBalanceApply on
 * success or a kind 1 SwapBalanceTask on any exception.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;

final class SwapBalanceLoad implements Runnable {
    private final int kind;
    private final SwapBalance balance;
    private final String token;
    private final String account;
    private final int revision;
    private final int editRevision;
    private final String amountText;
    private final int percent;
    SwapBalanceLoad(SwapBalance balance, String token, String account, int revision,
                    int editRevision, String amountText, int percent) {
        this.kind = 0;
        this.balance = balance;
        this.token = token;
        this.account = account;
        this.revision = revision;
        this.editRevision = editRevision;
        this.amountText = amountText;
        this.percent = percent;
    }
    SwapBalanceLoad(SwapBalance balance, int stamp, String token, String account,
                    int editRevision, String amountText, int percent) {
        this.kind = 1;
        this.balance = balance;
        this.revision = stamp;
        this.token = token;
        this.account = account;
        this.editRevision = editRevision;
        this.amountText = amountText;
        this.percent = percent;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: {
                WalletActivity activity = balance.activity;
                try {
                    // The zero address stands for the chain's native currency.
                    boolean nativeToken = "0x0000000000000000000000000000000000000000".equals(token);
                    RobinhoodChain.Snapshot snapshot = balance.chain.snapshot(
                            account, null, nativeToken ? null : token);
                    // Native currency is handled with 18 decimals; tokens use the decimals
                    // reported in the snapshot.
                    int decimals = nativeToken ? 18 : snapshot.tokenDecimals;
                    // Payment.check guards the decimals to the range 0 to 77 with this message.
                    Payment.check(decimals >= 0 && decimals <= 77,
                            "Token decimals unavailable.");
                    BigInteger available = nativeToken ? snapshot.accountBalance :
                            snapshot.tokenBalance;
                    // The fee account keeps enough native currency for its own gas.
                    if (nativeToken && account.equalsIgnoreCase(
                            activity.vault.feeAddress())) {
                        BigInteger raisedFee = RobinhoodChain.plusPercent(
                                10, snapshot.gasPrice);
                        available = available.subtract(
                                RobinhoodChain.ACTION_GAS_BUDGET.multiply(raisedFee))
                                .max(BigInteger.ZERO);
                    }
                    activity.runOnUiThread(new SwapBalanceApply(
                            balance, revision, account, available, decimals,
                            editRevision, amountText, percent));
                } catch (Exception ignored) {
                    activity.runOnUiThread(new SwapBalanceTask(balance, revision, 1));
                }
                break;
            }
            default:
                // Rechecked after the delay, so a stale or detached refresh never spends an
                // executor read.
                if (revision != balance.revision ||
                        !balance.label.isAttachedToWindow()) return;
                balance.reads.submit(new SwapBalanceLoad(
                        balance, token, account, revision, editRevision, amountText, percent));
                break;
        }
    }
}
