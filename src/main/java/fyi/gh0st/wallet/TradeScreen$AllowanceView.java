package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * Allowance snapshot for one account, token and spender. current is the on-chain allowance and
 * balance is the token balance.
 */
public final class TradeScreen$AllowanceView {
    public final String account;
    public final BigInteger balance;
    public final BigInteger current;
    public final int decimals;
    public final String spender;
    public final String symbol;
    public final String token;

    public TradeScreen$AllowanceView(String account, String token, String spender, String symbol, int decimals, BigInteger current, BigInteger balance) {
        this.account = account;
        this.token = token;
        this.spender = spender;
        this.symbol = symbol;
        this.decimals = decimals;
        this.current = current;
        this.balance = balance;
    }
}
