/*
 * Builds the post-quantum verification pages on a WalletActivity. open reads the catalogue asset
 * to list the parameter-set names, then wires buttons to the signature form, the bundled example
 * check and the reference runs. form collects a payment request, a signature file and an optional
 * expected key, and show lays out a PaymentProof's verdict next to the signed terms. start adds up
 * the case counts of the chosen catalogue entries and hands them to a background thread together
 * with a progress bar and status text. Every page here starts with activity.layout and ends with
 * activity.nav("Explore"), and a run stops through an AtomicBoolean shared by the worker and the
 * page's CancelOnDetach listener.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The post-quantum verification pages: a payment signature file checked offline, the bundled
 * example, and the SLH-DSA reference runs over the files listed in the catalogue asset.
 */
public abstract class QuantumScreen {
    /** Lists the reference files under quantum/ with their case counts and SHA-256. */
    public static final String CATALOGUE = "quantum/catalogue.json";

    /** The verification page; the catalogue is shipped with the app, so failing to read it is a fault. */
    public static void open(WalletActivity activity) {
        JSONObject catalogue;
        String[] names;
        try {
            catalogue = new JSONObject(asset(activity, CATALOGUE));
            JSONArray files = catalogue.getJSONArray("files");
            names = new String[files.length()];
            // The names keep the catalogue's file order, the same order that start walks when it
            // picks an entry by position.
            for (int i = 0; i < names.length; i++) names[i] = files.getJSONObject(i).getString("name");
        } catch (IOException | JSONException e) {
            // The catalogue ships with the app, so a read or parse failure is rethrown unchecked
            // rather than shown as a hint on the page.
            throw new IllegalStateException("The reference catalogue could not be read.", e);
        }
        activity.layout("quantum", "Post-quantum verification");
        activity.ui.hint("Checks run offline on this phone with SLH-DSA (FIPS 205).");
        activity.ui.heading("Payment signature");
        activity.btn("Check a signature file", true, () -> form(activity));
        // The example is checked through activity.job, which is given a progress message, the work
        // to run and a callback that sends the resulting proof to show.
        activity.btn("Check the bundled example", false, () -> activity.job("Checking the example offline…",
                () -> PaymentProof.check(Payload.example(activity, "payment"),
                        Payload.example(activity, "approval"), ""),
                proof -> show(activity, proof)));
        activity.ui.heading("Reference tests");
        Spinner sets = new Spinner(activity);
        sets.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        sets.setContentDescription("Parameter set");
        sets.setMinimumHeight(activity.ui.dp(48));
        activity.page.addView(sets);
        // The 48dp minimum height set on the spinner above keeps it large enough to tap.
        activity.btn("Run selected set", true, new ChartPicker(activity, catalogue, sets, 4));
        activity.btn("Run all sets", false, new QuantumScreen$$ExternalSyntheticLambda3(activity, catalogue, 1));
        activity.btn("Test data and scope", false, new QuantumScreen$$ExternalSyntheticLambda3(activity, catalogue, 0));
        activity.nav("Explore");
    }

    /** The signature-file form; "payment-proof" is the screen that accepts a chosen proof file. */
    public static void form(WalletActivity activity) {
        activity.layout("payment-proof", "Check a payment signature");
        activity.ui.hint("Paste or choose a GH0ST payment request and its signature file.");
        EditText payment = activity.field("Payment request", "");
        // Multi-line, so a signature file (about 16,000 characters) isn't cut at the 5,000
        // characters that a single-line field keeps.
        payment.setSingleLine(false);
        // Four visible lines keep the form short while the field still holds the whole file.
        payment.setMaxLines(4);
        activity.btn("Choose payment file", false, new SafetyAction(activity, payment, 1));
        EditText signature = activity.field("Signature file", "");
        signature.setSingleLine(false);
        signature.setMaxLines(4);
        activity.btn("Choose signature file", false, new SafetyAction(activity, signature, 1));
        EditText signer = activity.field("Expected public key (optional)", "");
        activity.btn("Verify signature", true, new TradeScreen$$ExternalSyntheticLambda6(activity, payment, signature, signer, 3));
        activity.btn("Back to verification", false, () -> open(activity));
        activity.nav("Explore");
    }

    /** The outcome of PaymentProof.check with the terms that were signed. */
    public static void show(WalletActivity activity, PaymentProof proof) {
        Payment terms = proof.terms;
        // The title needs both signatureMatches and signerMatches; digestMatches does not change
        // the title and appears only as its own line further down.
        activity.layout("payment-proof-result",
                proof.signatureMatches && proof.signerMatches ? "Signature verified" : "Signature not verified");
        activity.ui.valueCard(terms);
        activity.ui.line(activity.page, "To", terms.recipient);
        activity.ui.line(activity.page, "From", terms.account);
        // The zero token address is shown as the native coin and any other value as the token
        // address itself.
        activity.ui.line(activity.page, "Asset", "0x0000000000000000000000000000000000000000".equals(terms.token)
                ? "Native ETH" : terms.token);
        activity.ui.line(activity.page, "Nonce", terms.nonce);
        activity.ui.line(activity.page, "Payment digest", proof.digestMatches ? "Matches the request" : "Differs from the request");
        activity.ui.line(activity.page, "SLH-DSA signature", proof.signatureMatches ? "Valid" : "Invalid");
        activity.ui.line(activity.page, "Signer public key", proof.signer);
        activity.ui.line(activity.page, "Expected signer",
                !proof.hasExpectedSigner ? "Not given" : proof.signerMatches ? "Matches" : "Different key");
        activity.btn("Check another file", true, () -> form(activity));
        activity.btn("Back to verification", false, () -> open(activity));
        activity.nav("Explore");
    }

    /**
     * Runs the catalogue file at position selected, or all of them for -1, off the UI thread.
     * Leaving the progress page cancels the run.
     */
    public static void start(WalletActivity activity, JSONObject catalogue, int selected) throws JSONException {
        JSONArray files = catalogue.getJSONArray("files");
        ArrayList<JSONObject> chosen = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < files.length(); i++) {
            // A negative selected keeps every file; selected 2 keeps only the third entry, so
            // total is that entry's "cases" value alone.
            if (selected >= 0 && i != selected) continue;
            chosen.add(files.getJSONObject(i));
            total += files.getJSONObject(i).getInt("cases");
        }
        activity.layout("quantum-run", "Running reference tests");
        activity.ui.hint("Leaving this page stops the run.");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's maximum is the sum of case counts, so progress is measured in cases rather
        // than files.
        bar.setMax(total);
        activity.page.addView(bar);
        TextView status = activity.ui.type("0 / " + total, 15, 0xff202420, false);
        activity.page.addView(status);
        AtomicBoolean cancel = new AtomicBoolean();
        // The listener and the worker share cancel; when this page leaves the window, the listener
        // sets the flag.
        activity.page.addOnAttachStateChangeListener(new CancelOnDetach(cancel));
        activity.nav("Explore");
        new Thread(new ChartLoader(chosen, activity, cancel, activity.viewToken, bar, status, total),
                "gh0st-reference-tests").start();
    }

    /** The text of an asset. */
    static String asset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // The asset is read in 4096-byte chunks until end of stream and then decoded as UTF-8
            // once all of it is buffered, so no multi-byte character is split between chunks.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    /**
     * Sets the shared flag once the view it watches is detached, and ignores attach events, so a
     * cancelled run stays cancelled.
     */
    public static final class CancelOnDetach implements View.OnAttachStateChangeListener {
        @Override
        public final void onViewDetachedFromWindow(View view) {
            cancel.set(true);
        }

        @Override
        public final void onViewAttachedToWindow(View view) {}

        public CancelOnDetach(AtomicBoolean cancel) {
            this.cancel = cancel;
        }

        public final AtomicBoolean cancel;
    }
}
