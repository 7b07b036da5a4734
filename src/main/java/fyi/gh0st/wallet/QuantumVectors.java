/*
 * Checks a batch of SLH-DSA signature test records against their expected outcomes and returns
 * tallies of the results. run() selects the parameter set by matching the metadata file name to an
 * index shared by NAMES and PARAMS. It then reads records through a SHA-256 DigestInputStream, so
 * every byte consumed is hashed as it is read. Each record gets a fresh RawVerifier, plus a
 * framedPrehash frame when prehashing applies, and its outcome goes into one Stats. The file hash
 * is compared only after all records are verified and the stream is closed.
 */
package fyi.gh0st.wallet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.crypto.params.ParametersWithContext;
import org.bouncycastle.crypto.params.SLHDSAParameters;
import org.bouncycastle.crypto.params.SLHDSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.SLHDSASigner;
import org.json.JSONException;
import org.json.JSONObject;

/*
Verifies SLH-DSA reference vectors read from a binary file whose name, case count and SHA-256
come from the metadata. Mode 0 cases are verified with their context, mode 1 cases over a
framed prehash (0x01, context length, context, hash OID, digest) and mode 2 cases over the
raw message. An invalid record stops the whole run.
*/
public abstract class QuantumVectors {
    /**
     * Index i here pairs with PARAMS[i]; run() looks for NAMES[i] + ".bin", so "shake-192s.bin"
     * gives index 9 and PARAMS[9], which is shake_192s.
     */
    public static final String[] NAMES = {
            "sha2-128f", "sha2-128s", "sha2-192f", "sha2-192s", "sha2-256f", "sha2-256s",
            "shake-128f", "shake-128s", "shake-192f", "shake-192s", "shake-256f", "shake-256s"
    };
    /**
     * Must stay in the same order as NAMES. run() also uses getN() * 2 of the chosen entry as the
     * only accepted public key length.
     */
    public static final SLHDSAParameters[] PARAMS = {
            SLHDSAParameters.sha2_128f, SLHDSAParameters.sha2_128s, SLHDSAParameters.sha2_192f, SLHDSAParameters.sha2_192s,
            SLHDSAParameters.sha2_256f, SLHDSAParameters.sha2_256s, SLHDSAParameters.shake_128f, SLHDSAParameters.shake_128s,
            SLHDSAParameters.shake_192f, SLHDSAParameters.shake_192s, SLHDSAParameters.shake_256f, SLHDSAParameters.shake_256s
    };
    /**
     * Indexed by a record's prehash code; its 13 entries set the bound prehash < OIDS.length.
     * Entry 0 is never used by framedPrehash, which rejects index 0. Any other entry becomes the
     * last byte of the encoded identifier, e.g. code 4 (SHA-512) gives 3.
     */
    public static final int[] OIDS = {0, 4, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * Per-run tallies that add() can merge; positive + negative equals done.
     */
    public static final class Stats {
        public int done;
        public int positive;
        public int negative;
        public int mismatches;
        /**
         * Empty means no mismatch recorded yet; add() keeps this value if it is set and otherwise
         * takes the other's.
         */
        public String first = "";
        public final void add(Stats other) {
            done += other.done;
            positive += other.positive;
            negative += other.negative;
            mismatches += other.mismatches;
            if (first.isEmpty()) first = other.first;
        }
    }

    /**
     * Called once per record with the count finished so far and the total. A thrown
     * InterruptedException leaves run() and closes the stream through try-with-resources.
     */
    interface Progress {
        void step(int done, int total) throws InterruptedException;
    }

    // Signer subclass that opens SLH-DSA's internal verification (no message prefix) to run().
    public static final class RawVerifier extends SLHDSASigner {
        /**
         * Needs init(false, key) first, as run() does for modes 1 and 2. The bytes given are
         * verified exactly as passed, so mode 1 must pass the whole frame from framedPrehash.
         */
        boolean raw(byte[] message, byte[] signature) { return internalVerifySignature(message, signature); }
    }

    /**
     * Codes 1 to 12 select the digest and any other code throws. The frame is 0x01, the context
     * length, the context, an 11-byte DER object identifier (tag 6, length 9) and then the message
     * digest.
     */
    public static byte[] framedPrehash(int hashIndex, byte[] context, byte[] message) {
        ExtendedDigest digest;
        switch (hashIndex) {
            case 1: digest = new SHA224Digest(); break;
            case 2: digest = new SHA256Digest(); break;
            case 3: digest = new SHA384Digest(); break;
            case 4: digest = new SHA512Digest(); break;
            case 5: digest = new SHA512tDigest(224); break;
            case 6: digest = new SHA512tDigest(256); break;
            case 7: digest = new SHA3Digest(224); break;
            case 8: digest = new SHA3Digest(256); break;
            case 9: digest = new SHA3Digest(384); break;
            case 10: digest = new SHA3Digest(512); break;
            case 11: digest = new SHAKEDigest(128); break;
            case 12: digest = new SHAKEDigest(256); break;
            default: throw new IllegalArgumentException("Unsupported reference prehash.");
        }
        byte[] oid = {6, 9, (byte) 0x60, (byte) 0x86, 0x48, 1, 0x65, 3, 4, 2, (byte) OIDS[hashIndex]};
        // Sized from getDigestSize(), which also fixes how many SHAKE output bytes doFinal writes.
        // For SHA-256 with a 3-byte context that is 2 + 11 + 3 + 32 = 48.
        byte[] frame = new byte[2 + 11 + context.length + digest.getDigestSize()];
        frame[0] = 1;
        // The cast keeps the low 8 bits; run() passes at most 255 context bytes because ctxLen is
        // read as an unsigned byte.
        frame[1] = (byte) context.length;
        System.arraycopy(context, 0, frame, 2, context.length);
        System.arraycopy(oid, 0, frame, 2 + context.length, oid.length);
        digest.update(message, 0, message.length);
        // Writes the digest straight into the frame tail right after the identifier, so the buffer
        // must already be sized as above.
        digest.doFinal(frame, 2 + context.length + oid.length);
        return frame;
    }

    /**
     * Reads exactly the declared number of records, then requires end of stream, then checks the
     * file hash. Verification results are therefore tallied before the file's integrity is known.
     */
    public static Stats run(InputStream input, JSONObject meta, Progress progress)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        String file = meta.getString("file");
        int param = -1;
        // No break, so the last match would win; NAMES holds distinct entries, so there is at most
        // one. param stays -1 when nothing matches.
        for (int i = 0; i < NAMES.length; i++) if (file.equals(NAMES[i] + ".bin")) param = i;
        Payment.check(param >= 0, "Unknown reference file.");
        int count = meta.getInt("cases");
        Payment.check(count > 0 && count <= 400, "Invalid reference count.");
        MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
        Stats stats = new Stats();
        // The digest sits above the buffer, so read-ahead bytes are hashed only once
        // DataInputStream actually consumes them.
        try (DataInputStream in = new DataInputStream(new DigestInputStream(
                new BufferedInputStream(input, 64 * 1024), fileDigest))) {
            for (int i = 0; i < count; i++) {
                // isInterrupted() leaves the flag set, so the caller still sees the interrupt
                // after catching this.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // Each record has a 21-byte big-endian header (1+2+2+1+1+1+1+4+4+4), followed by
                // the public key, context, message and signature in that order. A short file ends
                // in EOFException from a read.
                int algorithm = in.readUnsignedByte();
                int tgId = in.readUnsignedShort();
                int tcId = in.readUnsignedShort();
                int expected = in.readUnsignedByte();
                int pkLen = in.readUnsignedByte();
                int ctxLen = in.readUnsignedByte();
                int prehash = in.readUnsignedByte();
                // readInt is signed, which is why msgLen and sigLen are range-checked before being
                // used as array sizes.
                int msgLen = in.readInt();
                int sigLen = in.readInt();
                int mode = in.readInt();
                // Records are validated before any field buffers are allocated.
                boolean lengthsOk = algorithm < 4 && expected <= 1
                        && pkLen == PARAMS[param].getN() * 2
                        && msgLen >= 0 && msgLen <= 16384 && sigLen > 0 && sigLen <= 50000
                        && mode >= 0 && mode <= 2 && prehash < OIDS.length
                        && (mode == 1) == (prehash != 0);
                // Public key length must be 2n for the chosen set, e.g. 48 for sha2-192 (n = 24).
                // Mode 1 must come with a nonzero prehash and other modes with zero, so
                // framedPrehash only sees codes 1 to 12. Allocations are capped at 16384 message
                // bytes and 50000 signature bytes.
                Payment.check(lengthsOk, "Invalid reference record.");
                byte[] publicKey = new byte[pkLen];
                byte[] context = new byte[ctxLen];
                byte[] message = new byte[msgLen];
                byte[] signature = new byte[sigLen];
                in.readFully(publicKey);
                in.readFully(context);
                in.readFully(message);
                in.readFully(signature);
                // Created per record so no init state carries over between cases.
                RawVerifier verifier = new RawVerifier();
                SLHDSAPublicKeyParameters key = new SLHDSAPublicKeyParameters(PARAMS[param], publicKey);
                boolean valid;
                if (mode == 0) {
                    // Mode 0 uses the library's own verifySignature with the context attached, not
                    // the raw path.
                    verifier.init(false, new ParametersWithContext(key, org.bouncycastle.util.Arrays.clone(context)));
                    valid = verifier.verifySignature(message, signature);
                } else {
                    verifier.init(false, key);
                    // Mode 2 ignores the context bytes it has read and verifies the message as-is.
                    byte[] raw = mode == 1 ? framedPrehash(prehash, context, message) : message;
                    valid = verifier.raw(raw, signature);
                }
                stats.done++;
                if (expected == 1) stats.positive++; else stats.negative++;
                // A mismatch is a valid signature expected to fail, or the reverse. Only the first
                // is described, e.g. algorithm 0, group 5, case 12 gives "<name>, source 1, group
                // 5, case 12".
                if (valid != (expected == 1)) {
                    stats.mismatches++;
                    if (stats.first.isEmpty())
                        stats.first = meta.getString("name") + ", source " + (algorithm + 1)
                                + ", group " + tgId + ", case " + tcId;
                }
                // Reported after the record is tallied, so the first call is step(1, count).
                progress.step(i + 1, count);
            }
            // This probe byte also passes through the digest, so it is part of the hash below.
            Payment.check(in.read() == -1, "Unexpected extra reference data.");
        }
        // digest() covers every byte read, including the end-of-stream probe. The first two
        // characters of Payment.hex's result are dropped before comparing with the metadata
        // "sha256" value.
        Payment.check(Payment.hex(fileDigest.digest()).substring(2).equals(meta.getString("sha256")),
                "Reference file integrity check failed.");
        return stats;
    }
}
