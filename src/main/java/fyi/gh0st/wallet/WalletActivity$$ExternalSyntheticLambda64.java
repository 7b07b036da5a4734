/*
 * Packs a WalletActivity, an int, a WalletActivity.Done, a Consumer and one more value into a
 * Runnable that calls one of two static WalletActivity methods with them. Each constructor sets
 * $r8$classId itself, so the overload used decides the target.
 */
package fyi.gh0st.wallet;

import java.util.function.Consumer;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda64 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ WalletActivity.Done f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Consumer f$4;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda64(WalletActivity walletActivity, int i, WalletActivity.Done walletActivity$Done, Object obj, Consumer consumer) {
        this.$r8$classId = 0;
        this.f$0 = walletActivity;
        this.f$1 = i;
        this.f$2 = walletActivity$Done;
        this.f$3 = obj;
        this.f$4 = consumer;
    }

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda64(WalletActivity walletActivity, WalletActivity.Work walletActivity$Work, int i, WalletActivity.Done walletActivity$Done, Consumer consumer) {
        this.$r8$classId = 1;
        this.f$0 = walletActivity;
        // The Work is stored in the shared Object field f$3, and $r8$classId 1 marks that f$3
        // holds a Work, which the cast in run depends on.
        this.f$3 = walletActivity$Work;
        this.f$1 = i;
        this.f$2 = walletActivity$Done;
        this.f$4 = consumer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$QmOTAjz253K2lThDv4WqOjNAT7s(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
                return;
            default:
                // For example, an instance from the Work constructor has id 1 and lands here, so
                // f$3 casts back to WalletActivity.Work without a ClassCastException. The argument
                // order differs from the id 0 call: the Work comes before the int.
                WalletActivity.$r8$lambda$5wam8dMgK43lYFWuff9940PxVCE(this.f$0, (WalletActivity.Work) this.f$3, this.f$1, this.f$2, this.f$4);
                return;
        }
    }
}
