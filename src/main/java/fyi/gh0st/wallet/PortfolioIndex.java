package fyi.gh0st.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of Robinscanner, the Etherscan-style explorer API that indexes an address's history. Its
 * address is not given anywhere, so the app names a placeholder host under .example.
 */
public final class PortfolioIndex {
    public static final String API = "https://robinscanner.example/api";
    /** Listing 1 to 4 of PortfolioData.Section: transactions, ERC-20, ERC-721 and ERC-1155 transfers. */
    private static final String[] ACTIONS = {"", "txlist", "tokentx", "tokennfttx", "token1155tx"};

    /**
     * One page of the owner's records of that listing up to block, newest first. An empty listing
     * is an empty array; any other failure throws.
     */
    public static JSONArray page(int listing, String owner, long block, int page, int offset)
            throws IOException, JSONException {
        Payment.check(listing >= 1 && listing <= 4, "Unknown explorer listing.");
        JSONObject response = get("?chainid=" + Payload.id() + "&module=account&action=" + ACTIONS[listing]
                + "&address=" + Payment.address(owner) + "&startblock=0&endblock=" + block + "&page=" + page
                + "&offset=" + offset + "&sort=desc");
        // Etherscan-style APIs answer an empty listing with status 0 and this message.
        if ("0".equals(response.optString("status")) && response.optString("message").startsWith("No transactions found"))
            return new JSONArray();
        JSONArray rows = response.optJSONArray("result");
        if (!"1".equals(response.optString("status")) || rows == null)
            throw new IOException("The address index is unavailable: " + response.optString("message"));
        return rows;
    }

    /** One GET of API + query, such as "?chainid=...&module=...&action=...", parsed as a JSON object. */
    public static JSONObject get(String query) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + query).openConnection();
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(12000);
            c.setUseCaches(false);
            // Redirects are not followed, so a redirect fails the 200 check below.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) throw new IOException("The address index is unavailable (HTTP " + c.getResponseCode() + ").");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            try (InputStream in = c.getInputStream()) {
                int count;
                while ((count = in.read(chunk)) != -1) {
                    // Caps the reply at 1 MiB, checked before each chunk is kept.
                    if (buffer.size() + count > 1024 * 1024) throw new IOException("Explorer reply too large.");
                    buffer.write(chunk, 0, count);
                }
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }
}
