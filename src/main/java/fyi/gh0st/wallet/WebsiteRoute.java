/*
 * Validates calldata for two accepted router addresses, wraps it in an inspectWebsite call, and
 * decodes the five-word result into swap terms. checked limits the router call to two selectors,
 * whole bytes and a size cap. inspect then encodes that calldata as a dynamic bytes argument.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.Locale;

/** Checks Universal Router calldata and decodes the swap terms returned by the account. */
public final class WebsiteRoute {
    public static final String EXEC = ChainCodec.selector(
            "executeWebsiteSwap((address,address,address,uint256,uint256,bytes32,uint256,uint256),bytes,bytes)");
    /** The Universal Router that in-app native swaps call. */
    public static final String CURRENT = "0x8876789976decbfcbbbe364623c63652db8c0904";
    public final String input, output;
    public final BigInteger amount, minimum, deadline;

    /**
     * Case-insensitive, so mixed-case forms of either address also match.
     */
    public static boolean router(String value) {
        return "0x8876789976decbfcbbbe364623c63652db8c0904".equalsIgnoreCase(value)
                || "0x204faca1764b154221e35c0d20abb3c525710498".equalsIgnoreCase(value);
    }
    public static boolean selector(String calldata) {
        return calldata.regionMatches(true, 0, "0x3593564c", 0, 10)
                || calldata.regionMatches(true, 0, "0x24856bc3", 0, 10);
    }
    public static String checked(String calldata) {
        // The 32770-character cap is 0x plus 32768 hex digits, or 16384 bytes; an even total
        // length keeps whole bytes after the 0x.
        Payment.check(calldata != null && calldata.length() <= 32770 && (calldata.length() & 1) == 0
                && selector(calldata) && calldata.matches("0x[0-9a-fA-F]+"),
                "Unsupported Universal Router call.");
        return calldata.toLowerCase(Locale.ROOT);
    }
    public static String word(int value) { return ChainCodec.uintWord(BigInteger.valueOf(value)); }
    public static String blob(String hex) {
        // Length word, then the bytes, then zero padding to a 32-byte boundary; 10 bytes get 22
        // padding bytes and 32 bytes get none.
        int bytes = (hex.length() - 2) / 2;
        return word(bytes) + hex.substring(2) + ChainCodec.ZERO_WORD.substring(
                0, ((32 - bytes % 32) % 32) * 2);
    }
    /** Builds the inspectWebsite call for the account, value and checked router calldata. */
    public static String inspect(String account, BigInteger value, String calldata) {
        // Offset 96 points past the three head words (account, value, offset) to where the
        // length-prefixed calldata starts.
        return ChainCodec.selector("inspectWebsite(address,uint256,bytes)") + ChainCodec.addrWord(account)
                + ChainCodec.uintWord(value) + word(96) + blob(checked(calldata));
    }
    public WebsiteRoute(String quote) {
        // Exactly 320 hex digits: five 32-byte words for input, output, amount, minimum and
        // deadline.
        Payment.check(quote.matches("0x[0-9a-fA-F]{320}"), "The account returned invalid swap terms.");
        String[] word = new String[5];
        for (int i = 0; i < word.length; i++) word[i] = quote.substring(2 + i * 64, 66 + i * 64);
        // Address words must start with 12 zero bytes, and the last 40 hex digits form the
        // address.
        Payment.check(word[0].startsWith(ChainCodec.ZERO_WORD.substring(0, 24))
                && word[1].startsWith(ChainCodec.ZERO_WORD.substring(0, 24)), "Invalid swap token.");
        input = Payment.address("0x" + word[0].substring(24));
        output = Payment.address("0x" + word[1].substring(24));
        amount = new BigInteger(word[2], 16);
        minimum = new BigInteger(word[3], 16);
        deadline = new BigInteger(word[4], 16);
        Payment.check(!input.equals(output) && amount.signum() > 0 && minimum.signum() > 0,
                "A positive input and output minimum are required.");
    }
}
