/*
 * Validates scanned text and sorts it into a bare address, a swap request, an EIP-681 payment on
 * chain 4663, a WalletConnect pairing or an HTTPS website. parse tries these forms in a fixed
 * order and rejects anything else with a message meant for display. The helpers recipient, query
 * and units check addresses, query strings and integer amounts. Only ADDRESS and TOKEN results
 * fill the parsed fields; every result keeps the raw input in value.
 */
package fyi.gh0st.wallet;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScanPayload {
    public static final int ADDRESS = 1, TOKEN = 2, SWAP = 3, WC = 4, WEB = 5;
    public final int kind;
    public final String address, token, amount, value;
    public ScanPayload(int kind, String address, String token, String amount,
                        String value) {
        this.kind = kind; this.address = address; this.token = token;
        this.amount = amount; this.value = value;
    }
    /**
     * Groups: 1 address, 2 chain id, 3 optional function name, 4 optional query up to any
     * fragment; the scheme and pay- prefix match case-insensitively.
     */
    public static final Pattern TARGET = Pattern.compile(
            "(?i:ethereum:)(?i:pay-)?(0x[0-9a-fA-F]{40})@([0-9]+)" +
            "(?:/([A-Za-z0-9_]+))?(?:\\?([^#]*))?");
    /**
     * Groups a 64-hex topic, with the version fixed at 2 and a required non-empty query.
     */
    public static final Pattern PAIR = Pattern.compile(
            "wc:([0-9a-fA-F]{64})@2\\?([^#]+)");

    public static ScanPayload parse(String input) {
        // Input must be 1 to 4096 characters.
        Payment.check(input != null && input.length() > 0 && input.length() <= 4096,
                "Unsupported QR content.");
        // Rejects spaces, control characters and DEL, while characters above 0x7F pass.
        for (int i = 0; i < input.length(); i++)
            Payment.check(input.charAt(i) > 0x20 && input.charAt(i) != 0x7F,
                    "Invalid QR text.");
        if (input.matches("0x[0-9a-fA-F]{40}"))
            return new ScanPayload(ADDRESS, recipient(input), null, null, input);
        if (input.startsWith("gh0st-swap:")) {
            // The -1 limit keeps trailing empty fields, so the count of 8 is exact; the fields are
            // prefix:1:4663:from:to:amount:tolerance:recipient.
            String[] p = input.split(":", -1);
            Payment.check(p.length == 8 && "1".equals(p[1]) && "4663".equals(p[2]),
                    "Unsupported swap network or format.");
            String from = Payment.address(p[3]), to = Payment.address(p[4]);
            // The amount is a decimal without leading zeros and greater than zero; "0.0" matches
            // the pattern but fails signum.
            Payment.check(!from.equals(to) && p[5].length() <= 160 &&
                    p[5].matches("(0|[1-9][0-9]*)(\\.[0-9]+)?") &&
                    new BigDecimal(p[5]).signum() > 0, "Invalid swap amount or pair.");
            // Tolerance is a whole number from 0 to 9999 without leading zeros.
            Payment.check(p[6].matches("0|[1-9][0-9]{0,3}"), "Invalid swap tolerance.");
            // A "-" means no recipient; otherwise it must be a non-zero address, and only the raw
            // text is kept.
            if (!"-".equals(p[7])) recipient(p[7]);
            return new ScanPayload(SWAP, null, null, null, input);
        }
        Matcher request = TARGET.matcher(input);
        if (request.matches()) {
            // The chain id is compared as text, so "04663" is rejected.
            Payment.check("4663".equals(request.group(2)),
                    "Use a Robinhood mainnet payment request (chain 4663).");
            String target = recipient(request.group(1));
            String function = request.group(3);
            java.util.HashMap<String, String> params = query(request.group(4));
            // With no function, an empty query is a plain address and a lone "value" gives TOKEN
            // with a null token.
            if (function == null) {
                if (params.isEmpty())
                    return new ScanPayload(ADDRESS, target, null, null, input);
                Payment.check(params.size() == 1 && params.containsKey("value"),
                        "Unsupported payment parameters.");
                return new ScanPayload(TOKEN, target, null, units(params.get("value")),
                        input);
            }
            // For a transfer, the address in the URI becomes the token and the address parameter
            // becomes the recipient.
            Payment.check("transfer".equals(function) && params.size() == 2 &&
                    params.containsKey("address") && params.containsKey("uint256"),
                    "Only an exact ERC-20 transfer is supported.");
            return new ScanPayload(TOKEN, recipient(params.get("address")),
                    target, units(params.get("uint256")), input);
        }
        Matcher connect = PAIR.matcher(input);
        if (connect.matches()) {
            java.util.HashMap<String, String> params = query(connect.group(2));
            // Needs relay-protocol irn and a 64-hex symKey; other parameters are allowed.
            Payment.check("irn".equals(params.get("relay-protocol")) &&
                    params.containsKey("symKey") &&
                    params.get("symKey").matches("[0-9a-fA-F]{64}"),
                    "Invalid WalletConnect pairing.");
            return new ScanPayload(WC, null, null, null, input);
        }
        if (!input.startsWith("https://"))
            throw new IllegalArgumentException(
                    "Scan a Robinhood address, an EIP-681 request with @4663, a WalletConnect " +
                            "invitation or an HTTPS website.");
        try {
            URI website = new URI(input);
            Payment.check(website.getHost() != null && website.getRawUserInfo() == null &&
                    (website.getPort() == -1 || website.getPort() == 443),
                    "Use a standard HTTPS website address.");
        } catch (java.net.URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid website QR.");
        }
        return new ScanPayload(WEB, null, null, null, input);
    }

    public static String recipient(String value) {
        String address = Payment.address(value);
        Payment.check(!"0x0000000000000000000000000000000000000000".equals(address),
                "Zero address is not a recipient.");
        return address;
    }

    public static java.util.HashMap<String, String> query(String raw) {
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        // A missing query yields an empty map.
        if (raw == null) return values;
        for (String part : raw.split("&", -1)) {
            int equals = part.indexOf('=');
            // Key and value must both be non-empty, so "=x" and a trailing "a=1&" are rejected.
            Payment.check(equals > 0 && equals + 1 < part.length(),
                    "Malformed QR parameters.");
            try {
                // Decoding happens after splitting, so %26 and %3D stay inside one key or value;
                // duplicates are compared after decoding.
                String key = URLDecoder.decode(part.substring(0, equals), "UTF-8");
                String value = URLDecoder.decode(part.substring(equals + 1), "UTF-8");
                Payment.check(!values.containsKey(key), "Duplicate QR parameter.");
                values.put(key, value);
            } catch (UnsupportedEncodingException impossible) {
                // UTF-8 is always supported, so this cannot happen.
                throw new AssertionError(impossible);
            }
        }
        return values;
    }

    public static String units(String value) {
        Payment.check(value.length() <= 88 &&
                value.matches("(0|[1-9][0-9]*)(\\.[0-9]+)?([eE]\\+?[0-9]{1,2})?"),
                "Invalid amount in QR request.");
        BigDecimal exact = new BigDecimal(value);
        // The value must be a positive whole number: "1.5e3" gives 1500 and passes, "1.5" fails
        // the scale test, and precision minus scale counts integer digits ("2e1" has 2).
        Payment.check(exact.signum() > 0 && exact.stripTrailingZeros().scale() <= 0 &&
                exact.precision() - exact.scale() <= 78,
                "QR amount is outside the supported range.");
        BigInteger units = exact.toBigIntegerExact();
        // Some 78-digit numbers still exceed 2^256-1, so the bit length is the final bound.
        Payment.check(units.bitLength() <= 256, "QR amount exceeds uint256.");
        return units.toString();
    }
}
