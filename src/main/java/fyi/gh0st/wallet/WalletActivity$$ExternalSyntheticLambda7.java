/*
 * Binds one WalletActivity and acts as a Click, a Done and a Work, with $r8$classId deciding which
 * target each entry point reaches. The no-argument run names ids 0 to 10 and 12, calling home()
 * for 0 and requests() for every other unnamed id. run(Object) names ids 11 and 14 and sends the
 * rest to a third Boolean handler. compute ignores the id.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda7 implements WalletActivity.Click, WalletActivity.Done, WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda7(WalletActivity walletActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = walletActivity;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.home();
                return;
            case 1:
                WalletActivity.$r8$lambda$_dX8lbYUBmXpteD61jNSs0H0xHA(this.f$0);
                return;
            case 2:
                WalletActivity.$r8$lambda$EWELaITlZKQRAq8hUPEOJbfnRMM(this.f$0);
                return;
            case 3:
                WalletActivity.$r8$lambda$4N97UMV4TJ54QGkzBr_sD11T6tI(this.f$0);
                return;
            case 4:
                WalletActivity.$r8$lambda$NoFV_Z8I2MfIf5ClDcm_Q7g_uHU(this.f$0);
                return;
            case 5:
                WalletActivity.$r8$lambda$sMqxxvIQhMvMFID6N8lIRrotm74(this.f$0);
                return;
            case 6:
                WalletActivity.$r8$lambda$xxBNQtQDp6yN41lsuakG47oV14c(this.f$0);
                return;
            case 7:
                WalletActivity.$r8$lambda$n07XwMivloAhPp2Q12N_tAvXScs(this.f$0);
                return;
            case 8:
                WalletActivity.$r8$lambda$Sc2ooiulfTdveGrY9gEaE4RlZ8Y(this.f$0);
                return;
            case 9:
                WalletActivity.$r8$lambda$Ck_I_12X9gip3wbtHfXD3Dnb55M(this.f$0);
                return;
            case 10:
                WalletActivity.$r8$lambda$4dtwPh_71GNyxYUk2ssl9lZum2Y(this.f$0);
                return;
            // Default sits before case 12, but switch matching does not depend on order: id 12
            // still reaches its own case, and ids such as 11 or 13 reach requests().
            default:
                this.f$0.requests();
                return;
            case 12:
                WalletActivity.$r8$lambda$Ji3ZuPpIuM2X9fV2ZZu3t11a7Nk(this.f$0);
                return;
        }
    }

    @Override
    public final void run(Object obj) {
        // Casts the argument to Boolean, so a non-Boolean value throws ClassCastException; a null
        // passes the cast unchanged.
        switch (this.$r8$classId) {
            case 11:
                WalletActivity.$r8$lambda$_aGoceffsHZLRlJPCxuJbygbiJg(this.f$0, (Boolean) obj);
                return;
            // Any id other than 11 and 14, for example 13, reaches this handler; placing default
            // in the middle does not change matching.
            default:
                WalletActivity.$r8$lambda$_GY3uePgCAvywtP3i7EdSYs3D7g(this.f$0, (Boolean) obj);
                return;
            case 14:
                WalletActivity.$r8$lambda$SVrGq44fDGazllRzGLrCeTeDXpI(this.f$0, (Boolean) obj);
                return;
        }
    }

    @Override
    public final Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return WalletActivity.$r8$lambda$0H_yhoGPDxkYyXgRm2ptgJUoIxE(this.f$0);
    }
}
