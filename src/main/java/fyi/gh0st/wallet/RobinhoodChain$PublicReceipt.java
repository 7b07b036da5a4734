package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * state is unseen, pending, confirmed or reverted. block and fee stay null, and confirmations
 * zero, until a receipt exists.
 */
public final class RobinhoodChain$PublicReceipt {
    public final String state;
    public final String from;
    public final String to;
    public final BigInteger value;
    public final BigInteger block;
    public final BigInteger fee;
    public final BigInteger confirmations;

    public RobinhoodChain$PublicReceipt(String state, String from, String to, BigInteger value, BigInteger block,
            BigInteger fee, BigInteger confirmations) {
        this.state = state;
        this.from = from;
        this.to = to;
        this.value = value;
        this.block = block;
        this.fee = fee;
        this.confirmations = confirmations;
    }
}
