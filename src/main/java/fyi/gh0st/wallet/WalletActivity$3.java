/*
 * Watches a text field and, on each change, relabels the amount field's label and empties the
 * amount field.
 */
package fyi.gh0st.wallet;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public final class WalletActivity$3 implements TextWatcher {
    public final /* synthetic */ EditText val$amount;
    public final /* synthetic */ TextView val$amountLabel;

    public WalletActivity$3(TextView amountLabel, EditText amount) {
        this.val$amountLabel = amountLabel;
        this.val$amount = amount;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only input, such as three spaces, trims to empty and counts as blank, which
        // gives the ETH label; any other text gives the smallest-units label.
        boolean empty = s.toString().trim().isEmpty();
        this.val$amountLabel.setText(empty ? "Amount in ETH" : "Token amount in smallest units");
        // Clearing on every change, even when the label stays the same, means no amount typed
        // under the earlier label is kept.
        this.val$amount.getText().clear();
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
