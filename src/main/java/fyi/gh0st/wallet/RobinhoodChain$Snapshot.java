package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * tokenDecimals is -1 when unknown. Token fields are null for native assets or when reads fail.
 */
public final class RobinhoodChain$Snapshot {
    public final BigInteger block, gasPrice, accountBalance, payerBalance, tokenBalance;
    public final String tokenSymbol;
    public final int tokenDecimals;

    public RobinhoodChain$Snapshot(OpticalGlass p, BigInteger fee, BigInteger account, BigInteger payer,
             BigInteger token, String symbol, int decimals) {
        block = (BigInteger) p.rootPos;
        gasPrice = fee;
        accountBalance = account;
        payerBalance = payer;
        tokenBalance = token;
        tokenSymbol = symbol;
        tokenDecimals = decimals;
    }
}
