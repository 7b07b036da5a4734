package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * Account state from one head: decoded keys, the nonce and the head's hostPos.
 */
public final class RobinhoodChain$Attestation {
    public final int version;
    public final String secondPublicKey;
    public final BigInteger threshold, nonce, timestamp;

    public RobinhoodChain$Attestation(ChainCodec$Keys keys, BigInteger nonce, OpticalGlass p) {
        version = keys.version;
        secondPublicKey = keys.second;
        threshold = RobinhoodChain.integerWord(keys.threshold);
        this.nonce = nonce;
        timestamp = (BigInteger) p.hostPos;
    }
}
