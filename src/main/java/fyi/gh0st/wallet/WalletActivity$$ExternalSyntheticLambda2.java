/*
 * A Runnable bound to one WalletActivity that, when run, performs one of eight actions on it,
 * picked by the $r8$classId fixed at construction. Case 1 closes the activity through finish();
 * the others call static WalletActivity methods with the activity as their only argument.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda2(WalletActivity activity, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$kZm4YEIAEvaD4sCBmkPAe3iKr_g(this.f$0);
                return;
            case 1:
                this.f$0.finish();
                return;
            case 2:
                WalletActivity.$r8$lambda$ojdjMOSOuu0V1BUoHIdWBw_wx8E(this.f$0);
                return;
            case 3:
                WalletActivity.$r8$lambda$JRj2ScuWkIhShNr4IQMNIKEMiRA(this.f$0);
                return;
            case 4:
                WalletActivity.$r8$lambda$T00Ved_5dbvieAiC_MZem39VFl8(this.f$0);
                return;
            case 5:
                WalletActivity.$r8$lambda$FzDvRcYJ3Nz0o26w0j2YI98Stb8(this.f$0);
                return;
            case 6:
                WalletActivity.$r8$lambda$cR_Etd5dwEyIEI9AFpUCjfLnlrE(this.f$0);
                return;
            // Any id outside 0 to 6, including 7, lands here, so an unexpected id still makes this
            // call instead of doing nothing.
            default:
                WalletActivity.$r8$lambda$Z81sZjlUoYrs6S2Gj4oG0CUVIr0(this.f$0);
                return;
        }
    }
}
