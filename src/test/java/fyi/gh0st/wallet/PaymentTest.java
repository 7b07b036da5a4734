/*
 * Builds one fixed payment and checks its EIP-712 digest against a value computed elsewhere. It
 * checks its SLH-DSA signature against changed terms and against a changed signature. It runs
 * PaymentProof over the terms and signature files that Payload writes. It also reads a payment
 * file back and tests the deadline and chain rules.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline payment terms, their SLH-DSA signature and the signature file check. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static final String ACCOUNT = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";
    static final String RECIPIENT = "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359";

    /**
     * Only the amount differs between test payments, and that alone changes the digest, as the
     * failed verify of the "1" payment shows.
     */
    static Payment payment(String amount) {
        return new Payment(Payment.ROBINHOOD, ACCOUNT, "0x0000000000000000000000000000000000000000",
                RECIPIENT, amount, "0", "4102444800");
    }

    @Test
    public void digestIsTheEip712PaymentHash() {
        // Computed outside this code base from the EIP-712 rules and the Payment type string.
        assertEquals("0x5cda266b08ab88e0310e24a185d5b36412281a9e6e761e01ab41341f1d7d5e01",
                Payment.hex(payment("1500000000000000000").digest()));
    }

    @Test
    public void signatureFileVerifiesAndTamperingIsFound() throws Exception {
        byte[] key = RecoveryWords.fromSeeds(new byte[48]);
        byte[] publicKey = KeyMaterial.publicPart(key);
        Payment payment = payment("1500000000000000000");
        byte[] signature = Payment.sign(key, payment.digest());
        assertTrue(Payment.verify(publicKey, payment.digest(), signature));
        assertFalse(Payment.verify(publicKey, payment("1").digest(), signature));

        String terms = Payload.paymentJson(payment), file = Payload.signature(payment, publicKey, signature);
        PaymentProof proof = PaymentProof.check(terms, file, Payment.hex(publicKey));
        assertTrue(proof.digestMatches && proof.signatureMatches && proof.signerMatches && proof.hasExpectedSigner);
        assertFalse(PaymentProof.check(Payload.paymentJson(payment("1")), file, "").digestMatches);
        // One flipped signature bit leaves the digest matching but must fail the signature check.
        signature[100] ^= 1;
        proof = PaymentProof.check(terms, Payload.signature(payment, publicKey, signature), "");
        assertTrue(proof.digestMatches);
        assertFalse(proof.signatureMatches);
        // Terms given in place of a signature file are refused outright, not reported through
        // flags.
        assertThrows(IllegalArgumentException.class, () -> PaymentProof.check(terms, terms, ""));
    }

    @Test
    public void paymentFileReadsBackAndExpiredTermsAreRefused() {
        Payment payment = Payload.payment(Payload.paymentJson(payment("7")));
        assertArrayEquals(payment("7").digest(), payment.digest());
        // The deadline is exclusive: requireLive passes at 4102444799 and throws at 4102444800
        // itself.
        payment.requireLive(4102444799L);
        assertThrows(IllegalArgumentException.class, () -> payment.requireLive(4102444800L));
        // The constructor refuses chain 1, where the other payments use Payment.ROBINHOOD.
        assertThrows(IllegalArgumentException.class, () -> new Payment(1, ACCOUNT,
                "0x0000000000000000000000000000000000000000", RECIPIENT, "7", "0", "4102444800"));
    }
}
