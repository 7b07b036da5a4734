package fyi.gh0st.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/** Number and hash of a block returned by the RPC node. */
public final class Block {
    public final long number;
    public final String hash;
    /**
     * Both fields are parsed the same way as other RPC values. A missing field throws
     * JSONException.
     */
    public Block(JSONObject o) throws JSONException {
        number = AllowanceDiscovery.number(o.getString("number"));
        hash = AllowanceDiscovery.hash(o.getString("hash"));
    }
}
