package fyi.gh0st.wallet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

import standin.DeviceKeyStore;
import standin.Network;

/**
 * Drives the app from its start as a person does, for the job tests: it starts WalletActivity the
 * way Android does (here through Robolectric) on a new device with a screen lock and the network
 * stand-in, then taps, types and confirms on the device, waiting for the app's background jobs.
 */
final class AppDriver {
    final ActivityController<? extends WalletActivity> controller;
    final WalletActivity activity;

    private AppDriver(ActivityController<? extends WalletActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A new device in the main process: empty keystore, a screen lock, biometrics, a fresh network. */
    static void newDevice() throws Exception {
        DeviceKeyStore.install();
        Vault.shared = null;
        Network.start();
        Activity context = Robolectric.setupActivity(Activity.class);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Payload.ethereum = false;
    }

    static AppDriver start() throws Exception {
        newDevice();
        return launch(WalletActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Launches an activity of the app on the current device, as its launcher or a link does. */
    static AppDriver launch(Class<? extends WalletActivity> type, Intent intent) {
        AppDriver app = new AppDriver(Robolectric.buildActivity(type, intent).setup());
        app.settle();
        return app;
    }

    /** Runs what the main thread has queued, giving the worker a moment. */
    void settle() {
        for (int i = 0; i < 5; i++) step();
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the main thread has queued, then gives the worker 10 ms. */
    private static void step() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts shown on the screen, or in the open dialog when there is one, one a line. */
    String screen() {
        AlertDialog dialog = openDialog();
        List<String> texts = new ArrayList<>();
        collect(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), texts);
        if (dialog != null) texts.add(0, String.valueOf(shadowOf(dialog).getTitle()));
        return String.join("\n", texts);
    }

    boolean shows(String text) {
        return screen().contains(text);
    }

    /**
     * Waits for text to appear, for up to a minute of background work. It looks after each run of
     * the main thread, so a message that a repaint posted by a background read replaces is seen.
     */
    void waitFor(String text) {
        long end = System.currentTimeMillis() + 60_000;
        while (!shows(text)) {
            if (System.currentTimeMillis() > end) fail("Never shown: " + text + "\n--- screen ---\n" + screen());
            step();
        }
    }

    /** Taps the shown control, row or dialog button whose text is label. */
    void tap(String label) {
        settle();
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText())) {
                    dialog.getButton(which).performClick();
                    settle();
                    return;
                }
            }
        }
        View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), label);
        if (view == null) fail("No control " + label + "\n--- screen ---\n" + screen());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue("Not tappable: " + label, view.performClick());
        settle();
    }

    /** Types into the field labelled or hinted by label (the first empty field when label is null). */
    void type(String label, String text) {
        AlertDialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        EditText field = field(root, label);
        if (field == null) fail("No field " + label + "\n--- screen ---\n" + screen());
        field.setText(text);
    }

    /** Approves the device confirmation that is open: the biometric prompt or the credential screen. */
    void confirm() {
        settle();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        }
        settle();
    }

    /** Creates a wallet from Settings, as a new user does, and opens it. */
    void createWallet() {
        tap("Settings");
        tap("Create wallet");
        confirm();
        waitFor("Wallet created");
        tap("Open wallet");
    }

    /** Pairs account in offline signing through a pasted payment request of it, as a user does. */
    void pair(String account) {
        tap("Settings");
        tap("Advanced");
        tap("Offline signing");
        tap("Paste payment request");
        type("Unsigned payment JSON", "{\"schema\":\"gh0st-wallet/payment-v1\",\"chainId\":4663,\"account\":\"" + account
                + "\",\"token\":\"0x0000000000000000000000000000000000000000\",\"recipient\":\"0x" + "bb".repeat(20)
                + "\",\"amount\":\"1\",\"nonce\":\"0\",\"expiry\":\"4102444800\"}");
        tap("Review");
        tap("Pair this wallet address");
        type("Last 8 characters from trusted address", account.substring(34));
        tap("Pair");
        tap("Back to wallet");
    }

    /** Taps the row of a shown list (a ListView's item, which answers item clicks, not clicks). */
    void tapRow(String label) {
        settle();
        AlertDialog dialog = openDialog();
        View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), label);
        if (view == null) fail("No row " + label + "\n--- screen ---\n" + screen());
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        assertTrue("Not tappable: " + label, list.performItemClick(view, position, list.getItemIdAtPosition(position)));
        settle();
    }

    /** Lets millis pass on the device clock (debounces and delayed posts), then settles. */
    void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    private static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && ((TextView) view).getHint() != null) text = ((TextView) view).getHint();
            if (text.length() != 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText field(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            if (label == null ? input.getText().length() == 0 : label.contentEquals(String.valueOf(input.getHint()))) return input;
        }
        if (label != null && view instanceof TextView && label.contentEquals(((TextView) view).getText())
                && ((TextView) view).getLabelFor() != View.NO_ID) {
            return view.getRootView().findViewById(((TextView) view).getLabelFor());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Answers the activity that host started for a result, as Android does: host stops while that
     * activity is open, then restarts and gets the result before it resumes.
     */
    static void answer(ActivityController<? extends Activity> host, Intent result) {
        Intent request = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        host.pause().stop().restart();
        shadowOf(host.get()).receiveResult(request, Activity.RESULT_OK, result);
        host.resume();
    }

    /** Answers the document picker that host opened with a picked file holding content. */
    static void pick(ActivityController<? extends Activity> host, byte[] content) {
        Uri uri = Uri.parse("content://picker/picked");
        shadowOf(host.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        answer(host, new Intent().setData(uri));
    }

    /** Answers the create-document picker that host opened; the returned stream gets what it writes. */
    static ByteArrayOutputStream save(ActivityController<? extends Activity> host) {
        Uri uri = Uri.parse("content://picker/saved");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(host.get().getContentResolver()).registerOutputStream(uri, file);
        answer(host, new Intent().setData(uri));
        return file;
    }
}
