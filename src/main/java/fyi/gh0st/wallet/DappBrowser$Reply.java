/*
 * Completion contract for a page request: report an error, report a string success, or say whether
 * it can still be answered.
 */
package fyi.gh0st.wallet;

public interface DappBrowser$Reply {
    void error(int code, String message);

    void success(String result);

    boolean valid();
}
