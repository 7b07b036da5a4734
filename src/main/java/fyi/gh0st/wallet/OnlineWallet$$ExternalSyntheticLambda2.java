/*
 * Routes most wallet-screen actions through one object type, choosing the branch with $r8$classId.
 * As a Click, run() opens address prompts, starts background checks through job, opens dialogs, a
 * chart or an address page in a browser, and navigates. As a Done, run(Object) receives the result
 * of those prompts and jobs and stores it, links it or shows it. Several cases chain into one
 * another by creating a new instance with another id. For example, case 8 prompts for a token and
 * hands the chosen address to id 22, which falls to the Done default and checks the token.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda2 implements WalletActivity.Click, WalletActivity.Done {
    /**
     * Ids 6, 13, 14, 16, 18 and 20 are meant for run(Object) and fall to the default in run(). Ids
     * 22 and above 24 reach the defaults of both methods.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ OnlineWallet f$0;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda2(OnlineWallet onlineWallet, int i) {
        this.$r8$classId = i;
        this.f$0 = onlineWallet;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() throws JSONException {
        OnlineWallet onlineWallet = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                onlineWallet.getClass();
                // Cases 0, 1 and 21 are identical, and case 19 differs only in the prompt title.
                // All of them send the entered address to id 14, which links it.
                onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 14));
                return;
            case 1:
                onlineWallet.getClass();
                onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 14));
                return;
            case 2:
                String own = onlineWallet.own();
                WalletActivity walletActivity = onlineWallet.walletActivity;
                OnlineWallet$$ExternalSyntheticLambda3 onlineWallet$$ExternalSyntheticLambda3 = new OnlineWallet$$ExternalSyntheticLambda3(onlineWallet, own, 8);
                // The own address is read once and captured by both the work (id 8) and the result
                // handler (id 9), so both refer to the same account.
                walletActivity.job("Checking active account version…", onlineWallet$$ExternalSyntheticLambda3, new OnlineWallet$$ExternalSyntheticLambda3(onlineWallet, own, 9));
                return;
            case 3:
                onlineWallet.getClass();
                WalletActivity walletActivity2 = onlineWallet.walletActivity;
                EditText editText = new EditText(walletActivity2);
                editText.setSingleLine(true);
                editText.setHint("0x transaction hash");
                // The dialog goes through showSecure. The Track button passes the text field to
                // DappBrowser's handler with id 3, which reads the entered hash.
                walletActivity2.showSecure(new AlertDialog.Builder(walletActivity2).setTitle("Track a Robinhood transaction").setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Track", new DappBrowser$$ExternalSyntheticLambda5(onlineWallet, editText, 3)));
                return;
            case 4:
                onlineWallet.getClass();
                // The page address is the shown() account after normalization by Payment.address,
                // appended to the block explorer's address path.
                onlineWallet.walletActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://robinhoodchain.blockscout.com/address/" + Payment.address(onlineWallet.shown()))));
                return;
            case 5:
                // The prompt is prefilled with the current watch value, and id 6 saves whatever
                // address the user enters.
                onlineWallet.inputAddress("Watch a Robinhood address", onlineWallet.watch(), new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 6));
                return;
            case 7:
                // Removing "watch" before home() makes the home screen show the wallet's own
                // account again.
                onlineWallet.prefs.edit().remove("watch").apply();
                onlineWallet.home();
                return;
            case 8:
                onlineWallet.inputAddress("Choose an ERC-20 contract", onlineWallet.selected(), new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 22));
                return;
            case 9:
                onlineWallet.home();
                return;
            case 10:
                onlineWallet.setup();
                return;
            case 11:
                onlineWallet.compose(null, "", null);
                return;
            case 12:
                WalletActivity walletActivity3 = onlineWallet.walletActivity;
                ThreadPoolExecutor executor = ChartScreen.NETWORK;
                ChartScreen.load(walletActivity3, ChartMarket.asset(null), "Wrapped ETH", 1);
                return;
            case 15:
                onlineWallet.getClass();
                // Fee setup starts only after auth succeeds with this prompt. The continuation is
                // Lambda55 with id 0.
                onlineWallet.walletActivity.auth("Set up network fees", new OnlineWallet$$ExternalSyntheticLambda55(onlineWallet, 0), null);
                return;
            case 17:
                onlineWallet.deploy();
                return;
            case 19:
                onlineWallet.getClass();
                onlineWallet.inputAddress("Trading account address", "", new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 14));
                return;
            case 21:
                onlineWallet.getClass();
                onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWallet$$ExternalSyntheticLambda2(onlineWallet, 14));
                return;
            case 23:
                // Without an own account the user is sent to setup. Otherwise the receiving
                // account is verified in the background.
                if (onlineWallet.own().isEmpty()) {
                    onlineWallet.setup();
                } else {
                    String own2 = onlineWallet.own();
                    String publicKey = onlineWallet.vault.publicKey();
                    OnlineWallet$$ExternalSyntheticLambda39 onlineWallet$$ExternalSyntheticLambda39 = new OnlineWallet$$ExternalSyntheticLambda39(onlineWallet, own2, publicKey, 2);
                    // The own address and public key are captured at tap time, so the verification
                    // and its result (Lambda3 id 1) use the same pair.
                    onlineWallet.walletActivity.job("Verifying receiving account…", onlineWallet$$ExternalSyntheticLambda39, new OnlineWallet$$ExternalSyntheticLambda3(onlineWallet, own2, 1));
                }
                return;
            case 24:
                onlineWallet.walletReady();
                return;
            default:
                onlineWallet.activity();
                return;
        }
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public final void run(Object obj) throws IOException, JSONException {
        switch (this.$r8$classId) {
            case 6:
                String str = (String) obj;
                OnlineWallet onlineWallet = this.f$0;
                // The entered address becomes the watched account. apply() saves asynchronously,
                // and home() runs right after it.
                onlineWallet.prefs.edit().putString("watch", str).apply();
                onlineWallet.home();
                return;
            case 13:
                // A plain quote is reviewed with no payment, an empty symbol, 0 decimals and no
                // dapp ticket.
                this.f$0.reviewPlan((RobinhoodChain.Quote) obj, null, "", 0, null, null);
                return;
            case 14:
                this.f$0.link((String) obj);
                return;
            case 16:
                OnlineWallet onlineWallet2 = this.f$0;
                onlineWallet2.getClass();
                // payerBalance is formatted with eth before it is shown in the message.
                String balance = OnlineWallet.eth(((RobinhoodChain.Snapshot) obj).payerBalance);
                onlineWallet2.walletActivity.message("Network fee address holds " + balance + ".");
                return;
            case 18:
                this.f$0.openRecord((JSONObject) obj);
                return;
            case 20:
                this.f$0.setup();
                return;
            // Reached by id 22 from case 8. The chosen contract address goes to a job whose work
            // is Lambda3 id 3 and whose result is handled by id 4.
            default:
                String str2 = (String) obj;
                OnlineWallet onlineWallet3 = this.f$0;
                onlineWallet3.getClass();
                WalletActivity walletActivity = onlineWallet3.walletActivity;
                walletActivity.job("Checking token on Robinhood…", new OnlineWallet$$ExternalSyntheticLambda3(onlineWallet3, str2, 3), new OnlineWallet$$ExternalSyntheticLambda3(onlineWallet3, str2, 4));
                return;
        }
    }
}
