/*
 * Holds the send form's address and amount fields together with the asset details captured when
 * the form was built, and turns a click into a checked payment. The check is an
 * OnlineWallet$$ExternalSyntheticLambda22 run as a job. Its result goes to an
 * OnlineWallet$$ExternalSyntheticLambda88 in variant 0, which casts it to OnlineWallet.Plan and
 * calls reviewPlan.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

import java.math.BigInteger;

import org.json.JSONException;

public final class OnlineWallet$$ExternalSyntheticLambda58 implements WalletActivity.Click {
    public final OnlineWallet wallet;
    public final EditText addressField;
    public final EditText amountField;
    public final int decimals;
    public final String account;
    public final boolean useToken;
    public final String token;
    public final String payer;
    public final String symbol;

    public OnlineWallet$$ExternalSyntheticLambda58(OnlineWallet wallet, EditText addressField, EditText amountField,
            int decimals, String account, boolean useToken, String token, String payer, String symbol) {
        this.wallet = wallet;
        this.addressField = addressField;
        this.amountField = amountField;
        this.decimals = decimals;
        this.account = account;
        this.useToken = useToken;
        this.token = token;
        this.payer = payer;
        this.symbol = symbol;
    }

    /**
     * Reads the address and amount on click, then runs the account, limit and fee check as a job.
     * Its result opens the review with this symbol and decimals.
     */
    @Override
    public void run() throws JSONException {
        wallet.requireClear();
        // Both fields are trimmed before parsing, so leading or trailing spaces never reach
        // Payment.address or OnlineWallet.amount.
        String address = Payment.address(addressField.getText().toString().trim());
        String amountText = amountField.getText().toString().trim();
        // The amount is parsed with this asset's decimals, so the check receives a BigInteger
        // rather than the typed text.
        BigInteger amount = OnlineWallet.amount(decimals, amountText);
        OnlineWallet$$ExternalSyntheticLambda22 check = new OnlineWallet$$ExternalSyntheticLambda22(wallet, account,
                useToken, token, address, amount, payer);
        OnlineWallet$$ExternalSyntheticLambda88 review = new OnlineWallet$$ExternalSyntheticLambda88(wallet, symbol,
                decimals);
        wallet.walletActivity.job("Checking account, spending limits and fees\u2026", check, review);
    }
}
