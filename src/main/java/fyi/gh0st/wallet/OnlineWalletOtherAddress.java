/*
 * Predicate that is true for a HomeAccount whose address differs from the given address, ignoring
 * letter case.
 */
package fyi.gh0st.wallet;

import java.util.function.Function;

public final class OnlineWalletOtherAddress implements Function {
    private final String address;
    public OnlineWalletOtherAddress(String address) { this.address = address; }
    @Override
    public Object apply(Object value) {
        return !((RobinhoodChain.HomeAccount) value).address.equalsIgnoreCase(address);
    }
}
