/*
 * Binds a WalletActivity and a String and forwards them to static WalletActivity methods through
 * two entry points: a one-argument run that also passes a String array, and a no-argument run
 * picked by $r8$classId.
 */
package fyi.gh0st.wallet;

import org.json.JSONException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda47 implements WalletActivity.Click, WalletActivity.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda47(WalletActivity walletActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
        this.f$1 = str;
    }

    @Override
    public final void run(Object obj) {
        WalletActivity.$r8$lambda$2fZZbvLBFwi4gGWjk6w24Y4UBYg(this.f$0, this.f$1, (String[]) obj);
    }

    @Override
    public final void run() throws JSONException {
        // There is no case 1, so id 1, like any id other than 0 and 2, takes the default branch.
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$y3QU29vPXznrgpsvFof3CCKNkoY(this.f$0, this.f$1);
                return;
            case 2:
                WalletActivity.$r8$lambda$03xxrmunaemTqLZADA_C0EUFt24(this.f$0, this.f$1);
                return;
            default:
                WalletActivity.$r8$lambda$2jwciKVL7lzI70elJgRuINDfFxA(this.f$0, this.f$1);
                return;
        }
    }
}
