/*
 * Checks a payment JSON against a signature file and reports four separate flags rather than one
 * verdict. check parses both inputs with Payload and validates the hex formats. It then recomputes
 * the EIP-712 digest from the terms and compares it with the digest in the file. The SLH-DSA
 * signature is verified only when the digests agree. Malformed input throws, while mismatches show
 * up as false flags.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;

public final class PaymentProof {

    public final Payment terms;
    public final String signer;
    public final boolean digestMatches;
    public final boolean signatureMatches;
    public final boolean signerMatches;
    /**
     * Records whether a key was supplied, so a true signerMatches can be told apart from a
     * comparison that was never made.
     */
    public final boolean hasExpectedSigner;

    public PaymentProof(Payment terms, String signer, boolean digestMatches,
                        boolean signatureMatches, boolean signerMatches,
                        boolean hasExpectedSigner) {
        this.terms = terms;
        this.signer = signer;
        this.digestMatches = digestMatches;
        this.signatureMatches = signatureMatches;
        this.signerMatches = signerMatches;
        this.hasExpectedSigner = hasExpectedSigner;
    }

    public static PaymentProof check(String paymentJson, String signatureJson,
                                     String expectedSigner) throws IOException {
        Payment terms = Payload.payment(paymentJson);
        HashMap<String, String> file = Payload.parse(signatureJson,
                new String[]{"schema", "digest", "signature", "publicKey"}, null);
        Payment.check("gh0st-wallet/signature-v1".equals(file.get("schema")),
                "Choose a GH0ST payment signature file.");
        String signer = file.get("publicKey");
        String signature = file.get("signature");
        String digest = file.get("digest");
        // The lengths match verify's sizes: 64 hex digits is 32 bytes, and 15712 is 7,856 bytes.
        Payment.check(
                signer.matches("0x[0-9a-fA-F]{64}") && digest.matches("0x[0-9a-fA-F]{64}") &&
                        signature.matches("0x[0-9a-fA-F]{15712}"),
                "Invalid public key, digest or signature format.");
        // An empty string means no public key is expected.
        Payment.check(expectedSigner.isEmpty() || expectedSigner.matches("0x[0-9a-fA-F]{64}"),
                "The expected public key must contain 32 bytes.");
        byte[] digestBytes = terms.digest();
        // MessageDigest.isEqual compares the full arrays in constant time.
        boolean digestMatches = MessageDigest.isEqual(digestBytes, ChainCodec.bytes(digest));
        // The signature is checked against the recomputed digest, not the file's copy, and the &&
        // skips verification once the digests differ.
        boolean signatureMatches = digestMatches && Payment.verify(ChainCodec.bytes(signer),
                digestBytes, ChainCodec.bytes(signature));
        return new PaymentProof(terms, signer, digestMatches, signatureMatches,
                expectedSigner.isEmpty() || signer.equalsIgnoreCase(expectedSigner),
                !expectedSigner.isEmpty());
    }
}
