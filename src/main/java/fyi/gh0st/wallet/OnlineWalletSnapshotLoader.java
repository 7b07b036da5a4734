/*
 * Reads a balance snapshot on a worker thread, then posts an OnlineWalletSnapshotResult carrying
 * every input and outcome to the UI thread. In full mode it gathers the stored accounts for the
 * history key plus confirmed deployments and asks homeBalances for all of them, taking the
 * selected snapshot and token error from the result. In selectedOnly mode it reads one snapshot
 * and retries without the token if the token read fails. Any other failure leaves the snapshot
 * null and puts the error text in warning.
 */
package fyi.gh0st.wallet;

import java.util.Collections;
import java.util.TreeSet;

import org.json.JSONObject;

// Reads balances off the UI thread, then hands the result and any errors back to the UI thread.
public final class OnlineWalletSnapshotLoader implements Runnable {
  public final OnlineWallet wallet;
  public final boolean selectedOnly;
  public final String owner;
  public final String token;
  public final String historyKey;
  public final String key;
  /**
   * requestId and generation are not used here and are passed to the result unchanged.
   */
  public final int requestId;
  public final int generation;

  @Override public final void run() {
    RobinhoodChain chain = wallet.chain;
    boolean selectedOnly = this.selectedOnly;
    String owner = this.owner;
    String token = this.token;
    String historyKey = this.historyKey;
    String key = this.key;
    RobinhoodChain.Snapshot snapshot = null;
    RobinhoodChain.HomeBalances balances = null;
    // Both warnings start empty, so an empty string means no error of that kind.
    String tokenWarning = "";
    String warning = "";
    try {
      if (!selectedOnly) {
        // Known accounts plus every confirmed deployment recorded for this key.
        final TreeSet<String> accounts = new TreeSet<>(wallet.prefs.getStringSet("accounts." + historyKey,
            Collections.emptySet()));
        for (final JSONObject record : wallet.history.list(historyKey)) {
          if (record.optBoolean("deployment") && "confirmed".equals(record.optString("state"))) {
            // getString throws for a confirmed deployment without an account, and that aborts the
            // whole read into the outer catch.
            accounts.add(record.getString("account"));
          }
        }
        balances = wallet.chain.homeBalances(owner, key, historyKey, accounts, token);
        snapshot = balances.selected;
        tokenWarning = balances.tokenError;
      } else {
        try {
          snapshot = chain.snapshot(owner, null, token);
        } catch (final Exception tokenFailure) {
          // Fall back to a snapshot without the token, keeping the token error.
          tokenWarning = OnlineWallet.err(tokenFailure);
          // If this token-free read also fails, the outer catch clears the snapshot, and the
          // earlier token warning is still sent alongside the general warning.
          snapshot = chain.snapshot(owner, null, null);
        }
      }
    } catch (final Exception failure) {
      snapshot = null;
      warning = OnlineWallet.err(failure);
    }
    wallet.a.runOnUiThread(new OnlineWalletSnapshotResult(wallet, requestId, generation, owner, historyKey, key,
        selectedOnly, token, warning, tokenWarning, snapshot, balances));
  }

  /**
   * The arguments are stored in the same order as the fields are declared.
   */
  public OnlineWalletSnapshotLoader(final OnlineWallet value, final boolean selectedOnlyState, final String publicKey, final String selectedToken, final String targetActivityKey, final String snapshotKey, final int value2, final int value3) {
    wallet = value;
    selectedOnly = selectedOnlyState;
    owner = publicKey;
    token = selectedToken;
    historyKey = targetActivityKey;
    key = snapshotKey;
    requestId = value2;
    generation = value3;
  }
}
