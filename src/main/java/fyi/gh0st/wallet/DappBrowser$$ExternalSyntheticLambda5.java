/*
 * Dialog click listener whose behavior is fixed by $r8$classId at construction, with f$0 and f$1
 * cast to suit each kind. Kind 0 declines a dapp address request, kind 1 opens a typed address in
 * the browser, kinds 2 and 3 drive OnlineWallet actions, kind 4 forwards to a WalletActivity
 * handler, and any other kind sends a WalletConnectHub disconnect for a topic.
 */
package fyi.gh0st.wallet;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;

public final class DappBrowser$$ExternalSyntheticLambda5
implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public DappBrowser$$ExternalSyntheticLambda5(Object object, Object object2, int kind) {
        this.$r8$classId = kind;
        this.f$0 = object;
        this.f$1 = object2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.$r8$classId;
        if (kind == 0) {
            DappBrowser dappBrowser = (DappBrowser)this.f$0;
            DappBrowser.Pending pending = (DappBrowser.Pending)this.f$1;
            // prompt is cleared only if it is this dialog, so a newer prompt survives.
            if (dappBrowser.prompt == dialogInterface) {
                dappBrowser.prompt = null;
            }
            dappBrowser.interaction = false;
            // The refusal uses the same code 4001 as the Cancel button in connect().
            pending.error(4001, "Address sharing declined.");
        } else if (kind != 1) {
            if (kind != 2) {
                if (kind != 3) {
                    if (kind != 4) {
                        // Any kind above 4 sends a disconnect command built from the record's
                        // topic field.
                        WalletConnectHub walletConnectHub = (WalletConnectHub)this.f$0;
                        JSONObject session = (JSONObject)this.f$1;
                        walletConnectHub.command(WalletConnectHub.obj("op", "disconnect", "topic", session.optString("topic")));
                    } else {
                        ((WalletActivity)this.f$0).reviewPasted((EditText)this.f$1);
                    }
                } else {
                    EditText editText = (EditText)this.f$1;
                    OnlineWallet onlineWallet = (OnlineWallet)this.f$0;
                    try {
                        // The input is trimmed and then passed to Payment.unhex(32, ...) only as a
                        // check. If that throws, lookup never runs and the failure is reported
                        // through the activity.
                        String text = editText.getText().toString().trim();
                        Payment.unhex(32, text);
                        // Lowercasing with Locale.ROOT keeps the text the same whatever the device
                        // language is.
                        onlineWallet.lookup(true, text.toLowerCase(Locale.ROOT));
                    }
                    catch (Exception exception) {
                        onlineWallet.walletActivity.fail(exception);
                    }
                }
            } else {
                OnlineWallet onlineWallet = (OnlineWallet)this.f$0;
                try {
                    // The record returned by discardCreation is opened, and any exception goes to
                    // the activity's failure handler.
                    onlineWallet.openRecord(onlineWallet.history.discardCreation((String)this.f$1));
                }
                catch (Exception exception) {
                    onlineWallet.walletActivity.fail(exception);
                }
            }
        } else {
            DappBrowser dappBrowser = (DappBrowser)this.f$0;
            // Does the same as the Open button in location(): the typed text goes through all of
            // open()'s checks.
            dappBrowser.open(((EditText)this.f$1).getText().toString());
        }
    }
}
