/*
 * UI-thread result of a connect check: the page gets the address only if its document is current,
 * the browser is shown, the check passed, and the address still matches the activity's current
 * dapp account, ignoring case.
 */
package fyi.gh0st.wallet;

import org.json.JSONArray;

public final class DappBrowser$$ExternalSyntheticLambda15
implements Runnable {
    public final DappBrowser f$0;
    public final DappBrowser.Pending f$1;
    public final boolean f$2;
    public final String f$3;

    public DappBrowser$$ExternalSyntheticLambda15(DappBrowser browser, DappBrowser.Pending pending, boolean verified, String address) {
        this.f$0 = browser;
        this.f$1 = pending;
        this.f$2 = verified;
        this.f$3 = address;
    }

    @Override
    public final void run() {
        DappBrowser dappBrowser = this.f$0;
        DappBrowser.Pending pending = this.f$1;
        boolean verified = this.f$2;
        String address = this.f$3;
        // A stale request does nothing at all and leaves interaction as the newer document set it.
        if (pending.document()) {
            // interaction is cleared before the checks, so a failed check also frees the next
            // connect request.
            dappBrowser.interaction = false;
            if (!dappBrowser.shown() || !verified || !address.equalsIgnoreCase(dappBrowser.activity.dappAccount())) {
                pending.error(4100, "Could not verify this Robinhood account.");
                return;
            }
            dappBrowser.granted = address;
            // The channel is kept so that a later reset can tell this page its account is gone.
            dappBrowser.notices = pending.channel;
            dappBrowser.notice = "";
            dappBrowser.status();
            // Accounts are answered as a one-element JSON array.
            pending.answer(new JSONArray().put(address));
            return;
        }
    }
}
