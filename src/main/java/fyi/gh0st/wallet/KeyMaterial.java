/*
 * Holds a shared SecureRandom and returns the second 32-byte half of a 64-byte signing key as its
 * public part.
 */
package fyi.gh0st.wallet;

import java.security.SecureRandom;
import java.util.Arrays;

public abstract class KeyMaterial {
  public static final SecureRandom rng = new SecureRandom();

  public static byte[] publicPart(byte[] signingKey) {
    Payment.check(signingKey.length == 64, "Invalid signing key");
    return Arrays.copyOfRange(signingKey, 32, 64);
  }
}
