/*
 * Stand-in for androidx.webkit.ScriptHandler, the handle WebViewCompat.addDocumentStartJavaScript
 * returns. Nothing calls its members.
 */
package androidx.webkit;

public interface ScriptHandler { }
