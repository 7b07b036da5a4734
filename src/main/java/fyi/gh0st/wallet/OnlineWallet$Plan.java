package fyi.gh0st.wallet;

/**
 * Pairs a quote with the payment built for it.
 */
public final class OnlineWallet$Plan {
        public final RobinhoodChain.Quote quote;
        public final Payment payment;
        public OnlineWallet$Plan(RobinhoodChain.Quote quote, Payment payment) {
            this.quote = quote;
            this.payment = payment;
        }
    }
