/*
 * Wraps a WalletActivity and a Uri as a WalletActivity.Work whose compute returns the result of
 * one of three static WalletActivity methods, chosen by $r8$classId.
 */
package fyi.gh0st.wallet;

import android.net.Uri;

import java.io.IOException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda14 implements WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ Uri f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda14(WalletActivity walletActivity, Uri uri, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
        this.f$1 = uri;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public final Object compute() throws IOException {
        // Only 0 and 1 are matched explicitly, so every other id reaches the default target. An
        // IOException from the chosen target propagates to the caller of compute.
        switch (this.$r8$classId) {
            case 0:
                return WalletActivity.$r8$lambda$J6LLXF1RfHm7Cqfmx4LhMQxInSg(this.f$0, this.f$1);
            case 1:
                return WalletActivity.$r8$lambda$QuSwDNndaapjunP4KKbdK1t3j_k(this.f$0, this.f$1);
            default:
                return WalletActivity.$r8$lambda$kmVntGxIssGpcnuTvjbYT79HHuA(this.f$0, this.f$1);
        }
    }
}
