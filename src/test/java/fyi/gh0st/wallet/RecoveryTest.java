package fyi.gh0st.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recovery words and the encrypted backup file. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Test
    public void wordsEncodeAndDecodeWithTheirChecksum() throws Exception {
        String zero = "abandon ".repeat(23) + "art";
        assertEquals(zero, RecoveryWords.encodeGroup(new byte[32]));
        assertArrayEquals(new byte[32], RecoveryWords.decode(" " + zero.toUpperCase() + "\n"));
        byte[] key = RecoveryWords.fromSeeds(new byte[48]);
        assertArrayEquals(Arrays.copyOf(key, 48), RecoveryWords.decode(RecoveryWords.legacyWords(key)));
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> RecoveryWords.decode("abandon ".repeat(24)));
        assertEquals("The words do not match their checksum. Check the spelling and order.", bad.getMessage());
    }

    @Test
    public void backupOpensOnlyWithItsPassphrase() throws Exception {
        char[] passphrase = "correct horse battery staple".toCharArray();
        byte[] salt = new byte[16], iv = new byte[12], secret = new byte[64];
        Arrays.fill(secret, (byte) 7);
        String publicKey = Payment.hex(KeyMaterial.publicPart(secret));
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(passphrase, salt, 600000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(("gh0st-wallet/android-backup-v1|SLH-DSA-SHA2-128s|" + publicKey)
                .getBytes(StandardCharsets.UTF_8));
        JSONObject file = new JSONObject().put("schema", "gh0st-wallet/android-backup-v1")
                .put("publicKey", publicKey).put("salt", Payment.hex(salt)).put("iv", Payment.hex(iv))
                .put("ciphertext", Payment.hex(cipher.doFinal(secret)));

        BackupEnvelope envelope = BackupEnvelope.parse(file.toString());
        assertArrayEquals(secret, envelope.decrypt(passphrase));
        assertThrows(BadPaddingException.class, () -> envelope.decrypt("wrong horse battery staple".toCharArray()));
        assertThrows(IllegalArgumentException.class,
                () -> BackupEnvelope.parse(file.put("schema", "other").toString()));
    }
}
