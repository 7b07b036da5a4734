/*
 * As a button, deploys when selected is true. Otherwise it opens the composer for the Payment held
 * in value, preselecting the current selection unless the payment's token is the zero address. As
 * a job result, value is a transaction hash: when selected is true, the hash is added to the
 * tracked public-hash set, and the receipt is then rendered either way.
 */
package fyi.gh0st.wallet;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

// Deploys or composes a payment as a button; as a job result, optionally tracks a public hash and shows its receipt.
public final class OnlineWalletToggle implements WalletActivity.Click, WalletActivity.Done {
  public final OnlineWallet wallet;
  public final boolean selected;
  public final Object value;

  @Override public void run() throws JSONException {
    final OnlineWallet editor = wallet;
    if (selected) {
      editor.deploy();
    } else
      editor.compose(!"0x0000000000000000000000000000000000000000".equals(((Payment) value).token)
          ? editor.selected() : null, "", null);
  }

  @Override public void run(final Object loadedBody) {
    final RobinhoodChain.PublicReceipt receipt = (RobinhoodChain.PublicReceipt) loadedBody;
    final String key = wallet.publicHistoryKey();
    final String hash = (String) value;
    if (selected) {
      final SharedPreferences prefs = wallet.prefs;
      // Works on a copy, because the set from getStringSet must not be modified in place.
      final Set<String> tracked = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
      // Allows at most 64 tracked hashes. With 64 stored, a new hash is refused, but re-adding one
      // already in the set passes because add leaves the size unchanged.
      Payment.check(tracked.contains(hash) || tracked.size() < 64, "Remove a tracked hash before adding another.");
      tracked.add(hash);
      prefs.edit().putStringSet(key, tracked).apply();
    }
    wallet.renderPublic(hash, receipt);
  }

  public OnlineWalletToggle(final OnlineWallet owner, final boolean swapAccountType, final Object accountAddress) {
    wallet = owner;
    selected = swapAccountType;
    value = accountAddress;
  }
}
