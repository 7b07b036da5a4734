package fyi.gh0st.wallet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * total is null unless discovery completed and every balance was read. accounts is an unmodifiable
 * view.
 */
public final class RobinhoodChain$HomeBalances {
    public final RobinhoodChain$Snapshot selected;
    public final List<RobinhoodChain$HomeAccount> accounts;
    public final BigInteger total;
    public final boolean discoveryComplete;
    public final String tokenError;

    public RobinhoodChain$HomeBalances(RobinhoodChain$Snapshot selected, ArrayList<RobinhoodChain$HomeAccount> accounts,
                 BigInteger total, boolean discoveryComplete, String tokenError) {
        this.selected = selected;
        this.accounts = Collections.unmodifiableList(accounts);
        this.total = total;
        this.discoveryComplete = discoveryComplete;
        this.tokenError = tokenError;
    }
}
