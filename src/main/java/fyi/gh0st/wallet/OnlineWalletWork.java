/*
 * As a button, kind 1 copies value to the clipboard under the label text and confirms it. Any
 * other kind remembers text and value as a recovered account, returns home and says so. As a job,
 * kind 0 quotes a version-5 deployment and every other kind asks the chain for an attestation.
 */
package fyi.gh0st.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

// Copies a labelled value, restores an account, or loads deployment and attestation data.
public final class OnlineWalletWork implements WalletActivity.Work, WalletActivity.Click {
  public final int kind;
  public final OnlineWallet wallet;
  public final String text;
  public final String value;

  @Override public void run() {
    if (kind == 1) {
      final WalletActivity activity = wallet.walletActivity;
      ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
          .setPrimaryClip(ClipData.newPlainText(text, value));
      // The label doubles as the message subject; for example, the label "Address" produces
      // "Address copied."
      activity.message(text + " copied.");
    } else {
      wallet.remember(text, value);
      // home() runs after remember(), so the redrawn home screen is built after the recovered
      // account has been stored.
      wallet.home();
      wallet.walletActivity.message("Your recovered account is ready to select.");
    }
  }

  @Override public Object compute() throws IOException, JSONException {
    // Kind 0 quotes a version-5 deployment. Every other kind attests text against value.
    if (kind == 0) return wallet.chain.quoteDeployment(5, text, value);
    return wallet.chain.attest(text, value);
  }

  public OnlineWalletWork(final OnlineWallet owner, final String text, final String value, final int kind) {
    this.kind = kind;
    wallet = owner;
    this.text = text;
    this.value = value;
  }
}
