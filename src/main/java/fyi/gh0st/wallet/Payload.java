package fyi.gh0st.wallet;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across the app: the network of this process, the file formats of payments
 * and signatures, the offline domain-risk check with its site-safety form, the entry points of the
 * verification screens (QuantumScreen), QR codes and window privacy.
 */
public abstract class Payload {
    /** Set by NetworkApplication in the ":ethereum" process. */
    public static boolean ethereum;
    /** Percent shortcuts offered under a swap amount. */
    public static final int[] PRESETS = {25, 50, 75, 100};
    /** Offline domain-risk index in DomainRisk's format, stored uncompressed so it can be mapped. */
    private static final String DOMAIN_INDEX = "domain-risk.idx";
    private static final String[] PAYMENT_FIELDS =
            {"schema", "chainId", "account", "token", "recipient", "amount", "nonce", "expiry"};
    private static DomainRisk risk;

    /** The first value on Robinhood Chain, the second in the Ethereum process. */
    public static String choose(String robinhood, String ethereumValue) {
        return ethereum ? ethereumValue : robinhood;
    }

    public static int id() {
        return ethereum ? 1 : Payment.ROBINHOOD;
    }

    /** Network wording of a label for this process. */
    public static String label(String text) {
        return ethereum ? text.replace("Robinhood Chain", "Ethereum mainnet").replace("Robinhood", "Ethereum")
                .replace("4663", "1") : text;
    }

    /** Preferences name for this process's network. */
    public static String storage(String name) {
        return choose(name, name.replace("4663", "1"));
    }

    /** percent of available, rounded down. */
    public static BigInteger part(int percent, BigInteger available) {
        return available.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(100));
    }

    /**
     * A JSON object holding exactly the given keys, each with a string value. The key named by
     * number (none when null or empty) may hold a JSON number instead, returned as its text.
     */
    public static HashMap<String, String> parse(String text, String[] keys, String number) {
        try {
            JSONObject object = new JSONObject(text);
            Payment.check(object.length() == keys.length, "Unexpected fields in this file.");
            HashMap<String, String> values = new HashMap<>();
            for (String key : keys) {
                Object value = object.get(key);
                Payment.check(value instanceof String || key.equals(number) && value instanceof Number,
                        "Invalid field " + key + ".");
                values.put(key, String.valueOf(value));
            }
            return values;
        } catch (JSONException e) {
            throw new IllegalArgumentException("This file is not a valid GH0ST JSON file.", e);
        }
    }

    /** Reads an unsigned payment written by paymentJson. */
    public static Payment payment(String text) {
        HashMap<String, String> p = parse(text, PAYMENT_FIELDS, "chainId");
        Payment.check("gh0st-wallet/payment-v1".equals(p.get("schema")), "Choose a GH0ST payment request.");
        return new Payment(Integer.parseInt(p.get("chainId")), p.get("account"), p.get("token"),
                p.get("recipient"), p.get("amount"), p.get("nonce"), p.get("expiry"));
    }

    public static String paymentJson(Payment payment) {
        try {
            return new JSONObject().put("schema", "gh0st-wallet/payment-v1").put("chainId", payment.chainId)
                    .put("account", payment.account).put("token", payment.token)
                    .put("recipient", payment.recipient).put("amount", payment.amount)
                    .put("nonce", payment.nonce).put("expiry", payment.expiry).toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signature file that PaymentProof.check reads back. */
    public static String signature(Payment payment, byte[] publicKey, byte[] signature) {
        try {
            return new JSONObject().put("schema", "gh0st-wallet/signature-v1")
                    .put("digest", Payment.hex(payment.digest())).put("signature", Payment.hex(signature))
                    .put("publicKey", Payment.hex(publicKey)).toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DomainRisk's verdict for an origin; MALFORMED when the index cannot be read. */
    public static synchronized int check(Context context, String origin) {
        try {
            return index(context).check(origin);
        } catch (Exception e) {
            return DomainRisk.MALFORMED;
        }
    }

    /** The domain-risk index, mapped once. */
    private static synchronized DomainRisk index(Context context) throws IOException {
        if (risk == null) {
            try (AssetFileDescriptor file = context.getAssets().openFd(DOMAIN_INDEX);
                 FileInputStream in = file.createInputStream()) {
                risk = new DomainRisk(in.getChannel().map(FileChannel.MapMode.READ_ONLY,
                        file.getStartOffset(), file.getLength()));
            }
        }
        return risk;
    }

    /** The site-safety form; its button is SafetyAction's website check. */
    public static void openSiteSafety(WalletActivity activity) {
        activity.layout("site-safety", "Site safety");
        activity.ui.hint("Checks a website against the phishing reports stored on this phone. "
                + "The address is not sent anywhere.");
        EditText input = activity.field("Website address", "");
        activity.btn("Check website", true, new SafetyAction(input, activity));
        detail(activity);
        activity.nav("Explore");
    }

    /** The date (UTC) and size of the offline domain-risk index. */
    public static void detail(WalletActivity activity) {
        try {
            DomainRisk index = index(activity);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            activity.ui.line(activity.page, "Offline phishing index",
                    format.format(new Date(index.asOf * 1000L)) + " · " + index.count + " entries");
        } catch (Exception e) {
            activity.ui.hint("The offline phishing index could not be read.");
        }
    }

    /** The post-quantum verification page. */
    public static void openVerification(WalletActivity activity) {
        QuantumScreen.open(activity);
    }

    /** The payment signature-file check. */
    public static void open(WalletActivity activity) {
        QuantumScreen.form(activity);
    }

    public static void show(WalletActivity activity, PaymentProof proof) {
        QuantumScreen.show(activity, proof);
    }

    /** A bundled example file: "payment" is a payment request, "approval" its signature file. */
    public static String example(Context context, String name) throws IOException {
        return QuantumScreen.asset(context, "examples/" + name + ".json");
    }

    public static void start(WalletActivity activity, JSONObject catalogue, int selected) throws JSONException {
        QuantumScreen.start(activity, catalogue, selected);
    }

    public static String decode(LuminanceSource source) throws ReaderException {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    public static BitMatrix matrix(int size, String text) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** Keeps a window out of screenshots, screen recording and the recents thumbnail. */
    public static void protectWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Keeps a view holding secrets away from autofill and, from API 34, accessibility services. */
    public static void protectSecret(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 34) WalletPrivacy$$ExternalSyntheticApiModelOutline2.markAccessibilityDataSensitive(view);
    }
}
