package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * data is null for planned payments and actions, and estimatedGas and estimatedFee are null with
 * it. block, timestamp and blockHash pin the review for recheck.
 */
public final class RobinhoodChain$Quote {
    public final WalletAction action;
    public final String from;
    public final String to;
    public final String account;
    public final String data;
    public final String publicKey;
    public final Payment payment;
    public final BigInteger nonce;
    public final BigInteger gasLimit;
    public final BigInteger gasPrice;
    public final BigInteger estimatedGas;
    public final BigInteger estimatedFee;
    public final BigInteger maxFee;
    public final BigInteger payerBalance;
    public final BigInteger block;
    public final BigInteger timestamp;
    public final String blockHash;

    public RobinhoodChain$Quote(String from, String to, String account, String data, String publicKey, Payment payment,
          WalletAction action, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice,
          BigInteger estimatedGas, BigInteger estimatedGasPrice, BigInteger payerBalance,
          OpticalGlass p) {
        this.action = action;
        this.from = from;
        this.to = to;
        this.account = account;
        this.data = data;
        this.publicKey = publicKey;
        this.payment = payment;
        this.nonce = nonce;
        this.gasLimit = gasLimit;
        this.gasPrice = gasPrice;
        this.estimatedGas = estimatedGas;
        // The estimate uses the unpadded price.
        this.estimatedFee = estimatedGas == null ? null : estimatedGas.multiply(estimatedGasPrice);
        // Worst case is limit × padded price, e.g. 6,500,000 × 110 = 715,000,000.
        this.maxFee = gasLimit.multiply(gasPrice);
        this.payerBalance = payerBalance;
        block = (BigInteger) p.rootPos;
        timestamp = (BigInteger) p.hostPos;
        blockHash = (String) p.paint;
    }
}
