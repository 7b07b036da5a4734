/*
 * Adapts either a DappBrowser.Reply (id 0) or a WalletConnectHub$Answer (any other id) to the
 * DappTicket$Reply interface by forwarding success, error and valid to the wrapped object
 * unchanged. The id and the wrapped object must match, since each method casts val$reply to the
 * type its id names.
 */
package fyi.gh0st.wallet;

public final class WalletActivity$1 implements DappTicket$Reply {
    public final int $r8$classId;
    /**
     * Typed as Object so one class can carry either reply type; a wrong pairing fails with
     * ClassCastException on the first call.
     */
    public final Object val$reply;

    public WalletActivity$1(int i, Object rp) {
        this.$r8$classId = i;
        this.val$reply = rp;
    }

    @Override
    public void success(String result) {
        switch (this.$r8$classId) {
            case 0:
                ((DappBrowser.Reply) this.val$reply).success(result);
                return;
            default:
                ((WalletConnectHub$Answer) this.val$reply).success(result);
                return;
        }
    }

    @Override
    public void error(int code, String message) {
        switch (this.$r8$classId) {
            case 0:
                ((DappBrowser.Reply) this.val$reply).error(code, message);
                return;
            default:
                ((WalletConnectHub$Answer) this.val$reply).error(code, message);
                return;
        }
    }

    @Override
    public boolean valid() {
        switch (this.$r8$classId) {
            case 0:
                return ((DappBrowser.Reply) this.val$reply).valid();
            default:
                return ((WalletConnectHub$Answer) this.val$reply).valid();
        }
    }
}
