package fyi.gh0st.wallet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Approval-scan progress for one owner: scanned block ranges and the approval pairs found. */
public final class State {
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

    /** @param value owner address */
    public State(String value) {
        owner = Payment.address(value);
        Payment.check(!owner.equals("0x0000000000000000000000000000000000000000"),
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
