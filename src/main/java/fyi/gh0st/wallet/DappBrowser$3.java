/*
 * Reply adapter that wraps a Pending for another part of the wallet, with $r8$classId choosing its
 * behavior. Kind 0 moves both error and success onto the UI thread through SwapPicker runnables.
 * Every other kind answers straight away, first clearing interaction when the request is still
 * current so that another connect can start. valid() always defers to the wrapped Pending.
 */
package fyi.gh0st.wallet;

public final class DappBrowser$3 implements DappBrowser.Reply, DappTicket.Reply {
    public final int $r8$classId;
    public final DappBrowser this$0;
    public final DappBrowser.Pending val$owned;

    public DappBrowser$3(DappBrowser this$0, DappBrowser.Pending pending, int kind) {
        this.$r8$classId = kind;
        this.this$0 = this$0;
        this.val$owned = pending;
    }

    @Override
    public void error(int code, String message) {
        switch (this.$r8$classId) {
            case 0:
                this.this$0.activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda6(this, this.val$owned, message, code));
                return;
            default:
                DappBrowser.Pending ownedRequest = this.val$owned;
                // interaction is cleared only for the current document; a stale reply leaves the
                // newer document's state alone.
                if (ownedRequest.document()) {
                    this.this$0.interaction = false;
                }
                // Pending.error itself moves the reply onto the UI thread, so this branch can be
                // called from any thread.
                ownedRequest.error(code, message);
                return;
        }
    }

    @Override
    public boolean valid() {
        return this.val$owned.valid();
    }

    @Override
    public void success(String result) {
        switch (this.$r8$classId) {
            case 0:
                this.this$0.activity.runOnUiThread(new SwapPicker$$ExternalSyntheticLambda1(this, this.val$owned, result, 2));
                return;
            default:
                DappBrowser.Pending ownedRequest = this.val$owned;
                if (ownedRequest.document()) {
                    this.this$0.interaction = false;
                }
                ownedRequest.success(result);
                return;
        }
    }
}
