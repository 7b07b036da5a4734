package fyi.gh0st.wallet;

/**
 * A click whose target must be an OnlineWallet.
 */
public final class OnlineWallet$$ExternalSyntheticLambda59 implements WalletActivity.Click {
    public final Object target;
    public final boolean useToken;

    public OnlineWallet$$ExternalSyntheticLambda59(Object target, boolean useToken) {
        this.target = target;
        this.useToken = useToken;
    }

    /**
     * A true useToken starts composeAsset with no token, which is native ETH.
     */
    @Override
    public void run() {
        ((OnlineWallet) target).composeAsset(useToken ? null : ((OnlineWallet) target).selected(), "", null);
    }
}
