/*
 * Stand-in for androidx.webkit.WebViewCompat: web-message listeners and document-start scripts.
 * Robolectric's WebView runs no JavaScript, so the listeners are kept per WebView and a test plays
 * the page through postFromPage(); the document-start script is accepted and not run.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    /** One registered JavaScript object: its name, allowed origins, listener and the page's reply channel. */
    private static final class Page {
        final String name; final Set<String> origins; final WebMessageListener listener; final JavaScriptReplyProxy reply = new JavaScriptReplyProxy();
        Page(String name, Set<String> origins, WebMessageListener listener) { this.name = name; this.origins = origins; this.listener = listener; }
    }

    private static final Map<WebView, List<Page>> pages = Collections.synchronizedMap(new WeakHashMap<>());

    private WebViewCompat() { }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        pages.computeIfAbsent(webView, view -> new ArrayList<>()).add(new Page(jsObjectName, allowedOriginRules, listener));
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) { return new ScriptHandler() { }; }

    /**
     * The page's part: a main-frame document of origin calls name.postMessage(json) in webView.
     * Returns that object's reply channel, whose posted list holds what the app sends back, or
     * null when no listener of that name accepts origin.
     */
    public static JavaScriptReplyProxy postFromPage(WebView webView, String name, String origin, String json) {
        for (Page page : new ArrayList<>(pages.getOrDefault(webView, Collections.emptyList())))
            if (page.name.equals(name) && page.origins.contains(origin)) {
                page.listener.onPostMessage(webView, new WebMessageCompat(json), Uri.parse(origin), true, page.reply);
                return page.reply;
            }
        return null;
    }
}
