package fyi.gh0st.wallet;

/**
 * key identifies the row for deduplication; detail may span several lines.
 */
public final class PortfolioData$Row {
    public final String key, title, value, detail;

    public PortfolioData$Row(String key, String title, String value, String detail) {
        this.key = key;
        this.title = title;
        this.value = value;
        this.detail = detail;
    }
}
