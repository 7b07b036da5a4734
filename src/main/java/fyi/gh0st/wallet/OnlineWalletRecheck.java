package fyi.gh0st.wallet;

import org.json.JSONException;
import org.json.JSONObject;

// Rechecks a stored payment before its plan is reviewed again, or links a swap account.
public final class OnlineWalletRecheck implements WalletActivity.Click, WalletActivity.Done {
  public final int kind;
  public final OnlineWallet wallet;
  public final String hash;
  public final JSONObject record;

  /**
   * Asset and decimals come from the stored record; if either is missing, getString or getInt
   * throws.
   */
  @Override public void run(final Object loadedPlan) throws JSONException {
    final OnlineWallet.Plan plan = (OnlineWallet.Plan) loadedPlan;
    wallet.reviewPlan(plan.quote, plan.payment, record.getString("asset"),
        record.getInt("decimals"), hash, null);
  }

  @Override public void run() throws JSONException {
    if (kind == 0) {
      final OnlineWallet owner = wallet;
      final String key = record.getString("key");
      final SwapPicker$$ExternalSyntheticLambda0 afterLink = new SwapPicker$$ExternalSyntheticLambda0(2, owner.trades);
      // Linking goes ahead only while the stored key still equals the vault's current public key.
      Payment.check(key.equals(owner.vault.publicKey()),
          "Wallet changed. Open Swap again.");
      owner.link(hash, 2, afterLink);
    } else {
      final OnlineWallet owner = wallet;
      // Action kind 26 falls to the plan-rebuilding default branch of OnlineWalletAction.compute. Its
      // plan comes back to the kind-2 recheck below.
      owner.walletActivity.job("Checking the original payment\u2026",
          new OnlineWalletAction(owner, hash, 26),
          new OnlineWalletRecheck(owner, record, hash));
    }
  }

  public OnlineWalletRecheck(final OnlineWallet owner, final String txHash, final JSONObject stored, final int kind) {
    this.kind = kind;
    wallet = owner;
    hash = txHash;
    record = stored;
  }

  /**
   * Always builds kind 2, which is used only as a job result.
   */
  public OnlineWalletRecheck(final OnlineWallet owner, final JSONObject stored, final String txHash) {
    kind = 2;
    wallet = owner;
    record = stored;
    hash = txHash;
  }
}
