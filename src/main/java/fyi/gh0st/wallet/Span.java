package fyi.gh0st.wallet;

/** Inclusive block range already scanned. */
public final class Span {
    /**
     * Both ends are inclusive, so [5,5] covers one block.
     */
    public long low, high;

    public Span(long l, long h) {
        low = l; high = h;
    }
}
