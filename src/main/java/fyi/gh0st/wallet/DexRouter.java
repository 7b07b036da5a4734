/*
 * Checks a Uniswap v3 exact-input route, encodes the quote call data for it and decodes the
 * four-word hex result. quoteData does no validation of its own, so requireRoute has to run first
 * to keep bad tokens, amounts or fees out of the encoding. decodeV3 then turns the returned hex
 * into the output amount and the fourth word. Each address and hash constant is one of two values
 * picked by Payload.choose.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;

/** Uniswap v3 route checks, quote encoding and quote decoding. */
public abstract class DexRouter {
  public static final String ROUTER =
      Payload.choose(
          "0xcaf681a66d020601342297493863e78c959e5cb2",
          "0x16aa117900011d9489958416f0e3f0e58f4121cb");
  public static final String ROUTER_HASH =
      Payload.choose(
          "0x6f36c378e272c6324c48f045182bcb54bd8ad654cf9ebd42e8893d52c4cb25dc",
          "0x6ec798e80f3a19de650826338677604e54d6664f44a33b53a20b22b1939f402e");
  public static final String QUOTER =
      Payload.choose(
          "0x33e885ed0ec9bf04ecfb19341582aadcb4c8a9e7",
          "0x34f83ff3a0fa70652794d7da7af91a3f7fb68d55");
  public static final String QUOTER_HASH =
      Payload.choose(
          "0x3db0868d945e9304c9bc6a8b2181948109ea617647142f3c4083e14393496a28",
          "0x06148f47d0f41a68d3bc970030a7150e5d608cfbc28d372440a2e41ce543d92b");
  public static final String WETH =
      Payload.choose(
          "0x0bd7d308f8e1639fab988df18a8011f41eacad73",
          "0x2ba1a8e1be2b4e75fb6f95f84ca71cac8ff79e2b");
  public static final String USDG =
      Payload.choose(
          "0x5fc5360d0400a0fd4f2af552add042d716f1d168",
          "0x55bc6d64db4bd9b9acc20f7e94098c41f50e2522");

  /**
   * Each failed condition is raised through Payment.check with its own message, and input must be
   * non-null because equals is called on it.
   */
  public static void requireRoute(String input, String output, BigInteger amount, int fee) {
    Payment.check(
        !input.equals(output)
            && !"0x0000000000000000000000000000000000000000".equals(input)
            && !"0x0000000000000000000000000000000000000000".equals(output),
        "Choose two different ERC-20 tokens. Use WETH for wrapped Ether.");
    // A bit length of at most 255 keeps the amount below 2^255: 2^255 - 1 passes with 255 bits,
    // while 2^255 has 256 bits and is rejected.
    Payment.check(
        amount != null && amount.signum() > 0 && amount.bitLength() <= 255,
        "Enter a positive exact input below 2^255 base units.");
    Payment.check(
        fee == 100 || fee == 500 || fee == 3000 || fee == 10000,
        "Supported Uniswap fees are 0.01%, 0.05%, 0.30% and 1%.");
  }

  public static String quoteData(String input, String output, BigInteger amount, int fee) {
    // Selector, then input token, output token, amount, fee and a zero final word.
    return "0xc6a5026a"
        + ChainCodec.addrWord(input)
        + ChainCodec.addrWord(output)
        + ChainCodec.uintWord(amount)
        + ChainCodec.uintWord(BigInteger.valueOf(fee))
        + ChainCodec.ZERO_WORD;
  }

  /**
   * Accepts only "0x" plus exactly 256 hex digits, which is four 64-digit words. Radix-16 parsing
   * of plain digits never gives a negative value.
   */
  public static BigInteger[] decodeV3(String result) {
    Payment.check(
        result != null && result.length() == 258 && result.matches("0x[0-9a-fA-F]{256}"),
        "Robinhood returned no valid quote for this pair and fee.");
    // The four words start at characters 2, 66, 130 and 194.
    BigInteger output = new BigInteger(result.substring(2, 66), 16);
    BigInteger sqrtPriceAfter = new BigInteger(result.substring(66, 130), 16);
    BigInteger ticksCrossed = new BigInteger(result.substring(130, 194), 16);
    BigInteger gasEstimate = new BigInteger(result.substring(194), 16);
    // All four words must be in range; only the first and last are returned.
    Payment.check(
        output.signum() > 0
            && sqrtPriceAfter.signum() > 0
            && sqrtPriceAfter.bitLength() <= 160
            && ticksCrossed.bitLength() <= 32
            && gasEstimate.signum() > 0,
        "Robinhood returned an unusable pool quote.");
    return new BigInteger[] {output, gasEstimate};
  }
}
