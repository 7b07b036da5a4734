/*
 * Binds a WalletActivity and a ScanPayload into a WalletActivity.Click that passes both to one of
 * four static WalletActivity methods, chosen by $r8$classId.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda81 implements WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ ScanPayload f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda81(WalletActivity walletActivity, ScanPayload scanPayload, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
        this.f$1 = scanPayload;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() {
        // Ids 0, 1 and 2 each have their own case, while 3 and any other value go to the default
        // target.
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$Rmc_behRTvG1CSSHKOqgxPvFzmE(this.f$0, this.f$1);
                return;
            case 1:
                WalletActivity.$r8$lambda$BaDzwuKk7ifg2t_k_bipdirr2MY(this.f$0, this.f$1);
                return;
            case 2:
                WalletActivity.$r8$lambda$mp9fAc6QhCSl_yMuBSriWOZpib0(this.f$0, this.f$1);
                return;
            default:
                WalletActivity.$r8$lambda$nJ4Fn2tVoPO3YLQxhWIt8xgUqQg(this.f$0, this.f$1);
                return;
        }
    }
}
