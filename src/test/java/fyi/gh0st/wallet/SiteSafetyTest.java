package fyi.gh0st.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Origins screened against the shipped domain-risk index; the job tests reach its blocked and clear ones. */
@RunWith(RobolectricTestRunner.class)
public class SiteSafetyTest {
    @Test
    public void shippedIndexAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(DomainRisk.REPORTED, Payload.check(context, "https://walletconnect-sync.net"));
        assertEquals(DomainRisk.INTERNATIONALIZED, Payload.check(context, "https://xn--80ak6aa92e.com"));
        assertEquals(DomainRisk.MALFORMED, Payload.check(context, "https://localhost"));
    }
}
