/*
 * A click action on a WalletActivity that either builds the test-data scope page from a catalogue
 * JSON object or starts a run through Payload.start.
 */
package fyi.gh0st.wallet;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuantumScreen$$ExternalSyntheticLambda3
        implements
            WalletActivity.Click {
    /** 0 shows the test data sources page; any other runs all reference sets. */
    public final int kind;

    @Override
    public final void run() throws JSONException {
        // Kind 0 builds the page. Every other value falls to default, which starts the run.
        switch (kind) {
            case 0: {
                activity.layout("quantum-sources", "Test data and scope");
                // The catalogue must contain about, fullCases, cases, positive and sources; a
                // missing key makes run throw JSONException.
                activity.ui.hint(json.getString("about") + " Passing checks means this verifier matched the listed outcomes. Formal certification requires separate validation.");
                activity.ui.line(activity.page, "Development catalogue",
                        String.format(Locale.US, "%,d reference cases", json.getInt("fullCases")));
                activity.ui.line(activity.page, "Included on this phone", String.valueOf(json.getInt("cases")));
                activity.ui.line(activity.page, "Expected valid", String.valueOf(json.getInt("positive")));
                // The invalid count is derived, not stored: 500 cases with 320 positive shows 180.
                activity.ui.line(activity.page, "Expected invalid",
                        String.valueOf(json.getInt("cases") - json.getInt("positive")));
                JSONArray sources = json.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject source = sources.getJSONObject(i);
                    // Only the mode "sigVer" is titled as verification cases; every other mode
                    // counts as signing examples.
                    String title = source.getString("mode").equals("sigVer") ? "Verification cases"
                            : "Published signing examples";
                    activity.ui.line(activity.page, title,
                            source.getInt("included") + " · "
                                    + source.getString("release").substring(0, 12));
                }
                activity.ui.hint("Signing examples are checked using their published public keys. The app stores only public verification inputs, expected outcomes and their case numbers. Each parameter file is hash-checked as it is read.");
                activity.btn("Back to verification", false,
                        () -> Payload.openVerification(activity));
                activity.nav("Explore");
                return;
            }
            default:
                // Passes this action's catalogue object on to the run.
                Payload.start(activity, json, -1);
                return;
        }
    }

    public
            QuantumScreen$$ExternalSyntheticLambda3(
                    final WalletActivity activity, JSONObject json, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.json = json;
    }

    public final WalletActivity activity;

    public final JSONObject json;
}
