/*
 * Holds a char array and, when run as a Runnable, calls one of two static WalletActivity methods
 * on it, selected by $r8$classId.
 */
package fyi.gh0st.wallet;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda33 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ char[] f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda33(char[] cArr, int i) {
        this.$r8$classId = i;
        this.f$0 = cArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 picks the first target and any other value picks the second. Both receive the array
        // reference the constructor stored, not a copy.
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$ivtKoJqf9ccymTWFd4fv1odyxGs(this.f$0);
                return;
            default:
                WalletActivity.$r8$lambda$1sSlQ5uW8B6TCEuZlphBZbCbQ5Y(this.f$0);
                return;
        }
    }
}
