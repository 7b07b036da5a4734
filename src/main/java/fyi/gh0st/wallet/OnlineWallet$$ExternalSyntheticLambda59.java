package fyi.gh0st.wallet;

/**
 * As a click, target must be an OnlineWallet. As a completion, it must be a WalletActivity.
 */
public final class OnlineWallet$$ExternalSyntheticLambda59 implements WalletActivity.Click, WalletActivity.Done {
    public final Object target;
    public final boolean flag;

    public OnlineWallet$$ExternalSyntheticLambda59(Object target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }

    /**
     * A true flag starts compose with no preselected asset.
     */
    @Override
    public void run() {
        ((OnlineWallet) target).compose(flag ? null : ((OnlineWallet) target).selected(), "", null);
    }

    @Override
    public void run(Object result) {
        String token = (String) result;
        WalletActivity.$r8$lambda$oTLVZ8X56ILjpYYYTbJzj5U2sMc((WalletActivity) this.target, this.flag, token);
    }
}
