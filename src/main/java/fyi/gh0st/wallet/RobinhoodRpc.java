package fyi.gh0st.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON-RPC client for one node, Robinhood's unless another endpoint is given. */
public final class RobinhoodRpc {
    private static final String RPC = "https://rpc.mainnet.chain.robinhood.com";
    public final String endpoint;

    public RobinhoodRpc() {
        this(RPC);
    }

    public RobinhoodRpc(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns the reply's result as parsed: a String, JSONObject or JSONArray, or JSONObject.NULL for
     * a JSON null. An error reply throws IOException, a reverted call its CallReverted.
     */
    public final Object request(String method, JSONArray params) throws IOException, JSONException {
        Object reply = post(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method)
                .put("params", params), 4 * 1024 * 1024);
        if (!(reply instanceof JSONObject) || ((JSONObject) reply).optInt("id") != 1)
            throw new IOException("Mismatched RPC reply.");
        JSONObject answer = (JSONObject) reply;
        JSONObject error = answer.optJSONObject("error");
        // Nodes report a revert as code 3, or as "execution reverted" under another code; both keep
        // the revert data for the caller.
        if (error != null && (error.optInt("code") == 3 || error.optString("message").startsWith("execution reverted")))
            throw new CallReverted(error.optString("data", ""));
        if (answer.has("error") || !answer.has("result"))
            throw new IOException("RPC error: " + (error == null ? "malformed reply" : error.optString("message")));
        return answer.get("result");
    }

    /**
     * Sends the eth_calls as one batch at the given block and returns one result per call, in call
     * order; a failed, oversized or non-hex result is null.
     */
    public final String[] quoteCalls(String[] to, String[] data, String block) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < to.length; i++)
            array.put(new JSONObject().put("jsonrpc", "2.0").put("id", i + 1).put("method", "eth_call")
                    .put("params", new JSONArray().put(new JSONObject().put("to", to[i]).put("data", data[i])).put(block)));
        return batch(array);
    }

    /**
     * Posts eth_calls numbered from 1 as one batch and returns one result per call, in call order;
     * a failed, oversized or non-hex result is null.
     */
    final String[] batch(JSONArray array) throws IOException, JSONException {
        Object batch = post(array, 256 * 1024);
        // A batch must answer every request exactly once, in any order.
        if (!(batch instanceof JSONArray) || ((JSONArray) batch).length() != array.length())
            throw new IOException("Incomplete RPC batch results.");
        JSONArray replies = (JSONArray) batch;
        String[] ordered = new String[array.length()];
        boolean[] seen = new boolean[array.length()];
        for (int i = 0; i < ordered.length; i++) {
            JSONObject reply = replies.getJSONObject(i);
            int id = reply.getInt("id") - 1;
            // One duplicate, out-of-range or non-2.0 reply fails the whole batch, not just
            // that call.
            if (!(reply.get("id") instanceof Number) || id < 0 || id >= ordered.length
                    || seen[id] || !"2.0".equals(reply.optString("jsonrpc")))
                throw new IOException("Mismatched RPC batch results.");
            seen[id] = true;
            // Error replies, results over 4098 characters ("0x" plus 2048 bytes) and
            // odd-length or non-hex results stay null.
            if (!reply.has("error")) {
                String result = reply.getString("result");
                if (result.length() <= 4098
                        && result.matches("0x(?:[0-9a-fA-F]{2})*")) ordered[id] = result;
            }
        }
        return ordered;
    }

    // One POST of a request or a batch; a reply over limit bytes throws, and the rest is parsed as JSON.
    private Object post(Object body, int limit) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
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
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            if (c.getResponseCode() != 200) throw new IOException("RPC unavailable (HTTP " + c.getResponseCode() + ").");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            try (InputStream in = c.getInputStream()) {
                int count;
                while ((count = in.read(chunk)) != -1) {
                    // Caps the reply at limit bytes, checked before each chunk is kept.
                    if (buffer.size() + count > limit) throw new IOException("RPC reply too large.");
                    buffer.write(chunk, 0, count);
                }
            }
            return new JSONTokener(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).nextValue();
        } finally {
            c.disconnect();
        }
    }

    /** A simulated contract call reverted; keeps the revert data when it is well-formed hex. */
    public static final class CallReverted extends IOException {
        public final String data;

        public CallReverted(String data) {
            super("The simulated contract call reverted on Robinhood.");
            // Keeps only even-length 0x hex of at most 0x802 chars (1024 bytes); anything else becomes
            // null. data must not be null.
            this.data = data.length() > 0x802 || !data.matches("0x(?:[0-9a-fA-F]{2})*")
                    ? null : data;
        }
    }
}
