package fyi.gh0st.wallet;

import java.math.BigInteger;

/** One quoted pool: fee tier, tick spacing and optional hook, with its output and gas. */
public final class RouteQuotes$Pool {
  public final int fee, spacing;
  public final String hook;
  public final BigInteger out, gas;
  public BigInteger net;

  /**
   * No tick spacing (0) and no hook.
   */
  public RouteQuotes$Pool(int fee, BigInteger out, BigInteger gas) {
    this(fee, 0, null, out, gas);
  }

  public RouteQuotes$Pool(int fee, int spacing, String hook, BigInteger out, BigInteger gas) {
    this.fee = fee;
    this.spacing = spacing;
    this.hook = hook;
    this.out = out;
    this.gas = gas;
  }

  /**
   * Unwrapped needs 2; wrapped needs 5 without a hook and 4 with one. preferred compares this with
   * the available version.
   */
  public final int requiredVersion(boolean wrapped) {
    return wrapped ? (hook == null ? 5 : 4) : 2;
  }
}
