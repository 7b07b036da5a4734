/*
 * Finds Approval events in which the owner granted a spender an allowance, and records each token,
 * spender and block in the shared State. indexed walks explorer pages of the
 * owner's transactions, keeps only approval calls, fetches and cross-checks each receipt and block
 * over JSON-RPC, and passes every receipt log to readLog. deployment raises the scan floor to the
 * owner contract's verified creation block and trims the pending ranges to match. All RPC goes
 * through call, and block and head insist that the node answers for exactly the requested block on
 * the expected chain.
 */
package fyi.gh0st.wallet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AllowanceDiscovery {
    /**
     * Topic hash of the Approval event signature, which readLog compares case-insensitively with a
     * log's first topic.
     */
    public static final String APPROVAL = Payment.hex(Payment.hashText("Approval(address,address,uint256)"));
    /**
     * Selector matched against the first ten characters of a transaction's input, that is 0x plus
     * eight hex digits.
     */
    public static final String EXECUTE_APPROVAL =
            ChainCodec.selector("executeApproval((address,address,uint256,uint256,uint256,uint256),bytes)");
    public final RobinhoodRpc transport = new RobinhoodRpc();
    public final PortfolioIndex index = new PortfolioIndex();

    // Add Approval events for the owner from indexed approve and executeApproval transactions.
    public final void indexed(State state, long tip) throws IOException, JSONException {
        // Does nothing once a short page has ended the listing or the page counter has passed its
        // cap, so calls after the end are harmless.
        if (index == null || state.indexEnd || state.indexPage > 833) return;
        // The tip is pinned on the first call so every later page queries the same upper block,
        // and receipts in blocks above it are rejected below.
        if (state.indexTip < 0) state.indexTip = tip;
        JSONArray pageRows = PortfolioIndex.page(1, state.owner, state.indexTip, state.indexPage, 12);
        for (int i = 0; i < pageRows.length(); i++) {
            JSONObject row = pageRows.getJSONObject(i);
            if (!state.owner.equalsIgnoreCase(row.optString("from")) && !state.owner.equalsIgnoreCase(row.optString("to"))) continue;
            String input = row.optString("input", "");
            // A row without input falls back to methodId; the receipt is
            // verified afterwards either way.
            String method = input.length() >= 10 ? input.substring(0, 10) : row.optString("methodId");
            // Only the two approval selectors lead to a receipt request; every other call is
            // skipped without any RPC.
            if (!"0x095ea7b3".equalsIgnoreCase(method) && !EXECUTE_APPROVAL.equalsIgnoreCase(method)) continue;
            String id = hash(row.getString("hash"));
            Object value = call("eth_getTransactionReceipt", id);
            if (!(value instanceof JSONObject)) throw new IOException("Receipt unavailable.");
            JSONObject receipt = (JSONObject) value;
            // A receipt for a different transaction aborts the page instead of being read, so no
            // logs from another transaction are recorded.
            if (!id.equalsIgnoreCase(receipt.getString("transactionHash"))) throw new IOException("Receipt hash mismatch.");
            if (!"0x1".equals(receipt.optString("status"))) continue;
            Block block = block(receipt.getString("blockNumber"));
            // The receipt's block must not lie above the pinned tip and must still carry the same
            // hash at its number; otherwise the scan fails.
            if (block.number > state.indexTip || !block.hash.equalsIgnoreCase(receipt.getString("blockHash")))
                throw new IOException("Indexed block changed.");
            JSONArray receiptLogs = receipt.getJSONArray("logs");
            // Each log is checked against the one-block range [n, n], so readLog rejects a log
            // that claims a different block.
            for (int j = 0; j < receiptLogs.length(); j++)
                readLog(state, receiptLogs.getJSONObject(j), block.number, block.number);
        }
        // The page advances only after all its rows succeeded; an exception leaves indexPage
        // unchanged, so the same page is fetched again. Example: pages of 12 and then 5 rows take
        // two calls, and the second sets indexEnd.
        state.indexPage++;
        state.indexEnd = pageRows.length() < 12;
    }

    /**
     * Wraps the arguments positionally, so call("eth_getBlockByNumber", "0x10", false) sends
     * ["0x10", false], and returns the raw result for the caller to type-check.
     */
    public final Object call(String method, Object... values) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return transport.request(method, array);
    }

    // Raise the scan floor to the owner contract's creation block once it is verified.
    public final void deployment(State state, String hint) throws IOException, JSONException {
        // A nonzero floor or a settled check makes every later call return at once.
        if (state.floor != 0 || state.creationChecked) return;
        String account = state.owner;
        String transaction = hint;
        if (transaction == null || transaction.isEmpty()) {
            // Accounts without decodable wallet code have no creation block to look up.
            String code = (String) call("eth_getCode", account, hex(state.tip));
            if ("0x".equals(code)) { state.creationChecked = true; return; }
            try { ChainCodec.decodeWallet(code); } catch (IllegalArgumentException malformed) {
                state.creationChecked = true; return;
            }
            // Without an indexed creation transaction the check stays open.
            if (index == null) return;
            String address = Payment.address(account);
            JSONObject response = PortfolioIndex.get("?chainid=" + Payload.id()
                    + "&module=contract&action=getcontractcreation&contractaddresses=" + address);
            JSONArray rows = response.optJSONArray("result");
            // The explorer answer counts only with status 1, exactly one row, a matching contract
            // address and a 32-byte hash; anything else leaves the check open for a later call.
            transaction = "1".equals(response.optString("status")) && rows != null && rows.length() == 1
                            && address.equalsIgnoreCase(rows.getJSONObject(0).optString("contractAddress", ""))
                            && rows.getJSONObject(0).optString("txHash", "").matches("0x[0-9a-fA-F]{64}")
                    ? rows.getJSONObject(0).optString("txHash", "") : "";
            if (transaction.isEmpty()) return;
        }
        Object value = call("eth_getTransactionReceipt", hash(transaction));
        if (!(value instanceof JSONObject)) return;
        JSONObject receipt = (JSONObject) value;
        // A failed receipt, another created address or another hash returns without setting
        // creationChecked, so the lookup can run again.
        if (!account.equalsIgnoreCase(receipt.optString("contractAddress"))
                || !"0x1".equals(receipt.optString("status"))
                || !transaction.equalsIgnoreCase(receipt.optString("transactionHash"))) return;
        Block block = block(receipt.getString("blockNumber"));
        if (block.number <= state.tip && block.hash.equalsIgnoreCase(receipt.optString("blockHash"))) {
            state.floor = block.number;
            state.creationChecked = true;
            // Walks backwards so removals do not shift unvisited indices; with floor 100, [40,90]
            // is removed and [80,150] becomes [100,150].
            for (int i = state.ranges.size() - 1; i >= 0; i--) {
                Span item = state.ranges.get(i);
                if (item.high < state.floor) state.ranges.remove(i); else item.low = Math.max(item.low, state.floor);
            }
        }
    }

    public static String hex(long value) { return "0x" + Long.toHexString(value); }
    public static long number(String value) {
        // Accepts only 0x hex without leading zeros and at most 15 digits, so the value always
        // fits a positive long; "0x0" passes while "0x00" and "0x" are rejected.
        Payment.check(value.matches("0x(?:0|[1-9a-fA-F][0-9a-fA-F]{0,14})"), "Invalid block number.");
        return Long.parseLong(value.substring(2), 16);
    }

    public static String hash(String value) { return "0x" + ChainCodec.word(value); }

    public final Block block(String number) throws IOException, JSONException {
        // false asks for the block without full transaction objects.
        Object value = call("eth_getBlockByNumber", number, false);
        if (!(value instanceof JSONObject))
            throw new IOException("Robinhood has not returned this block. Try again.");
        Block block = new Block((JSONObject) value);
        // Exact numeric tags prevent a reorganisation from silently replacing
        // the requested block.
        Payment.check("latest".equals(number) || block.number == number(number),
                "Robinhood returned another block.");
        return block;
    }

    public final Block head() throws IOException, JSONException {
        // The chain id is checked before the latest block is fetched, so a node on another chain
        // fails before any head is used.
        Payment.check(number((String) call("eth_chainId")) == Payload.id(), "Expected Robinhood mainnet.");
        return block("latest");
    }

    public static void readLog(State state, JSONObject value, long low, long high) throws IOException, JSONException {
        // A removed log means its block was replaced during the scan, and the whole scan fails
        // rather than recording it.
        if (value.optBoolean("removed")) throw new IOException("A block changed during the scan.");
        JSONArray topics = value.getJSONArray("topics");
        if (topics.length() == 3 && APPROVAL.equalsIgnoreCase(topics.getString(0))
                && ("0x" + ChainCodec.addrWord(state.owner)).equalsIgnoreCase(topics.getString(1))) {
            String topic = topics.getString(2);
            String data = value.getString("data");
            // The spender topic must be a 32-byte word with 24 leading zero digits, and data a
            // single 32-byte word; malformed logs are dropped silently.
            if (!topic.matches("0x0{24}[a-fA-F0-9]{40}") || !data.matches("0x[a-fA-F0-9]{64}"))
                return;
            long block = number(value.getString("blockNumber"));
            // A log outside [low, high] means the node answered another range, so it is an error
            // rather than a skip.
            Payment.check(block >= low && block <= high, "Robinhood returned an event outside the requested range.");
            String token = Payment.address(value.getString("address"));
            // Skips 0x and the 24 zero digits to keep the 40-digit address.
            String spender = "0x" + topic.substring(26);
            // The amount in data is never read; only nonzero token and spender pairs are added
            // with their block.
            if (!token.equals("0x0000000000000000000000000000000000000000")
                    && !spender.equals("0x0000000000000000000000000000000000000000"))
                state.add(token, spender, block);
        }
    }

    /** Approval-scan progress for one owner: scanned block ranges and the approval pairs found. */
    public static final class State {
        public final String owner;
        /**
         * -1 means tip or indexTip is not set yet. floor stays 0 until deployment finds the creation
         * block.
         */
        public long tip = -1, indexTip = -1, floor;
        public int indexPage = 1;
        public boolean indexEnd, creationChecked, pairLimit, reset;
        public String tipHash = "", notice = "";
        public final ArrayList<Span> ranges = new ArrayList<Span>();
        public final TreeMap<String, Pair> pairs = new TreeMap<String, Pair>();

        public State(String owner) {
            this.owner = Payment.address(owner);
            Payment.check(!this.owner.equals("0x0000000000000000000000000000000000000000"),
                    "Enter a nonzero Robinhood address.");
        }

        /**
         * The key is token and spender joined together. A new pair past 4096 sets pairLimit and
         * throws. An existing pair is replaced only by a higher block.
         */
        public final void add(String token, String spender, long block) {
            Pair p = new Pair(token, spender, block);
            String k = p.token + p.spender;
            Pair old = pairs.get(k);
            if (old == null && pairs.size() >= 4096) {
                pairLimit = true;
                throw new CacheFull();
            }
            if (old == null || old.height < p.height) pairs.put(k, p);
        }

        /**
         * Keeps spans sorted by low, with no overlapping or touching spans. [1,5] plus [6,9] becomes
         * [1,9].
         */
        public final void covered(long low, long high) {
            if (ranges.size() >= 256) {
                boolean adjacent = false;
                for (Span s : ranges) {
                    if (low <= s.high + 1 && high + 1 >= s.low) {
                        adjacent = true;
                        break;
                    }
                }
                // With the list full, only a range that merges into an existing one is accepted.
                if (!adjacent) throw new CacheFull();
            }
            // An accepted range at the limit touches an existing span, so merging keeps the count at
            // 256.
            ranges.add(new Span(low, high));
            ranges.sort(Comparator.comparingLong(s -> s.low));
            for (int i = 1; i < ranges.size(); ) {
                Span a = ranges.get(i - 1), b = ranges.get(i);
                if (a.high + 1 >= b.low) { a.high = Math.max(a.high, b.high); ranges.remove(i); }
                else i++;
            }
        }

        /**
         * Returns the highest unscanned window ending at or below h. It is at most `blocks` long and
         * never below floor; null means floor..h is covered. With [10,20] and [30,40], h=40 and
         * blocks=5 give [25,29].
         */
        public final Span gap(long h, int blocks) {
            for (int i = ranges.size() - 1; i >= 0; i--) {
                Span s = ranges.get(i);
                if (h > s.high) {
                    return new Span(Math.max(Math.max(floor, h - blocks + 1), s.high + 1), h);
                }
                if (h >= s.low) h = s.low - 1;
                if (h < floor) return null;
            }
            return h >= floor ? new Span(Math.max(floor, h - blocks + 1), h) : null;
        }

        public final boolean complete() {
            // An unset tip of -1 fails the floor test.
            return !pairLimit && tip >= floor && gap(tip, 1) == null;
        }

        /** Serializes the owner's scan progress to JSON. */
        public final String encode() throws JSONException {
            JSONArray p = new JSONArray(), r = new JSONArray();
            for (Pair s : pairs.values()) p.put(new JSONArray().put(s.token).put(s.spender).put(s.height));
            for (Span s : ranges) r.put(new JSONArray().put(s.low).put(s.high));
            String value = new JSONObject().put("owner", owner).put("tip", tip).put("hash", tipHash)
                    .put("indexTip", indexTip).put("indexPage", indexPage).put("indexEnd", indexEnd)
                    .put("creationChecked", creationChecked)
                    .put("pairLimit", pairLimit).put("floor", floor).put("pairs", p).put("ranges", r)
                    .toString();
            // decode applies the same 786432-character limit.
            Payment.check(value.length() <= 786432, "Approval cache exceeds its storage limit.");
            return value;
        }

        /**
         * An empty value gives a fresh state. Pairs and ranges are replayed through add and covered,
         * so limits and merging apply again.
         */
        public static State decode(String expected, String value) throws JSONException {
            State s = new State(expected);
            if (value == null || value.isEmpty()) return s;
            Payment.check(value.length() <= 786432, "Saved approval cache exceeds its storage limit.");
            JSONObject o = new JSONObject(value);
            Payment.check(s.owner.equals(o.getString("owner")), "Wrong saved account.");
            s.tip = o.getLong("tip");
            s.tipHash = AllowanceDiscovery.hash(o.getString("hash"));
            s.indexTip = o.getLong("indexTip");
            s.indexPage = o.getInt("indexPage");
            s.indexEnd = o.getBoolean("indexEnd");
            // Missing flags read as false.
            s.creationChecked = o.optBoolean("creationChecked");
            s.pairLimit = o.optBoolean("pairLimit");
            s.floor = o.getLong("floor");
            JSONArray p = o.getJSONArray("pairs"), r = o.getJSONArray("ranges");
            Payment.check(p.length() <= 4096
                            && r.length() <= 256,
                    "Saved approval history exceeds its record limit.");
            for (int i = 0; i < p.length(); i++) {
                s.add(p.getJSONArray(i).getString(0), p.getJSONArray(i).getString(1),
                        p.getJSONArray(i).getLong(2));
            }
            for (int i = 0; i < r.length(); i++) {
                s.covered(r.getJSONArray(i).getLong(0), r.getJSONArray(i).getLong(1));
            }
            return s;
        }
    }

    /** Number and hash of a block returned by the RPC node. */
    public static final class Block {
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

    /** Inclusive block range already scanned. */
    public static final class Span {
        /**
         * Both ends are inclusive, so [5,5] covers one block.
         */
        public long low, high;

        public Span(long low, long high) {
            this.low = low; this.high = high;
        }
    }

    /** Token and spender of an approval, with the block it was last seen in. */
    public static final class Pair {
        public final String token, spender; public final long height;

        /**
         * Both addresses go through Payment.address, so State keys compare consistently.
         */
        public Pair(String token, String spender, long height) {
            this.token = Payment.address(token); this.spender = Payment.address(spender); this.height = height;
        }
    }

    /** Local cache cannot safely prove a complete approval boundary. */
    public static final class CacheFull extends IllegalStateException {
        /**
         * Thrown when State reaches 4096 pairs or 256 ranges.
         */
        public CacheFull() {
            super("Device history limit reached. This address has additional unchecked "
                    + "history. Use the specific-spender lookup for other grants.");
        }
    }
}
