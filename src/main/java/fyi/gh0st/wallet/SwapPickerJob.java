/*
 * Runs one of six UI-side steps picked by kind, each using one int and up to three objects.
 * Depending on kind, the int is a revision, an error ordinal, a session, an epoch or a frame
 * encoding. Several steps first check that their result is still wanted (a matching revision, a
 * visible session or an unset stop flag) and drop it otherwise. The typed constructors fix the
 * kind and put each argument into the slot that kind reads.
 */
package fyi.gh0st.wallet;

import android.hardware.Camera;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class SwapPickerJob implements Runnable { // several small UI steps with an int argument, chosen by kind
    private final int kind;
    private final Object first, third, fourth;
    private final int second;

    SwapPickerJob(Object first, int second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Kind 1: the message goes into third and the pending request into fourth, the slots that case
     * 1 reads.
     */
    SwapPickerJob(DappBrowser.ReviewReply target, DappBrowser.Pending pending, String origin, int ordinal) {
        kind = 1;
        first = target;
        fourth = pending;
        third = origin;
        second = ordinal;
    }

    /**
     * Kind 4: frame bytes in third, camera size in fourth, and the encoding as the int.
     */
    SwapPickerJob(ScanActivity host, byte[] lead, Camera.Size pick, int encoding) {
        kind = 4;
        first = host;
        third = lead;
        fourth = pick;
        second = encoding;
    }

    /**
     * Kind 3: the stop flag first, the activity third, the epoch as the int, and the failure
     * fourth.
     */
    SwapPickerJob(AtomicBoolean stop, WalletActivity activity, int seen, Exception e) {
        kind = 3;
        first = stop;
        third = activity;
        second = seen;
        fourth = e;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: { // show the result only if it is still current
            SwapPicker picker = ((SwapPicker) first);
            int revision = second;
            // For example, a job posted with revision 3 does nothing once newer input has moved
            // picker.revision to 4, and nothing if the field has left the window.
            if (revision != picker.revision || !picker.field.isAttachedToWindow()) return; // superseded or gone
            picker.display((String) third, (String) fourth);
            return;
        }
        case 1: { // fail a pending dapp request
            DappBrowser.ReviewReply handler = (DappBrowser.ReviewReply) first;
            handler.getClass();
            DappBrowser.Pending pending = (DappBrowser.Pending) fourth; // caller
            int ordinal = second;
            String origin = (String) third; // message
            // The browser notice and the status repaint happen only when document() holds, but the
            // error is reported to the caller in either case.
            if (pending.document()) {
                handler.browser.interaction = false;
                handler.browser.notice = origin; // surface
                handler.browser.status(); // repaint
            }
            pending.error(ordinal, origin); // report up
            return;
        }
        case 2: { // render the public receipt, keeping the scroll position
            OnlineWallet wallet = ((OnlineWallet) first); // hosting wallet
            int session = second;
            String origin = (String) third;
            RobinhoodChain.PublicReceipt receipt = (RobinhoodChain.PublicReceipt) fourth;
            if (!wallet.activity.visible(session)) return;
            WalletUi ui = wallet.ui; // shared interface state
            // The offset is read before rendering so it can be restored afterwards; a zero offset
            // or a missing scroll view means there is nothing to restore.
            int held = ui.scroll == null ? 0 : ui.scroll.getScrollY(); // position before the render
            wallet.renderPublic(origin, receipt);
            // The restore is posted to the scroll view instead of done at once, so it runs after
            // the current render step.
            if (ui.scroll != null && held > 0) ui.scroll.post(new WalletUi$$ExternalSyntheticLambda17(ui.scroll, held, 0));
            return;
        }
        case 3: {
            AtomicBoolean settled = (AtomicBoolean) first;
            // Once settled is set, the failure is dropped even if the activity is still visible.
            if (!settled.get()) { WalletActivity host = ((WalletActivity) third);
                int epoch_s = second;
                Exception error = (Exception) fourth; // failure
                if (!host.visible(epoch_s)) return;
                // open$1 is called on the host before fail receives the exception.
                Payload.open$1(host);
                Exception detail = error;
                host.fail(detail);
            }
            return;
        }
        case 4: {
            android.hardware.Camera.Size frameSize = (Camera.Size) fourth; // frame size
            byte[] bytes = (byte[]) third;
            // Passes the frame bytes, its size and the encoding to a ScanActivity helper.
            ScanActivity.$r8$lambda$2JpYI26663SGOEGQfA_5x38Sy9Y((ScanActivity) first, bytes, frameSize,
                    second);
            return;
        }
        default: {
            Consumer<Exception> failure = ((Consumer<Exception>) third);
            Exception error = (Exception) fourth;
            // Passes the int and the failure consumer, together with the exception, to a
            // WalletActivity helper.
            WalletActivity.$r8$lambda$iPyiDYlx0VK4L8T3VoIU_DSVIRM((WalletActivity) first, second, failure,
                    error);
            return;
        }
        }
    }
}
