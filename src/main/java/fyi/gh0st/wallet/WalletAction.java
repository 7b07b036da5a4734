/*
 * Turns a JSON action record into one of three checked wallet actions: a token approval, a swap
 * through a fixed router, or a website-routed swap (marked by non-null websiteData). It then
 * produces the EIP-712 digest the account signs, the execute call data that carries that
 * signature, and the log filter that recognizes the resulting event. fromJson picks the kind, and
 * the constructor normalizes and checks every field, so later methods rely on valid values.
 * tuple() is shared: digest hashes it as the struct body, encode sends it as call arguments, and
 * eventResult rebuilds topics() to match receipt logs.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletAction {
    /**
     * 2^256 − 1, the largest uint256. Approvals and router swaps reject an amount equal to it,
     * except for approvals to the single spender address listed in the constructor.
     */
    public static final BigInteger UINT_MAX = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE);

    /**
     * The kind is read from two fields: approval true means an approval, non-null websiteData
     * means a website swap, and neither means a router swap.
     */
    public final boolean approval;
    public final String account;
    public final String tokenIn;
    public final String tokenOut;
    public final String spender;
    public final int fee;
    /**
     * Numeric fields stay as the decimal strings that passed Payment.uint256 and are turned into
     * BigInteger only when compared or encoded.
     */
    public final String amount;
    public final String minOut;
    public final String expectedAllowance;
    public final String nonce;
    public final String expiry;
    public final String websiteData;

    /**
     * Schema and network are checked before kind is read. Website records get fee 0 and
     * expectedAllowance "0". Approval records must already carry the zero tokenOut, fee 0 and
     * minOut "0", and any other values fail. A missing key throws JSONException from getString or
     * getInt.
     */
    public static WalletAction fromJson(JSONObject action) throws JSONException {
        Payment.check("gh0st-wallet/action-v2".equals(action.getString("schema")) &&
                action.getInt("network") == 4663, "Unsupported action record.");
        String type = action.getString("kind");
        if (type.equals("website")) return new WalletAction(false, action.getString("account"),
                action.getString("tokenIn"), action.getString("tokenOut"), action.getString("spender"),
                0, action.getString("amount"), action.getString("minOut"), "0", action.getString("nonce"),
                action.getString("expiry"), WebsiteRoute.checked(action.getString("websiteData")));
        // Any kind other than website, approval or swap fails here.
        Payment.check(type.equals("approval") || type.equals("swap"), "Invalid action kind.");
        if (type.equals("approval")) {
            Payment.check("0x0000000000000000000000000000000000000000".equals(action.getString("tokenOut")) &&
                    action.getInt("fee") == 0 && "0".equals(action.getString("minOut")), "Invalid approval record.");
            return new WalletAction(true, action.getString("account"), action.getString("tokenIn"),
                    "0x0000000000000000000000000000000000000000",
                    action.getString("spender"), 0, action.getString("amount"), "0",
                    action.getString("expectedAllowance"), action.getString("nonce"), action.getString("expiry"), null);
        }
        return new WalletAction(false, action.getString("account"), action.getString("tokenIn"),
                action.getString("tokenOut"), action.getString("spender"), action.getInt("fee"),
                action.getString("amount"), action.getString("minOut"), action.getString("expectedAllowance"),
                action.getString("nonce"), action.getString("expiry"), null);
    }

    /**
     * Normalizes through Payment.address first, so the zero-address test runs on the normalized
     * form.
     */
    public static String nonzero(String address) {
        String value = Payment.address(address);
        Payment.check(!value.equals("0x0000000000000000000000000000000000000000"), "A nonzero address is required.");
        return value;
    }

    public WalletAction(boolean approval, String account, String tokenIn, String tokenOut, String spender, int fee,
            String amountIn, String minOut, String expected, String nonce, String expiry, String websiteData) {
        this.websiteData = websiteData;
        this.approval = approval;
        this.account = nonzero(account);
        // Website swaps may use the zero address as tokenIn. The other kinds require a nonzero
        // token.
        this.tokenIn = websiteData == null ? nonzero(tokenIn) : Payment.address(tokenIn);
        this.tokenOut = Payment.address(tokenOut);
        this.spender = nonzero(spender);
        Payment.uint256(amountIn);
        this.amount = amountIn;
        Payment.uint256(minOut);
        this.minOut = minOut;
        Payment.uint256(expected);
        this.expectedAllowance = expected;
        Payment.uint256(nonce);
        this.nonce = nonce;
        Payment.uint256(expiry);
        this.expiry = expiry;
        this.fee = fee;
        // Checks below use the normalized addresses, not the raw parameters.
        Payment.check(!this.spender.equals(this.account) && !this.tokenIn.equals(this.account) && !expiry.equals("0"),
                "Invalid action target or expiry.");
        if (approval) {
            // An approval of exactly UINT_MAX passes only for that one spender. Any value below it
            // passes for every spender.
            Payment.check(new BigInteger(amountIn).compareTo(UINT_MAX) < 0 ||
                    "0x000000000022d473030f116ddee9f6b43ac78ba3".equals(this.spender),
                    "Unlimited ERC-20 allowances are unsupported.");
        } else if (websiteData != null) {
            // Website swaps need a router accepted by WebsiteRoute.router and distinct tokens, and
            // the output must not go to the account. The amount must fit in 128 bits: 2^128 has
            // bitLength 129 and fails, while 2^128 − 1 passes. Amount and minimum must both be
            // nonzero.
            Payment.check(WebsiteRoute.router(this.spender) && !this.tokenIn.equals(this.tokenOut) &&
                    !this.tokenOut.equals(this.account) && new BigInteger(amountIn).bitLength() <= 128 &&
                    !amountIn.equals("0") && !minOut.equals("0"), "Invalid website swap terms.");
        } else {
            // Router swaps may go only to this one router address. The fee must be strictly
            // between 0 and 1,000,000.
            Payment.check(this.spender.equals(Payment.address("0xcaf681a66d020601342297493863e78c959e5cb2")),
                    "Unrecognized Robinhood swap router.");
            Payment.check(!this.tokenOut.equals("0x0000000000000000000000000000000000000000") &&
                    !this.tokenIn.equals(this.tokenOut) && !this.tokenOut.equals(this.account) &&
                    !amountIn.equals("0") && new BigInteger(amountIn).compareTo(UINT_MAX) < 0 &&
                    !minOut.equals("0") && fee > 0 && fee < 1_000_000, "Invalid swap assets, amount, fee or minimum received.");
        }
    }

    /**
     * Encodes a decimal string as one 32-byte word. A non-decimal string throws
     * NumberFormatException.
     */
    public static String uint(String value) {
        return ChainCodec.uintWord(new BigInteger(value));
    }

    /**
     * Builds the struct body as bare hex words with no 0x prefix, in the same field order as the
     * type strings in digest(). The website variant puts the hash of websiteData in place of the
     * call data itself.
     */
    public final String tuple() {
        if (websiteData != null) return ChainCodec.addrWord(spender) + ChainCodec.addrWord(tokenIn) +
                ChainCodec.addrWord(tokenOut) + uint(amount) + uint(minOut) +
                ChainCodec.hash(websiteData).substring(2) + uint(nonce) + uint(expiry);
        if (approval) return ChainCodec.addrWord(tokenIn) + ChainCodec.addrWord(spender) +
                uint(expectedAllowance) + uint(amount) + uint(nonce) + uint(expiry);
        return ChainCodec.addrWord(spender) + ChainCodec.addrWord(tokenIn) + ChainCodec.addrWord(tokenOut) +
                ChainCodec.uintWord(BigInteger.valueOf(fee)) + uint(amount) + uint(minOut) +
                uint(expectedAllowance) + uint(nonce) + uint(expiry);
    }

    /**
     * The domain separator binds the name, version "2", or "4" for website swaps, the chain id and
     * the account as verifying contract. So a signature for one kind or account does not verify
     * for another.
     */
    public final byte[] digest() {
        byte[] domain = Payment.keccak(Payment.hashText("EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)"),
                Payment.hashText("GH0ST Wallet"), Payment.hashText(websiteData == null ? "2" : "4"), Payment.word("4663"), Payment.wordAddr(account));
        String type = websiteData != null ? "WebsiteSwap(address router,address tokenIn,address tokenOut,uint256 amountIn,uint256 minOut,bytes32 callHash,uint256 nonce,uint256 expiry)" :
                approval ? "Approval(address token,address spender,uint256 expectedAllowance,uint256 allowance,uint256 nonce,uint256 expiry)" :
                "Swap(address router,address tokenIn,address tokenOut,uint24 fee,uint256 amountIn,uint256 minOut,uint256 expectedAllowance,uint256 nonce,uint256 expiry)";
        // The final hash is keccak(0x19 0x01 ‖ domain ‖ structHash), where structHash =
        // keccak(typeHash ‖ tuple()).
        return Payment.keccak(new byte[]{0x19, 1}, domain, Payment.keccak(Payment.hashText(type), ChainCodec.bytes("0x" + tuple())));
    }

    public final String encode(String signature) {
        byte[] signed = Payment.unhex(7856, signature);
        if (websiteData != null) {
            String data = WebsiteRoute.blob(websiteData);
            // The head is the 8-word tuple plus two offset words, 320 bytes, so the data blob
            // starts at byte 320. The signature blob follows at 320 plus the data length in bytes,
            // which is half its hex length.
            return WebsiteRoute.EXEC + tuple() + WebsiteRoute.word(320) + WebsiteRoute.word(320 + data.length() / 2) +
                    data + WebsiteRoute.blob(Payment.hex(signed));
        }
        StringBuilder call = new StringBuilder().append(ChainCodec.selector(approval ?
                "executeApproval((address,address,uint256,uint256,uint256,uint256),bytes)" :
                "executeSwap((address,address,address,uint24,uint256,uint256,uint256,uint256,uint256),bytes)"))
                .append(tuple()).append(ChainCodec.uintWord(BigInteger.valueOf(approval ? 224 : 320)))
                .append(ChainCodec.uintWord(BigInteger.valueOf(signed.length)));
        // Zero-pads the signature to a whole number of words. For example, 65 bytes becomes (65 +
        // 31) / 32 * 32 = 96.
        byte[] padded = Arrays.copyOf(signed, (signed.length + 31) / 32 * 32);
        return call.append(Payment.hex(padded).substring(2)).toString();
    }

    /**
     * The topics must follow the event's order: the signature hash, then the digest, nonce, and
     * tokenIn for approvals or the router for swaps.
     */
    public final JSONArray topics() {
        String event = approval ? "AllowanceChanged(bytes32,uint256,address,address,uint256,uint256)" :
                "Swapped(bytes32,uint256,address,address,address,uint256,uint256)";
        return new JSONArray()
                .put(Payment.hex(Payment.hashText(event)))
                .put(Payment.hex(digest()))
                .put("0x" + uint(nonce))
                .put("0x" + ChainCodec.addrWord(approval ? tokenIn : spender));
    }

    /**
     * Returns null for removed logs, logs emitted by any address other than account, or a topic
     * mismatch, with comparisons ignoring case. For approvals the data must equal spender,
     * expectedAllowance and amount exactly, and the amount is returned.
     */
    public final BigInteger eventResult(JSONObject log) throws JSONException {
        if (log.optBoolean("removed") || !account.equalsIgnoreCase(log.getString("address"))) return null;
        JSONArray seen = log.getJSONArray("topics");
        JSONArray wanted = topics();
        if (seen.length() != wanted.length()) return null;
        for (int i = 0; i < wanted.length(); i++) if (!wanted.getString(i).equalsIgnoreCase(seen.getString(i))) return null;
        String data = log.getString("data");
        if (approval) return data.equalsIgnoreCase("0x" + ChainCodec.addrWord(spender) +
                uint(expectedAllowance) + uint(amount)) ? new BigInteger(amount) : null;
        String prefix = "0x" + ChainCodec.addrWord(tokenIn) + ChainCodec.addrWord(tokenOut) + uint(amount);
        // Swap data must be exactly the tokenIn, tokenOut and amount words plus one trailing word.
        if (data.length() != prefix.length() + 64 || !data.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        BigInteger out = new BigInteger(ChainCodec.word("0x" + data.substring(prefix.length())), 16);
        // The trailing word is the amount received. It counts only if it reaches minOut, so a log
        // that pays less returns null.
        return out.compareTo(new BigInteger(minOut)) >= 0 ? out : null;
    }

    // Address held in the low 20 bytes of the given 32-byte word of hex data.
    public static String address(int index, String data) {
        // The data must have no 0x prefix. For example, word index 1 spans hex characters 64 to
        // 128, and the address is its last 40, characters 88 to 128.
        return "0x" + data.substring(index * 64 + 24, (index + 1) * 64);
    }

    /**
     * Reads the whole 64-character word at the given index as an unsigned hex number.
     */
    public static BigInteger num(int index, String data) {
        return new BigInteger(data.substring(index * 64, (index + 1) * 64), 16);
    }
}
