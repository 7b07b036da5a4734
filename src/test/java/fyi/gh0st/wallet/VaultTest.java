/*
 * Tests the vault against a fresh device key store installed before each test. One test stores a
 * wallet from fixed bytes, pins an account and signs a payment with the stored key. signOuter must
 * embed that exact encoded payment and refuse it once a single byte changes. backupFile builds an
 * encrypted backup JSON using PBKDF2-HMAC-SHA256 and AES-GCM, with the schema, algorithm and
 * public key bound as associated data.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private Vault vault;

    @Before
    public void newDevice() {
        DeviceKeyStore.install();
        vault = new Vault(RuntimeEnvironment.getApplication());
    }

    /** Fixed bytes, so each run stores the same wallet. */
    private static byte[] bytes(int length) {
        byte[] out = new byte[length];
        // Byte i is i × 7 + 1 (1, 8, 15, …), the same on every call.
        for (int i = 0; i < length; i++) out[i] = (byte) (i * 7 + 1);
        return out;
    }

    /** An encrypted backup file of secret under the passphrase "correct horse battery". */
    static String backupFile(byte[] secret) throws Exception {
        // The salt and IV arrays are never filled, so a given secret always gives the same file.
        byte[] salt = new byte[16], iv = new byte[12];
        String publicKey = Payment.hex(KeyMaterial.publicPart(secret));
        // 600000 iterations give a 256-bit key, used as the AES key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec("correct horse battery".toCharArray(), salt, 600000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The associated data binds the schema, algorithm name and public key, so changing any of
        // the three in the JSON makes decryption fail the tag check.
        cipher.updateAAD(("gh0st-wallet/android-backup-v1|SLH-DSA-SHA2-128s|" + publicKey)
                .getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("schema", "gh0st-wallet/android-backup-v1").put("publicKey", publicKey)
                .put("salt", Payment.hex(salt)).put("iv", Payment.hex(iv))
                .put("ciphertext", Payment.hex(cipher.doFinal(secret))).toString();
    }

    @Test
    public void signOuterSignsTheReviewedPaymentAndNothingElse() throws Exception {
        // Stores the wallet from the 32 fixed bytes, so each run signs with the same key.
        vault.storeFromWords(bytes(32));
        String account = "0x" + "11".repeat(20);
        vault.pin(4663, account);
        Payment payment = new Payment(4663, account, "0x" + "00".repeat(20), "0x" + "22".repeat(20),
                "1000", "0", "4000000000");
        byte[] data = ChainCodec.bytes(ChainCodec.encodePayment(payment,
                Payment.hex(Payment.sign(vault.load(), payment.digest()))));
        BigInteger gas = BigInteger.valueOf(200000);
        String payer = vault.prepareFeeAddress();

        String raw = vault.signOuter(payer, BigInteger.ONE, BigInteger.TEN, gas, account, data);
        // The raw transaction must carry the payment bytes unchanged; substring(2) drops the 0x
        // prefix from the hex.
        assertTrue(raw.contains(Payment.hex(data).substring(2)));
        // One changed amount byte: still a well-formed payment, but not the one the key signed.
        data[4 + 32 * 2 + 31] ^= 1;
        assertEquals("Payment lacks a valid post-quantum authorization from this wallet",
                assertThrows(IllegalArgumentException.class, () -> vault.signOuter(payer,
                        BigInteger.ONE, BigInteger.TEN, gas, account, data)).getMessage());
    }
}
