package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * ABI words, hashes and the smart-account code layout. Hex output is lowercase; words carry no
 * 0x prefix, while selectors, hashes and addresses do.
 *
 * Smart-account code layout, shared by deployment and decodeWallet. The runtime code is 118 bytes:
 * 0xfe (INVALID, so a plain call reverts), one version byte, the 20-byte verifier, then three
 * 32-byte words: primary SLH-DSA public key, second public key and native cosign threshold.
 * The creation code is the 11-byte prefix 0x6076 80 600b 6000 39 6000 f3 (copy the 118 bytes that
 * follow and return them), then the runtime code. Versions 1, 2, 4 and 5 exist; version 0 asks
 * for the current one, 5. New accounts carry the pinned verifier, a zero second key and a zero
 * threshold.
 */
public final class ChainCodec {

    public static final String ZERO_WORD = "0".repeat(64);
    public static final String PAID_TOPIC =
            Payment.hex(Payment.hashText("Paid(bytes32,uint256,address,address,uint256)"));
    private static final String VERIFIER = "891b273174f1f29653841ff209111227cc3b7d72";
    private static final String CREATION = "0x607680600b6000396000f3";

    /** "0x" and an even number of hex digits, of any length. */
    public static byte[] bytes(String hex) {
        Payment.check(hex != null && hex.length() % 2 == 0 && hex.matches("0x[0-9a-fA-F]*"),
                "Malformed hexadecimal value");
        return hex.length() == 2 ? new byte[0] : Payment.unhex(hex.length() / 2 - 1, hex);
    }

    /** "0x" and exactly 64 hex digits, returned as the 64 lowercase digits. */
    public static String word(String hex) {
        Payment.check(hex != null && hex.matches("0x[0-9a-fA-F]{64}"), "Malformed 32-byte word");
        return hex.substring(2).toLowerCase(Locale.ROOT);
    }

    public static String hash(String hex) {
        return Payment.hex(Payment.keccak(bytes(hex)));
    }

    public static String selector(String signature) {
        return Payment.hex(Arrays.copyOf(Payment.hashText(signature), 4));
    }

    public static String uintWord(BigInteger value) {
        Payment.check(value.signum() >= 0 && value.bitLength() <= 256, "Value does not fit uint256");
        String digits = value.toString(16);
        return ZERO_WORD.substring(digits.length()) + digits;
    }

    public static String addrWord(String address) {
        return ZERO_WORD.substring(40) + Payment.address(address).substring(2);
    }

    /** CREATE address: the last 20 bytes of keccak(rlp([deployer, nonce])). */
    public static String createAddress(String deployer, BigInteger nonce) {
        byte[] hash = Payment.keccak(FeeSigner.list(new byte[][] {
                Payment.unhex(20, Payment.address(deployer)), FeeSigner.integer(nonce)}));
        return Payment.hex(Arrays.copyOfRange(hash, 12, 32));
    }

    /** The five payment words in the order of the account's Payment type. */
    public static String tuple(Payment p) {
        return addrWord(p.token) + addrWord(p.recipient) + uintWord(new BigInteger(p.amount))
                + uintWord(new BigInteger(p.nonce)) + uintWord(new BigInteger(p.expiry));
    }

    /** Selector, tuple, bytes offset, length and the signature padded to whole words: 8,100 bytes. */
    public static String encodePayment(Payment p, String signature) {
        byte[] signed = Payment.unhex(7856, signature);
        return selector("executePayment((address,address,uint256,uint256,uint256),bytes)") + tuple(p)
                + uintWord(BigInteger.valueOf(192)) + uintWord(BigInteger.valueOf(signed.length))
                + Payment.hex(Arrays.copyOf(signed, (signed.length + 31) / 32 * 32)).substring(2);
    }

    /** Decodes an ABI string return value. */
    public static String tokenName(String result) {
        byte[] data = bytes(result);
        Payment.check(data.length >= 64, "Malformed string result");
        int offset = new BigInteger(1, Arrays.copyOf(data, 32)).intValueExact();
        Payment.check(offset >= 0 && offset <= data.length - 32, "Malformed string result");
        int length = new BigInteger(1, Arrays.copyOfRange(data, offset, offset + 32)).intValueExact();
        Payment.check(length <= data.length - offset - 32, "Malformed string result");
        return new String(data, offset + 32, length, StandardCharsets.UTF_8);
    }

    public static String symbol(String result) {
        return tokenName(result);
    }

    public static String deployment(int version, String publicKey) {
        Payment.check(version == 0 || version == 1 || version == 2 || version == 4 || version == 5,
                "Unsupported account version");
        return CREATION + runtime(version == 0 ? 5 : version, Payment.hex(Payment.unhex(32, publicKey)));
    }

    /** Throws IllegalArgumentException for code that is not a wallet in this layout. */
    public static Keys decodeWallet(String code) {
        Payment.check(code != null && code.length() == 238 && code.matches("0x[0-9a-fA-F]*"),
                "Not a GH0ST smart account");
        String hex = code.toLowerCase(Locale.ROOT);
        int version = Integer.parseInt(hex.substring(4, 6), 16);
        Payment.check(hex.startsWith("0xfe") && (version == 1 || version == 2 || version == 4 || version == 5),
                "Not a GH0ST smart account");
        return new Keys(version, "0x" + hex.substring(6, 46), "0x" + hex.substring(46, 110),
                "0x" + hex.substring(110, 174), "0x" + hex.substring(174));
    }

    private static String runtime(int version, String publicKey) {
        return "fe" + String.format("%02x", version) + VERIFIER + publicKey.substring(2) + ZERO_WORD + ZERO_WORD;
    }

    /**
     * Immutable holder. Every field is final and set only by the constructor.
     */
    public static final class Keys {
        public final int version;
        public final String verifier, primary, second, threshold;

        public Keys(int version, String verifier, String primary, String second,
             String threshold) {
            this.version = version;
            this.verifier = verifier;
            this.primary = primary;
            this.second = second;
            this.threshold = threshold;
        }
    }
}
