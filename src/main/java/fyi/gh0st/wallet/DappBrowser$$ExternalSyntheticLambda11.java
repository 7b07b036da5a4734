/*
 * Runnable that chooses one of three unrelated tasks by $r8$classId, with its inputs held in f$0
 * to f$3. Case 0 is the dapp read path: on a worker thread it checks the chain id, runs the page's
 * JSON-RPC method, and always hands the outcome to the UI thread. The other cases carry on flows
 * of OnlineWallet and TradeScreen.
 */
package fyi.gh0st.wallet;

import org.json.JSONArray;

public final class DappBrowser$$ExternalSyntheticLambda11 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;
    public final Object f$3;

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                DappBrowser dappBrowser = (DappBrowser) this.f$0;
                String method = (String) this.f$1;
                JSONArray parameters = (JSONArray) this.f$2;
                DappBrowser.Pending pending = (DappBrowser.Pending) this.f$3;
                Object result = null;
                RobinhoodRpc.CallReverted callReverted = null;
                boolean valid = false;
                try {
                    // Each read uses its own RPC client instance, on this process's network.
                    RobinhoodRpc robinhoodRpc = new RobinhoodRpc(Payload.choose("https://rpc.mainnet.chain.robinhood.com", "https://ethereum-rpc.publicnode.com"));
                    // The chain id is requested first, and the page's method is sent only if it
                    // equals DappBrowserPolicy.CHAIN. A null result, or one whose string form is
                    // longer than 262144 characters, leaves valid false.
                    if (DappBrowserPolicy.CHAIN.equals(robinhoodRpc.request("eth_chainId", new JSONArray())) && (result = robinhoodRpc.request(method, parameters)) != null && result.toString().length() <= 262144) {
                        valid = true;
                    }
                } catch (RobinhoodRpc.CallReverted e) {
                    // A reverted call is kept so its message and data can reach the page; every
                    // other failure just leaves valid false.
                    callReverted = e;
                } catch (Exception unused) {
                }
                // The outcome is always posted to the UI thread, even after a failure, so a
                // current Pending always gets an answer.
                dappBrowser.activity.runOnUiThread(new DappBrowser$$ExternalSyntheticLambda13(dappBrowser, pending, callReverted, valid, result));
                return;
            case 1:
                OnlineWallet onlineWallet = (OnlineWallet) this.f$0;
                WalletActivity walletActivity = onlineWallet.walletActivity;
                // Case 1 acts only when the activity is visible for its current view token, on the
                // home screen, and both watch() and own() are empty. It then requires f$1 and f$2
                // to equal the vault's public key and fee address before it runs the guarded
                // action.
                if (walletActivity.visible(walletActivity.viewToken) && "home".equals(walletActivity.screen) && onlineWallet.watch().isEmpty() && onlineWallet.own().isEmpty()) {
                    Vault vault = onlineWallet.vault;
                    if (((String) this.f$1).equals(vault.publicKey()) && ((String) this.f$2).equals(vault.feeAddress())) {
                        OnlineWalletWork action = new OnlineWalletWork(onlineWallet, (String) this.f$1, (String) this.f$3, 3);
                        walletActivity.guarded(action).run();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                TradeScreen tradeScreen = (TradeScreen) this.f$0;
                DappTicket dappTicket = (DappTicket) this.f$2;
                // Case 2 starts a progress job for the ticket, with separate work, success and
                // failure callbacks.
                TradeScreen$$ExternalSyntheticLambda9 work = new TradeScreen$$ExternalSyntheticLambda9(tradeScreen, dappTicket, (WebsitePermit) this.f$3, (String) this.f$1);
                TradeScreen$$ExternalSyntheticLambda15 success = new TradeScreen$$ExternalSyntheticLambda15(tradeScreen, dappTicket, 2);
                TradeScreen$$ExternalSyntheticLambda10 failure = new TradeScreen$$ExternalSyntheticLambda10(tradeScreen, dappTicket, 3);
                ((WalletActivity) tradeScreen.activity).job("Verifying your post-quantum permit…", work, success, failure);
                return;
        }
    }

    /**
     * Always builds case 2, with the text in f$1, the ticket in f$2 and the permit in f$3,
     * matching the casts in run().
     */
    public DappBrowser$$ExternalSyntheticLambda11(TradeScreen screen, DappTicket ticket, WebsitePermit permit, String text) {
        this.$r8$classId = 2;
        this.f$0 = screen;
        this.f$2 = ticket;
        this.f$3 = permit;
        this.f$1 = text;
    }

    /**
     * The caller picks classId, and run() casts the fields to suit it, so a mismatched classId
     * throws ClassCastException.
     */
    public DappBrowser$$ExternalSyntheticLambda11(Object first, Object second, Object third, Object fourth, int kind) {
        this.$r8$classId = kind;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
        this.f$3 = fourth;
    }
}
