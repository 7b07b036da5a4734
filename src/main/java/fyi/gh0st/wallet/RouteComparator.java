package fyi.gh0st.wallet;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders JSON records newest first by their "created" time. */
public final class RouteComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject left, JSONObject right) {
      // Newest first; records without "created" count as 0 and sort last.
      return Long.compare(right.optLong("created"), left.optLong("created"));
    }
  }
