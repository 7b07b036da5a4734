/*
 * A Click that binds a WalletActivity and a ScanPayload and, when run, passes both to one of four
 * static WalletActivity methods chosen by $r8$classId. Ids 0 to 2 are named, and any other id uses
 * the last method.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda91 implements WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    /**
     * Stored as given and read only when run is called.
     */
    public final /* synthetic */ ScanPayload f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda91(WalletActivity walletActivity, ScanPayload scanPayload, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
        this.f$1 = scanPayload;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$nJ4Fn2tVoPO3YLQxhWIt8xgUqQg(this.f$0, this.f$1);
                return;
            case 1:
                WalletActivity.$r8$lambda$2Nq9tUatawWB_uyuxRhI1Q8j1og(this.f$0, this.f$1);
                return;
            case 2:
                WalletActivity.$r8$lambda$BEwlHSm7R1fswS2sUJs64LyHSzY(this.f$0, this.f$1);
                return;
            default:
                WalletActivity.$r8$lambda$52mX9feOJyO_ZQBoN7cin6Cy6Ao(this.f$0, this.f$1);
                return;
        }
    }
}
