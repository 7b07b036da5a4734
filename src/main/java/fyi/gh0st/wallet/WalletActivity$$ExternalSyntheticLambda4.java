/*
 * Binds a WalletActivity and a Payment and serves three callback interfaces at once: a
 * one-argument run that takes a String, a no-argument run picked by $r8$classId, and compute, which
 * returns a value. Each entry point forwards the pair to a static WalletActivity method. Only the
 * no-argument run looks at the id, so the same object can be handed to code expecting any of these
 * interfaces.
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

import org.json.JSONException;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda4 implements WalletActivity.Click, WalletActivity.Work, WalletActivity.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WalletActivity f$0;
    public final /* synthetic */ Payment f$1;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda4(WalletActivity activity, Payment payment, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
        this.f$1 = payment;
    }

    @Override
    public final void run(Object obj) {
        WalletActivity.$r8$lambda$7RAi77Oiuqp5AH8HIhLmvp6TXLg(this.f$0, this.f$1, (String) obj);
    }

    @Override
    public final void run() throws JSONException {
        switch (this.$r8$classId) {
            case 0:
                WalletActivity.$r8$lambda$Cxy1AQZqVdwE12c0kTSuGkzj29A(this.f$0, this.f$1);
                return;
            case 1:
                WalletActivity.$r8$lambda$ZCuRqhFWaZNPGK_pvFsRkir52ls(this.f$0, this.f$1);
                return;
            default:
                WalletActivity.$r8$lambda$4upb0LFRAIaAoQI7o5zaBJsbukk(this.f$0, this.f$1);
                return;
        }
    }

    @Override
    public final Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return WalletActivity.$r8$lambda$sAm_Vk7EMQI0q7TZsbGsYU6lQt8(this.f$0, this.f$1);
    }
}
