package fyi.gh0st.wallet;

import java.io.IOException;

/** A simulated contract call reverted; keeps the revert data when it is well-formed hex. */
public final class RobinhoodRpc$CallReverted extends IOException {
  public final String data;

  public RobinhoodRpc$CallReverted(String data) {
    super("The simulated contract call reverted on Robinhood.");
    // Keeps only even-length 0x hex of at most 0x802 chars (1024 bytes); anything else becomes
    // null. data must not be null.
    this.data = data.length() > 0x802 || !data.matches("0x(?:[0-9a-fA-F]{2})*")
        ? null : data;
  }
}
