/*
 * Stand-in for androidx.webkit.WebMessageCompat: a string message from the page.
 */
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) { this.data = data; }

    public String getData() { return data; }
}
