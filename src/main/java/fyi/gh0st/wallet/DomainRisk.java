/*
 * Screens the host of a web origin against a sorted table of truncated SHA-256 hashes. check walks
 * from the full host up through each parent domain, for example a.b.example.com, then
 * b.example.com, example.com and com. It binary-searches each name's hash and acts on the entry's
 * flag byte. A block flag wins at once and a stop flag ends the walk. Report flags collect into a
 * warning, and a punycode label gives a milder warning. reject separates the refusing codes from
 * warnings, and explain gives the user text for each code.
 */
package fyi.gh0st.wallet;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class DomainRisk {
  static final int BLOCKED = 1;
  static final int REPORTED = 2;
  static final int INTERNATIONALIZED = 3;
  static final int CLEAR = 4;
  static final int MALFORMED = 5;

  private static final int MAGIC = 0x47504431;
  private static final int HASH_BYTES = 16;
  private static final int BLOCK_FLAG = 1;
  private static final int REPORT_FLAG = 2;
  // Ends the walk up through the parent domains.
  private static final int STOP_FLAG = 4;
  // Layout: a 16-byte header (magic, date, count), then sorted entries of a
  // 16-byte SHA-256 prefix followed by one flag byte.
  public final ByteBuffer table;
  public final int count;
  public final long asOf;

  public DomainRisk(MappedByteBuffer data) {
    ByteBuffer index = data.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
    table = index;
    if (index.remaining() < 16 || index.getInt(0) != MAGIC) {
      throw new IllegalArgumentException("Invalid domain index");
    }
    asOf = index.getLong(4);
    count = index.getInt(12);
    // Each entry takes 17 bytes after the 16-byte header, so count 3 needs a limit of exactly 67.
    // The long arithmetic keeps a huge count from overflowing.
    if (count <= 0 || asOf <= 0 || 16L + count * 17L != index.limit()) {
      throw new IllegalArgumentException("Incomplete domain index");
    }
  }

  /**
   * Skips all header checks. The array must still start with a 16-byte header, because lookups
   * begin at offset 16.
   */
  public DomainRisk(int count, long asOf, byte[] table) {
    this.asOf = asOf;
    this.count = count;
    this.table = ByteBuffer.wrap(table);
  }

  public int check(String origin) {
    final String host;
    try {
      // A URI with no host, such as "about:blank", makes getHost null, and the resulting exception
      // is reported as MALFORMED.
      host = new URI(origin).getHost().toLowerCase(Locale.ROOT);
    } catch (Exception exception) {
      return MALFORMED;
    }
    // Only ASCII letters, digits and hyphens in two or more labels are accepted, so raw Unicode
    // hosts are malformed, while punycode passes.
    if (!host.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)+")) return MALFORMED;

    String name = host;
    boolean reported = false;
    while (true) {
      byte[] digest;
      try {
        digest = MessageDigest.getInstance("SHA-256")
            .digest(name.getBytes(StandardCharsets.US_ASCII));
      } catch (NoSuchAlgorithmException exception) {
        throw new IllegalStateException(exception);
      }

      ByteBuffer index = table;
      int flags = 0;
      int low = 0;
      int high = count - 1;
      // Compares the first 16 digest bytes as unsigned values, in the same order as the table. A
      // name that is not found leaves flags at 0.
      while (low <= high) {
        int middle = (low + high) >>> 1;
        int offset = 16 + middle * (HASH_BYTES + 1);
        int order = 0;
        for (int i = 0; i < HASH_BYTES && order == 0; i++) {
          int left = index.get(offset + i) & 255;
          int right = digest[i] & 255;
          order = left - right;
        }
        if (order == 0) {
          flags = index.get(offset + HASH_BYTES) & 255;
          break;
        }
        if (order < 0) low = middle + 1;
        else high = middle - 1;
      }

      // A stop flag is checked before the block flag on the same entry. It ends the walk but keeps
      // any report already seen lower down.
      if ((flags & STOP_FLAG) != 0) break;
      if ((flags & BLOCK_FLAG) != 0) return BLOCKED;
      reported |= (flags & REPORT_FLAG) != 0;

      int dot = name.indexOf('.');
      if (dot < 0) break;
      name = name.substring(dot + 1);
    }
    if (reported) return REPORTED;
    // The punycode check runs only when nothing was reported, so REPORTED outranks
    // INTERNATIONALIZED.
    return host.startsWith("xn--") || host.contains(".xn--") ? INTERNATIONALIZED : CLEAR;
  }

  /**
   * REPORTED, INTERNATIONALIZED and CLEAR are allowed through, and only their explanation text
   * differs.
   */
  public static boolean reject(int risk) {
    return risk == BLOCKED || risk == MALFORMED;
  }

  public static String explain(int risk) {
    switch (risk) {
      case BLOCKED:
        return "This site appears on the curated PhishDestroy phishing list."
            + " Wallet access is blocked.";
      case REPORTED:
        return "Community sources have reported this domain. It may impersonate"
            + " another site. Check the full address before granting access.";
      case INTERNATIONALIZED:
        return "This address contains an internationalized domain name."
            + " Look-alike characters can disguise another site.";
      case CLEAR:
        return "No match in the installed phishing lists. New or unreported scams"
            + " can still appear.";
      default:
        return "The wallet could not screen this origin. Connection and signing"
            + " are unavailable.";
    }
  }
}
