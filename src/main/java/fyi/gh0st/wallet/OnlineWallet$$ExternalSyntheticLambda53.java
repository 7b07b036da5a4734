/*
 * Shows one authentication prompt, worded either for creating a smart account or for signing a
 * payment depending on create. It hands the quote, payment, token, decimals, account and owner to
 * a ChartScreen$$ExternalSyntheticLambda5 success callback. Unlike the dapp payment flow, the last
 * argument to auth is null here.
 */
package fyi.gh0st.wallet;

public final class OnlineWallet$$ExternalSyntheticLambda53 implements WalletActivity.Click {
    public final OnlineWallet wallet;
    public final boolean create;
    public final RobinhoodChain.Quote quote;
    public final Payment payment;
    public final String token;
    public final int decimals;
    public final String account;
    public final String owner;

    public OnlineWallet$$ExternalSyntheticLambda53(OnlineWallet wallet, boolean create, RobinhoodChain.Quote quote,
            Payment payment, String token, int decimals, String account, String owner) {
        this.wallet = wallet;
        this.create = create;
        this.quote = quote;
        this.payment = payment;
        this.token = token;
        this.decimals = decimals;
        this.account = account;
        this.owner = owner;
    }

    @Override
    public void run() {
        // A true create selects the network fee key wording; false reuses the post-quantum key
        // wording of the dapp payment prompt.
        String title = create ? "Create smart account" : "Sign payment";
        String message = create ? "Use your network fee key to create this account."
                : "Use your post-quantum key to sign this amount and recipient.";
        ChartScreen$$ExternalSyntheticLambda5 signed = new ChartScreen$$ExternalSyntheticLambda5(wallet, quote, payment,
                token, decimals, account, owner);
        wallet.a.auth(title, message, signed, null);
    }
}
