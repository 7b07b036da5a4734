/*
 * A Runnable with two fixed shapes, chosen by which constructor built it. One carries an arbitrary
 * object and the other a WalletActivity.Work, each together with an int, a WalletActivity.Done and
 * a Consumer. run passes all five to the matching static WalletActivity method.
 */
package fyi.gh0st.wallet;

import java.util.function.Consumer;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda48 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ WalletActivity.Done f$2;
    /**
     * Holds the plain object for the first constructor and the Work for the second; the default
     * branch casts it back to Work, and there it is passed second rather than fourth.
     */
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Consumer f$4;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda48(WalletActivity walletActivity, int i, WalletActivity.Done done, Object obj, Consumer consumer) {
        // Constructors set $r8$classId themselves, 0 here and 1 below, so the shape and the run
        // branch always agree.
        this.$r8$classId = 0;
        this.f$0 = walletActivity;
        this.f$1 = i;
        this.f$2 = done;
        this.f$3 = obj;
        this.f$4 = consumer;
    }

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda48(WalletActivity walletActivity, WalletActivity.Work work, int i, WalletActivity.Done done, Consumer consumer) {
        this.$r8$classId = 1;
        this.f$0 = walletActivity;
        this.f$3 = work;
        this.f$1 = i;
        this.f$2 = done;
        this.f$4 = consumer;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$qdyBjcqkceZmXLlEzh_ya9KfQP4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
                return;
            default:
                WalletActivity.Done done = this.f$2;
                WalletActivity.$r8$lambda$DoidQar8UFnCqX5sVKKX4_kIvzA(this.f$0, (WalletActivity.Work) this.f$3, this.f$1, done, this.f$4);
                return;
        }
    }
}
