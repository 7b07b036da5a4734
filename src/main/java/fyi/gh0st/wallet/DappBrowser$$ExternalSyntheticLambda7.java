/*
 * Dialog click listener holding three captured values, with $r8$classId choosing what a click
 * does. Kind 0 starts dapp connect verification on the browser's worker, kind 1 checks an entered
 * address and hands it to a continuation, kinds 2 and 3 forward to WalletActivity handlers, and
 * any other kind starts WalletConnectHub account verification as a job.
 */
package fyi.gh0st.wallet;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DappBrowser$$ExternalSyntheticLambda7
implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;

    public DappBrowser$$ExternalSyntheticLambda7(Object object, Object object2, Object object3, int kind) {
        this.$r8$classId = kind;
        this.f$0 = object;
        this.f$1 = object2;
        this.f$2 = object3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.$r8$classId;
        if (kind == 0) {
            DappBrowser dappBrowser = (DappBrowser)this.f$0;
            // Same step as the Connect button in connect(): the check runs on the worker rather
            // than on the UI thread.
            dappBrowser.worker.execute(new SwapPicker$$ExternalSyntheticLambda1(dappBrowser, (String)this.f$1, (DappBrowser.Pending)this.f$2, 1));
        } else if (kind != 1) {
            if (kind != 2) {
                if (kind != 3) {
                    WalletConnectHub hub = (WalletConnectHub)this.f$0;
                    String address = (String)this.f$1;
                    String value = (String)this.f$2;
                    // lockGeneration is read at click time and handed to the completion, together
                    // with the address and value.
                    int lockGeneration = hub.lockGeneration;
                    hub.activity.job("Verifying smart account…", new TradeScreenActions(hub, address, 12), new ChartAction(hub, lockGeneration, address, value));
                } else {
                    ((WalletActivity)this.f$0).pairChecked((EditText)this.f$1, (Payment)this.f$2);
                }
            } else {
                ((WalletActivity)this.f$0).confirmBackupPassphrase((EditText)this.f$1, (BackupEnvelope)this.f$2);
            }
        } else {
            EditText editText = (EditText)this.f$1;
            WalletActivity.Done done = (WalletActivity.Done)this.f$2;
            OnlineWallet onlineWallet = (OnlineWallet)this.f$0;
            try {
                // The trimmed text is parsed as an address and must not be all zeros. Either
                // failure goes to the activity's failure handler, and done is never called.
                String address = Payment.address(editText.getText().toString().trim());
                Payment.check(!"0x0000000000000000000000000000000000000000".equals(address), "Use a nonzero address.");
                done.run(address);
            }
            catch (Exception exception) {
                onlineWallet.walletActivity.fail(exception);
            }
        }
    }
}
