/*
 * Loads an hourly price chart for one token from the market model, with the clock moved to a fixed
 * point. It first expects a fresh series, then forces the host to answer 429 and ages the kept
 * series past its limit. Finally it expects the busy message the user sees.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Network;

/** Token price charts from the market stand-in: the deepest pool, and a busy host once the kept series is too old. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads Robolectric's clock, which the test moves on to age the caches.
@Config(instrumentedPackages = "fyi.gh0st.wallet")
public class ChartMarketTest {
    static final String GH0ST = "0x2eb2849cde7957b86d0dfd4b59e450a9f9d15559";

    @Test
    public void chartReadsTheDeepestPoolAndReportsABusyHostOnceItsLastSeriesIsTooOld() throws Exception {
        Network.start();
        // At 1.7 billion seconds the clock sits on a known instant, and hour rounds now down to
        // the top of its hour.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1_700_000_000L));
        long now = ShadowSystem.currentTimeMillis() / 1000, hour = now - now % 3600;
        Network.pool("robinhood", "0x" + "44".repeat(20), "GH0ST / USDG", GH0ST, "0x" + "55".repeat(20), 10);
        // Liquidity 5000 against 10 makes this WETH pair the deepest, and GH0ST is its quote side.
        Network.Pool deep = Network.pool("robinhood", "0x" + "66".repeat(20), "WETH / GH0ST", ChartMarket.WETH, GH0ST, 5000);
        // Candle i starts i hours before the current hour, and its fifth price, the close, is 1.5
        // + i. The newest candle therefore closes at 1.5, and the 24 kept bars reach back 23
        // hours.
        for (int i = 0; i < 30; i++) deep.candle(GH0ST, hour - i * 3600L, 1 + i, 2 + i, 0.5 + i, 1.5 + i, 1);
        ChartMarket.Series series = ChartMarket.load(1, GH0ST);
        assertEquals(Arrays.asList("0x" + "66".repeat(20), "quote", ChartMarket.WETH),
                Arrays.asList(series.pool.id, series.pool.side, series.pool.pairedToken));
        assertEquals(24, series.bars.size());
        assertEquals(hour - 23 * 3600L, series.bars.get(0).time);
        assertEquals(1.5, series.bars.get(23).close, 0);
        assertFalse(series.offline);

        Network.marketStatus = 429;
        // Sixty-one minutes on, the earlier series is too old to serve, so the 429 surfaces as an
        // IOException with a user message.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        IOException busy = assertThrows(IOException.class, () -> ChartMarket.load(1, GH0ST));
        assertEquals("Price provider is busy. Try again in a minute.", busy.getMessage());
    }
}
