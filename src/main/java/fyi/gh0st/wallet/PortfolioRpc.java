package fyi.gh0st.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
                // ordered.
                JSONObject call = new JSONObject().put("to", query.token)
                        .put("data", query.data).put("gas", "0x7a120");
                array.put(new JSONObject().put("jsonrpc", "2.0").put("id", i + 1)
                        .put("method", "eth_call")
                        .put("params", new JSONArray().put(call).put(tag)));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(RPC).openConnection();
            try {
                c.setRequestMethod("POST");
                c.setConnectTimeout(6000);
                c.setReadTimeout(12000);
                c.setUseCaches(false);
                // Redirects are not followed, so a redirect fails the 200 check below.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                c.setDoOutput(true);
                byte[] body = array.toString().getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                if (c.getResponseCode() != 200)
                    throw new IOException("Robinhood could not read wallet assets.");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                try (InputStream in = c.getInputStream()) {
                    int count;
                    while ((count = in.read(chunk)) != -1) {
                        // Caps the reply at 256 KiB, checked before each chunk is kept.
                        if (buffer.size() + count > 256 * 1024)
                            throw new IOException("Portfolio RPC reply too large.");
                        buffer.write(chunk, 0, count);
                    }
                }
                JSONArray replies = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                // A batch must answer every request exactly once, in any order.
                if (replies.length() != slice.size())
                    throw new IOException("Incomplete portfolio RPC results.");
                String[] ordered = new String[slice.size()];
                boolean[] seen = new boolean[slice.size()];
                for (int i = 0; i < ordered.length; i++) {
                    JSONObject reply = replies.getJSONObject(i);
                    int id = reply.getInt("id") - 1;
                    // One duplicate, out-of-range or non-2.0 reply fails the whole batch, not just
                    // that call.
                    if (!(reply.get("id") instanceof Number) || id < 0 || id >= ordered.length
                            || seen[id] || !"2.0".equals(reply.optString("jsonrpc")))
                        throw new IOException("Mismatched portfolio RPC results.");
                    seen[id] = true;
                    // Error replies, results over 4098 characters ("0x" plus 2048 bytes) and
                    // odd-length or non-hex results stay null.
                    if (!reply.has("error")) {
                        String result = reply.getString("result");
                        if (result.length() <= 4098
                                && result.matches("0x(?:[0-9a-fA-F]{2})*")) ordered[id] = result;
                    }
                }
                // If a later slice throws, values already gathered from earlier slices are
                // discarded with it.
                values.addAll(Arrays.asList(ordered));
            } finally {
                c.disconnect();
            }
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
