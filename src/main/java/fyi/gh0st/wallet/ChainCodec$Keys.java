package fyi.gh0st.wallet;

/**
 * Immutable holder. Every field is final and set only by the constructor.
 */
public final class ChainCodec$Keys {
    public final int version;
    public final String verifier, primary, second, threshold;

    public ChainCodec$Keys(int version, String verifier, String primary, String second,
         String threshold) {
        this.version = version;
        this.verifier = verifier;
        this.primary = primary;
        this.second = second;
        this.threshold = threshold;
    }
}
