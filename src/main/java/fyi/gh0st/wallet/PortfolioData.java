/*
 * Validates explorer-style history and holdings records against one wallet and a block snapshot,
 * and turns them into display rows and assets. The constructor fetches that snapshot once through
 * PortfolioRpc, and candidate checks holdings records against its owner and block. transfer checks
 * a history record and formats it, using number and boundedInt for decimal fields, amount for
 * base-unit scaling and sym for token labels. word, abiAddress, slot and query build eth_call
 * requests and read the hex results. Section, Page, Row and Asset are the value types these
 * helpers fill.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** A portfolio snapshot pinned to one block, with the helpers that turn its records into rows. */
public final class PortfolioData {
    /**
     * QUANTITY allows only unsigned decimals without leading zeros and up to 78 digits, enough for
     * any 256-bit value. ADDRESS is a 32-byte word whose first 12 bytes are zero. SYMBOL allows 1
     * to 31 characters that start with a letter or digit.
     */
    private static final Pattern QUANTITY = Pattern.compile("(?:0|[1-9][0-9]{0,77})"),
            WORD = Pattern.compile("0x[0-9a-fA-F]{64}"),
            ADDRESS = Pattern.compile(
                    "0x0{24}[0-9a-fA-F]{40}"),
            SYMBOL = Pattern.compile(
                    "[A-Za-z0-9][A-Za-z0-9 ._+/$-]{0,30}");
    /** The Uniswap V3 position manager whose positions the DeFi page lists. */
    public static final String V3 = Payload.choose("0x73991a25c818bf1f1128deaab1492d45638de0d3",
            "0x440b3e430d1b11f2055d7c0cf810364224d1e188");

    /**
     * Holds the owner and block read once at construction; candidate checks records against both.
     */
    public final PortfolioRpc chain;

    /**
     * The constructor throws if the snapshot cannot be read.
     */
    public PortfolioData(String wallet) throws IOException, JSONException {
        // Performs network requests, so constructing this object blocks on I/O.
        chain = new PortfolioRpc(wallet);
    }

    /**
     * The pattern rejects signs, leading zeros ("007"), empty input and more than 78 digits before
     * parsing. The bit-length check then rejects 78-digit values above 2^256 − 1.
     */
    public static BigInteger number(String value) {
        if (value == null || !QUANTITY.matcher(value).matches())
            throw new IllegalArgumentException("Invalid indexed number.");
        BigInteger number = new BigInteger(value);
        if (number.bitLength() > 256) throw new IllegalArgumentException("Invalid indexed number.");
        return number;
    }

    /**
     * Accepts 0 through 2^31 − 1 only, so intValue is exact; 2147483648 has bit length 32 and is
     * rejected.
     */
    public static int boundedInt(BigInteger value) {
        if (value.signum() < 0 || value.bitLength() > 31)
            throw new IllegalArgumentException("Integer exceeds its supported range.");
        return value.intValue();
    }

    public static Row transfer(String wallet, long height, Section section,
            JSONObject raw) throws JSONException {
        boolean transaction = section == Section.TXS;
        String hash = "0x" + ChainCodec.word(raw.getString("hash"));
        // Addresses are lowercased before comparison, so the wallet argument must already be in
        // lowercase form or no record will match it.
        String from = Payment.address(raw.getString("from").toLowerCase(Locale.ROOT));
        String to = raw.optString("to", "");
        // Only plain transactions may lack a recipient, because contract creation leaves "to"
        // empty; token and NFT records must name one.
        to = transaction && to.isEmpty() ? "" : Payment.address(to.toLowerCase(Locale.ROOT));
        if (!wallet.equals(from) && !wallet.equals(to))
            throw new IllegalArgumentException("Unrelated history.");
        BigInteger block = number(raw.getString("blockNumber"));
        // The block must fit in a long and must not be later than the snapshot height, so records
        // indexed after the snapshot are refused.
        if (block.signum() < 0 || block.bitLength() > 63)
            throw new IllegalArgumentException("Number exceeds its supported range.");
        long blockNumber = block.longValue();
        if (blockNumber > height) throw new IllegalArgumentException("Index passed snapshot.");

        // The key starts as the transaction hash. Token records append ":logIndex" and NFT records
        // also append ":tokenID", so several transfers in one transaction get distinct keys.
        String token = "", type = wallet.equals(from) ? "Sent" : "Received", value, key = hash;
        if (wallet.equals(from) && wallet.equals(to)) type = "Self transfer";
        if (transaction) {
            BigInteger amount = number(raw.getString("value"));
            // Scales wei by 18 decimals, so 1500000000000000000 becomes "1.5 ETH".
            value = amount(18, amount) + " ETH";
            String status = raw.optString("isError", "");
            // isError "1" becomes a failure whose value is "Reverted". "0" with no recipient is a
            // creation, and "0" with zero value is an interaction. Any status other than "0",
            // including a missing one, is marked unverified. "0" with a nonzero value keeps Sent,
            // Received or Self transfer.
            if ("1".equals(status)) {
                type = "Failed transaction";
                value = "Reverted";
            } else if ("0".equals(status) && to.isEmpty()) {
                type = "Contract creation";
            } else if ("0".equals(status) && amount.signum() == 0) {
                type = "Contract interaction";
            } else if (!"0".equals(status)) {
                type = "Transaction";
                value = "Status unverified";
            }
        } else {
            token = Payment.address(raw.getString("contractAddress").toLowerCase(Locale.ROOT));
            key += ":" + number(raw.getString("logIndex"));
            if (section == Section.TRANSFERS) {
                BigInteger amount = number(raw.getString("value"));
                int decimals = boundedInt(number(raw.getString("tokenDecimal")));
                // Caps decimals at 77, and number has already limited the amount to 78 digits.
                if (decimals > 77) throw new IllegalArgumentException("Invalid decimals.");
                value = amount(decimals, amount) + " "
                        + sym(token, raw.optString("tokenSymbol", ""));
            } else {
                String id = number(raw.getString("tokenID")).toString();
                key += ":" + id;
                value = "NFT #" + id;
                // ERC-1155 rows append the transferred quantity, as in "NFT #7 × 3".
                if (section == Section.TRANSFER1155)
                    value += " × " + number(raw.getString("tokenValue"));
            }
        }
        // The counterparty is empty only for a contract creation, which is then shown as "new
        // contract".
        String counter = wallet.equals(from) ? to : from;
        return new Row(key, type, value, "Block " + blockNumber + "  ·  "
                + (wallet.equals(from) ? "To " : "From ")
                + (counter.isEmpty() ? "new contract" : counter) + (token.isEmpty() ? "" : "\nToken " + token)
                + "\n" + hash);
    }

    /**
     * Four fixed contract addresses always get fixed labels, whatever symbol the record carries.
     * Other symbols that fail SYMBOL become "Token". A symbol that matches a fixed label, ignoring
     * case, from any other contract gets the prefix "Unverified ".
     */
    public static String sym(String token, String value) {
        if (token.equals("0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559"))
            return "GH0ST";
        if (token.equals("0x0bd7d308f8e1639fab988df18a8011f41eacad73"))
            return "WETH";
        if (token.equals("0x5fc5360d0400a0fd4f2af552add042d716f1d168"))
            return "USDG";
        if (token.equals("0x014062aaa1f4a37a9e91fdba709c62edf2afc3c9"))
            return "leUSD";
        if (value == null || !SYMBOL.matcher(value).matches()) value = "";
        if (value.isEmpty()) return "Token";
        for (String known : new String[]{"ETH", "GH0ST", "WETH", "USDG", "leUSD"})
            if (known.equalsIgnoreCase(value)) return "Unverified " + value;
        return value;
    }

    /**
     * BigDecimal(base, decimals) means base × 10^−decimals, so 1500000 with 6 decimals gives
     * 1.500000 and is stripped to "1.5". A zero value always prints "0". toPlainString keeps 1000
     * with 0 decimals as "1000" rather than "1E+3".
     */
    public static String amount(int decimals, BigInteger base) {
        BigDecimal value = new BigDecimal(base, decimals);
        if (value.signum() == 0) value = new BigDecimal(BigInteger.ZERO, 0);
        else
            value = value.stripTrailingZeros();
        return value.toPlainString();
    }

    public static BigInteger word(String value) {
        if (value == null || !WORD.matcher(value).matches())
            throw new IllegalArgumentException("The contract returned an invalid balance.");
        // Parses the 64 hex digits as an unsigned value, so a word of all f digits yields 2^256 −
        // 1.
        return new BigInteger(value.substring(2), 16);
    }

    public static String abiAddress(String value) {
        if (value == null || !ADDRESS.matcher(value).matches())
            throw new IllegalArgumentException("Invalid contract address response.");
        // Skips "0x" and the 24 zero digits (offset 26) and keeps the last 40 hex digits,
        // lowercased.
        return Payment.address("0x" + value.substring(26).toLowerCase(Locale.ROOT));
    }

    public static PortfolioRpc.Query query(String token, String selector, String arguments) {
        // The arguments are appended as given, so any encoding and padding must already be done.
        return new PortfolioRpc.Query(token, selector + arguments);
    }

    /**
     * Unlike transfer, this compares the owner ignoring case, and a missing from or to counts as
     * empty. The id is empty for TOKENS and the decimal tokenID otherwise, so Asset.key gives
     * "token:" or "token:id". The symbol is passed through raw, not through sym.
     */
    public Asset candidate(JSONObject raw, Section section) throws JSONException {
        String from = raw.optString("from");
        String to = raw.optString("to");
        PortfolioRpc snapshot = chain;
        if (!snapshot.owner.equalsIgnoreCase(from) && !snapshot.owner.equalsIgnoreCase(to))
            throw new IllegalArgumentException("Unrelated transfer row.");
        if (number(raw.getString("blockNumber")).compareTo(BigInteger.valueOf(snapshot.block)) > 0)
            throw new IllegalArgumentException("Index passed snapshot.");
        String token = Payment.address(raw.optString("contractAddress").toLowerCase(Locale.ROOT));
        if (token.equals("0x0000000000000000000000000000000000000000"))
            throw new IllegalArgumentException("Invalid token.");
        return new Asset(token,
                section == Section.TOKENS ? "" : number(raw.optString("tokenID")).toString(),
                raw.optString("tokenSymbol"));
    }

    /** Returns the 32-byte word at the given index of a hex call result. */
    public static String slot(int index, String result) {
        // Index 0 reads characters 2 to 65, just after "0x", and index 1 reads 66 to 129. A result
        // too short for the index throws StringIndexOutOfBoundsException.
        int offset = index * 64;
        return "0x" + result.substring(offset + 2, offset + 66);
    }

    /**
     * Holdings sections and their history sections share a listing value: TOKENS and TRANSFERS
     * share 2, NFTS and TRANSFER721 share 3, and MULTI and TRANSFER1155 share 4.
     */
    public enum Section {
        TOKENS(2, "Tokens"), NFTS(3, "NFTs · ERC-721"), MULTI(4, "NFTs · ERC-1155"),
        DEFI(0, "DeFi positions"), TXS(1, "History · transactions"),
        TRANSFERS(2, "History · tokens"), TRANSFER721(3, "History · ERC-721"),
        TRANSFER1155(4, "History · ERC-1155");

        public final String title;
        public final int listing;

        Section(int listing, String title) {
            this.listing = listing;
            this.title = title;
        }
    }

    public static final class Page {
        public final ArrayList<Row> rows = new ArrayList<>();
        /**
         * Keeps insertion order and ignores duplicates.
         */
        public final LinkedHashSet<String> examined = new LinkedHashSet<>();
        public boolean more = false;
        public int unavailable = 0;
        public String warning = "";
    }

    public static final class Row {
        public final String key, title, value, detail;

        public Row(String key, String title, String value, String detail) {
            this.key = key;
            this.title = title;
            this.value = value;
            this.detail = detail;
        }
    }

    public static final class Asset {
        public final String token, id, metadata;

        public Asset(String token, String id, String metadata) {
            this.token = token;
            this.id = id;
            this.metadata = metadata;
        }

        /**
         * Fungible assets have an empty id, so their key ends in ":".
         */
        public final String key() {
            return token + ":" + id;
        }
    }
}
