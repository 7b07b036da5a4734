/*
 * Drives approval discovery for one owner, holding the discovery engine, the owner's normalised
 * address, an optional creation hash and a private preferences store. scan runs the scan
 * (TradeScreenActions kind 1) through activity.job with a progress message and hands the resulting
 * state to completeTradeScan for this owner. page fetches live allowances from the current
 * offset, then shows the discovery page again and redraws the pair list.
 */
package fyi.gh0st.wallet;

import android.content.Context;
import android.content.SharedPreferences;

public final class AllowanceDiscoveryScreen {
	public final WalletActivity activity;
	public final TradeScreen trades;
	public final AllowanceDiscovery discovery = new AllowanceDiscovery();
	public final SharedPreferences prefs;
	public final String owner;
	public final String creationHash;
	public AllowanceDiscovery.State state;
	public boolean bySpender;
	public int offset;

	public AllowanceDiscoveryScreen(WalletActivity activity, TradeScreen trades, String ownerAddress, String creationHash) {
		this.activity = activity;
		this.trades = trades;
		owner = Payment.address(ownerAddress);
		this.creationHash = creationHash;
		prefs = activity.getSharedPreferences(Payload.storage("gh0st_approval_history_4663"), Context.MODE_PRIVATE);
	}


	// --- Background work -------------------------------------------------

	public final void scan(final Long block) {
		// The trade screen's discovery page shows this discovery.
		trades.discoveryScreen = this;
		activity.job("Finding Robinhood approval events…",
				new TradeScreenActions(this, block, 1),
				tip -> activity.completeTradeScan(owner, false, tip));
	}

	public final void page() {
		activity.job("Checking current spending limits…", () -> {
			trades.liveAllowances(offset, true);
			return null;
		}, ignored -> {
			trades.showDiscovery(trades.discoveryScreen);
			// The pair list is redrawn at once and again after 1.7 and 5 seconds, all posted
			// on the activity handler.
			activity.handler.post(() -> trades.listPairs(0));
			activity.handler.postDelayed(() -> trades.listPairs(0), 1700);
			activity.handler.postDelayed(() -> trades.listPairs(0), 5000);
		});
	}

}
