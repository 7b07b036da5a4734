package fyi.gh0st.wallet;

/**
 * Variant 0 is a completion that takes a plan and holds a token string as payload. Other variants
 * hold a Runnable payload.
 */
public final class OnlineWallet$$ExternalSyntheticLambda88 implements WalletActivity.Click, WalletActivity.Done {
    public final int variant;
    public final OnlineWallet wallet;
    public final int decimals;
    public final Object payload;

    public OnlineWallet$$ExternalSyntheticLambda88(OnlineWallet wallet, int decimals, Runnable payload, int variant) {
        this.variant = variant;
        this.wallet = wallet;
        this.decimals = decimals;
        this.payload = payload;
    }

    public OnlineWallet$$ExternalSyntheticLambda88(OnlineWallet wallet, String payload, int decimals) {
        this.variant = 0;
        this.wallet = wallet;
        this.payload = payload;
        this.decimals = decimals;
    }

    @Override
    public void run(Object result) {
        switch (variant) {
            case 0:
                OnlineWallet$Plan plan = (OnlineWallet$Plan) result;
                wallet.reviewPlan(plan.quote, plan.payment, (String) payload, decimals, null, null);
                break;
            default:
                wallet.link((String) result, decimals, (Runnable) payload);
        }
    }

    /**
     * Asks for a trading wallet address. A variant 2 instance receives it and passes it to link
     * with the Runnable.
     */
    @Override
    public void run() {
        wallet.inputAddress("Trading wallet address", "",
                new OnlineWallet$$ExternalSyntheticLambda88(wallet, decimals, (Runnable) payload, 2));
    }
}
