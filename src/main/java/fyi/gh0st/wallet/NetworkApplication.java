/*
 * Sets Payload.ethereum when the process is named the package plus ":ethereum", then gives that
 * process its own WebView data directory, which Android allows only before WebView is first used.
 */
package fyi.gh0st.wallet;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

/** Gives the ethereum process its own WebView data directory. */
public final class NetworkApplication extends Application {
  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    Payload.ethereum =
        Application.getProcessName().equals(getPackageName() + ":ethereum");
    if (Payload.ethereum) WebView.setDataDirectorySuffix("ethereum");
  }
}
