/*
 * Parses a text backup into hex-decoded parts and decrypts its ciphertext with a passphrase. parse
 * reads the five named fields and checks the schema, and the constructor decodes each field at a
 * set length. decrypt derives a key with PBKDF2 and opens the data with AES-GCM, also
 * authenticating the public key.
 */
package fyi.gh0st.wallet;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class BackupEnvelope {
    static final String[] FIELDS =
        { "schema", "publicKey", "salt", "iv", "ciphertext" };
    final byte[] publicKey, salt, iv, ciphertext;

    private BackupEnvelope(HashMap<String, String> fields) {
        publicKey = Payment.unhex(32, fields.get("publicKey"));
        salt = Payment.unhex(16, fields.get("salt"));
        iv = Payment.unhex(12, fields.get("iv"));
        // 80 bytes here include GCM's 16-byte tag, so a valid backup yields 64 plaintext bytes.
        ciphertext = Payment.unhex(16 * 5, fields.get("ciphertext"));
    }

    static BackupEnvelope parse(String text) {
        try {
            HashMap<String, String> fields = Payload.parse(text, FIELDS, "");
            Payment.check("gh0st-wallet/android-backup-v1".equals(fields.get("schema")),
                "Unknown backup format");
            return new BackupEnvelope(fields);
        } catch (Exception e) {
            throw new IllegalArgumentException("Choose an encrypted GH0ST Wallet backup. This file has an invalid or unsupported backup format.", e);
        }
    }

    byte[] decrypt(char[] passphrase) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Payment.check(passphrase.length >= 14 && passphrase.length <= 512,
            "Choose a passphrase of 14–512 characters");
        // 600000 iterations yield a 256-bit key, so the cipher runs as AES-256.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, 600000, 256);
        byte[] key = null;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The schema, signature scheme and public key are bound to the ciphertext.
            cipher.updateAAD(("gh0st-wallet/android-backup-v1|SLH-DSA-SHA2-128s|" + Payment.hex(publicKey))
                .getBytes(StandardCharsets.UTF_8));
            // A wrong passphrase or any altered byte of the ciphertext or public key fails the tag
            // check and throws instead of returning data.
            return cipher.doFinal(ciphertext);
        } finally {
            spec.clearPassword();
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }
    }
}
