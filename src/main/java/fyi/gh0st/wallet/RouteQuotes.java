/*
 * Holds swap quotes gathered at one block, with helpers for the JSON-RPC calls that gather and
 * verify them. Callers fill pools and references, then call rank with a conversion value so that
 * pools are ordered by output minus gas cost. preferred then picks the best pool that a caller's
 * version supports. checkBlock confirms the chain still has the block recorded at construction,
 * and pinned compares a contract's code hash at a block with an expected hash.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONException;

/** Pool and reference quotes taken at one block, ranked by output or net value. */
public final class RouteQuotes {
  public static final int[] FEES = {100, 500, 3000, 10000};
  /**
   * ETH is the 10^18 scale that rank divides gas cost times value by.
   */
  public static final BigInteger ETH = BigInteger.TEN.pow(18),
      SAMPLE = BigInteger.TEN.pow(15);
  /**
   * The Uniswap V2 router whose quotes are shown as references, and its runtime-code hash. The tree
   * names no V2 router on either network, so this is the zero address, which has no code, and an
   * empty hash, which no code matches: pinned() is false and no V2 reference is shown.
   */
  public static final String V2_ROUTER = "0x0000000000000000000000000000000000000000", V2_ROUTER_HASH = "";
  /**
   * These are fixed at construction; checkBlock verifies against blockHash, and rank prices gas
   * with gasPrice.
   */
  public final BigInteger block, gasPrice;
  public final String blockHash;
  public final ArrayList<Pool> pools = new ArrayList<>();
  public final ArrayList<Reference> references = new ArrayList<>();
  /**
   * hasConversion is reset by every rank call and chooses net or out as the sort key.
   */
  public boolean hasConversion, v2Checked;
  public int referenceCount;
  public BigInteger quoteTime;

  public RouteQuotes(BigInteger block, String blockHash, BigInteger gasPrice) {
    this.block = block;
    this.blockHash = blockHash;
    this.gasPrice = gasPrice;
  }

  /**
   * Returns the first pool in current order whose required version is at most available, so after
   * rank it is the best usable pool. If none qualifies it returns the top pool, and null only when
   * pools is empty. Example: wrapped with available 4 skips pools without a hook (they need 5).
   */
  public final Pool preferred(int available, boolean wrapped) {
    for (Pool pool : pools)
      if (available >= pool.requiredVersion(wrapped)) return pool;
    return pools.isEmpty() ? null : pools.get(0);
  }

  public static Object rpc(RobinhoodRpc rpc, String method, Object... params)
      throws IOException, JSONException {
    org.json.JSONArray request = new org.json.JSONArray();
    // Each vararg becomes one element of the params array, in order.
    for (Object param : params) request.put(param);
    return rpc.request(method, request);
  }

  public static BigInteger qty(Object value) {
    // Accepts 0x followed by either 0 or up to 64 hex digits without a leading zero; 0x, 0x00 and
    // 0X1 fail. Example: 0x1a gives 26.
    Payment.check(value instanceof String && ((String) value)
        .matches("0x(?:0|[1-9a-fA-F][0-9a-fA-F]{0,63})"), "Invalid Robinhood quantity.");
    return new BigInteger(((String) value).substring(2), 16);
  }

  public static boolean pinned(RobinhoodRpc rpc, String contract, String hash, String blockRef)
      throws IOException, JSONException {
    // The code is read at blockRef, so the match holds for that block and not for the latest one.
    return hash.equals(ChainCodec.hash((String) rpc(rpc, "eth_getCode", contract, blockRef)));
  }
  public final void checkBlock(RobinhoodRpc rpc, String number) throws IOException, JSONException {
    org.json.JSONObject block = (org.json.JSONObject) rpc(rpc, "eth_getBlockByNumber", number,
        false);
    // The number must match exactly as returned and the hash ignoring case; any other block fails
    // with the compare-again message.
    Payment.check(number.equals(block.getString("number"))
        && blockHash.equalsIgnoreCase(block.getString("hash")),
        "Quote block changed. Compare again.");
  }

  public final void rank(BigInteger value) {
    // A null, zero or negative value turns off net ranking and sets every pool's net to null.
    hasConversion = value != null && value.signum() > 0;
    for (Pool pool : pools) {
      BigInteger gasCost = pool.gas.multiply(gasPrice);
      // Gas cost in wei times value, divided by 10^18 and rounded up, is subtracted from out.
      // Example: gas 100000 at gasPrice 2e9 is 2e14 wei, and with value 3e9 the cost is 600000
      // output units.
      pool.net = hasConversion ? pool.out.subtract(
              gasCost.multiply(value).add(ETH.subtract(BigInteger.ONE)).divide(ETH)) : null;
    }
    pools.sort((a, b) -> {
      // Higher net (or out) comes first, then less gas, then the lower fee.
      int comparison = (hasConversion ? b.net : b.out).compareTo(hasConversion ? a.net : a.out);
      if (comparison != 0) return comparison;
      comparison = a.gas.compareTo(b.gas);
      return comparison != 0 ? comparison : Integer.compare(a.fee, b.fee);
    });
    // References are ranked by raw output only; gas is not considered for them.
    references.sort((a, b) -> b.out.compareTo(a.out));
  }

  public static String v2Data(BigInteger input, String... path) {
    // The four-byte selector is followed by ABI words: the input amount, the offset 64 to the
    // address array (past the two 32-byte head words), its length and each address. A two-token
    // path gives 4 + 5 * 32 bytes.
    StringBuilder data = new StringBuilder("0xd06ca61f").append(ChainCodec.uintWord(input))
        .append(ChainCodec.uintWord(BigInteger.valueOf(64)))
        .append(ChainCodec.uintWord(BigInteger.valueOf(path.length)));
    for (String token : path) data.append(ChainCodec.addrWord(token));
    return data.toString();
  }

  /** One quoted pool: fee tier, tick spacing and optional hook, with its output and gas. */
  public static final class Pool {
    public final int fee, spacing;
    public final String hook;
    public final BigInteger out, gas;
    /**
     * Null until rank runs, and null again after a rank without a conversion value.
     */
    public BigInteger net;

    /**
     * For pools with no hook and a spacing of 0.
     */
    public Pool(int fee, BigInteger out, BigInteger gas) {
      this(fee, 0, null, out, gas);
    }

    public Pool(int fee, int spacing, String hook, BigInteger out, BigInteger gas) {
      this.fee = fee;
      this.spacing = spacing;
      this.hook = hook;
      this.out = out;
      this.gas = gas;
    }

    public final int requiredVersion(boolean wrapped) {
      // Wrapped routes need version 5 without a hook and 4 with one; unwrapped routes need 2.
      return wrapped ? (hook == null ? 5 : 4) : 2;
    }
  }

  public static final class Reference {
      public final boolean viaWeth;
      public final BigInteger out;

      public Reference(boolean viaWeth, BigInteger out) {
        this.viaWeth = viaWeth;
        this.out = out;
      }
  }
}
