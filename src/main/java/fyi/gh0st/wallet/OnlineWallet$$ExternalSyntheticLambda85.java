/*
 * Holds one dapp payment's quote, payment, token, decimals and ticket. When run after
 * authentication succeeds, it queues the sign-and-submit job together with its success and failure
 * callbacks, each bound to the same ticket with variant 1.
 */
package fyi.gh0st.wallet;

public final class OnlineWallet$$ExternalSyntheticLambda85 implements Runnable {
    public final OnlineWallet wallet;
    public final RobinhoodChain.Quote quote;
    public final Payment payment;
    public final String token;
    public final int decimals;
    public final DappTicket ticket;

    public OnlineWallet$$ExternalSyntheticLambda85(OnlineWallet wallet, RobinhoodChain.Quote quote, Payment payment,
            String token, int decimals, DappTicket ticket) {
        this.wallet = wallet;
        this.quote = quote;
        this.payment = payment;
        this.token = token;
        this.decimals = decimals;
        this.ticket = ticket;
    }

    @Override
    public void run() {
        // The work object's compute() does the signing and submission off the UI thread.
        OnlineWallet$$ExternalSyntheticLambda52 submit = new OnlineWallet$$ExternalSyntheticLambda52(wallet, quote,
                payment, token, decimals, ticket);
        // The job starts from wallet.a, the same activity that showed the prompt in
        // OnlineWallet$$ExternalSyntheticLambda52.
        OnlineWallet$$ExternalSyntheticLambda14 done = new OnlineWallet$$ExternalSyntheticLambda14(wallet, ticket, 1);
        OnlineWallet$$ExternalSyntheticLambda15 failed = new OnlineWallet$$ExternalSyntheticLambda15(wallet, ticket, 1);
        wallet.a.job("Signing and submitting to Robinhood\u2026", submit, done, failed);
    }
}
