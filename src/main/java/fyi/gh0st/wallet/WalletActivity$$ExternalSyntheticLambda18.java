/*
 * Wraps a WalletActivity and a Uri as a WalletActivity.Work whose compute hands both to one of three
 * static WalletActivity methods, chosen by the $r8$classId given to the constructor. The returned
 * object and any IOException pass straight through to whoever runs the work.
 */
package fyi.gh0st.wallet;

import android.net.Uri;

import java.io.IOException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda18 implements WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ Uri f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda18(WalletActivity activity, Uri uri, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
        this.f$1 = uri;
    }

    @Override
    public final Object compute() throws IOException {
        // Ids 0 and 1 pick their own target; any other id, such as 2, falls to the default.
        switch (this.$r8$classId) {
            case 0:
                return WalletActivity.$r8$lambda$T1187JkMDZI_AI1xriT6vRmTMBc(this.f$0, this.f$1);
            case 1:
                return WalletActivity.$r8$lambda$c6vXgU94DNNqNIjaD0u6I2KS2ZQ(this.f$0, this.f$1);
            default:
                return WalletActivity.$r8$lambda$fNGJfVbYmcUe1wi5bwWMgbhN05E(this.f$0, this.f$1);
        }
    }
}
