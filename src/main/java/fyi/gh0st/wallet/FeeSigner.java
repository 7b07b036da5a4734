/*
 * Checks calldata before it is submitted, and signs the fee-paying transaction for chain 4663.
 * checkIntent decodes the calldata as one of several layouts and rebuilds it with the shared
 * encoders. It then requires an exact byte match and a valid signature under publicKey. sign turns
 * the 64-byte key into a secp256k1 scalar with derive and requires that its address equals the
 * reviewed one. It then hashes the EIP-155 signing list built by list, rlp and integer, and
 * returns the raw RLP transaction with v, r and low s. N and DOMAIN are set in the static block,
 * and derive and sign both rely on them.
 */
package fyi.gh0st.wallet;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.math.ec.custom.sec.SecP256K1Curve;

/**
 * Native Robinhood Chain fee payer.
 *
 * The 512-bit wallet signing key is stretched with HKDF-SHA256 into a single
 * secp256k1 scalar. Transaction digests are signed with deterministic
 * ECDSA and low S.
 */
public abstract class FeeSigner {
    /**
     * Group order of secp256k1: derived scalars must lie in [1, N-1], and sign uses it for low S
     * and for rebuilding R.
     */
    public static final BigInteger N;
    public static final ECDomainParameters DOMAIN;

    static {
        SecP256K1Curve curve = new SecP256K1Curve();
        N = curve.getOrder();
        // Compressed encoding of the standard secp256k1 generator.
        DOMAIN = new ECDomainParameters(curve,
            curve.decodePoint(Payment.unhex(33,
                "0x0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798")),
            N);
    }

    /**
     * Fixed HKDF inputs: changing a single byte of SALT or INFO changes every derived payer and
     * its address, so sign would then reject every previously reviewed address.
     */
    public static final byte[] SALT = "GH0ST Wallet / Android fee key / v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] INFO = "Robinhood:4663 / secp256k1 / gas payer".getBytes(StandardCharsets.UTF_8);
    /**
     * RLP empty string, used for zero integers, a missing recipient, the zero value field and the
     * two zero placeholders of the signing list.
     */
    public static final byte[] EMPTY = new byte[0];
    /**
     * Chain id, written into the signing list and folded into v.
     */
    public static final BigInteger CHAIN = BigInteger.valueOf(4663);

    /** Ensures the calldata about to be submitted is byte-exact to what this wallet reviewed and signed. */
    public static void checkIntent(String to, String publicKey,
                                   String pairedAccount, byte[] originalData) {
        // With no paired account, the calldata must equal one of the deployments built for versions
        // 1, 2, 4 or 5 from publicKey; any other bytes are rejected.
        if (pairedAccount == null) {
            // Without a paired account only one of the reviewed deployments may be sent.
            boolean gh0st = java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(ChainCodec.deployment(1, publicKey)))
                || java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(ChainCodec.deployment(2, publicKey)))
                || java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(ChainCodec.deployment(4, publicKey)))
                || java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(ChainCodec.deployment(5, publicKey)));
            Payment.check(gh0st,
                "Deployment differs from this wallet’s reviewed contract");
            return;
        }
        // to is compared as given, so it must already be in the form Payment.address
        // returns.
        String account = Payment.address(pairedAccount);
        Payment.check(account.equals(to), "Only the paired payment account can be called");

        // The first four bytes select the kind of call.
        String routine = originalData.length >= 4
            ? Payment.hex(java.util.Arrays.copyOf(originalData, 4))
            : "";

        // Calldata shorter than four bytes gives an empty routine, which matches neither selector
        // and falls through to the payment length check.
        if (routine.equals(WebsiteRoute.EXEC)) {
            // Rebuild the reviewed website swap and compare it byte for byte.
            Payment.check(originalData.length >= 8244
                    && originalData.length < 24692,
                "Invalid website envelope.");
            // Bytes 4 to 356 are eleven 32-byte words; Payment.hex evidently carries a
            // two-character prefix, which substring(2) drops before the words are indexed.
            String envWord = Payment.hex(java.util.Arrays.copyOfRange(originalData, 4, 356))
                .substring(2);
            // Word 10 holds the router request length; bounding it to 4..16384 before use keeps
            // the offsets below in range.
            int rlen = WalletAction.num(10, envWord).intValueExact();
            Payment.check(rlen >= 4 && rlen <= 16384,
                "Invalid router request size.");
            // Rounds up to whole words: rlen 100 gives pad 128, sigStart 356 + 128 + 32 = 516, and
            // a required total of 516 + 7872 = 8388.
            int pad = (rlen + 31) / 32 * 32;
            int sigStart = 356 + pad + 32;
            // The outer range agrees with the rlen bounds: rlen 4 needs 8292 bytes and rlen 16384
            // needs 24644.
            Payment.check(originalData.length == sigStart + 7872,
                "Invalid website signature length.");
            String router = Payment.hex(java.util.Arrays.copyOfRange(originalData, 356, 356 + rlen));
            String tokenIn = WalletAction.address(0, envWord);
            String tokenOut = WalletAction.address(1, envWord);
            String recipient = WalletAction.address(2, envWord);
            String amountIn = WalletAction.num(3, envWord).toString();
            String minOut = WalletAction.num(4, envWord).toString();
            String nonce = WalletAction.num(6, envWord).toString();
            String gh0stDeadline = WalletAction.num(7, envWord).toString();
            String canonical = WebsiteRoute.checked(router);
            WalletAction website = new WalletAction(false, account, tokenOut, recipient,
                tokenIn, 0, amountIn, minOut, "0", nonce, gh0stDeadline, canonical);
            // The signature is 7856 bytes; the last 16 bytes complete the 7872-byte tail and are
            // covered only by the whole-array comparison below.
            byte[] signature = java.util.Arrays.copyOfRange(originalData, sigStart,
                sigStart + 7856);
            // Re-encoding from the decoded fields and comparing the whole array rejects any byte
            // the encoder would not produce, and the signature must also verify over the action
            // digest.
            Payment.check(java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(website.encode(Payment.hex(signature)))) && Payment.verify(Payment.unhex(32,
                    publicKey), website.digest(), signature),
                "Website swap differs from the signed review.");
            return;
        }

        if (routine.equals(ChainCodec.selector(
                "executeApproval((address,address,uint256,uint256,uint256,uint256),bytes)"))
            || routine.equals(ChainCodec.selector(
                "executeSwap((address,address,address,uint24,uint256,uint256," +
                    "uint256,uint256,uint256),bytes)"))) {

            boolean approval = routine.equals(ChainCodec.selector(
                "executeApproval((address,address,uint256,uint256,uint256,uint256),bytes)"));
            int payloadWords = approval ? 6 : 9;
            // Skips the payload and two more words after the selector: approval gives 256 and 256
            // + 7876 = 8132 bytes in all, swap gives 352 and 8228.
            int sigStart = 32 * (2 + payloadWords);
            int envelopeLength = 246 * 32 + 4;
            Payment.check(originalData.length == sigStart + envelopeLength,
                "Invalid action envelope length.");
            String payload = Payment.hex(java.util.Arrays.copyOfRange(
                originalData, 4, 4 + 32 * payloadWords)).substring(2);
            // For a swap, word 3 is the pool fee; approvals carry none.
            BigInteger fee = approval ? BigInteger.ZERO : WalletAction.num(3, payload);
            Payment.check(fee.bitLength() <= 24, "Swap pool fee exceeds uint24.");

            WalletAction review;
            if (approval) {
                String token = WalletAction.address(0, payload);
                String spender = WalletAction.address(1, payload);
                String actionDeadline = WalletAction.num(2, payload).toString();
                String amount = WalletAction.num(3, payload).toString();
                String actionNonce = WalletAction.num(4, payload).toString();
                String expiry = WalletAction.num(5, payload).toString();
                review = new WalletAction(true, account, token, "0x0000000000000000000000000000000000000000",
                    spender, 0, amount, "0", actionDeadline, actionNonce, expiry, null);
            } else {
                String tokenIn = WalletAction.address(0, payload);
                String tokenOut = WalletAction.address(1, payload);
                String recipient = WalletAction.address(2, payload);
                // The bit-length check above keeps this below 2^24, so intValue loses nothing.
                int actionFee = fee.intValue();
                String amountIn = WalletAction.num(4, payload).toString();
                String minOut = WalletAction.num(5, payload).toString();
                String actionDeadline = WalletAction.num(6, payload).toString();
                String actionNonce = WalletAction.num(7, payload).toString();
                String expiry = WalletAction.num(8, payload).toString();
                review = new WalletAction(false, account, tokenOut, recipient,
                    tokenIn, actionFee, amountIn, minOut,
                    actionDeadline, actionNonce, expiry, null);
            }

            // Skips the four bytes after sigStart and drops 16 trailing bytes, leaving a
            // 7856-byte signature as in the other paths.
            byte[] signature = java.util.Arrays.copyOfRange(originalData, sigStart + 4,
                sigStart + envelopeLength - 16);
            // Encoding equality is checked before the signature, so malformed calldata reports the
            // encoding message.
            Payment.check(java.util.Arrays.equals(originalData,
                    ChainCodec.bytes(review.encode(Payment.hex(signature)))),
                "Action calldata differs from canonical encoding.");
            Payment.check(Payment.verify(Payment.unhex(32, publicKey), review.digest(), signature),
                "Missing post-quantum authorization for this action.");
            return;
        }

        // Payment layout: selector, five words (164 bytes), two more words, a signature at
        // 228..8084, then 16 bytes, 8100 in all.
        Payment.check(originalData.length == 8100, "Only a GH0ST payment can be submitted");
        // Addresses are the low 20 bytes of words 0 and 1; words 2 to 4 are read as unsigned
        // integers.
        Payment payment = new Payment(CHAIN.intValue(), account,
            Payment.hex(java.util.Arrays.copyOfRange(callWord(0, originalData), 12, 32)),
            Payment.hex(java.util.Arrays.copyOfRange(callWord(1, originalData), 12, 32)),
            new BigInteger(1, callWord(2, originalData)).toString(),
            new BigInteger(1, callWord(3, originalData)).toString(),
            new BigInteger(1, callWord(4, originalData)).toString());
        byte[] signature = java.util.Arrays.copyOfRange(originalData, 228, 8084);
        Payment.check(java.util.Arrays.equals(
                originalData, ChainCodec.bytes(ChainCodec.encodePayment(payment, Payment.hex(signature)))),
            "Payment calldata differs from the wallet format");
        Payment.check(Payment.verify(Payment.unhex(32, publicKey), payment.digest(), signature),
            "Payment lacks a valid post-quantum authorization from this wallet");
    }

    /**
     * Maps the 64-byte key to a valid scalar, appending a counter byte to INFO until the first
     * 32-byte HKDF output lies in [1, N-1].
     */
    public static BigInteger derive(byte[] privateKey) {
        Payment.check(privateKey != null && privateKey.length == 64, "Invalid wallet signing key");
        byte[] out = new byte[32];
        // One extra byte at the end holds the counter, so attempt 0 hashes INFO followed by 0x00.
        byte[] info = java.util.Arrays.copyOf(INFO, INFO.length + 1);
        try {
            for (int i = 0; i <= 255; i++) {
                info[INFO.length] = (byte) i;
                HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
                hkdf.init(new HKDFParameters(privateKey, SALT, info));
                hkdf.generateBytes(out, 0, out.length);
                BigInteger scalar = new BigInteger(1, out);
                // An output of zero or at least N is skipped, so the scalar is never out of range.
                if (scalar.signum() > 0 && scalar.compareTo(N) < 0) return scalar;
            }
        } finally {
            // Do not leave the stretched output resident.
            Arrays.fill(out, (byte) 0);
        }
        // Reached only if all 256 counters fail; the finally block has already cleared out.
        throw new IllegalStateException("Unable to derive the gas payer");
    }

    /** Returns a review-bound RLP EIP-155 transaction hex string. */
    public static String sign(byte[] privateKey, String expectedAddress,
                              BigInteger nonce, BigInteger gasPrice, BigInteger gas,
                              String recipient, byte[] data) {
        // The nonce must fit in 64 bits, and 2^64 - 1 itself is refused.
        Payment.check(nonce != null && nonce.signum() >= 0 && nonce.bitLength() <= 64 &&
                !nonce.equals(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)),
            "Invalid fee payer nonce");
        // Gas must be at least 21000 and fit in 64 bits, and the maximum fee gasPrice * gas must
        // fit in 256 bits.
        Payment.check(gasPrice != null && gasPrice.signum() > 0 &&
                gas != null && gas.compareTo(BigInteger.valueOf(21_000)) >= 0 &&
                gas.bitLength() <= 64 && gasPrice.bitLength() <= 256 &&
                gasPrice.multiply(gas).bitLength() <= 256, "Invalid network fee");
        // data must hold 1 to 49152 bytes, so its RLP length prefix is at most two bytes.
        Payment.check(data.length > 0 && data.length <= 48 * 1024, "Invalid transaction data");
        String expected = Payment.address(expectedAddress);
        BigInteger dScalar = derive(privateKey);
        // The public point from the derived scalar; comparing its address to the reviewed one
        // keeps any other key from paying.
        ECPoint payer = new FixedPointCombMultiplier().multiply(DOMAIN.getG(), dScalar).normalize();
        Payment.check(FeeSigner.addressOf(payer).equals(expected),
            "Gas payer differs from the reviewed address");

        // EIP-155 signing list: nonce, gasPrice, gas, to, value (empty), data, chainId, 0, 0. A
        // null recipient leaves 'to' empty, which encodes contract creation.
        byte[][] prefix = new byte[][] {
            integer(nonce), integer(gasPrice), integer(gas),
            recipient == null ? EMPTY : Payment.unhex(20, Payment.address(recipient)), EMPTY,
            java.util.Arrays.copyOf(data, data.length), integer(CHAIN), EMPTY, EMPTY
        };
        // The digest is Keccak-256 over the RLP encoding of the whole list.
        byte[] digest = Payment.keccak(new byte[][] {list(prefix)});

        // RFC 6979 deterministic ECDSA, so one transaction digest has exactly
        // one signature.
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(dScalar, DOMAIN));
        BigInteger[] components = signer.generateSignature(digest);
        BigInteger r = components[0];
        // Keep the lower of the two equivalent S values.
        BigInteger lowS = components[1].min(N.subtract(components[1]));

        // Rebuild R from the low-S signature to learn the parity of its y coordinate.
        BigInteger sInv = lowS.modInverse(N);
        // Uses the low-S value, because negating s mirrors R to the other y parity, and v must
        // describe the R that matches lowS.
        BigInteger u1 = new BigInteger(1, digest).multiply(sInv).mod(N);
        BigInteger u2 = r.multiply(sInv).mod(N);
        ECPoint candidate = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), u1, payer, u2).normalize();
        // r is x mod N, so on the rare x at least N this check fails and signing stops rather than
        // emit a wrong recovery id.
        Payment.check(!candidate.isInfinity()
                && candidate.getAffineXCoord().toBigInteger().equals(r),
            "Could not encode this transaction signature");
        int recovery = candidate.getAffineYCoord().testBitZero() ? 1 : 0;

        // EIP-155 v = chainId * 2 + 35 + parity: 9361 for even y, 9362 for odd.
        BigInteger v = CHAIN.shiftLeft(1).add(BigInteger.valueOf(35 + recovery));
        // The three placeholders are replaced by v, r and s to form the transaction that is
        // returned.
        prefix[6] = integer(v);
        prefix[7] = integer(r);
        prefix[8] = integer(lowS);
        return Payment.hex(list(prefix));
    }


    /**
     * Address = last 20 bytes of Keccak-256 over X||Y, after dropping the 0x04 prefix of the
     * uncompressed encoding.
     */
    public static String addressOf(ECPoint point) {
        byte[] encoded = point.getEncoded(false);
        byte[] k = Payment.keccak(new byte[][] {java.util.Arrays.copyOfRange(encoded, 1, encoded.length)});
        return Payment.hex(java.util.Arrays.copyOfRange(k, 12, 32));
    }

    /**
     * Word index counts after the four-byte selector: index 0 is bytes 4..36.
     */
    public static byte[] callWord(int index, byte[] calldata) {
        int start = 4 + index * 32;
        return java.util.Arrays.copyOfRange(calldata, start, start + 32);
    }

    /**
     * Minimal big-endian bytes as RLP needs: zero becomes empty, and the sign byte toByteArray
     * adds (255 gives 00 FF) is stripped.
     */
    public static byte[] integer(BigInteger n) {
        if (n.signum() == 0) return EMPTY;
        byte[] b = n.toByteArray();
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /**
     * small is 0x80 for strings and 0xC0 for lists; only a string of a single byte below 0x80 is
     * written as itself.
     */
    public static void rlp(ByteArrayOutputStream out, int small, byte[] value) {
        if (small == 0x80 && value.length == 1 && (value[0] & 0xFF) < 0x80) {
            out.write(value[0]);
            return;
        }
        // Short form: a 20-byte address gets prefix 0x94. Long form: a 100-byte string gets 0xB8
        // 0x64, then the bytes.
        if (value.length <= 55) {
            out.write(small + value.length);
        } else {
            byte[] len = integer(BigInteger.valueOf(value.length));
            out.write(small + 55 + len.length);
            out.write(len, 0, len.length);
        }
        out.write(value, 0, value.length);
    }

    /**
     * Each item is encoded as a string, then the joined body is wrapped once with a list prefix.
     */
    public static byte[] list(byte[][] items) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] item : items) rlp(body, 0x80, item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rlp(out, 0xC0, body.toByteArray());
        return out.toByteArray();
    }
}
