package fyi.gh0st.wallet;

import java.math.BigInteger;

/**
 * One reference output; rank sorts these by out, highest first.
 */
public final class RouteQuotes$Reference {
    public final boolean viaWeth;
    public final BigInteger out;

    public RouteQuotes$Reference(boolean viaWeth, BigInteger out) {
      this.viaWeth = viaWeth;
      this.out = out;
    }
  }
