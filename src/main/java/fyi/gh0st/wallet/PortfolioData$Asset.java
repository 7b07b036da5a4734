package fyi.gh0st.wallet;

/**
 * Identifies one holding; a fungible token has an empty id, so its key ends in ":".
 */
public final class PortfolioData$Asset {
    public final String token, id, metadata;

    public PortfolioData$Asset(String token, String id, String metadata) {
        this.token = token;
        this.id = id;
        this.metadata = metadata;
    }

    public final String key() {
        return token + ":" + id;
    }
}
