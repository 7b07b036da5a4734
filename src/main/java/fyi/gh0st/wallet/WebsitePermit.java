/*
 * Parses EIP-712 typed data for a Permit2 PermitSingle request and keeps the validated values. Any
 * field, type schema, domain or spender outside one exact shape is refused. keys checks exact
 * field sets, fields checks ordered type declarations, and number turns decimal or hex JSON values
 * into bounded integers. tuple joins the values as ChainCodec words. digest rebuilds the
 * typed-data hash from fixed domain values plus tuple, not from the parsed domain object.
 */
package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A single-token Uniswap Permit2 allowance for one of the accepted Universal Router addresses. */
public final class WebsitePermit {
    public final String token, spender, owner;
    public final BigInteger amount, expiration, nonce, deadline;

    /**
     * Each object key must be in expected and each expected name must be present, so extra and
     * missing fields both fail; an object with a and b checked against a, b, c reports a missing
     * field.
     */
    public static void keys(JSONObject object, String... expected) {
        HashSet<String> left = new HashSet<>(Arrays.asList(expected));
        for (Iterator<String> it = object.keys(); it.hasNext();)
            Payment.check(left.remove(it.next()), "Unexpected Permit2 field.");
        Payment.check(left.isEmpty(), "Missing Permit2 field.");
    }
    /**
     * Type entries must come in the given order, each written as type then name; {name: spender,
     * type: address} matches "address spender".
     */
    public static void fields(JSONObject types, String name, String... expected)
            throws JSONException {
        JSONArray values = types.getJSONArray(name);
        Payment.check(values.length() == expected.length, "Unexpected " + name + " schema.");
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            keys(value, "name", "type");
            Payment.check((value.getString("type") + " " + value.getString("name")).equals(
                    expected[i]), "Unexpected " + name + " field.");
        }
    }
    public static BigInteger number(int bits, Object raw) {
        // Doubles and other JSON values are refused, so no fractional or rounded number gets
        // through.
        Payment.check(raw instanceof String || raw instanceof Integer || raw instanceof Long,
                "Expected an exact integer.");
        String value = raw.toString();
        // Accepts decimal up to 78 digits without leading zeros or hex up to 64 digits; negative
        // numbers and a bare 0x fail.
        Payment.check(value.matches("0|[1-9][0-9]{0,77}|0x[0-9a-fA-F]{1,64}"),
                "Malformed Permit2 integer.");
        BigInteger result = value.startsWith("0x") ? new BigInteger(value.substring(2), 16)
                : new BigInteger(value);
        // With bits 48 the largest accepted value is 2^48 - 1.
        Payment.check(result.bitLength() <= bits, "Permit2 value too large.");
        return result;
    }
    public WebsitePermit(String sender, JSONObject json) throws JSONException {
        owner = Payment.address(sender);
        keys(json, "types", "domain", "primaryType", "message");
        Payment.check("PermitSingle".equals(json.getString("primaryType")),
                "Only a single-token Uniswap Permit2 request can be signed.");
        JSONObject types = json.getJSONObject("types"), domain = json.getJSONObject("domain");
        // The EIP712Domain type list is optional, but when present it must declare exactly these
        // three fields.
        if (types.has("EIP712Domain")) {
            keys(types, "PermitSingle", "PermitDetails", "EIP712Domain");
            fields(types, "EIP712Domain", "string name", "uint256 chainId", "address verifyingContract");
        } else keys(types, "PermitSingle", "PermitDetails");
        fields(types, "PermitSingle", "PermitDetails details", "address spender", "uint256 sigDeadline");
        fields(types, "PermitDetails", "address token", "uint160 amount", "uint48 expiration",
                "uint48 nonce");
        keys(domain, "name", "chainId", "verifyingContract");
        // The chain id must equal FeeSigner.CHAIN and the verifying contract one fixed address
        // after Payment.address normalization.
        Payment.check("Permit2".equals(domain.getString("name"))
                && number(256, domain.get("chainId")).equals(FeeSigner.CHAIN)
                && "0x000000000022d473030f116ddee9f6b43ac78ba3".equals(
                        Payment.address(domain.getString("verifyingContract"))),
                "Permit2 network or contract mismatch.");
        JSONObject message = json.getJSONObject("message"),
                details = message.getJSONObject("details");
        keys(message, "details", "spender", "sigDeadline");
        keys(details, "token", "amount", "expiration", "nonce");
        token = Payment.address(details.getString("token"));
        spender = Payment.address(message.getString("spender"));
        // The zero address or the signer's own address as token is refused, and so is a spender
        // that WebsiteRoute.router does not accept.
        Payment.check(!"0x0000000000000000000000000000000000000000".equals(token) && !token.equals(owner)
                && WebsiteRoute.router(spender), "Unrecognized Permit2 token or spender.");
        amount = number(160, details.get("amount"));
        expiration = number(48, details.get("expiration"));
        nonce = number(48, details.get("nonce"));
        deadline = number(256, message.get("sigDeadline"));
    }
    public String tuple() {
        // Six words: the four details fields, then spender and deadline.
        return ChainCodec.addrWord(token) + ChainCodec.uintWord(amount) + ChainCodec.uintWord(expiration)
                + ChainCodec.uintWord(nonce) + ChainCodec.addrWord(spender) + ChainCodec.uintWord(deadline);
    }
    public byte[] digest() {
        // The domain separator comes from fixed values; the request's domain object was only
        // checked in the constructor.
        byte[] domain = Payment.keccak(Payment.hashText("EIP712Domain(string name,uint256 chainId,address verifyingContract)"),
                Payment.hashText("Permit2"), Payment.word("4663"),
                Payment.wordAddr("0x000000000022d473030f116ddee9f6b43ac78ba3"));
        String ownTuple = tuple();
        byte[] details = Payment.keccak(Payment.hashText(
                "PermitDetails(address token,uint160 amount,uint48 expiration,uint48 nonce)"),
                ChainCodec.bytes("0x" + ownTuple.substring(0, 256)));
        byte[] struct = Payment.keccak(Payment.hashText("PermitSingle(PermitDetails details,"
                + "address spender,uint256 sigDeadline)PermitDetails(address token,uint160 amount,"
                + "uint48 expiration,uint48 nonce)"), details, Payment.wordAddr(spender),
                Payment.word(deadline.toString()));
        // Prefix bytes 0x19 0x01, then the domain separator and struct hash, as EIP-712 lays out
        // the signed digest.
        return Payment.keccak(new byte[]{0x19,1}, domain, struct);
    }
}
