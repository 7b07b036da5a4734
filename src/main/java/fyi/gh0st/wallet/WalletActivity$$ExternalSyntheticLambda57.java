/*
 * A Click bound to a WalletConnectHub that runs one of four actions picked by $r8$classId: show
 * the hub, prompt for a relay project ID, prompt for a pairing string, or restart syncing. Both
 * prompts build a single-line EditText inside an AlertDialog shown through the activity's
 * showSecure. Each hands the field to a WalletConnectHub$$ExternalSyntheticLambda6, created with
 * id 1 for Connect and 0 for Pair, which reads the text when the positive button is pressed.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.widget.EditText;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda57 implements WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    /**
     * The only captured state; every case reads or changes this hub.
     */
    public final /* synthetic */ WalletConnectHub f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda57(WalletConnectHub walletConnectHub, int i) {
        this.$r8$classId = i;
        this.f$0 = walletConnectHub;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.show();
                return;
            case 1: {
                WalletConnectHub walletConnectHub = this.f$0;
                WalletActivity activity = walletConnectHub.activity;
                EditText text = new EditText(activity);
                text.setSingleLine(true);
                text.setHint("32-character Reown project ID");
                // plain text without suggestions
                text.setInputType(524289);
                activity.showSecure(new AlertDialog.Builder(activity).setTitle("WalletConnect relay")
                        .setMessage("Enter your public Reown project ID to connect to the WalletConnect relay.")
                        .setView(text).setNegativeButton("Cancel", null)
                        .setPositiveButton("Connect", new WalletConnectHub$$ExternalSyntheticLambda6(walletConnectHub, text, 1)));
                return;
            }
            case 2: {
                WalletConnectHub walletConnectHub = this.f$0;
                WalletActivity activity = walletConnectHub.activity;
                EditText text = new EditText(activity);
                text.setSingleLine(true);
                text.setHint("wc:\u2026");
                // plain text without suggestions
                text.setInputType(524289);
                activity.showSecure(new AlertDialog.Builder(activity).setTitle("Pair a dapp").setView(text)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Pair", new WalletConnectHub$$ExternalSyntheticLambda6(walletConnectHub, text, 0)));
                return;
            }
            default:
                WalletConnectHub walletConnectHub = this.f$0;
                // The notice is cleared first, on both of the paths below.
                walletConnectHub.notice = "";
                // Once started, the hub is sent a sync command built from the op, sync and account
                // arguments; before that, ensureEngine is called instead of syncing.
                if (walletConnectHub.started) {
                    walletConnectHub.command(WalletConnectHub.obj("op", "sync", "account", walletConnectHub.account()));
                } else {
                    walletConnectHub.ensureEngine();
                }
                return;
        }
    }
}
