/*
 * One class carries many small UI actions, picking its behaviour by classId and casting the two
 * stored objects to whatever that branch expects. run() handles taps: opening allowance discovery
 * for a typed contract, loading or revoking an allowance, opening history records, clearing the
 * watched account, linking an account, choosing a swap account and declining a fee review.
 * compute() either scans the chain for Approval events toward a stored checkpoint or attests a
 * dapp account. run(Object) takes a fresh fee quote and confirms the trade plan only if that quote
 * has not moved against the reviewed one.
 */
package fyi.gh0st.wallet;

import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TradeScreenActions implements WalletActivity.Work, WalletActivity.Click,
    WalletActivity.Done {
  /**
   * Selects the branch. run() handles 0 and 2 to 9, and every other id falls to its default;
   * compute() handles 1, and every other id falls to its default.
   */
  public final int classId;
  /**
   * Cast per branch, so the object passed for a given classId must match that branch's cast or a
   * ClassCastException follows.
   */
  public final Object first;
  public final Object second;

  public TradeScreenActions(Object first, Object second, int classId) {
    this.classId = classId;
    this.first = first;
    this.second = second;
  }

  @Override public void run() throws IOException, JSONException {
    switch (classId) {
      case 0:
        { TradeScreen screen = (TradeScreen) first;
          String account = TradeScreen.positiveAddress(TradeScreen.val((EditText) second));
          OnlineWallet wallet = (OnlineWallet) screen.wallet;
          String owner = wallet.vault.publicKey();
          String creation = "";
          // Takes the hash of the first confirmed deployment row whose account matches, ignoring
          // case. The creation hash stays empty when no row matches.
          for(JSONObject row : wallet.history.list(owner)) {
            if(row.optBoolean("deployment") && "confirmed".equals(row.optString("state"))
                && account.equalsIgnoreCase(row.optString("account"))) {
              creation = row.optString("hash");
              break;
            }
          }
          // Passes null as the block number to scan.
          new AllowanceDiscoveryScreen((WalletActivity) screen.activity, screen, account,
              creation).scan(null);
          return;
        }
      case 2:
        { AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) first;
          AllowanceDiscovery.Pair pair = (AllowanceDiscovery.Pair) second;
          screen.trades.loadAllowance(screen.owner, pair.token, pair.spender);
          return;
        }
      case 3:
        { AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) first;
          EditText input = (EditText) second;
          String text = input.getText().toString().trim();
          // Accepts "0" or up to fifteen digits with no leading zero, so "007" is refused and the
          // largest value, 999999999999999, always fits in a long.
          Payment.check(text.matches("0|[1-9][0-9]{0,14}"), "Enter a Robinhood block number.");
          screen.scan(Long.parseLong(text));
          return;
        }
      case 4:
        { OnlineWallet wallet = (OnlineWallet) first;
          JSONObject item = (JSONObject) second;
          String hash = item.getString("hash");
          // Re-reads the record by its hash, so the latest stored version opens rather than the
          // row that was tapped.
          JSONObject latest = wallet.history.read(hash);
          wallet.openRecord(latest);
          return;
        }
      case 5:
        { OnlineWallet wallet = (OnlineWallet) first;
          // The watch setting is removed before accountChanged runs, so the activity sees the
          // account without it; the callback runs last.
          wallet.prefs.edit().remove("watch").apply();
          wallet.walletActivity.accountChanged();
          ((Runnable) second).run();
          return;
        }
      case 6:
        { OnlineWallet wallet = (OnlineWallet) first;
          RobinhoodChain.HomeAccount account = (RobinhoodChain.HomeAccount) second;
          wallet.link(account.address);
          return;
        }
      case 7:
        { AtomicBoolean done = (AtomicBoolean) first;
          WalletActivity context = (WalletActivity) second;
          done.set(true);
          Payload.open(context);
          return;
        }
      case 8:
        { TradeScreen screen = (TradeScreen) first;
          TradeScreen.MarketQuote quote = (TradeScreen.MarketQuote) second;
          RouteQuotes routes = quote.routes;
          boolean nativePair = quote.nativePair();
          // Starts at 5 and keeps the lowest version any pool requires. For example, pools
          // requiring 3 and 4 give 3; with no pools it stays 5.
          int required = 5;
          for(RouteQuotes.Pool pool : routes.pools)
            required = Math.min(required, pool.requiredVersion(nativePair));
          // Once an account is chosen, the draft that preview stored is quoted again for it.
          ((OnlineWallet) screen.wallet).chooseSwapAccount(required, screen::refreshSwap);
          return;
        }
      case 9:
        { TradeScreen screen = (TradeScreen) first;
          TradeScreen.AllowanceView allowance = (TradeScreen.AllowanceView) second;
          // Revokes the allowance by preparing an approval of zero for the same account, token and
          // spender.
          screen.prepare(null, DappAction.approve(allowance.account, allowance.token,
              allowance.spender, BigInteger.ZERO), null, null);
          return;
        }
      default:
        // Declines the ticket, as the Cancel button of the fee review does.
        ((WalletActivity) first).finishRequest((DappTicket) second, null, 4001, "Canceled fee review.");
        return;
    }
  }

  @Override public Object compute() throws IOException, JSONException {
    switch (classId) {
      case 1:
        { AllowanceDiscoveryScreen screen = (AllowanceDiscoveryScreen) first;
          Long upTo = (Long) second;
          SharedPreferences prefs = screen.prefs;
          String owner = screen.owner;
          // Any decoding failure of the saved string falls back to an empty State for this owner.
          String saved = prefs.getString(owner, "");
          AllowanceDiscovery.State checkpoint;
          try {
            checkpoint = AllowanceDiscovery.State.decode(owner, saved);
          } catch(Exception ignored) {
            checkpoint = new AllowanceDiscovery.State(owner);
          }
          String creation = screen.creationHash;
          AllowanceDiscovery discovery = screen.discovery;
          AllowanceDiscovery.Block tip = discovery.head();
          Payment.check(checkpoint.tip <= tip.number, "Robinhood is behind the saved scan. Try again.");
          // A negative tip means nothing was scanned yet. Otherwise the encode and decode round
          // trip gives a separate State, so checkpoint is left as saved.
          AllowanceDiscovery.State state = checkpoint.tip < 0
              ? new AllowanceDiscovery.State(checkpoint.owner)
              : AllowanceDiscovery.State.decode(checkpoint.owner, checkpoint.encode());
          if(state.tip >= 0) {
            AllowanceDiscovery.Block anchor = discovery.block(AllowanceDiscovery.hex(state.tip));
            // If the block at the saved tip now has another hash, the chain reorganised: scanning
            // restarts from an empty state flagged as reset.
            if(!anchor.hash.equals(state.tipHash)) {
              state = new AllowanceDiscovery.State(checkpoint.owner);
              state.reset = true;
            }
          }
          state.tip = tip.number;
          state.tipHash = tip.hash;
          try {
            // A failure to locate the deployment is ignored, and the scan goes on without it.
            discovery.deployment(state, creation);
          } catch(Exception ignored) {
          }
          // upTo must lie within the scanned bounds from floor to tip.
          if(upTo != null)
            Payment.check(upTo >= state.floor && upTo <= state.tip, "Choose a block between "
                + state.floor + " and " + state.tip + ".");
          long end = upTo == null ? state.tip : upTo.longValue();
          // Scan up to 6 ranges in at most 11 attempts, halving the window when the RPC fails.
          int limit = 30000, scans = 0, done = 0;
          while(done < 6 && scans++ < 11) {
            AllowanceDiscovery.Span span = state.gap(end, limit);
            if(span == null)
              break;
            // Filters logs by the Approval topic with the owner's address word as the first
            // indexed argument.
            JSONObject filter = new JSONObject()
                .put("fromBlock", AllowanceDiscovery.hex(span.low))
                .put("toBlock", AllowanceDiscovery.hex(span.high))
                .put("topics", new JSONArray().put(AllowanceDiscovery.APPROVAL).put("0x"
                    + ChainCodec.addrWord(state.owner)));
            JSONArray logs;
            try {
              Object value = discovery.call("eth_getLogs", filter);
              if(!(value instanceof JSONArray))
                throw new IOException("Invalid event response.");
              logs = (JSONArray) value;
              // A result of 1000 or more logs is treated as a failure, so the window shrinks
              // instead of accepting a possibly capped answer.
              if(logs.length() >= 1000)
                throw new IOException("Event window is too dense.");
            } catch(Exception e) {
              // Halves the failing span's width. For example, a span from 20001 to 50000 has width
              // 30000, so the limit becomes 15000. A single-block span or a limit of 1 cannot
              // shrink, so the scan stops with a notice.
              if(span.high > span.low && limit > 1) {
                long width = span.high - span.low + 1;
                limit = (int) Math.max(1L, width / 2);
                continue;
              }
              state.notice = "The RPC could not finish this range. Continue to retry.";
              break;
            }
            try {
              for(int i = 0; i < logs.length(); i++)
                AllowanceDiscovery.readLog(state, logs.getJSONObject(i), span.low, span.high);
              // The span is marked covered only after every log in it was read; CacheFull leaves
              // it uncovered for the next run.
              state.covered(span.low, span.high);
              done++;
            } catch(AllowanceDiscovery.CacheFull e) {
              state.notice = e.getMessage();
              break;
            }
          }
          // Because of the post-increment, scans reaches 12 only when the attempt cap ended the
          // loop.
          if(!state.complete() && scans > 11)
            state.notice = "The RPC could not finish the next range. Try again.";
          try {
            // The address index is skipped once the pair limit is hit. Its failures append to any
            // existing notice rather than replace it.
            if(!state.pairLimit)
              discovery.indexed(state, tip.number);
          } catch(AllowanceDiscovery.CacheFull e) {
            state.notice = e.getMessage();
          } catch(Exception ignored) {
            state.notice = state.notice + (state.notice.isEmpty() ? "" : " ")
                + "Address index unavailable. Event scanning still works.";
          }
          if(state.pairLimit && state.notice.isEmpty())
            state.notice = new AllowanceDiscovery.CacheFull().getMessage();
          // Re-reads the head block. A changed hash means the chain moved mid-scan, and nothing is
          // saved.
          AllowanceDiscovery.Block checked = discovery.block(AllowanceDiscovery.hex(tip.number));
          Payment.check(checked.hash.equals(tip.hash), "Robinhood changed blocks during this scan. Try again.");
          // commit() writes synchronously and reports success, so a failed save surfaces as an
          // error instead of being lost.
          Payment.check(prefs.edit().putString(owner, state.encode()).commit(),
              "Could not save the scan. Try again.");
          return state;
        }
      default:
        WalletConnectHub hub = (WalletConnectHub) first;
        String account = (String) second;
        // Attests the given account, and the branch returns true to its caller.
        hub.activity.attestDappAccount(account);
        return true;
    }
  }

  @Override public void run(Object value) {
    RobinhoodChain.Quote fresh = (RobinhoodChain.Quote) value;
    TradeScreen screen = (TradeScreen) first;
    TradeScreen.Plan confirmed = (TradeScreen.Plan) second;
    // The fresh quote must keep the same sender and nonce, a max fee no higher than the reviewed
    // one, and a payer balance that still covers the reviewed max fee; otherwise Payment.check
    // rejects it before confirm runs.
    boolean stable = fresh.from.equals(confirmed.gas.from)
        && fresh.nonce.equals(confirmed.gas.nonce)
        && fresh.maxFee.compareTo(confirmed.gas.maxFee) <= 0
        && fresh.payerBalance.compareTo(confirmed.gas.maxFee) >= 0;
    Payment.check(stable, "The network fee changed. Refresh your review.");
    screen.confirm(null, confirmed);
  }
}
