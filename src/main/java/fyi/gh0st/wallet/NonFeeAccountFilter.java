/*
 * Accepts a RobinhoodChain.HomeAccount only when it is not a fee account and its version is above
 * zero.
 */
package fyi.gh0st.wallet;

import java.util.function.Predicate;

public final class NonFeeAccountFilter implements Predicate {
  @Override public final boolean test(final Object publicAccount) {
    // Any other argument type makes this cast throw ClassCastException.
    final RobinhoodChain.HomeAccount account = (RobinhoodChain.HomeAccount) publicAccount;
    return !account.fee && account.version > 0;
  }
}
