package fyi.gh0st.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void mainProcess() {
        Payload.ethereum = false;
    }

    @Test
    public void opensLandingWithoutWalletAndLockWithStoredKey() throws Exception {
        AppDriver app = AppDriver.start();
        assertTrue(app.shows("Create wallet"));
        app.createWallet();
        app.controller.pause().stop().destroy();
        Vault.shared = null;
        AppDriver again = AppDriver.launch(WalletActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(again.screen(), again.shows("Unlock wallet"));
        assertFalse(again.shows("Create wallet"));
    }

    @Test
    public void ethereumProcessShowsEthereumWording() throws Exception {
        AppDriver.newDevice();
        ShadowApplication.setProcessName("fyi.gh0st.wallet:ethereum");
        new NetworkApplication().attachBaseContext(RuntimeEnvironment.getApplication());
        AppDriver app = AppDriver.launch(EthereumWalletActivity.class, new Intent(Intent.ACTION_MAIN));
        app.tap("Explore");
        assertTrue(app.screen(), app.shows("Ethereum balances"));
    }
}
