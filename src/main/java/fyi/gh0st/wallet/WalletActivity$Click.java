package fyi.gh0st.wallet;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Action run on a tap, which may throw I/O, hashing or JSON exceptions.
 */
public interface WalletActivity$Click {
    void run() throws IOException, NoSuchAlgorithmException, JSONException;
}
