/*
 * Background work for a trade that either loads a quote or submits one. The field roles change
 * with the shape. f$5 and f$6 hold account and key when loading, but quote and payment when
 * submitting. f$4 holds the bps tolerance for a load and the decimals for a submit. compute passes
 * the stored values straight to loadQuote or submit and returns their result unchanged.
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

/**
 * Work with two shapes. The OnlineWallet constructor sets id 1, which submits a quote. The
 * TradeScreen constructor sets id 0, which loads a quote. The id is fixed by the constructor used,
 * so the casts in compute always match.
 */
public final /* synthetic */ class TradeScreen$$ExternalSyntheticLambda24 implements WalletActivity.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$5;
    public final /* synthetic */ Object f$6;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    /**
     * In the submit shape, f$1 is the asset, f$4 the decimals, f$2 the replaced value and f$3 the
     * account.
     */
    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda24(OnlineWallet onlineWallet, RobinhoodChain.Quote quote, Payment payment, String asset, int decimals, String replaced, String account) {
        this.$r8$classId = 1;
        this.f$0 = onlineWallet;
        this.f$5 = quote;
        this.f$6 = payment;
        this.f$1 = asset;
        this.f$4 = decimals;
        this.f$2 = replaced;
        this.f$3 = account;
    }

    /**
     * In the load shape, input and output go to f$1 and f$2, the quantity to f$3 and the bps
     * tolerance to f$4.
     */
    public /* synthetic */ TradeScreen$$ExternalSyntheticLambda24(TradeScreen tradeScreen, String input, String output, String quantity, int bps, String account, String key) {
        this.$r8$classId = 0;
        this.f$0 = tradeScreen;
        this.f$1 = input;
        this.f$2 = output;
        this.f$3 = quantity;
        this.f$4 = bps;
        this.f$5 = account;
        this.f$6 = key;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public final Object compute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (this.$r8$classId) {
            case 0:
                TradeScreen tradeScreen = (TradeScreen) this.f$0;
                // Every load from this work passes true as the last loadQuote argument.
                return tradeScreen.loadQuote(this.f$1, this.f$2, this.f$3, this.f$4, (String) this.f$5, (String) this.f$6, true);
            default:
                OnlineWallet onlineWallet = (OnlineWallet) this.f$0;
                // The sixth submit argument is always null from this work, and the account is
                // passed last.
                return onlineWallet.submit((RobinhoodChain.Quote) this.f$5, (Payment) this.f$6, this.f$1, this.f$4, this.f$2, null, this.f$3);
        }
    }
}
