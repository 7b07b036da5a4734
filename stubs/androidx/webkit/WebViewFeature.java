/*
 * Stand-in for androidx.webkit.WebViewFeature (androidx.webkit is only on Google's repository).
 * The two features DappBrowser asks for are the ones WebViewCompat here provides.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() { }

    public static boolean isFeatureSupported(String feature) { return WEB_MESSAGE_LISTENER.equals(feature) || DOCUMENT_START_SCRIPT.equals(feature); }
}
