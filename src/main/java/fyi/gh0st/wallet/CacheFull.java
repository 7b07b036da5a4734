package fyi.gh0st.wallet;

/** Local cache cannot safely prove a complete approval boundary. */
public final class CacheFull extends IllegalStateException {
    /**
     * Thrown when State reaches 4096 pairs or 256 ranges.
     */
    public CacheFull() {
        super("Device history limit reached. This address has additional unchecked "
                + "history. Use the specific-spender lookup for other grants.");
    }
}
