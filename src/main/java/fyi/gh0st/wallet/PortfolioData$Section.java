package fyi.gh0st.wallet;

/**
 * listing is shared between holding and history sections, e.g. TOKENS and TRANSFERS are both 2, so
 * it does not identify a section.
 */
public enum PortfolioData$Section {
    TOKENS(2, "Tokens"), NFTS(3, "NFTs · ERC-721"), MULTI(4, "NFTs · ERC-1155"),
    DEFI(0, "DeFi positions"), TXS(1, "History · transactions"),
    TRANSFERS(2, "History · tokens"), TRANSFER721(3, "History · ERC-721"),
    TRANSFER1155(4, "History · ERC-1155");

    public final String title;
    public final int listing;

    PortfolioData$Section(int listing, String title) {
        this.listing = listing;
        this.title = title;
    }
}
