/*
 * Adapter around one captured object: as a click it runs the object as a Runnable, and as a
 * completion it writes the given string into the object as an EditText, so the object must match
 * whichever role is called.
 */
package fyi.gh0st.wallet;

import android.widget.EditText;

public final class DappBrowser$$ExternalSyntheticLambda0
implements WalletActivity.Click, WalletActivity.Done {
    public final Object f$0;

    public DappBrowser$$ExternalSyntheticLambda0(Object object) {
        this.f$0 = object;
    }

    @Override
    public final void run() {
        ((Runnable)this.f$0).run();
    }

    @Override
    public final void run(Object object) {
        String text = (String)object;
        ((EditText)this.f$0).setText(text);
    }
}
