/*
 * Function that picks one field by kind: 0 returns a HomeAccount's fee, 1 and 4 a Pair's spender,
 * 2 and 3 a Pair's token, and any other kind a HomeAccount's address.
 */
package fyi.gh0st.wallet;

import java.util.function.Function;

public final class OnlineWalletGetter implements Function {
    private final int kind;
    public OnlineWalletGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 0: return ((RobinhoodChain.HomeAccount) value).fee;
            case 1: return ((AllowanceDiscovery.Pair) value).spender;
            case 2: return ((AllowanceDiscovery.Pair) value).token;
            case 3: return ((AllowanceDiscovery.Pair) value).token;
            case 4: return ((AllowanceDiscovery.Pair) value).spender;
            default: return ((RobinhoodChain.HomeAccount) value).address;
        }
    }
}
