/*
 * Stand-in for the device keystore: a JCA provider named "AndroidKeyStore", which Robolectric
 * does not have. It keeps AES keys in memory, by alias, for as long as the provider lives, and
 * answers the calls the app makes: KeyGenerator("AES") with a KeyGenParameterSpec,
 * KeyStore.load(null) / getKey, and SecretKeyFactory.getKeySpec(key, KeyInfo.class), whose
 * KeyInfo repeats the spec the key was made with. The keys are ordinary
 * in-memory AES keys that the JDK's own AES-GCM uses; there is no secure hardware, and user
 * authentication is not checked here: the app's device confirmation runs through Robolectric's
 * keyguard and biometric shadows. Tests and the start command call install(); the app does not
 * know this class.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider {
    /** Keys by alias, with the spec each was generated from. */
    final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    final Map<String, KeyGenParameterSpec> specs = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", "Generator", null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
        putService(new Service(this, "SecretKeyFactory", "AES", "Factory", null, null) {
            @Override public Object newInstance(Object parameter) { return new Factory(); }
        });
    }

    /** Replaces any earlier provider of that name with a fresh, empty one (a new device). */
    public static DeviceKeyStore install() {
        Security.removeProvider("AndroidKeyStore");
        DeviceKeyStore store = new DeviceKeyStore();
        Security.addProvider(store);
        return store;
    }

    final class Generator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // A parameter that is not a KeyGenParameterSpec gives an unchecked
            // IllegalArgumentException here, while Android's keystore throws the checked
            // InvalidAlgorithmParameterException.
            if (!(params instanceof KeyGenParameterSpec))
                throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes. A device
            // keystore key keeps its material unreadable, and its getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating under an alias that exists replaces the old key, as on a device.
            keys.put(spec.getKeystoreAlias(), key);
            specs.put(spec.getKeystoreAlias(), spec);
            return key;
        }
    }

    final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }

        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

        /**
         * Deleting an alias throws in this stub, while Android's keystore removes the entry.
         */
        @Override public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("Not used by the app");
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }

        @Override public int engineSize() { return keys.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads only with null");
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Certificate engineGetCertificate(String alias) { return null; }

        /**
         * This is always null here, while Android's keystore reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Importing a key throws in this stub, while Android's keystore accepts imported secret
         * keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Not used by the app");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Not used by the app");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Not used by the app");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Not used by the app");
        }
    }

    final class Factory extends SecretKeyFactorySpi {
        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type) {
            if (type != KeyInfo.class) throw new IllegalArgumentException("Only KeyInfo is available");
            for (Map.Entry<String, SecretKey> entry : keys.entrySet()) {
                if (entry.getValue() != key) continue;
                KeyGenParameterSpec spec = specs.get(entry.getKey());
                // Every key is reported as software-level and outside secure hardware, with
                // unlimited uses and its authentication requirement not enforced by secure
                // hardware, whatever a device would report.
                return new KeyInfo(entry.getKey(), false, KeyProperties.ORIGIN_GENERATED,
                    key.getEncoded().length * 8, spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                    spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                    spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                    spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(),
                    false, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
            }
            throw new IllegalArgumentException("Not a key of this keystore");
        }

        @Override protected SecretKey engineGenerateSecret(KeySpec spec) {
            throw new UnsupportedOperationException("Keys are made with KeyGenerator");
        }

        @Override protected SecretKey engineTranslateKey(SecretKey key) {
            throw new UnsupportedOperationException("Not used by the app");
        }
    }
}
