/*
 * Mutable holder for a list of rows and a block number.
 */
package fyi.gh0st.wallet;

import java.util.ArrayList;

public final class Page {
    public final ArrayList rows = new ArrayList<>();
    public long block;
}
