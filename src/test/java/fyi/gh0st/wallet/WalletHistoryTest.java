/*
 * Checks that WalletHistory.list returns the records for a key ordered by their created time,
 * newest first, whatever order they were added in.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local transaction records. */
@RunWith(RobolectricTestRunner.class)
public class WalletHistoryTest {
    @Test
    public void recordsListNewestFirst() throws Exception {
        WalletHistory history = new WalletHistory(RuntimeEnvironment.getApplication());
        // created is (i × 7 mod 6) seconds, giving 1, 2, 3, 4, 5, 0 for i = 1 to 6, so newest
        // first reads 543210, an order that neither insertion order nor its reverse produces.
        for (int i = 1; i <= 6; i++)
            history.add(null, new JSONObject().put("hash", "0x" + i).put("key", "k").put("state", "confirmed")
                    .put("created", (i * 7 % 6) * 1000L));
        StringBuilder order = new StringBuilder();
        ArrayList<JSONObject> records = history.list("k");
        for (JSONObject record : records) order.append(record.getLong("created") / 1000);
        assertEquals("543210", order.toString());
    }
}
