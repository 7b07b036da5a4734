/*
 * Checks that a fresh start without a wallet opens on wallet creation, and that once a key is
 * stored, a new launch opens on unlock instead.
 */
package fyi.gh0st.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensLandingWithoutWalletAndLockWithStoredKey() throws Exception {
        AppDriver app = AppDriver.start();
        assertTrue(app.shows("Create wallet"));
        app.createWallet();
        app.controller.pause().stop().destroy();
        // Clears the shared vault held in the static field, so the next launch cannot reuse the
        // vault that the first activity had loaded.
        Vault.shared = null;
        AppDriver again = AppDriver.launch(WalletActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(again.screen(), again.shows("Unlock wallet"));
        assertFalse(again.shows("Create wallet"));
    }
}
