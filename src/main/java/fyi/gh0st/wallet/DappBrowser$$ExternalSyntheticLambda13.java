/*
 * UI-thread completion of a dapp read: it delivers the worker's outcome through the Pending, but
 * only while that Pending still belongs to the current document.
 */
package fyi.gh0st.wallet;

public final class DappBrowser$$ExternalSyntheticLambda13
implements Runnable {
    public final DappBrowser f$0;
    public final DappBrowser.Pending f$1;
    public final RobinhoodRpc.CallReverted f$2;
    public final boolean f$3;
    public final Object f$4;

    public DappBrowser$$ExternalSyntheticLambda13(DappBrowser browser, DappBrowser.Pending pending,
            RobinhoodRpc.CallReverted reverted, boolean valid, Object result) {
        this.f$0 = browser;
        this.f$1 = pending;
        this.f$2 = reverted;
        this.f$3 = valid;
        this.f$4 = result;
    }

    @Override
    public final void run() {
        DappBrowser dappBrowser = this.f$0;
        DappBrowser.Pending pending = this.f$1;
        // A stale Pending is skipped entirely, including the decrement, because resetDocument()
        // has already set concurrentReads to zero for the new document.
        if (pending.document()) {
            --dappBrowser.concurrentReads;
            if (dappBrowser.shown()) {
                RobinhoodRpc.CallReverted callReverted = this.f$2;
                // A reverted call becomes error code 3, with the revert data attached as the
                // error's data field.
                if (callReverted != null) {
                    pending.revertData = callReverted.data;
                    pending.error(3, callReverted.getMessage());
                    return;
                }
            }
            // A result is sent only while the browser is shown and the read was valid; every other
            // case, including a hidden browser, becomes -32000.
            if (dappBrowser.shown() && this.f$3) {
                pending.answer(this.f$4);
            } else {
                pending.error(-32000, "Robinhood read unavailable.");
            }
        }
    }
}
