/*
 * Converts key bytes to and from recovery words taken from RecoveryWordlist.ENGLISH. Each word
 * carries eleven bits, and each group of words ends in SHA-256 checksum bits. legacyWords turns
 * the first 48 bytes of a 64-byte key into two 18-word groups. decode accepts those 36 words and
 * returns 48 bytes, or a single 24-word group and returns 32 bytes. fromSeeds takes 48 bytes laid
 * out as the first 48 of its own 64-byte output and recomputes the root. Temporary copies are
 * zeroed in finally blocks, while returned arrays belong to the caller.
 */
package fyi.gh0st.wallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Encodes and decodes GH0ST recovery words. */
public abstract class RecoveryWords {
  public static final byte[] DOMAIN = "GH0ST / Robinhood 4663 / SLH-DSA-SHA2-128s / words v1\0"
      .getBytes(StandardCharsets.US_ASCII);

  /** Encodes the first 48 bytes of the device key as two 18-word groups. */
  public static String legacyWords(byte[] devKey) throws NoSuchAlgorithmException {
    // Only bytes 0 to 47 are encoded; the last 16 of the 64 bytes are not part of the words.
    Payment.check(devKey.length == 64, "Invalid device key");
    byte[] lower = Arrays.copyOfRange(devKey, 0, 24);
    byte[] upper = Arrays.copyOfRange(devKey, 24, 48);
    try {
      // Each 24-byte half is 192 data bits plus 6 checksum bits, which is exactly 18 words, so the
      // result has 36 words.
      return encodeGroup(lower) + ' ' + encodeGroup(upper);
    } finally {
      // The copies are cleared even when encoding throws.
      Arrays.fill(lower, (byte) 0);
      Arrays.fill(upper, (byte) 0);
    }
  }

  public static String encodeGroup(byte[] part) throws NoSuchAlgorithmException {
    // The checksum is one bit for every four bytes, so 24 bytes give 198 bits (18 words) and 32
    // bytes give 264 bits (24 words); the length must make the total a multiple of 11.
    int bits = part.length * 8 + part.length / 4, shift, index;
    byte[] frame = Arrays.copyOf(part, part.length + 1);
    try {
      // The extra frame byte holds the first digest byte, and only its top part.length / 4 bits
      // fall inside the bit count.
      frame[part.length] = MessageDigest.getInstance("SHA-256").digest(part)[0];
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < bits; i += 11) {
        // Reads 11 bits most significant first, across byte boundaries, giving an index from 0 to
        // 2047.
        for (index = 0, shift = i; shift < i + 11; shift++)
          index = (index << 1) | ((frame[shift / 8] >>> (7 - shift % 8)) & 1);
        if (i > 0) text.append(' ');
        text.append(RecoveryWordlist.ENGLISH[index]);
      }
      return text.toString();
    } finally {
      Arrays.fill(frame, (byte) 0);
    }
  }

  /** Validates 24 or 36 recovery words and returns the key bytes they encode. */
  public static byte[] decode(String phrase) throws NoSuchAlgorithmException {
    // A null phrase or one longer than 640 characters is rejected before it is split.
    Payment.check(phrase != null && phrase.length() <= 640,
        "Enter the recovery words from your GH0ST wallet.");
    // Case and extra whitespace are ignored; an empty phrase splits into one empty word and then
    // fails the count check.
    String[] words = phrase.trim().toLowerCase(Locale.ROOT).split("\\s+");
    if (words.length == 24) return decodeGroup(words, 0, 24);
    Payment.check(words.length == 36,
        "Enter all 24 or 36 GH0ST recovery words in their original order.");
    // Each 18-word group decodes to 24 bytes, and each checksum is checked on its own.
    byte[] lower = decodeGroup(words, 0, 18), upper = null, key = null;
    try {
      upper = decodeGroup(words, 18, 18);
      // copyOf pads the array to 48 bytes, and the upper group then fills bytes 24 to 47.
      key = Arrays.copyOf(lower, 48);
      System.arraycopy(upper, 0, key, 24, 24);
      return key;
    } finally {
      // lower is cleared even when the second group fails to decode.
      if (upper != null) Arrays.fill(upper, (byte) 0);
      Arrays.fill(lower, (byte) 0);
    }
  }

  public static byte[] decodeGroup(String[] words, int offset, int count)
      throws NoSuchAlgorithmException {
    // 24 words give 32 key bytes and 18 words give 24; the frame has one extra byte for the
    // checksum bits.
    int bytes = count * 4 / 3, bits, bit = 0;
    byte[] frame = new byte[bytes + 1], key = null;
    try {
      for (int i = offset; i < offset + count; i++) {
        // Binary search needs the wordlist sorted, and an unknown word gives a negative result.
        int spelled = Arrays.binarySearch(RecoveryWordlist.ENGLISH, words[i]);
        // The word number counts from the start of the whole phrase, because i includes offset.
        Payment.check(spelled >= 0, "Check the spelling of recovery word " + (i + 1) + ".");
        for (bits = 10; bits >= 0; bits--, bit++)
          frame[bit / 8] |= ((spelled >>> bits) & 1) << (7 - bit % 8);
      }
      key = Arrays.copyOf(frame, bytes);
      // With 24 words, 264 bits fill 33 bytes, the shift is 0 and the whole last byte is compared;
      // with 18 words, 198 bits leave 2 low bits unused, so the shift is 2.
      bits = 8 - bytes / 4;
      // The top bytes / 4 bits of the SHA-256 digest are the checksum.
      Payment.check(((MessageDigest.getInstance("SHA-256").digest(key)[0] ^ frame[bytes]) & 0xff)
          >>> bits == 0, "The words do not match their checksum. Check the spelling and order.");
      return key;
    } catch (Throwable e) {
      if (key != null) Arrays.fill(key, (byte) 0);
      throw e;
    } finally {
      Arrays.fill(frame, (byte) 0);
    }
  }

  /** Rebuilds the encoded SLH-DSA-SHA2-128s private key from its secret seed, PRF key and public seed. */
  public static byte[] fromSeeds(byte[] seeds) {
    // The input is 48 bytes: 16 each of secret seed, PRF key and public seed.
    byte[] sk = Arrays.copyOfRange(seeds, 0, 16),
           prf = Arrays.copyOfRange(seeds, 16, 32),
           pk = Arrays.copyOfRange(seeds, 32, 48);
    try {
      org.bouncycastle.crypto.generators.SLHDSAKeyPairGenerator generator =
          new org.bouncycastle.crypto.generators.SLHDSAKeyPairGenerator();
      // KeyMaterial.rng is used when set, otherwise the registrar's default SecureRandom; the key
      // itself comes from the seeds passed below.
      generator.init(new org.bouncycastle.crypto.params.SLHDSAKeyGenerationParameters(
          KeyMaterial.rng == null
              ? org.bouncycastle.crypto.CryptoServicesRegistrar.getSecureRandom()
              : KeyMaterial.rng, org.bouncycastle.crypto.params.SLHDSAParameters.sha2_128s));
      org.bouncycastle.crypto.params.SLHDSAPrivateKeyParameters key =
          (org.bouncycastle.crypto.params.SLHDSAPrivateKeyParameters)
              generator.internalGenerateKeyPair(sk, prf, pk).getPrivate();
      // The result is 64 bytes: the three seeds followed by the recomputed 16-byte root.
      return org.bouncycastle.util.Arrays.concatenate(new byte[][] {
          key.getSeed(), key.getPrf(), key.getPublicSeed(), key.getRoot()});
    } finally {
      // Only the local copies are cleared; the caller's seeds array is left unchanged.
      Arrays.fill(sk, (byte) 0);
      Arrays.fill(prf, (byte) 0);
      Arrays.fill(pk, (byte) 0);
    }
  }
}
