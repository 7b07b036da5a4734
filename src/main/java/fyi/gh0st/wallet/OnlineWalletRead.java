/*
 * Refreshes a receipt through a three-step chain chosen by constructor argument order. Kind 2, run
 * on the UI thread, queues kind 0 on the reads executor if the screen serial is still visible.
 * Kind 0 tracks the receipt's hash off the UI thread and posts either kind 1 with the tracked
 * record or an OnlineWalletReadFailure. Kind 1 reopens that record, or the activity list, only if
 * the same serial is still visible.
 */
package fyi.gh0st.wallet;

import android.app.Activity;

import org.json.JSONObject;

// Refreshes a record's receipt in the background and reopens the record or the activity list when still visible.
public final class OnlineWalletRead implements Runnable {
  public final int kind;
  public final OnlineWallet wallet;
  /**
   * Screen generation captured when the refresh started. The visible(serial) checks drop the work
   * or its result once the user has moved on.
   */
  public final int serial;
  public final JSONObject receipt;
  public final boolean open;

  @Override public final void run() {
    if (kind == 0) {
      final Activity a = wallet.a;
      try {
        final JSONObject tracked = wallet.track(receipt.getString("hash"));
        a.runOnUiThread(new OnlineWalletRead(wallet, serial, open, tracked));
      } catch (final Exception e) {
        // Any failure, including a missing "hash" key, is reported on the UI thread with the
        // original receipt.
        a.runOnUiThread(new OnlineWalletReadFailure(wallet, serial, e, receipt, open));
      }
    } else if (kind == 1) {
      final WalletActivity a = wallet.a;
      if (a.visible(serial)) {
        try {
          if (open) {
            wallet.openRecord(receipt);
          } else {
            wallet.activity();
          }
        } catch (final Exception e) {
          // Errors from redrawing go to the activity's failure handler rather than escaping the
          // UI-thread runnable.
          a.fail(e);
        }
      }
    } else {
      if (wallet.a.visible(serial)) {
        wallet.reads.execute(new OnlineWalletRead(wallet, receipt, serial, open));
      }
    }
  }

  /**
   * Only the parameter order picks the kind: (int, JSONObject, boolean) makes kind 2, (int,
   * boolean, JSONObject) kind 1, and (JSONObject, int, boolean) kind 0.
   */
  public OnlineWalletRead(final OnlineWallet publisher, final int generation, final JSONObject record, final boolean openRecord) {
    kind = 2;
    wallet = publisher;
    serial = generation;
    receipt = record;
    open = openRecord;
  }

  public OnlineWalletRead(final OnlineWallet publisher, final int generation, final boolean openRecord, final JSONObject record) {
    kind = 1;
    wallet = publisher;
    serial = generation;
    open = openRecord;
    receipt = record;
  }

  public OnlineWalletRead(final OnlineWallet publisher, final JSONObject record, final int generation, final boolean openRecord) {
    kind = 0;
    wallet = publisher;
    receipt = record;
    serial = generation;
    open = openRecord;
  }
}
