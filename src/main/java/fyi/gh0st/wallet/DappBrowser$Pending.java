/*
 * One page request waiting for its answer. At construction it records the browser's WebView and
 * generation; document() compares them with the current values, and finish() sends at most one
 * JSON reply over the page's channel, and only while that snapshot still matches.
 */
package fyi.gh0st.wallet;

import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

public final class DappBrowser$Pending implements DappBrowser$Reply {
    public final WebView who;
    public final JavaScriptReplyProxy channel;
    /**
     * Set by the first finish() even when the reply is then dropped, so every later success, error
     * or answer does nothing.
     */
    public boolean finished;
    public final int id;
    public final DappBrowser owner;
    public final long ticket;
    /**
     * When set, this is attached as the error's data field.
     */
    public String revertData;

    public DappBrowser$Pending(DappBrowser this$0, JavaScriptReplyProxy channel, int id) {
        this.owner = this$0;
        this.ticket = this$0.generation;
        this.who = this$0.web;
        this.channel = channel;
        this.id = id;
    }

    public boolean document() {
        // web must also be non-null; otherwise a Pending whose who was null would still match
        // after close() set web to null.
        return this.who == this.owner.web && this.ticket == this.owner.generation && this.owner.web != null;
    }

    @Override
    public boolean valid() {
        String account = this.owner.granted;
        // Stricter than document(): the granted address must still equal the activity's current
        // dapp account, ignoring case, and the dapp must be available.
        return document() && account != null && account.equalsIgnoreCase(this.owner.a.dappAccount()) && this.owner.a.dappAvailable();
    }

    @Override
    public void success(final String result) {
        // The result is wrapped in WalletUi$$ExternalSyntheticLambda11 and run on the UI thread.
        this.owner.a.runOnUiThread(new WalletUi$$ExternalSyntheticLambda11(this, result, 1));
    }

    @Override
    public void error(final int code, final String message) {
        // finish() is posted to the UI thread, so error() can be called from a worker; answer()
        // finishes on the calling thread, and its callers here already run on the UI thread.
        this.owner.a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish(null, code, message);
            }
        });
    }

    public void answer(Object result) {
        finish(result, 0, null);
    }

    public void finish(Object result, int code, String message) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        if (!document()) {
            return;
        }
        try {
            // For id 7 and code 4001 this builds {"id":7,"error":{"code":4001,"message":"Address
            // sharing declined."}}; putOpt leaves out data when revertData is null.
            JSONObject envelope = new JSONObject().put("id", this.id);
            if (code != 0) {
                envelope.put("error", new JSONObject().put("code", code).put("message", message).putOpt("data", this.revertData));
            } else {
                // A null result is sent as JSON null, so the reply always has a "result" key.
                envelope.put("result", result == null ? JSONObject.NULL : result);
            }
            // A failed send is not retried, because finished is already true.
            DappBrowser.post(this.channel, envelope);
        } catch (Exception exception) {
        }
    }
}
