/*
 * Runs one of four continuations chosen by the id. Id 0 shows a finished token lookup on the
 * picker if it is still current. Id 1 fails a pending dapp request with a code and message, first
 * updating the browser's notice for document requests. Id 2 re-renders a public receipt and
 * restores the scroll position. Id 3 opens verification and reports an error unless cancelled.
 */
package fyi.gh0st.wallet;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/** Shared runnable; the class id selects the action. */
public final class SwapPicker$$ExternalSyntheticLambda6 implements Runnable {
    /**
     * Each constructor fixes the id: the first gives 1 and the last gives 3. The middle one takes
     * the id as an argument, as the token lookup does with 0.
     */
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$3;
    public final Object f$2;
    public final int f$1;

    public SwapPicker$$ExternalSyntheticLambda6(DappBrowser.ReviewReply client, DappBrowser.Pending pending, String message, int code) {
        this.$r8$classId = 1;
        this.f$0 = client;
        this.f$3 = pending;
        this.f$2 = message;
        this.f$1 = code;
    }

    public SwapPicker$$ExternalSyntheticLambda6(Object target, int number, Object first, Object second, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = number;
        this.f$2 = first;
        this.f$3 = second;
    }

    public SwapPicker$$ExternalSyntheticLambda6(AtomicBoolean cancelled, WalletActivity activity, int screen, Exception error) {
        this.$r8$classId = 3;
        this.f$0 = cancelled;
        this.f$2 = activity;
        this.f$1 = screen;
        this.f$3 = error;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0: {
                SwapPicker swapPicker = (SwapPicker) this.f$0;
                // Same staleness check as the debounce step. A result for an older revision, or
                // for a field no longer attached, is dropped so it cannot overwrite the label of a
                // newer address.
                if (this.f$1 == swapPicker.revision && swapPicker.field.isAttachedToWindow()) {
                    swapPicker.display((String) this.f$2, (String) this.f$3);
                }
                return;
            }
            case 1: {
                DappBrowser.ReviewReply client = (DappBrowser.ReviewReply) this.f$0;
                DappBrowser.Pending pending = (DappBrowser.Pending) this.f$3;
                boolean document = pending.document();
                String message = (String) this.f$2;
                if (document) {
                    DappBrowser browser = client.browser;
                    browser.interaction = false;
                    browser.notice = message;
                    browser.status();
                }
                pending.error(this.f$1, message);
                return;
            }
            case 2: {
                OnlineWallet wallet = (OnlineWallet) this.f$0;
                if (wallet.walletActivity.visible(this.f$1)) {
                    WalletUi ui = wallet.ui;
                    View scroll = ui.scroll;
                    // Read before re-rendering, because ui.scroll is looked up again afterwards
                    // and may then be another view.
                    int scrollY = scroll == null ? 0 : scroll.getScrollY();
                    wallet.renderPublic((String) this.f$2, (RobinhoodChain.PublicReceipt) this.f$3);
                    // Restore the previous scroll position after re-rendering.
                    View newScroll = ui.scroll;
                    if (newScroll != null && scrollY > 0) {
                        // Posted so the scroll runs after the new view has been laid out. A
                        // position of zero needs no restore.
                        newScroll.post(() -> newScroll.scrollTo(0, scrollY));
                    }
                }
                return;
            }
            case 3:
                // A set cancel flag suppresses the whole branch. Otherwise it acts only if
                // activity.visible accepts the captured number.
                if (!((AtomicBoolean) this.f$0).get()) {
                    WalletActivity activity = (WalletActivity) this.f$2;
                    if (activity.visible(this.f$1)) {
                        Payload.openVerification(activity);
                        activity.fail((Exception) this.f$3);
                    }
                }
                return;
        }
    }
}
