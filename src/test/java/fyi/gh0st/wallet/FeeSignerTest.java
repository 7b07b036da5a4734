/*
 * Checks the fee payer's signing from both ends. A transaction signed with a fixed key is split
 * back into its RLP fields and its EIP-155 digest is rebuilt from them. The public key recovered
 * from v, r and s must give the payer's address. A second test gives checkIntent calldata it must
 * accept and altered calldata it must refuse.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

/** The fee payer's transaction signature and the calldata guard in front of it. */
public class FeeSignerTest {
    static final byte[] KEY = RecoveryWords.fromSeeds(new byte[48]);

    @Test
    public void signedTransactionRecoversTheFeeAddress() {
        // The payer address comes straight from the key's scalar times the generator, so the
        // recovery below is checked against a value that sign does not produce.
        String payer = FeeSigner.addressOf(
                FeeSigner.DOMAIN.getG().multiply(FeeSigner.derive(KEY)).normalize());
        byte[] data = {1, 2, 3};
        String raw = FeeSigner.sign(KEY, payer, BigInteger.ZERO, BigInteger.valueOf(1_000_000_000),
                BigInteger.valueOf(100_000), PaymentTest.RECIPIENT, data);
        // A legacy signed transaction has nine fields: nonce, gas price, gas limit, recipient,
        // value and data, then v, r and s, so index 5 holds the calldata.
        List<byte[]> f = items(ChainCodec.bytes(raw));
        assertEquals(9, f.size());
        assertEquals(Payment.hex(data), Payment.hex(f.get(5)));
        // EIP-155 signs the first six fields followed by the chain id and two empty strings.
        byte[] digest = Payment.keccak(FeeSigner.list(new byte[][] {f.get(0), f.get(1), f.get(2), f.get(3),
                f.get(4), f.get(5), FeeSigner.integer(FeeSigner.CHAIN), FeeSigner.EMPTY, FeeSigner.EMPTY}));
        int v = new BigInteger(1, f.get(6)).intValueExact();
        BigInteger r = new BigInteger(1, f.get(7)), s = new BigInteger(1, f.get(8));
        assertTrue((v == 9361 || v == 9362) && s.compareTo(FeeSigner.N.shiftRight(1)) <= 0);
        byte[] compressed = new byte[33];
        // v is one of the chain's two EIP-155 values, and s must be in the low half of the group
        // order; the odd value, 9361, marks an even y for R, hence prefix 2.
        compressed[0] = (byte) (v == 9361 ? 2 : 3);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, compressed, 1, 32);
        // Recovers the public key as r⁻¹(sR − eG), where e is the digest read as an unsigned
        // number.
        ECPoint point = FeeSigner.DOMAIN.getCurve().decodePoint(compressed).multiply(s)
                .subtract(FeeSigner.DOMAIN.getG().multiply(new BigInteger(1, digest)))
                .multiply(r.modInverse(FeeSigner.N)).normalize();
        assertEquals(payer, FeeSigner.addressOf(point));
        assertThrows(IllegalArgumentException.class, () -> FeeSigner.sign(KEY, PaymentTest.RECIPIENT,
                BigInteger.ZERO, BigInteger.ONE, BigInteger.valueOf(100_000), null, data));
    }

    @Test
    public void onlyTheWalletsOwnDeploymentAndSignedPaymentPass() {
        String key = Payment.hex(KeyMaterial.publicPart(KEY));
        FeeSigner.checkIntent(null, key, null, ChainCodec.bytes(ChainCodec.deployment(0, key)));
        assertThrows(IllegalArgumentException.class, () -> FeeSigner.checkIntent(null, key, null,
                ChainCodec.bytes(ChainCodec.deployment(0, "0x" + ChainCodec.ZERO_WORD))));

        Payment payment = PaymentTest.payment("1500000000000000000");
        byte[] data = ChainCodec.bytes(ChainCodec.encodePayment(payment,
                Payment.hex(Payment.sign(KEY, payment.digest()))));
        assertEquals(8100, data.length);
        FeeSigner.checkIntent(payment.account, key, payment.account, data);
        // Flipping a single bit of the signed calldata must make the same check throw.
        data[40] ^= 1;
        assertThrows(IllegalArgumentException.class,
                () -> FeeSigner.checkIntent(payment.account, key, payment.account, data));
    }

    /** The items of an RLP list of strings. */
    static List<byte[]> items(byte[] rlp) {
        int[] at = {0};
        head(rlp, at);
        List<byte[]> out = new ArrayList<>();
        while (at[0] < rlp.length) {
            int length = head(rlp, at);
            out.add(Arrays.copyOfRange(rlp, at[0], at[0] + length));
            at[0] += length;
        }
        return out;
    }

    static int head(byte[] rlp, int[] at) {
        int prefix = rlp[at[0]] & 0xff;
        if (prefix < 0x80) return 1;
        at[0]++;
        int size = prefix - (prefix >= 0xc0 ? 0xc0 : 0x80);
        if (size <= 55) return size;
        int length = 0;
        // In the long form the size above 55 counts length bytes: prefix 0xb9 gives size 57, so
        // the next 2 bytes hold the length, big-endian.
        for (int i = 0; i < size - 55; i++) length = length << 8 | (rlp[at[0]++] & 0xff);
        return length;
    }
}
