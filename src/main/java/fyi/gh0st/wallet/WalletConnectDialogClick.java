/*
 * Handles the positive button of the hub's two text dialogs: kind 0 closes its dialog, then passes
 * trimmed text to pair, and kind 1 validates a new relay project ID, saves it and restarts the relay.
 */
package fyi.gh0st.wallet;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;

public final class WalletConnectDialogClick implements DialogInterface.OnClickListener {
    private final int kind;
    private final WalletConnectHub hub;
    private final EditText text;
    WalletConnectDialogClick(WalletConnectHub hub, EditText text, int kind) {
        this.kind = kind;
        this.hub = hub;
        this.text = text;
    }
    public void onClick(DialogInterface d, int w) {
        switch (kind) {
            // pair takes a link only while no dialog holds the screen, so it runs once this one is gone.
            case 0 -> { d.dismiss(); hub.activity.handler.post(() -> hub.pair(text.getText().toString().trim())); }
            case 1 -> {
                String candidate = text.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!candidate.matches("[a-f0-9]{32}")) { hub.activity.message("Enter a 32-character hexadecimal project ID."); break; }
                // A different project is refused while sessions exist, since the engine and its
                // state are discarded below.
                if (!hub.project.equals(candidate) && hub.list("sessions").length() > 0) { hub.activity.message("Disconnect active sessions before changing projects."); break; }
                // With engine null, show() calls ensureEngine, which builds a new WebView with a
                // new generation, so the old one's events are ignored.
                if (hub.engine != null) {
                    hub.engine.removeJavascriptInterface("GhostWalletConnect");
                    hub.engine.destroy();
                    hub.engine = null;
                }
                hub.loaded = false;
                hub.started = false;
                hub.state = new JSONObject();
                hub.project = candidate;
                hub.prefs.edit().putString("project", candidate).apply();
                hub.notice = "Connecting to relay\u2026";
                hub.show();
            }
        }
    }
}
