package fyi.gh0st.wallet;

import android.hardware.biometrics.BiometricPrompt;

public abstract /* synthetic */ class DeviceAuth$$ExternalSyntheticApiModelOutline1 {
    /**
     * Returns the same builder with explicit confirmation required, for chaining.
     */
    public static /* synthetic */ BiometricPrompt.Builder m(BiometricPrompt.Builder builder) {
        return builder.setConfirmationRequired(true);
    }
}
