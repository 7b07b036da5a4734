/*
 * Runs one of several UI callbacks chosen by an integer kind, carrying two untyped objects whose
 * expected types depend on that kind. run casts first and second as that branch requires, so a
 * mismatched pair fails with ClassCastException when the action runs. The final branch applies
 * WalletConnect events received as JSON text to the hub, ignoring events from a closed hub or an
 * earlier web generation.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Numbered UI action; the kind selects what it runs. */
public final class WalletUiAction implements Runnable {
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Kind 0 passes the field's trimmed text to the Consumer held in first.
        if (kind == 0) {
            String raw = ((EditText) second).getText().toString().trim();
            ((Consumer<String>) first).accept(raw);
        }
        else if (kind == 1) {
            // Kind 1 answers a pending dapp request with the string in second, or rejects it with
            // code 4100 once the request is no longer valid.
            DappBrowser.Pending pending = (DappBrowser.Pending) first;
            if (pending.valid()) pending.answer((String) second);
            else pending.error(4100, "Connection changed.");
        }
        else if (kind == 2) {
            // Kind 2 starts a background job on wallet.a with a progress message and two callbacks
            // built from the same wallet.
            OnlineWallet wallet = (OnlineWallet) first;
            wallet.a.job("Checking the original hash…",
                new OnlineWallet$$ExternalSyntheticLambda3(wallet, (String) second, 2),
                new OnlineWallet$$ExternalSyntheticLambda2(wallet, 18));
        }
        else if (kind == 3) {
            // Kind 3 finishes the dapp request with no result and error code 4001.
            DappTicket ticket = (DappTicket) second;
            ((OnlineWallet) first).a.finishRequest(
                ticket, null, 4001, "Payment canceled.");
        }
        else if (kind == 4) WalletActivity.$r8$lambda$SpHs_79rpLXhXggWW3v6kd6SRDA((WalletActivity) first, (WalletActivity.Click) second);
        else if (kind == 5) WalletActivity.$r8$lambda$f9011gsD3QKeYTE0VjuHKQvFBKQ((EditText) second, (WalletActivity) first);
        else if (kind == 6) WalletActivity.$r8$lambda$cTNFf_32ty1EoGoMC6TLzZnqiQE((WalletActivity) first, (Payment) second);
        else if (kind == 7) ((WalletConnectHub.Answer) first).success(second);
        else {
            // Any kind above 7 lands here: first must be the hub's event source and second the
            // event JSON.
            WalletConnectHub.Events events = (WalletConnectHub.Events) first;
            String text = (String) second;
        // Events from a closed hub or an older web generation are dropped before parsing.
        if (events.hub.closed || events.generation != events.hub.webGeneration) return;
        try {
            JSONObject event = new JSONObject(text);
            String kind = event.getString("kind");
            if ("ready".equals(kind)) {
                events.hub.loaded = true;
                events.hub.start();
            } else if ("error".equals(kind)) {
                events.hub.notice =
                    event.optString("message", "WalletConnect action failed.");
                events.hub.render();
            } else if ("snapshot".equals(kind)) {
                // Read before started is set, so only the first snapshot triggers the account sync
                // below.
                boolean firstState = !events.hub.started;
                events.hub.started = true;
                events.hub.state = event;
                if (!event.optString("notice").isEmpty())
                    events.hub.notice = event.optString("notice");
                // The pending URI is cleared before the pair command is sent, so it is paired only
                // once; while paused it waits for a later snapshot.
                if (!events.hub.pendingUri.isEmpty() && !events.hub.paused) {
                    String uri = events.hub.pendingUri;
                    events.hub.pendingUri = "";
                    events.hub.command(WalletConnectHub.obj("op", "pair", "uri", uri));
                    events.hub.notice = "Waiting for the dapp’s connection request.";
                }
                events.hub.render();
                // The sync is sent after render, using the current account, and only while not
                // paused.
                if (firstState && !events.hub.paused)
                    events.hub.command(WalletConnectHub.obj("op", "sync", "account", events.hub.account()));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing kind shows a generic notice; an unknown kind is ignored.
            events.hub.notice = "WalletConnect state is unavailable.";
            events.hub.render();
        }
    }
    }
    /**
     * kind selects the branch in run; first receives the constructor's receiver and second its
     * operation.
     */
    private final int kind;
    private final Object first, second;
    public WalletUiAction(Object receiver, Object operation, int code) {
        kind = code; first = receiver; second = operation;
    }
}
