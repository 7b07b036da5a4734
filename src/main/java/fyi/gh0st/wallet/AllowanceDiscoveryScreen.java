/*
 * Drives approval discovery for one owner, holding the discovery engine, the owner's normalised
 * address, an optional creation hash and a private preferences store. scan runs scanSync through
 * activity.job with a progress message and hands the resulting tip to completeTradeScan for this
 * owner. page fetches live allowances from the current offset, then shows the trade menu again and
 * redraws the contract list.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.content.SharedPreferences;

public final class AllowanceDiscoveryScreen {
	public final WalletActivity activity;
	public final TradeScreen trades;
	public final AllowanceDiscovery search = new AllowanceDiscovery();
	public final SharedPreferences prefs;
	public final String owner;
	public final String creationHash;
	public AllowanceDiscovery.State state;
	public boolean bySpender;
	public int offset;

	public AllowanceDiscoveryScreen(WalletActivity active, TradeScreen value, String ownerAddress, String creationTransaction) {
		activity = active;
		trades = value;
		owner = Payment.address(ownerAddress);
		creationHash = creationTransaction;
		prefs = activity.getSharedPreferences(Payload.storage("gh0st_approval_history_4663"), Context.MODE_PRIVATE);
	}


	// --- Background work -------------------------------------------------

	public final void scan(final Long block) {
		activity.job("Finding Robinhood approval events…",
				() -> scanSync(block),
				tip -> activity.completeTradeScan(owner, false, tip));
	}

	public final void page() {
		activity.job("Checking current spending limits…", () -> {
			trades.liveAllowances(offset, true);
			return null;
		}, ignored -> {
			trades.menu(AllowanceDiscoveryScreen.this.trades.sub);
			// The contract list is redrawn at once and again after 1.7 and 5 seconds, all posted
			// on the activity handler.
			activity.handler.post(() -> AllowanceDiscoveryScreen.this.trades.listContract(0));
			activity.handler.postDelayed(() -> AllowanceDiscoveryScreen.this.trades.listContract(0), 1700);
			activity.handler.postDelayed(() -> AllowanceDiscoveryScreen.this.trades.listContract(0), 5000);
		});
	}

}
