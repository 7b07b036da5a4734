/*
 * Supplies both halves of a send. As a Work, compute() gets an attestation from the chain and uses
 * its nonce and timestamp to build a Payment from the captured fields. It then asks the chain to
 * plan that payment and returns the quote together with the payment. As a Done, run(Object) takes
 * a Snapshot and builds the send form: an asset row with the balance, recipient and amount fields,
 * a review button and a switch between sending ETH and sending the selected token.
 */
package fyi.gh0st.wallet;

import android.text.InputType;
import android.widget.EditText;

import java.io.IOException;
import java.math.BigInteger;

import org.json.JSONException;

/**
 * Builds the send form and plans a payment. The two constructors store different types in f$6. The
 * BigInteger form is for compute() and the String form is for run(Object), so using the wrong one
 * fails with ClassCastException.
 */
public final /* synthetic */ class OnlineWallet$$ExternalSyntheticLambda22 implements WalletActivity.Done, WalletActivity.Work {
    public final /* synthetic */ OnlineWallet f$0;
    public final /* synthetic */ String f$2;
    /**
     * When true, the send is for a token and uses the snapshot's token fields; when false, it
     * sends ETH with 18 decimals.
     */
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Object f$6;
    public final /* synthetic */ String f$5;

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda22(OnlineWallet onlineWallet, String str, boolean z, String str2, String str3, BigInteger bigInteger, String str4) {
        this.f$0 = onlineWallet;
        this.f$2 = str;
        this.f$1 = z;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$6 = bigInteger;
        this.f$5 = str4;
    }

    public /* synthetic */ OnlineWallet$$ExternalSyntheticLambda22(OnlineWallet onlineWallet, boolean z, String str, String str2, String str3, String str4, String str5) {
        this.f$0 = onlineWallet;
        this.f$1 = z;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = str5;
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Done
    public final void run(Object obj) {
        int decimals;
        String str;
        RobinhoodChain.Snapshot robinhoodChain$Snapshot = (RobinhoodChain.Snapshot) obj;
        OnlineWallet onlineWallet = this.f$0;
        onlineWallet.getClass();
        boolean z = this.f$1;
        // Decimals are required only for token sends. A negative tokenDecimals means the value is
        // unknown and stops the form here.
        Payment.check(!z || robinhoodChain$Snapshot.tokenDecimals >= 0, "Token decimals unavailable.");
        String str2 = this.f$2;
        if (z) {
            String str3 = robinhoodChain$Snapshot.tokenSymbol;
            // The symbol comes from PortfolioData.sym, which combines the contract address with
            // the symbol the snapshot reports.
            str = PortfolioData.sym(str2, str3);
            decimals = robinhoodChain$Snapshot.tokenDecimals;
        } else {
            decimals = 18;
            str = "ETH";
        }
        WalletActivity walletActivity = onlineWallet.walletActivity;
        walletActivity.layout("send", "Send");
        String shortAddr = z ? OnlineWallet.shortAddr(str2) : "Ether";
        // The balance shown is tokenBalance for tokens and accountBalance for ETH, formatted with
        // the same decimals that the amount field uses.
        String balance = OnlineWallet.units(decimals, z ? robinhoodChain$Snapshot.tokenBalance : robinhoodChain$Snapshot.accountBalance);
        onlineWallet.ui.assetRow(str, shortAddr, balance, null);
        EditText field = walletActivity.field("Recipient on Robinhood", this.f$3);
        String amount = this.f$4;
        // A prefilled amount is an integer string in base units and is formatted with decimals. A
        // null amount leaves the field empty, and a non-integer string makes new BigInteger throw
        // NumberFormatException.
        EditText field2 = walletActivity.field("Amount in " + str, amount == null ? "" : OnlineWallet.units(decimals, new BigInteger(amount)));
        // The keyboard allows digits and a decimal point but no sign, so negative amounts cannot
        // be typed.
        field2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Here f$6 is cast to String, so only an instance built with the String constructor can
        // run this method.
        OnlineWallet$$ExternalSyntheticLambda58 onlineWallet$$ExternalSyntheticLambda58 = new OnlineWallet$$ExternalSyntheticLambda58(onlineWallet, field, field2, decimals, this.f$5, z, str2, (String) this.f$6, str);
        walletActivity.btn("Review payment", true, onlineWallet$$ExternalSyntheticLambda58);
        OnlineWallet$$ExternalSyntheticLambda59 onlineWallet$$ExternalSyntheticLambda59 = new OnlineWallet$$ExternalSyntheticLambda59(onlineWallet, z);
        // The second button switches to the other kind of send. Its label depends on the current
        // mode.
        walletActivity.btn(z ? "Send ETH instead" : "Send selected token instead", false, onlineWallet$$ExternalSyntheticLambda59);
        walletActivity.nav("Wallet");
    }

    @Override // fyi.gh0st.wallet.WalletActivity.Work
    public final Object compute() throws IOException, JSONException {
        OnlineWallet onlineWallet = this.f$0;
        Vault vault = onlineWallet.vault;
        String publicKey = vault.publicKey();
        RobinhoodChain robinhoodChain = onlineWallet.chain;
        String str = this.f$2;
        // The attestation for the sender's public key supplies the nonce and the base timestamp
        // for the payment.
        RobinhoodChain.Attestation attest = robinhoodChain.attest(str, publicKey);
        // ETH sends put the zero address in this slot instead of a token contract.
        String token = this.f$1 ? this.f$3 : "0x0000000000000000000000000000000000000000";
        // The deadline is the attestation timestamp plus 900 seconds. For example, a timestamp of
        // 1000 gives a deadline of 1900.
        Payment payment = new Payment(Payment.ROBINHOOD, str, token, this.f$4, ((BigInteger) this.f$6).toString(), attest.nonce.toString(), attest.timestamp.add(BigInteger.valueOf(900L)).toString());
        String publicKey2 = vault.publicKey();
        // The plan is requested with f$5 and the same public key that the attestation used.
        RobinhoodChain.Quote planPayment = robinhoodChain.planPayment(this.f$5, payment, publicKey2);
        // The quote and the Payment it was planned for are returned together, so the result
        // handler can review both.
        return new OnlineWallet.Plan(planPayment, payment);
    }
}
