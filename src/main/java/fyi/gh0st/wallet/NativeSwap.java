/*
 * Builds Uniswap v4 call data as hex strings: a single-pool quote call whose pool key has address
 * zero as its first currency, and the ABI encoding of a list of byte strings. Each constant is
 * picked by Payload.choose.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;

/** Uniswap v4 quote and input encoding. */
public abstract class NativeSwap {
  public static final String QUOTER =
      Payload.choose(
          "0x8dc178efb8111bb0973dd9d722ebeff267c98f94",
          "0x17ac22f2953ea9ee3b05ba9f2d496438ba09dfab");
  public static final String QUOTER_HASH =
      Payload.choose(
          "0xd707b1da8cb165e5ea35a3b4450d971eb562ec171e23492aa117036b78a868f6",
          "0x6ea0b89e6ad804a982d971baa5dfbeaad9ecc5ecd5f45371bb88180111eccc5b");
  public static final String ROUTER_HASH =
      Payload.choose(
          "0x76b92a5bba2dd32019a64eb421f1750e78c6ba044dbfa6840b722eb5ac63d296",
          "0x70c9ea2b275087aea3d57ae48e2d30e272a07ff5b6c7974bd47c21478b37face");

  /**
   * Encodes an ABI bytes[]: a count word, one offset word per item, then each item's blob. Offsets
   * count bytes from just after the count word, so the first offset is items × 32. With two items
   * it is 64, and a 64-byte first blob makes the second 128.
   */
  public static String inputs(String... encoded) {
    int offset = encoded.length * 32;
    StringBuilder offsets = new StringBuilder(WebsiteRoute.word(encoded.length));
    StringBuilder payload = new StringBuilder();
    for (String item : encoded) {
      offsets.append(WebsiteRoute.word(offset));
      String blob = blob(item);
      payload.append(blob);
      offset += blob.length() / 2;
    }
    return offsets.append(payload).toString();
  }

  public static String key(int fee, int tickSpacing, String token, String hooks) {
    // Pool key with address(0) as the first currency.
    return ChainCodec.addrWord("0x0000000000000000000000000000000000000000")
        + ChainCodec.addrWord(token)
        + WebsiteRoute.word(fee)
        + WebsiteRoute.word(tickSpacing)
        + ChainCodec.addrWord(hooks);
  }

  public static String quoteV4(
      String token, boolean zeroForOne, int fee, int tickSpacing, String hooks, BigInteger amount) {
    // word(32) points to the tuple, and word(256) is the hookData offset inside it, past eight
    // head words: five key words, zeroForOne, amount and the offset itself. word(0) gives hookData
    // zero length.
    return ChainCodec.selector(
        "quoteExactInputSingle(((address,address,uint24,int24,address),bool,uint128,bytes))")
        + WebsiteRoute.word(32)
        + key(fee, tickSpacing, token, hooks)
        + WebsiteRoute.word(zeroForOne ? 1 : 0)
        + ChainCodec.uintWord(amount)
        + WebsiteRoute.word(256)
        + WebsiteRoute.word(0);
  }

  /**
   * Callers pass hex without the 0x prefix, and it is added here.
   */
  public static String blob(String value) {
    return WebsiteRoute.blob("0x" + value);
  }
}
