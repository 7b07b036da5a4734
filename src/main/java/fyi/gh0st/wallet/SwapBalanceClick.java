/*
 * Label click handler: kind 0 runs the connect callback if one is set, and any other kind starts a
 * plain refresh.
 */
package fyi.gh0st.wallet;

import android.view.View;

final class SwapBalanceClick implements View.OnClickListener {
    private final int kind;
    private final SwapBalance balance;
    SwapBalanceClick(SwapBalance balance, int kind) {
        this.kind = kind;
        this.balance = balance;
    }
    @Override public final void onClick(View ignored) {
        switch (kind) {
            case 0: if (balance.connect != null) balance.connect.run(); break;
            default: balance.refresh(0); break;
        }
    }
}
