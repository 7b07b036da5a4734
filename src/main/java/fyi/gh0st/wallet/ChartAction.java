/*
 * Deferred click and completion actions that share one set of fields. Kinds 0 and 1 hold a host
 * activity and reload the chart for an asset, title and range. Kind 2 holds a connect hub and,
 * when run with a value, approves a pending connection proposal only if the hub still matches the
 * state captured at construction.
 */
package fyi.gh0st.wallet;

public final class ChartAction implements WalletActivity.Click, WalletActivity.Done {
  public final Object target;
  public final String address, name;
  public final int range, kind;

  @Override
  public void run() {
    switch (kind) {
      case 0:
        ChartScreen.load((WalletActivity) target, address, name, range);
        return;
      default:
        ChartScreen.load((WalletActivity) target, address, name, range);
    }
  }

  public ChartAction(WalletActivity host, String chartToken, String symbol, int range, int kind) {
    this.kind = kind;
    target = host;
    address = chartToken;
    name = symbol;
    this.range = range;
  }

  public ChartAction(WalletConnectHub hub, int generation, String account, String id) {
    kind = 2;
    target = hub;
    range = generation;
    address = account;
    name = id;
  }

  @Override
  public void run(final Object value) {
    WalletConnectHub hub = (WalletConnectHub) target;
    // All four checks must pass before anything is sent: the hub is interactive, its lock
    // generation equals the one captured, the account still matches ignoring case, and the
    // proposal entry is fresh.
    if (!hub.interactive() || range != hub.lockGeneration || !address.equalsIgnoreCase(hub.account()) || !WalletConnectHub.fresh(hub.entry("proposals", name, null))) {
      hub.activity.message("Connection request expired or wallet changed.");
      return;
    }
    hub.command(WalletConnectHub.obj("op", "sync", "account", address));
    hub.command(WalletConnectHub.obj("op", "approve", "account", address, "id", name));
  }
}
