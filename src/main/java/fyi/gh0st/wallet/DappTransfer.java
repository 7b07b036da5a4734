/*
 * Describes an approved payment from a dapp request: decode turns a plain value transfer or an
 * ERC-20 transfer call into sender, token, recipient and amount, and the constructor guards each
 * result through Payment.check.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;

public final class DappTransfer {
  public final String from;
  public final String token;
  public final String recipient;
  public final String amount;

  public DappTransfer(String from, String token, String recipient, BigInteger value) {
    Payment.check(!from.equals(recipient)
            && !"0x0000000000000000000000000000000000000000".equals(recipient),
        "Choose another nonzero recipient.");
    Payment.check(value.signum() > 0, "The payment must have a positive amount.");
    this.from = from;
    this.token = token;
    this.recipient = recipient;
    amount = value.toString();
  }

  public static DappTransfer decode(DappEnvelope envelope) {
    // Empty call data means a plain ETH payment, so the token is the zero address and the amount
    // is the request's value.
    if ("0x".equals(envelope.data)) {
      return new DappTransfer(envelope.from, "0x0000000000000000000000000000000000000000",
          envelope.target, envelope.value);
    }
    // The selector prefix is compared case-insensitively, so "0xA9059CBB" is accepted too.
    Payment.check(envelope.data.regionMatches(true, 0, "0xa9059cbb", 0, 10),
        "This request is not an ETH or ERC-20 transfer.");
    // The call data must carry exactly two words: the recipient address, then the amount. The
    // contract being called is the token.
    envelope.exactWords(2);
    return new DappTransfer(
        envelope.from,
        envelope.target,
        envelope.address(0),
        envelope.number(1));
  }
}
