/*
 * A Runnable that hands its captured char array to one of two static WalletActivity methods: id 0
 * picks the first, and any other id picks the second. The array is stored, not copied, so later
 * changes to it are seen when run is called.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda45 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ char[] f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda45(char[] cArr, int i) {
        this.$r8$classId = i;
        this.f$0 = cArr;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$enixZhWyzYDd2BzrWg_UreRXAGw(this.f$0);
                return;
            default:
                WalletActivity.$r8$lambda$8izVLwFL8yCQ__W_6XyJAHiN31w(this.f$0);
                return;
        }
    }
}
