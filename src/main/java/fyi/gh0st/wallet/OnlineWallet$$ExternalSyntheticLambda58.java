package fyi.gh0st.wallet;

import android.widget.EditText;

import java.math.BigInteger;

import org.json.JSONException;

public final class OnlineWallet$$ExternalSyntheticLambda58 implements WalletActivity.Click {
    public final OnlineWallet wallet;
    public final EditText addressField;
    public final EditText amountField;
    public final int decimals;
    public final String asset;
    public final boolean create;
    public final String account;
    public final String owner;
    public final String token;

    public OnlineWallet$$ExternalSyntheticLambda58(OnlineWallet wallet, EditText addressField, EditText amountField,
            int decimals, String asset, boolean create, String account, String owner, String token) {
        this.wallet = wallet;
        this.addressField = addressField;
        this.amountField = amountField;
        this.decimals = decimals;
        this.asset = asset;
        this.create = create;
        this.account = account;
        this.owner = owner;
        this.token = token;
    }

    /**
     * Reads the address and amount on click, then runs the account, limit and fee check as a job.
     * Its result opens the review with this token and decimals.
     */
    @Override
    public void run() throws JSONException {
        wallet.requireClear();
        // Both fields are trimmed before parsing, so spaces around the input are ignored.
        String address = Payment.address(addressField.getText().toString().trim());
        String amountText = amountField.getText().toString().trim();
        BigInteger amount = OnlineWallet.amount(decimals, amountText);
        OnlineWallet$$ExternalSyntheticLambda22 check = new OnlineWallet$$ExternalSyntheticLambda22(wallet, asset,
                create, account, address, amount, owner);
        OnlineWallet$$ExternalSyntheticLambda88 review = new OnlineWallet$$ExternalSyntheticLambda88(wallet, token,
                decimals);
        wallet.a.job("Checking account, spending limits and fees\u2026", check, review);
    }
}
