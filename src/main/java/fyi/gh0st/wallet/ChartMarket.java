/*
 * Resolves a token to the most liquid indexed pool that trades it, then downloads and checks that
 * pool's USD price candles for a day, week or month range. load is the entry point: it consults an
 * in-memory series cache, calls fetch on a miss, and falls back to a recently cached series when
 * the network path fails with IOException. fetch keeps its own pool cache, while get performs
 * every HTTP request against ROOT. Both caches are shared static maps, locked only around each map
 * access, so two concurrent loads of the same key may both fetch and the last put wins.
 */
package fyi.gh0st.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reported price candles for the dominant indexed Robinhood pool. */
public abstract class ChartMarket {
    /**
     * One of two addresses picked by Payload.choose; asset() substitutes it whenever no usable
     * token is given.
     */
    public static final String WETH = Payload.choose(
            "0x0bd7d308f8e1639fab988df18a8011f41eacad73",
            "0x2ba1a8e1be2b4e75fb6f95f84ca71cac8ff79e2b");
    /**
     * Base URL that get() prefixes to every relative API path, so all pool and candle requests go
     * to this network.
     */
    public static final String ROOT = Payload.choose(
            "https://api.geckoterminal.com/api/v2/networks/robinhood/",
            "https://api.geckoterminal.com/api/v2/networks/eth/");
    /** The network's prefix of GeckoTerminal pool and token ids, such as "robinhood_0x…". */
    private static final String PREFIX = Payload.choose("robinhood_", "eth_");
    /**
     * Both lifetimes are in seconds and are compared against epoch seconds: 300 for a pool lookup
     * and 3600 for serving a stale series.
     */
    private static final long POOL_TTL = 5 * 60;
    private static final long STALE_TTL = 60 * 60;
    /**
     * Upper bounds on the two caches; inserting one entry past the bound evicts exactly one entry.
     */
    private static final int POOL_CAPACITY = 16;
    private static final int HISTORY_CAPACITY = 24;

    /**
     * Access-ordered maps (third constructor argument true), so get moves an entry to the end and
     * the first key is always the least recently used; both eviction sites rely on this order.
     */
    public static final LinkedHashMap<String, Pool> pools =
            new LinkedHashMap<String, Pool>(16, 0.75f, true);
    public static final LinkedHashMap<String, Series> history =
            new LinkedHashMap<String, Series>(16, 0.75f, true);

    /**
     * A null, empty or all-zero token maps to WETH; any other value is normalised by
     * Payment.address.
     */
    public static String asset(String token) {
        return token == null || token.isEmpty() || "0x0000000000000000000000000000000000000000".equals(token)
                ? WETH : Payment.address(token);
    }

    /**
     * A range outside 1..3 throws before any cache lookup, so no invalid key is ever stored.
     */
    public static Series load(int range, String token) throws IOException, JSONException {
        String asset = asset(token);
        // Only the day, week and month ranges exist.
        if (range < 1 || range > 3) throw new NullPointerException();
        // The key pairs the asset with the range name, for example asset + "/WEEK" for range 2, so
        // each range caches separately.
        String key = asset + "/" + (range == 3 ? "MONTH" : range == 2 ? "WEEK" : "DAY");
        long now = System.currentTimeMillis() / 1000;
        Series cached;
        synchronized (history) { cached = history.get(key); }
        // A series younger than 30 seconds is reused; the now >= fetchedAt test rejects entries
        // stamped in the future, such as after the clock moves backwards.
        if (cached != null && now >= cached.fetchedAt && now - cached.fetchedAt < 30)
            return cached;
        try {
            Series fresh = fetch(asset, range, now);
            synchronized (history) {
                history.put(key, fresh);
                if (history.size() > HISTORY_CAPACITY)
                    history.remove(history.keySet().iterator().next());
            }
            return fresh;
        } catch (IOException error) {
            // Fall back to a recent cached series, marked stale.
            if (cached != null && now >= cached.fetchedAt && now - cached.fetchedAt <= STALE_TTL)
                return new Series(cached.pool, cached.bars, range, cached.start,
                        cached.end, cached.fetchedAt, true);
            throw error;
        }
    }

    /**
     * Resolves or reuses the pool for the token, then validates every candle, so one malformed row
     * fails the whole series.
     */
    public static Series fetch(String token, int range, long now) throws IOException, JSONException {
        Pool pool;
        synchronized (pools) { pool = pools.get(token); }
        // The lookup repeats when nothing is cached, when the entry is over five minutes old, or
        // when its load time lies in the future.
        if (pool == null || now - pool.loadedAt > POOL_TTL || now < pool.loadedAt) {
            JSONObject response = get("tokens/" + token + "/pools?page=1");
            String requestedAsset = asset(token);
            String requestedId = PREFIX + requestedAsset;
            JSONArray items = response.getJSONArray("data");
            pool = null;
            // Only the first 100 listed pools are considered; malformed entries are skipped rather
            // than failing the request.
            for (int i = 0; i < Math.min(100, items.length()); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !"pool".equals(item.optString("type"))) continue;
                JSONObject attributes = item.optJSONObject("attributes");
                JSONObject relations = item.optJSONObject("relationships");
                if (attributes == null || relations == null) continue;
                String address = attributes.optString("address", "").toLowerCase(Locale.ROOT);
                // The address must be 40 or 64 lowercase hex digits and the item id must be
                // exactly the network's prefix plus that address.
                if (address == null || !address.matches("0x(?:[0-9a-f]{40}|[0-9a-f]{64})") ||
                        !(PREFIX + address).equals(item.optString("id"))) continue;
                String base = related("base_token", relations);
                String quote = related("quote_token", relations);
                if (!base.matches(PREFIX + "0x[0-9a-f]{40}") ||
                        !quote.matches(PREFIX + "0x[0-9a-f]{40}") || base.equals(quote)) continue;
                // The requested token must be one side of the pair; side records which one, and
                // the candle request later passes it as token=.
                String side = requestedId.equals(base) ? "base" : requestedId.equals(quote) ? "quote" : null;
                double liquidity = attributes.optDouble("reserve_in_usd", 0);
                if (side == null || !Double.isFinite(liquidity) || liquidity <= 0) continue;
                String symbol = attributes.optString("name", "Robinhood pool")
                        .replaceAll("[^a-zA-Z0-9 ._/%$+()-]", "").trim();
                if (symbol.length() > 60) symbol = symbol.substring(0, 60);
                // The highest reported USD liquidity wins and ties keep the earlier pool; the
                // network's prefix is stripped from the other side's id.
                if (pool == null || liquidity > pool.liquidity)
                    pool = new Pool(address, side, symbol, requestedAsset,
                            (side.equals("base") ? quote : base).substring(PREFIX.length()), liquidity, now);
            }
            // Reached when no item passed every filter, including an empty data array.
            if (pool == null)
                throw new IOException("No indexed Robinhood pool with reported liquidity is available for this token.");
            synchronized (pools) {
                pools.put(token, pool);
                if (pools.size() > POOL_CAPACITY) pools.remove(pools.keySet().iterator().next());
            }
        }

        // Only the day, week and month ranges exist.
        if (range < 1 || range > 3) throw new NullPointerException();
        // Range 1 asks for hourly candles, range 2 for 4-hour candles and range 3 for daily
        // candles.
        String timeframe = (range == 3) ? "day" : "hour";
        int poolAggregate = range == 1 ? 1 : range == 2 ? 4 : 1;
        JSONObject data = get("pools/" + pool.id + "/ohlcv/" + timeframe +
                "?aggregate=" + poolAggregate + "&limit=" + Range.of(range).limit +
                "&currency=usd&token=" + pool.side + "&include_empty_intervals=false");
        // The response metadata must name the cached token and its paired token,
        // case-insensitively, or the data is refused.
        JSONObject meta = data.getJSONObject("meta");
        if (!pool.token.equalsIgnoreCase(meta.getJSONObject("base").optString("address", "")) ||
                !pool.pairedToken.equalsIgnoreCase(meta.getJSONObject("quote").optString("address", "")))
            throw new IOException("Market data returned a different token.");

        JSONArray source = data.getJSONObject("data").getJSONObject("attributes")
                .getJSONArray("ohlcv_list");
        // end is the close of the current step bucket: with a step of 3600 and now = 10000, end =
        // 10000 - 2800 + 3600 = 10800, and earliest lies Range.of(range).limit steps before it.
        long step = Range.of(range).step,
                end = now - now % step + step,
                earliest = end - Range.of(range).limit * step;
        ArrayList<Candle> bars = new ArrayList<Candle>();
        // At most two rows beyond the limit are read, leaving slack for rows that fall outside the
        // window.
        for (int i = 0; i < Math.min(source.length(), Range.of(range).limit + 2); i++) {
            JSONArray row = source.getJSONArray(i);
            if (row.length() != 6) throw new IOException("Invalid market candle.");
            long timestamp = row.getLong(0);
            double open = row.getDouble(1), high = row.getDouble(2), low = row.getDouble(3), close = row.getDouble(4), volume = row.getDouble(5);
            // Rows outside [earliest, now] are dropped silently, while a misaligned timestamp, a
            // non-finite value or an inconsistent low/high rejects the whole response; volume is
            // checked but not kept.
            if (timestamp < earliest || timestamp > now) continue;
            if (timestamp % Range.of(range).step != 0 || !Double.isFinite(open) || !Double.isFinite(high) ||
                    !Double.isFinite(low) || !Double.isFinite(close) || !Double.isFinite(volume) ||
                    low <= 0 || low > Math.min(open, close) || high < Math.max(open, close) || volume < 0)
                throw new IOException("Invalid market prices.");
            bars.add(new Candle(timestamp, open, high, low, close));
        }
        // Sorting ascending lets the next loop find duplicate timestamps by comparing neighbours
        // only.
        bars.sort(Comparator.comparingLong(new ToLongFunction<Candle>() {
            @Override public long applyAsLong(Candle candle) { return candle.time; }
        }));
        for (int i = 1; i < bars.size(); i++)
            if (bars.get(i - 1).time >= bars.get(i).time)
                throw new IOException("Repeated market candle.");
        // An empty series is an IOException, so load can still return a recent cached series
        // instead.
        if (bars.isEmpty())
            throw new IOException("No reported trades in this period. Try a longer range.");
        return new Series(pool, bars, range, earliest, end, now, false);
    }

    /**
     * Returns the lowercased related token id, or "" when the relation is missing or not of type
     * "token"; "" fails fetch's id patterns, so that pool is skipped.
     */
    public static String related(String name, JSONObject relationships) {
        JSONObject relation = relationships.optJSONObject(name);
        JSONObject data = relation == null ? null : relation.optJSONObject("data");
        return data == null || !"token".equals(data.optString("type"))
                ? "" : data.optString("id", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Issues one GET for ROOT + path and parses the body as a JSON object; any status other than
     * 200 is an IOException.
     */
    public static JSONObject get(String path) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + path).openConnection();
        // Redirects are not followed, so a redirect status lands in the non-200 error below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(11000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "GH0ST-Wallet/0.4 Android");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            // Rate limiting (429) gets its own message so the caller can suggest waiting.
            if (status == 429) throw new IOException("Price provider is busy. Try again in a minute.");
            if (status != 200) throw new IOException("Price service unavailable (HTTP " + status + ").");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                // The size test runs before each write, so the buffer never holds more than 524288
                // bytes.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Reject an oversized response instead of retaining it.
                    if (body.size() + count > 512 * 1024)
                        throw new IOException("Oversized market response.");
                    body.write(buffer, 0, count);
                }
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every failure path, releasing the connection either way.
            connection.disconnect();
        }
    }

    /** The chart ranges, which the chart code passes around as their numbers 1, 2 and 3. */
    public enum Range {
        DAY("24H", 3600, 24), WEEK("7D", 14400, 42), MONTH("30D", 86400, 30);

        /** Button label, candle length in seconds and the number of candles asked for. */
        public final String label;
        public final long step;
        public final int limit;

        Range(String label, long step, int limit) {
            this.label = label;
            this.step = step;
            this.limit = limit;
        }

        /** The range numbered 1 (DAY), 2 (WEEK) or 3 (MONTH). */
        public static Range of(int range) {
            return values()[range - 1];
        }
    }

    /** The pool a chart reads: side says whether token is its base or its quote token. */
    public static final class Pool {
        public final String id, side, name, token, pairedToken;
        public final double liquidity;
        public final long loadedAt;

        public Pool(String id, String side, String name, String token, String pairedToken, double liquidity,
                long loadedAt) {
            this.id = id;
            this.side = side;
            this.name = name;
            this.token = token;
            this.pairedToken = pairedToken;
            this.liquidity = liquidity;
            this.loadedAt = loadedAt;
        }
    }

    /** Checked candles of one range, oldest first; offline marks a cached series served after a failure. */
    public static final class Series {
        public final Pool pool;
        public final ArrayList<Candle> bars;
        public final int range;
        public final long start, end, fetchedAt;
        public final boolean offline;

        public Series(Pool pool, ArrayList<Candle> bars, int range, long start, long end, long fetchedAt,
                boolean offline) {
            this.pool = pool;
            this.bars = bars;
            this.range = range;
            this.start = start;
            this.end = end;
            this.fetchedAt = fetchedAt;
            this.offline = offline;
        }
    }

    /** One USD price candle; time is its start in epoch seconds. */
    public static final class Candle {
        public final long time;
        public final double open, high, low, close;

        public Candle(long time, double open, double high, double low, double close) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }
    }
}
