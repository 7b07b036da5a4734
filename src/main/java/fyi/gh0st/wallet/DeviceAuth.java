/*
 * Asks the device owner to confirm an action and reports the outcome through the approved and
 * declined callbacks, which callers set before starting. startBiometric accepts strong biometrics
 * or the screen lock credential, and falls back to startCredential when biometrics are unusable.
 * startCredential launches the keyguard confirmation screen with request code 11, and its result
 * comes back through the activity. Each ending path clears both callbacks and all pending state
 * before calling one of them, so a request resolves at most once.
 */
package fyi.gh0st.wallet;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

public final class DeviceAuth {
  public final Activity activity;
  public Runnable approved;
  public java.util.function.Consumer<String> declined;
  public boolean waitingForCredential;
  public CancellationSignal biometricSignal;

  public DeviceAuth(Activity activity) {
    this.activity = activity;
  }

  public void startBiometric(String title, String description, KeyguardManager keyguard) {
    BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setDescription(description)
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL)
        .setConfirmationRequired(true)
        .build();
    CancellationSignal signal = new CancellationSignal();
    // A new prompt replaces the stored signal, so callbacks from an older prompt fail the identity
    // checks below and are ignored.
    biometricSignal = signal;
    prompt.authenticate(signal, activity.getMainExecutor(),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(
              BiometricPrompt.AuthenticationResult result) {
            if (biometricSignal != signal) return;
            // The callback is copied and the state is cleared first, so a callback that starts a
            // new confirmation is not wiped out afterwards.
            Runnable granted = approved;
            approved = null;
            declined = null;
            waitingForCredential = false;
            biometricSignal = null;
            if (granted != null) granted.run();
          }

          @Override public void onAuthenticationError(int code, CharSequence message) {
            if (biometricSignal != signal) return;
            // Clearing the signal here means a later event from this prompt is ignored once the
            // fallback or rejection has begun.
            biometricSignal = null;
            if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
              reject("Device confirmation canceled.");
            } else if (code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
                || code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT
                || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                || code == BiometricPrompt.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
              // Biometrics cannot be used, so fall back to the screen lock credential.
              startCredential(title, description, keyguard);
            } else {
              // A non-empty system message is shown as it is. A null or empty message gets the
              // generic retry text.
              reject(message != null && message.length() != 0
                  ? message.toString() : "Device confirmation failed. Try again.");
            }
          }
        });
  }

  public void startCredential(String title, String description, KeyguardManager keyguard) {
    // A null intent or a thrown RuntimeException both end in the rejection below.
    try {
      Intent prompt = keyguard.createConfirmDeviceCredentialIntent(title, description);
      if (prompt != null) {
        waitingForCredential = true;
        activity.startActivityForResult(prompt, 11);
        return;
      }
    } catch (RuntimeException ignored) {
    }
    reject("Device confirmation is unavailable. Check your screen lock and try again.");
  }

  /**
   * Clears every pending field before notifying. If no declined callback is set, the refusal is
   * dropped silently.
   */
  public void reject(String message) {
    java.util.function.Consumer<String> refusal = declined;
    approved = null;
    declined = null;
    waitingForCredential = false;
    biometricSignal = null;
    if (refusal != null) refusal.accept(message);
  }
}
