/*
 * Wraps a WalletActivity and a string as a WalletActivity.Click whose run passes both to one of
 * three static WalletActivity methods, picked by the $r8$classId fixed at construction.
 */
package fyi.gh0st.wallet;

import org.json.JSONException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda10 implements WalletActivity.Click {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda10(WalletActivity walletActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
        this.f$1 = str;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Click
    public final void run() throws JSONException {
        // Values 0 and 1 select their own targets, and any other value, including 2, falls to the
        // default target. A JSONException from any target passes out of run unchanged.
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$ELjL7RJBlO_7o5szlwaZ5s58IQ4(this.f$0, this.f$1);
                return;
            case 1:
                WalletActivity.$r8$lambda$x9HHavz1ExKzRWZJI1tY_C3R38w(this.f$0, this.f$1);
                return;
            default:
                WalletActivity.$r8$lambda$8a407UTmsPhX2zCiY3By6fhUClw(this.f$0, this.f$1);
                return;
        }
    }
}
