package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * Version 0 marks the fee wallet or a failed account. A null balance means it was not read.
 */
public final class RobinhoodChain$HomeAccount {
    public final String address;
    public final int version;
    public final boolean fee;
    public final BigInteger balance;

    public RobinhoodChain$HomeAccount(String address, int version, boolean fee, BigInteger balance) {
        this.address = address;
        this.version = version;
        this.fee = fee;
        this.balance = balance;
    }
}
