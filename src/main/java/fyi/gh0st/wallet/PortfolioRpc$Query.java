package fyi.gh0st.wallet;

public final class PortfolioRpc$Query {
    public final String token, data;

    /**
     * token is normalised through Payment.address; data is kept exactly as given.
     */
    public PortfolioRpc$Query(String token, String data) {
        this.token = Payment.address(token);
        this.data = data;
    }
}
