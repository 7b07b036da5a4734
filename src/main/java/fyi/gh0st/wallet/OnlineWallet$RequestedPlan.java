package fyi.gh0st.wallet;

/**
 * A quote and payment together with the token symbol and decimals that go with the request.
 */
public final class OnlineWallet$RequestedPlan {
        public final RobinhoodChain.Quote quote;
        public final Payment payment;
        public final String symbol;
        public final int decimals;
        public OnlineWallet$RequestedPlan(RobinhoodChain.Quote quote, Payment payment,
                      String symbol, int decimals) {
            this.quote = quote;
            this.payment = payment;
            this.symbol = symbol;
            this.decimals = decimals;
        }
    }
