/*
 * Pairs a dapp request's origin and browser flag with its reply callback, forwarding at most one
 * error, after which the ticket reads invalid.
 */
package fyi.gh0st.wallet;

/** Single-use reply slot for a dapp request. */
public final class DappTicket {
    public interface Reply {
        boolean valid();
        void success(String result);
        void error(int code, String message);
    }
    public final String origin;
    public final boolean browser;
    public final Reply reply;
    public volatile boolean open = true;

    public DappTicket(String origin, boolean browser, Reply reply) {
        this.origin = origin; this.browser = browser; this.reply = reply;
    }
    public final boolean valid() { return open && reply.valid(); }
    public final synchronized void error(int code, String message) {
        // Checking and clearing open under the lock means concurrent error calls deliver only the
        // first.
        if (open) { open = false; reply.error(code, message); }
    }
}
