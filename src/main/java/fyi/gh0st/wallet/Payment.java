/*
 * Validates and normalises a payment request, builds its EIP-712 typed-data digest, and signs or
 * verifies that digest with SLH-DSA-SHA2-128s. The constructor runs every input through check,
 * which throws IllegalArgumentException. A Payment that gets built therefore holds lowercase
 * addresses and canonical decimal uint256 strings. digest() encodes those fields as 32-byte words
 * and hashes them with Keccak-256, and sign and verify work over the 32-byte result. The static
 * helpers are public, and PaymentProof calls check and verify directly.
 */
package fyi.gh0st.wallet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SLHDSAParameters;
import org.bouncycastle.crypto.params.SLHDSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.SLHDSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.SLHDSASigner;

public final class Payment {

    private static final String ADDRESS_ZERO = "0x0000000000000000000000000000000000000000";
    public static final int ROBINHOOD = 4_663;

    public final int chainId;
    public final String account;
    public final String token;
    public final String recipient;
    public final String amount;
    public final String nonce;
    public final String expiry;

    public Payment(int chainId, String account, String token, String recipient, String amount, String nonce,
                   String expiry) {
        // The chain id is checked before any field is assigned, so an unsupported network fails
        // before address parsing.
        check(chainId == ROBINHOOD,
                "Unsupported network");
        this.chainId = chainId;
        this.account = address(account);
        this.token = address(token);
        this.recipient = address(recipient);
        // This plain string comparison works because address() has already lowercased both values.
        check(!this.account.equals(ADDRESS_ZERO) && !this.recipient.equals(ADDRESS_ZERO),
                "Zero account or recipient");
        check(!this.account.equals(this.recipient),
                "Recipient must differ from this account");
        // Each value is validated before it is stored. The regex in uint256 forbids leading zeros,
        // so "0" is the only way to write zero, and the equals checks below rely on that.
        uint256(amount);
        this.amount = amount;
        uint256(nonce);
        this.nonce = nonce;
        uint256(expiry);
        this.expiry = expiry;
        check(!amount.equals("0") && !expiry.equals("0"),
                "Amount and expiry must be positive");
    }

    public final void requireLive(long now) {
        // Exact BigInteger comparison, so large expiry values cannot overflow.
        check(new BigInteger(expiry).compareTo(BigInteger.valueOf(now)) > 0,
                "Request expired");
    }

    public final String quantity() {
        if (token.equals(ADDRESS_ZERO)) {
            // The amount is read as wei with 18 decimals, so 1500000000000000000 becomes
            // 1.500000000000000000 before trailing zeros are stripped.
            BigDecimal human = new BigDecimal(new BigInteger(amount), 18);
            if (human.signum() == 0) {
                human = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                // stripTrailingZeros can leave a negative scale, so 10 ETH becomes 1E+1;
                // toPlainString below still prints it as "10".
                human = human.stripTrailingZeros();
            }
            return human.toPlainString() + " ETH";
        }
        // A non-zero token address has unknown decimals, so the raw integer is shown unscaled.
        return amount + " token base units";
    }

    // EIP-712 digest: keccak(0x19 0x01 || domainSeparator || structHash).
    public final byte[] digest() {
        // The domain binds the chain id and uses the account address as verifyingContract, so a
        // signature cannot be replayed for another account or chain.
        byte[] domain = keccak(
                hashText("EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)"),
                hashText("GH0ST Wallet"),
                hashText("1"),
                word("" + chainId),
                wordAddr(account));
        // Field words must follow the order of the type string exactly, or the struct hash will
        // not match other EIP-712 encoders.
        byte[] message = keccak(
                hashText("Payment(address token,address recipient,uint256 amount,uint256 nonce,uint256 expiry)"),
                wordAddr(token),
                wordAddr(recipient),
                word(amount),
                word(nonce),
                word(expiry));
        return keccak(new byte[]{0x19, 0x01}, domain, message);
    }

    // SLH-DSA-SHA2-128s signature (R || SIG_FORS || SIG_HT), randomised with SecureRandom.
    public static byte[] sign(byte[] privateKey, byte[] digest) {
        // The byte-size checks run before the Bouncy Castle key object is built, and a wrong size
        // throws instead of reaching the signer.
        check(privateKey.length == 64 && digest.length == 32,
                "Invalid signer or digest");
        SLHDSASigner signer = new SLHDSASigner();
        signer.init(true, new ParametersWithRandom(
                new SLHDSAPrivateKeyParameters(SLHDSAParameters.sha2_128s, privateKey), new SecureRandom()));
        return signer.generateSignature(digest);
    }

    // SLH-DSA-SHA2-128s public keys are 32 bytes and signatures 7,856 bytes.
    public static boolean verify(byte[] publicKey, byte[] digest, byte[] signature) {
        // Wrong sizes return false rather than throwing, so callers get a plain yes or no.
        if (publicKey == null || publicKey.length != 32
                || digest.length != 32 || signature.length != 7_856) {
            return false;
        }
        SLHDSASigner signer = new SLHDSASigner();
        signer.init(false, new SLHDSAPublicKeyParameters(SLHDSAParameters.sha2_128s, publicKey));
        return signer.verifySignature(digest, signature);
    }

    public static String address(String value) {
        check(value != null && value.matches("0x[0-9a-fA-F]{40}"),
                "Invalid 20-byte address");
        String raw = value.substring(2);
        String lower = raw.toLowerCase(Locale.ROOT);
        // Mixed-case addresses must carry a valid EIP-55 checksum.
        if (!raw.equals(lower) && !raw.equals(raw.toUpperCase(Locale.ROOT))) {
            // The hash is taken over the lowercase hex text without its 0x prefix, and dropping
            // the prefix from the hash lines up hash nibble i with address character i.
            String hash = hex(hashText(lower)).substring(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = lower.charAt(i);
                // Only letters a-f carry case. A letter must be uppercase exactly when its hash
                // nibble is 8 or more.
                if (c >= 'a') {
                    check(Character.isUpperCase(raw.charAt(i)) == (Character.digit(hash.charAt(i), 16) >= 8),
                            "Invalid address checksum");
                }
            }
        }
        return "0x" + lower;
    }

    public static boolean isAddress(String value) {
        try {
            address(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static void uint256(String value) {
        // Two 78-digit ceilings apply: the regex caps the length, and the bit-length test rejects
        // anything above 2^256-1 that still fits.
        check(value != null && value.matches("0|[1-9][0-9]{0,77}") &&
                        new BigInteger(value).bitLength() <= 256,
                "Use a whole unsigned value in decimal");
    }

    public static byte[] word(String value) {
        // toByteArray is big-endian two's complement, so 2^255 gives 33 bytes with a leading zero.
        // Copying only the last 32 bytes drops that byte, and shorter values are left-padded with
        // zeros.
        byte[] raw = new BigInteger(value).toByteArray();
        byte[] out = new byte[32];
        int count = Math.min(out.length, raw.length);
        System.arraycopy(raw, raw.length - count, out, out.length - count, count);
        return out;
    }

    public static byte[] wordAddr(String value) {
        // The 20 address bytes are right-aligned in the word at offset 12, with zeros before them.
        byte[] raw = unhex(20, value);
        byte[] out = new byte[32];
        System.arraycopy(raw, 0, out, 12, 20);
        return out;
    }

    public static byte[] hashText(String value) {
        return keccak(value.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] keccak(byte[]... parts) {
        // KeccakDigest uses the original Keccak padding, not SHA3-256, as Ethereum hashing
        // requires.
        KeccakDigest digest = new KeccakDigest(256, CryptoServicePurpose.ANY);
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    public static String hex(byte[] value) {
        char[] result = new char[value.length * 2 + 2];
        result[0] = '0';
        result[1] = 'x';
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < value.length; i++) {
            // The & 0xff mask stops sign extension, so a byte such as -1 gives nibbles f and f.
            result[2 + i * 2] = alphabet[(value[i] & 0xff) >> 4];
            result[3 + i * 2] = alphabet[value[i] & 0x0f];
        }
        return new String(result);
    }

    public static byte[] unhex(int bytes, String value) {
        // The exact length ties the input to the requested size, so 20 bytes needs 42 characters.
        check(value != null && value.length() == 2 + bytes * 2 &&
                        value.matches("0x[0-9a-fA-F]+"),
                "Malformed hexadecimal value");
        byte[] out = new byte[bytes];
        for (int i = 0; i < out.length; i++) {
            // Each pair of hex digits parses to 0–255, and the cast stores values above 127 as
            // negative bytes.
            out[i] = (byte) Integer.parseInt(value.substring(2 + i * 2, 4 + i * 2), 16);
        }
        return out;
    }

    public static void check(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }
}
