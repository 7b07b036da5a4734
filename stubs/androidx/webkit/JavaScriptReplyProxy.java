/*
 * Stand-in for androidx.webkit.JavaScriptReplyProxy, the channel back to the page's JavaScript
 * object. Robolectric's WebView runs no JavaScript, so the page is played by a test: each message
 * the app posts is kept in posted, oldest first.
 */
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaScriptReplyProxy {
    public final List<String> posted = Collections.synchronizedList(new ArrayList<>());

    JavaScriptReplyProxy() { }

    public void postMessage(String message) { posted.add(message); }
}
