package fyi.gh0st.wallet;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Variant 0 derives and saves the fee address. Any other variant rebuilds the recovery words.
 */
public final class OnlineWallet$$ExternalSyntheticLambda83 implements WalletActivity$Work {
    public final int variant;
    public final Vault vault;

    public OnlineWallet$$ExternalSyntheticLambda83(Vault vault, int variant) {
        this.variant = variant;
        this.vault = vault;
    }

    @Override
    public Object call() throws
        IOException,
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        KeyStoreException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        UnrecoverableKeyException,
        CertificateException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException {
        switch (variant) {
            case 0: {
                // Derive the fee address from the vault secret and save it
                String address;
                // Holding the vault lock stops secret loads and prefs writes from interleaving
                // with other code that locks the same vault.
                synchronized (vault) {
                    byte[] secret = vault.load();
                    try {
                        BigInteger key = FeeSigner.derive(secret);
                        address = FeeSigner.addressOf(new org.bouncycastle.math.ec.FixedPointCombMultiplier().multiply(FeeSigner.DOMAIN.getG(), key)
                                .normalize());
                        // commit() writes synchronously and returns false on failure, so the
                        // address is returned only once it is stored.
                        Payment.check(vault.prefs.edit().putString("fee.address.v1", address).commit(),
                                "Could not save gas payer address");
                    } finally {
                        // The secret is zeroed even if deriving or saving throws.
                        Arrays.fill(secret, (byte) 0);
                    }
                }
                return address;
            }
            default: {
                // Recover the recovery words, from the legacy secret or the wrapped entropy
                String words;
                synchronized (vault) {
                    // A count of 36 takes the legacy path from the vault secret. Any other count
                    // decrypts the wrapped entropy.
                    if (vault.recoveryWordCount() == 36) {
                        byte[] secret = vault.load();
                        try {
                            words = RecoveryWords.legacyWords(secret);
                        } finally {
                            Arrays.fill(secret, (byte) 0);
                        }
                    } else {
                        byte[] entropy = Vault.decrypt(Vault.wrapKey(false),
                                Payment.unhex(12, vault.prefs.getString("phrase.iv.v1", "")),
                                ("GH0ST / recovery entropy v1 / " + vault.publicKey())
                                        .getBytes(StandardCharsets.US_ASCII),
                                Payment.unhex(48, vault.prefs.getString("phrase.wrapped.v1", "")));
                        try {
                            byte[] domain = RecoveryWords.DOMAIN;
                            // Only exactly 32 bytes are accepted, and the entropy is still zeroed
                            // if this throws.
                            Payment.check(entropy.length == 32, "Recovery needs 256 bits of entropy");
                            words = RecoveryWords.encodeGroup(entropy);
                        } finally {
                            Arrays.fill(entropy, (byte) 0);
                        }
                    }
                }
                return words;
            }
        }
    }
}
