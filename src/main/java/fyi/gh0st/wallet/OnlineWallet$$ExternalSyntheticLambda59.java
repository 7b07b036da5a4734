package fyi.gh0st.wallet;

/**
 * A click whose target must be an OnlineWallet. Its other role, a completion on a WalletActivity,
 * called a handler that no version holds, and nothing built it.
 */
public final class OnlineWallet$$ExternalSyntheticLambda59 implements WalletActivity.Click {
    public final Object target;
    public final boolean flag;

    public OnlineWallet$$ExternalSyntheticLambda59(Object target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }

    /**
     * A true flag starts composeAsset with no token, which is native ETH.
     */
    @Override
    public void run() {
        ((OnlineWallet) target).composeAsset(flag ? null : ((OnlineWallet) target).selected(), "", null);
    }
}
