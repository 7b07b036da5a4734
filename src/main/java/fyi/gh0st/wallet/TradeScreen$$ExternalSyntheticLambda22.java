/*
 * Done and Click callback over a TradeScreen whose $r8$classId picks the action. As a Click, id 2
 * reopens the swap form, id 3 builds the token approvals page, and other ids refresh the swap. As
 * a Done, id 0 renders an AllowanceView as a spending-limit page, and other ids accept a
 * MarketQuote. That quote is checked against the current key and dapp account, stored as the
 * screen's draft and previewed on its preferred route. All branches work through the screen's
 * shared activity, ui and wallet objects.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda22 implements WalletActivity.Done, WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda22(TradeScreen tradeScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public void run() {
        switch (this.$r8$classId) {
            case 2:
                this.f$0.swapForm();
                return;
            case 3:
                TradeScreen tradeScreen = this.f$0;
                WalletActivity walletActivity = (WalletActivity) tradeScreen.activity;
                walletActivity.layout("allowances", "Token approvals");
                WalletUi walletUi = (WalletUi) tradeScreen.ui;
                walletUi.hint("Find spending permissions for a Robinhood address. Discovery reads its public history from Robinhood and Robinscanner.");
                OnlineWallet onlineWallet = (OnlineWallet) tradeScreen.wallet;
                // The buttons below receive the EditText objects rather than their text, and the
                // owner field starts with the wallet's shown address.
                EditText ownerField = walletActivity.field("Wallet address", onlineWallet.shown());
                walletActivity.btn("Discover approvals", true, new TradeScreenActions(tradeScreen, ownerField, 0));
                walletUi.heading("Check a specific spender");
                EditText tokenField = walletActivity.field("ERC-20 token", onlineWallet.selected());
                EditText spenderField = walletActivity.field("Spender address", "");
                walletActivity.btn("Check spending limit", true, new TradeScreen$$ExternalSyntheticLambda6(tradeScreen, ownerField, tokenField, spenderField, 0));
                try {
                    // seenPairs holds the token address joined to the spender with no separator,
                    // so each approval pair is listed once. Its size also drives the heading and
                    // the cap of eight rows.
                    HashSet seenPairs = new HashSet<>();
                    String dappAccount = onlineWallet.dappAccount();
                    Iterator iterator = onlineWallet.history.list(onlineWallet.vault.publicKey()).iterator();
                    while (iterator.hasNext()) {
                        JSONObject record = (JSONObject) iterator.next();
                        // Only history records of the current dapp account that carry an action
                        // are read. An empty dappAccount skips every record, so no previously
                        // reviewed section appears.
                        if ((!dappAccount.isEmpty() && dappAccount.equals(record.optString("account"))) && record.has("action")) {
                            WalletAction action = WalletAction.fromJson(record.getJSONObject("action"));
                            String spender = action.spender;
                            // add returns false for a pair already seen, so repeated approvals for
                            // the same token and spender are skipped without adding a row.
                            if (action.approval && seenPairs.add(action.tokenIn + spender)) {
                                // The heading is placed just before the first row, so it is absent
                                // when no approval matches.
                                if (seenPairs.size() == 1) {
                                    walletUi.heading("Previously reviewed");
                                }
                                // The spender is shortened to its first eight characters and
                                // everything from index 36 on. For a 42-character 0x address that
                                // shows 0x plus six hex digits, an ellipsis and the last six. A
                                // shorter spender makes substring throw, which the catch below
                                // reports.
                                walletUi.row("key", record.getString("asset") + " \u00b7 " + spender.substring(0, 8) + "\u2026" + spender.substring(36), "Read current allowance on Robinhood", walletActivity.guarded(new ChartPicker(tradeScreen, dappAccount, action, 8)));
                                // The loop stops once eight distinct pairs have been shown.
                                if (seenPairs.size() >= 8) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An error while reading history is reported, but the page built so far and
                    // the nav below still appear.
                    walletActivity.fail(e);
                }
                walletActivity.nav("Explore");
                return;
            default:
                this.f$0.refreshSwap();
                return;
        }
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public void run(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                TradeScreen.AllowanceView allowanceView = (TradeScreen.AllowanceView) obj;
                TradeScreen tradeScreen = this.f$0;
                WalletActivity walletActivity = (WalletActivity) tradeScreen.activity;
                walletActivity.layout("allowance-detail", "Spending limit");
                WalletUi walletUi = (WalletUi) tradeScreen.ui;
                walletUi.line(walletActivity.page, "Account", allowanceView.account);
                walletUi.line(walletActivity.page, "Token", allowanceView.token);
                walletUi.line(walletActivity.page, "Spender", allowanceView.spender);
                BigInteger current = allowanceView.current;
                walletUi.line(walletActivity.page, "Current limit", TradeScreen.allowanceText(current, allowanceView.decimals, allowanceView.symbol));
                walletUi.line(walletActivity.page, "Balance", TradeScreen.display(allowanceView.decimals, allowanceView.balance.toString(), allowanceView.symbol));
                // The edit buttons appear only when the viewed account is the wallet's current
                // dapp account, so any other account's limit is shown read-only.
                if (allowanceView.account.equals(((OnlineWallet) tradeScreen.wallet).dappAccount())) {
                    EditText field = walletActivity.field("New total limit in " + allowanceView.symbol, "");
                    walletActivity.btn("Review new limit", true, new ChartPicker(tradeScreen, allowanceView, field, 6));
                    // Revocation is offered only when the current limit is above zero.
                    if (current.signum() > 0) {
                        walletActivity.btn("Review revocation", false, new TradeScreenActions(tradeScreen, allowanceView, 9));
                    }
                }
                walletActivity.nav("Explore");
                return;
            default:
                TradeScreen.MarketQuote marketQuote = (TradeScreen.MarketQuote) obj;
                TradeScreen tradeScreen2 = this.f$0;
                // The quote is kept only if its key matches the vault's public key and its account
                // matches the dapp account. Payment.check gets the result before draft is
                // assigned.
                boolean equals = marketQuote.key.equals(((WalletActivity) tradeScreen2.activity).vault.publicKey());
                boolean z = equals && marketQuote.account.equals(((OnlineWallet) tradeScreen2.wallet).dappAccount());
                Payment.check(z, "Wallet changed. Refresh the price.");
                tradeScreen2.draft = marketQuote;
                boolean nativePair = marketQuote.nativePair();
                // preferred chooses a route from the account version and whether the pair is
                // native.
                tradeScreen2.preview(marketQuote, marketQuote.routes.preferred(marketQuote.accountVersion, nativePair));
                return;
        }
    }
}
