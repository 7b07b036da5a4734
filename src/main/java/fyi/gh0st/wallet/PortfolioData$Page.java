package fyi.gh0st.wallet;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Result of one page load; examined keeps insertion order and ignores duplicates.
 */
public final class PortfolioData$Page {
    public final ArrayList<PortfolioData$Row> rows = new ArrayList<>();
    public final LinkedHashSet<String> examined = new LinkedHashSet<>();
    public boolean more = false;
    public int unavailable = 0;
    public String warning = "";
}
