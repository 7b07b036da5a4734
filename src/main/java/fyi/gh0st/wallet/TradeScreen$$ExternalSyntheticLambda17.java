/*
 * Acts as both a Work and a Click bound to a TradeScreen, a Plan and a WalletAction. A click
 * starts an activity job labelled as checking the swap. Its work is a fresh instance with id 2,
 * and its completion handler is a TradeScreenActions built with id 10. The work asks the screen's
 * chain to plan the action from the plan's gas quote sender and public key, so the chain is
 * queried again on every click.
 */
package fyi.gh0st.wallet;

import java.io.IOException;

import org.json.JSONException;

public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda17 implements WalletActivity.Click, WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TradeScreen f$0;
    public final /* synthetic */ TradeScreen.Plan f$1;
    public final /* synthetic */ WalletAction f$2;

    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda17(TradeScreen tradeScreen, TradeScreen.Plan plan, WalletAction walletAction, int i) {
        this.$r8$classId = i;
        this.f$0 = tradeScreen;
        this.f$1 = plan;
        this.f$2 = walletAction;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public Object compute() throws IOException, JSONException {
        // Id 1 and every other id share the same body, and both read plan.gas, so a Plan without a
        // gas quote throws NullPointerException here.
        switch (this.$r8$classId) {
            case 1:
                TradeScreen tradeScreen = this.f$0;
                TradeScreen.Plan plan = this.f$1;
                tradeScreen.getClass();
                return ((RobinhoodChain) tradeScreen.chain).planAction(plan.gas.from, this.f$2, plan.gas.publicKey);
            default:
                TradeScreen tradeScreen2 = this.f$0;
                TradeScreen.Plan plan2 = this.f$1;
                tradeScreen2.getClass();
                return ((RobinhoodChain) tradeScreen2.chain).planAction(plan2.gas.from, this.f$2, plan2.gas.publicKey);
        }
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public void run() {
        TradeScreen tradeScreen = this.f$0;
        tradeScreen.getClass();
        TradeScreen.Plan plan = this.f$1;
        // Id 2 falls into the default branch of compute, which makes the same planAction call as id
        // 1.
        TradeScreen$$ExternalSyntheticLambda17 check = new TradeScreen$$ExternalSyntheticLambda17(tradeScreen, plan, this.f$2, 2);
        // The completion handler gets the same screen and plan as the work, so both sides of the
        // job refer to one Plan instance.
        TradeScreenActions done = new TradeScreenActions(tradeScreen, plan, 10);
        ((WalletActivity) tradeScreen.activity).job("Checking your swap\u2026", check, done);
    }
}
