/*
 * Runs one of five click actions on the text of a single field, chosen by kind: a website safety
 * check, proof file selection, opening a portfolio for an address, an address check, or restore
 * confirmation. Each action works through the owning WalletActivity, which shows messages and
 * builds the screens.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

/** Click actions that act on the text of one input field. */
public final class SafetyAction implements WalletActivity.Click {
    public final int kind;
    public final WalletActivity owner;
    public final EditText input;

    /**
     * This form always makes a website check (kind 0).
     */
    public SafetyAction(EditText input, WalletActivity owner) {
      this.kind = 0;
      this.input = input;
      this.owner = owner;
    }

    public SafetyAction(WalletActivity owner, EditText input, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.input = input;
    }

    @Override
    public final void run() throws Exception {
      // Any kind outside 0 to 3 falls through to restore confirmation.
      switch (this.kind) {
        case 0:
          {
            String text = input.getText().toString().trim();
            if (!text.contains("://")) text = "https://" + text;
            String origin = DappBrowserPolicy.origin(text);
            WalletActivity activity = this.owner;
            if (origin == null) {
              activity.message("Enter a public HTTPS website address.");
              return;
            }
            // BLOCKED is shown as blocked, REPORTED as a community warning, anything else as a plain
            // result.
            int risk = Payload.check(activity, origin);
            // The result page is built only after the check, with the origin, a note titled by
            // risk, a button back to site safety and the Explore navigation.
            activity.layout("site-result", "Website check");
            activity.ui.line(activity.page, "Origin", origin);
            activity.ui.note(
                risk == DomainRisk.BLOCKED
                    ? "Blocked website"
                    : risk == DomainRisk.REPORTED ? "Community warning" : "Check result",
                DomainRisk.explain(risk));
            Payload.detail(activity);
            activity.btn("Check another site", false, () -> Payload.openSiteSafety(activity));
            activity.nav("Explore");
            return;
          }
        case 1:
          {
            // The file chooser is given a callback bound to this same field.
            this.owner.chooseProofFile(new DappBrowser$$ExternalSyntheticLambda0(input));
            return;
          }
        case 2:
          {
            // Only surrounding whitespace is removed before the portfolio opens.
            String address = input.getText().toString().trim();
            PortfolioScreen.open(this.owner, address);
            return;
          }
        case 3:
          owner.checkEthereumAddress(input);
            return;
        default:
          owner.confirmRestore(input);
      }
    }
  }
