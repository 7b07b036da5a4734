/*
 * Wraps one of two Vault calls as background work, chosen by variant. compute() adds no handling
 * of its own, so any key-store, cipher or I/O exception those calls throw passes straight to
 * whatever runs the work.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class OnlineWallet$$ExternalSyntheticLambda83 implements WalletActivity.Work {
    public final int variant;
    public final Vault vault;

    public OnlineWallet$$ExternalSyntheticLambda83(Vault vault, int variant) {
        this.variant = variant;
        this.vault = vault;
    }

    @Override
    public Object compute() throws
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
        // Only 0 is matched, so every other variant value falls through to recoveryWords.
        switch (variant) {
            case 0:
                // Derive the fee address from the vault secret and save it
                return vault.prepareFeeAddress();
            default:
                // Recover the recovery words, from the legacy secret or the wrapped entropy
                return vault.recoveryWords();
        }
    }
}
