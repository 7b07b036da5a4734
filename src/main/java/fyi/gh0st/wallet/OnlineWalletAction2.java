/*
 * Dispatches OnlineWallet screen actions by kind: run() handles clicks and run(Object) handles
 * values returned by input dialogs and jobs. Many clicks create a new instance of this class with
 * another kind as their callback. Kinds 0, 1, 19 and 21 prompt for an address and route it to kind
 * 14, which links it. Kind 5 routes the typed address to kind 6, which saves it as the watch
 * entry. Kind 8 routes a contract address to kind 22, which falls to the default branch and starts
 * a token check job.
 */
package fyi.gh0st.wallet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineWalletAction2 implements WalletActivity.Click, WalletActivity.Done {
 // Selects which of the bundled actions this instance performs.
 public final int kind;
 public final OnlineWallet wallet;

 public OnlineWalletAction2(OnlineWallet wallet, int kind) {
  this.kind = kind;
  this.wallet = wallet;
 }

 @Override
 public void run(Object loaded) throws IOException, JSONException {
  switch (this.kind) {
   case 6:
    String address = (String) loaded;
    OnlineWallet onlineWallet = this.wallet;
    onlineWallet.prefs.edit().putString("watch", address).apply();
    onlineWallet.home();
    return;
   case 13:
    // Passes only the quote and fills the other review arguments with null, empty or zero values.
    this.wallet.reviewPlan((RobinhoodChain.Quote) loaded, null, "", 0, null, null);
    return;
   case 14:
    this.wallet.link((String) loaded);
    return;
   case 16:
    RobinhoodChain.Snapshot snapshot = (RobinhoodChain.Snapshot) loaded;
    // The network fee balance comes from the snapshot's payerBalance, formatted by
    // OnlineWallet.eth.
    this.wallet.walletActivity.message("Network fee address holds " + OnlineWallet.eth(snapshot.payerBalance) + ".");
    return;
   case 18:
    this.wallet.openRecord((JSONObject) loaded);
    return;
   case 20:
    this.wallet.setup();
    return;
   default:
    String contract = (String) loaded;
    // The same address string goes to both the background step (kind 3) and the completion step
    // (kind 4).
    this.wallet.walletActivity.job(Payload.label("Checking token on Robinhood…"), new OnlineWalletAction(this.wallet, contract, 3), new OnlineWalletAction(this.wallet, contract, 4));
    return;
  }
 }

 @Override
 public void run() throws JSONException {
  OnlineWallet onlineWallet = this.wallet;
  switch (this.kind) {
   case 0:
    onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWalletAction2(onlineWallet, 14));
    return;
   case 1:
    onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWalletAction2(onlineWallet, 14));
    return;
   case 2:
    String account = onlineWallet.own();
    OnlineWalletAction versionWork = new OnlineWalletAction(onlineWallet, account, 8);
    OnlineWalletAction versionDone = new OnlineWalletAction(onlineWallet, account, 9);
    onlineWallet.walletActivity.job("Checking active account version…", versionWork, versionDone);
    return;
   case 3:
    EditText editText = new EditText(onlineWallet.walletActivity);
    editText.setSingleLine(true);
    editText.setHint("0x transaction hash");
    // The dialog goes through showSecure, and the Track button passes the text field to a
    // DappBrowser$$ExternalSyntheticLambda5 of kind 3.
    onlineWallet.walletActivity.showSecure(new AlertDialog.Builder(onlineWallet.walletActivity).setTitle(Payload.label("Track a Robinhood transaction")).setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Track", new DappBrowser$$ExternalSyntheticLambda5(onlineWallet, editText, 3)));
    return;
   case 4:
    // The explorer base comes from Payload.choose, and the shown account is normalized through
    // Payment.address before it is appended.
    onlineWallet.walletActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Payload.choose("https://robinhoodchain.blockscout.com/address/", "https://etherscan.io/address/") + Payment.address(onlineWallet.shown()))));
    return;
   case 5:
    // The current watch value pre-fills the prompt, so editing starts from the saved address.
    onlineWallet.inputAddress(Payload.label("Watch a Robinhood address"), onlineWallet.watch(), new OnlineWalletAction2(onlineWallet, 6));
    return;
   case 7:
    onlineWallet.prefs.edit().remove("watch").apply();
    onlineWallet.home();
    return;
   case 8:
    onlineWallet.inputAddress("Choose an ERC-20 contract", onlineWallet.selected(), new OnlineWalletAction2(onlineWallet, 22));
    return;
   case 9:
    onlineWallet.home();
    return;
   case 10:
    onlineWallet.setup();
    return;
   case 11:
    onlineWallet.composeAsset(null, "", null);
    return;
   case 12:
    ChartScreen.load(onlineWallet.walletActivity, ChartMarket.asset(null), "Wrapped ETH", 1);
    return;
   case 15:
    onlineWallet.walletActivity.auth("Set up network fees", new OnlineWallet$$ExternalSyntheticLambda55(onlineWallet, 0), null);
    return;
   case 17:
    onlineWallet.deploy();
    return;
   case 19:
    onlineWallet.inputAddress("Trading account address", "", new OnlineWalletAction2(onlineWallet, 14));
    return;
   case 21:
    onlineWallet.inputAddress("Existing GH0ST wallet address", "", new OnlineWalletAction2(onlineWallet, 14));
    return;
   case 23:
    // Without an own account there is nothing to verify, so the flow goes to setup.
    if (onlineWallet.own().isEmpty()) {
     onlineWallet.setup();
     return;
    }
    String ownAccount = onlineWallet.own();
    String publicKey = onlineWallet.vault.publicKey();
    // The own account and public key are read once here, so the job works with the values from the
    // moment of the click.
    onlineWallet.walletActivity.job("Verifying receiving account…", new OnlineWalletWork(onlineWallet, ownAccount, publicKey, 2), new OnlineWalletAction(onlineWallet, ownAccount, 1));
    return;
   case 24:
    onlineWallet.walletReady();
    return;
   default:
    // Reached by every kind not listed, including kinds that only have a meaning in run(Object).
    onlineWallet.activity();
    return;
  }
 }
}
