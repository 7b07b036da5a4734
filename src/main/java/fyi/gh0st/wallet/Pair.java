package fyi.gh0st.wallet;

/** Token and spender of an approval, with the block it was last seen in. */
public final class Pair {
    public final String token, spender; public final long height;

    /**
     * Both addresses go through Payment.address, so State keys compare consistently.
     */
    public Pair(String o, String to, long h) {
        token = Payment.address(o); spender = Payment.address(to); height = h;
    }
}
