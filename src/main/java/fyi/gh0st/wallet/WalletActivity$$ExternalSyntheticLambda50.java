/*
 * Turns a WalletConnectHub into a WalletActivity.Click that, by $r8$classId, shows the hub, opens
 * a dialog for a relay project ID, opens a dialog for a pairing link, or resyncs the hub. Both
 * dialogs are built on the hub's activity and handed to its showSecure method. Their positive
 * buttons pass the hub and the text field to a WalletConnectHub$$ExternalSyntheticLambda6, with id
 * 1 for the project ID dialog and id 0 for the pairing dialog.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.widget.EditText;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda50 implements WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletConnectHub f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda50(WalletConnectHub walletConnectHub, int i) {
        this.$r8$classId = i;
        this.f$0 = walletConnectHub;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.show();
                return;
            case 1:
                WalletConnectHub walletConnectHub = this.f$0;
                // The getClass call throws NullPointerException when f$0 is null, before any view
                // is created.
                walletConnectHub.getClass();
                WalletActivity walletActivity = walletConnectHub.activity;
                EditText editText = new EditText(walletActivity);
                editText.setSingleLine(true);
                editText.setHint("32-character Reown project ID");
                // 524289 is TYPE_CLASS_TEXT combined with TYPE_TEXT_FLAG_NO_SUGGESTIONS, so the
                // keyboard offers no suggestions while the ID is typed.
                editText.setInputType(524289);
                walletActivity.showSecure(new AlertDialog.Builder(walletActivity)
                        .setTitle("WalletConnect relay")
                        .setMessage("Enter your public Reown project ID to connect to the WalletConnect relay.")
                        .setView(editText)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton(
                                "Connect", new WalletConnectHub$$ExternalSyntheticLambda6(walletConnectHub, editText, 1)));
                return;
            case 2:
                WalletConnectHub walletConnectHub2 = this.f$0;
                walletConnectHub2.getClass();
                WalletActivity walletActivity2 = walletConnectHub2.activity;
                EditText editText2 = new EditText(walletActivity2);
                editText2.setSingleLine(true);
                editText2.setHint("wc:…");
                editText2.setInputType(524289);
                walletActivity2.showSecure(new AlertDialog.Builder(walletActivity2)
                        .setTitle("Pair a dapp")
                        .setView(editText2)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Pair", new WalletConnectHub$$ExternalSyntheticLambda6(walletConnectHub2, editText2, 0)));
                return;
            default:
                // Clears the hub's notice first. A started hub then gets a sync command carrying
                // its current account, while a hub that is not yet started only gets ensureEngine,
                // and no command is sent from here.
                WalletConnectHub walletConnectHub3 = this.f$0;
                walletConnectHub3.notice = "";
                if (walletConnectHub3.started) {
                    walletConnectHub3.command(
                        WalletConnectHub.obj(
                            "op", "sync", "account", walletConnectHub3.account()));
                    return;
                } else {
                    walletConnectHub3.ensureEngine();
                    return;
                }
        }
    }
}
