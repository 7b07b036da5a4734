package fyi.gh0st.wallet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet snapshot pinned to one block of this process's network (Robinhood, or Ethereum mainnet in
 * the Ethereum mode); contract calls are read at that block.
 */
public final class PortfolioRpc {
    private static final String RPC = Payload.choose("https://rpc.mainnet.chain.robinhood.com",
            "https://ethereum-rpc.publicnode.com");
    /**
     * Upper bound on eth_call entries sent in one batch request.
     */
    private static final int MAX_CALLS = 12;

    public final String owner, hash, tag;
    public final long block;
    public final RobinhoodRpc rpc = new RobinhoodRpc(RPC);

    /**
     * Rejects any other chain id, then pins the latest block; every later call reads at that
     * block's tag, so results agree with each other.
     */
    public PortfolioRpc(String wallet) throws IOException, JSONException {
        owner = Payment.address(wallet);
        if (!Payload.choose("0x1237", "0x1").equals(rpc.request("eth_chainId", new JSONArray())))
            throw new IOException(Payload.label("Portfolio requires Robinhood mainnet."));
        JSONObject latest = (JSONObject) rpc.request("eth_getBlockByNumber",
                new JSONArray().put("latest").put(false));
        // Parsed without the "0x" prefix; a number wider than a long throws NumberFormatException.
        block = Long.parseLong(latest.getString("number").substring(2), 16);
        if (block < 1) throw new IOException("Invalid Robinhood block height.");
        hash = "0x" + ChainCodec.word(latest.getString("hash"));
        // Minimal hex tag, e.g. block 4660 gives "0x1234".
        tag = "0x" + Long.toHexString(block);

    }

    /** Runs the queries as batched eth_call requests; a failed or malformed call yields null at its index. */
    public final ArrayList<String> calls(List<Query> queries)
            throws IOException, JSONException {
        ArrayList<String> values = new ArrayList<>(queries.size());
        // One HTTP request per slice of MAX_CALLS queries; results are appended in query order, so
        // values lines up with queries.
        for (int start = 0; start < queries.size(); start += MAX_CALLS) {
            List<Query> slice = queries.subList(start,
                    Math.min(start + MAX_CALLS, queries.size()));
            JSONArray array = new JSONArray();
            for (int i = 0; i < slice.size(); i++) {
                Query query = slice.get(i);
                // ids restart at 1 in each slice, so a reply's id minus one is its slot in
                // rpc.batch's results.
                JSONObject call = new JSONObject().put("to", query.token)
                        .put("data", query.data).put("gas", "0x7a120");
                array.put(new JSONObject().put("jsonrpc", "2.0").put("id", i + 1)
                        .put("method", "eth_call")
                        .put("params", new JSONArray().put(call).put(tag)));
            }
            // If a later slice throws, values already gathered from earlier slices are
            // discarded with it.
            values.addAll(Arrays.asList(rpc.batch(array)));
        }
        return values;
    }

    public static final class Query {
        public final String token, data;

        /**
         * token is normalised through Payment.address; data is kept exactly as given.
         */
        public Query(String token, String data) {
            this.token = Payment.address(token);
            this.data = data;
        }
    }
}
