/*
 * A Consumer whose accept routes its argument by $r8$classId: ids 0 and 1 pass a String to
 * WalletActivity (the address bar's open and a declined confirmation), and id 2 reports an
 * Exception through the activity's fail. Every other id treats its captured object as a
 * PortfolioScreen and its argument as the load failure. The captured object must be a
 * WalletActivity for ids 0 to 2 and a PortfolioScreen otherwise; a mismatched id and object fails
 * with a ClassCastException.
 */
package fyi.gh0st.wallet;

import java.util.Locale;
import java.util.function.Consumer;

public final /* synthetic */ class WalletActivity$$ExternalSyntheticLambda3 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    /**
     * Held as Object because its type depends on the id; each case casts it.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ WalletActivity$$ExternalSyntheticLambda3(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.$r8$classId) {
            case 0: {
                // Explore's address bar: opens the address in the dapp browser.
                WalletActivity activity = (WalletActivity) this.f$0;
                activity.guarded(() -> activity.browser.open((String) obj)).run();
                return;
            }
            case 1:
                // A declined device confirmation, with its reason.
                ((WalletActivity) this.f$0).finishAuth(false, (String) obj);
                return;
            case 2:
                ((WalletActivity) this.f$0).fail((Exception) obj);
                return;
            default: {
                // Portfolio page failed to load: show the error with retry and refresh actions
                Exception e = (Exception) obj;
                PortfolioScreen screen = (PortfolioScreen) this.f$0;
                WalletActivity activity = screen.activity;
                activity.layout("portfolio", "Robinhood portfolio");
                activity.ui.line(activity.page, "Account", screen.owner);
                activity.ui.note("Couldn\u2019t load " + screen.section.title.toLowerCase(Locale.ROOT),
                        e.getMessage() == null ? "The network request failed." : e.getMessage());
                screen.controls();
                activity.btn("Retry page", true, new PortfolioClick(screen, 0));
                activity.btn("Refresh portfolio", false, new PortfolioClick(screen, 1));
                activity.nav("Wallet");
                return;
            }
        }
    }
}
