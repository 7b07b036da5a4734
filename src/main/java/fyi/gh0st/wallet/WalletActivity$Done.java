package fyi.gh0st.wallet;

import java.io.IOException;

import org.json.JSONException;

/**
 * Takes a finished result as Object. Implementations cast it to the type they expect.
 */
public interface WalletActivity$Done {
    void run(Object result) throws IOException, JSONException;
}
