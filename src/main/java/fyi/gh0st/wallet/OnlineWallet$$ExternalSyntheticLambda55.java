/*
 * Runs one of two wallet actions chosen by variant. Variant 0 queues a job that prepares the fee
 * address through the vault, then hands its result to OnlineWalletAction2 with code 20; any other
 * value returns to the home screen.
 */
package fyi.gh0st.wallet;

public final class OnlineWallet$$ExternalSyntheticLambda55 implements Runnable {
    public final int variant;
    public final OnlineWallet wallet;

    public OnlineWallet$$ExternalSyntheticLambda55(OnlineWallet wallet, int variant) {
        this.variant = variant;
        this.wallet = wallet;
    }

    @Override
    public void run() {
        switch (variant) {
            case 0:
                // Derive and store the fee address in the background
                Vault vault = wallet.vault;
                wallet.walletActivity.job("Preparing fee address\u2026", vault::prepareFeeAddress,
                        new OnlineWalletAction2(wallet, 20));
                break;
            default:
                wallet.home();
        }
    }
}
