/*
 * Holds one approval pair's allowance limit and balance with token symbol and decimals, and
 * formats raw integer amounts as decimal token strings.
 */
package fyi.gh0st.wallet;

/** Allowance limit, balance and token metadata for one approval pair. */
public final class Grant {
    public final AllowanceDiscovery.Pair pair; public final String symbol; public final int decimals;
    public final java.math.BigInteger limit; public final java.math.BigInteger balance;
    public Grant(AllowanceDiscovery.Pair pair, String symbol, int decimals, java.math.BigInteger limit, java.math.BigInteger balance) {
        this.pair = pair; this.symbol = symbol; this.decimals = decimals; this.limit = limit; this.balance = balance;
    }
    /**
     * Scales v by ten to the minus decimals. For example, v = 1500000 with decimals 6 gives "1.5
     * symbol", and zero prints as "0 symbol". Negative decimals skip scaling.
     */
    public final String amount(java.math.BigInteger v) {
        if (decimals < 0) return v + " base units";
        java.math.BigDecimal d = new java.math.BigDecimal(v, decimals);
        return (d.signum() == 0 ? new java.math.BigDecimal(java.math.BigInteger.ZERO, 0)
                : d.stripTrailingZeros()).toPlainString() + " " + symbol;
    }
}
