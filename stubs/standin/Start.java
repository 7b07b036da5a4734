/*
 * The start command, not a test: it launches the app in its host, which here is Robolectric, with
 * the keystore and network stand-ins, and writes a picture of the first screen to
 * target/start.png. Surefire runs it only when asked (README):
 *   mvn -B test -Dtest=Start [-Dstart.process=ethereum] [-Dstart.link='wc:...']
 * start.process=ethereum starts the app as its ":ethereum" process does (NetworkApplication reads
 * the process name) and opens EthereumWalletActivity; start.link delivers a link as a VIEW intent
 * at launch. It holds no logic of the app.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import fyi.gh0st.wallet.EthereumWalletActivity;
import fyi.gh0st.wallet.NetworkApplication;
import fyi.gh0st.wallet.WalletActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.install();
        Network.start();
        boolean ethereum = "ethereum".equals(System.getProperty("start.process"));
        if (ethereum) {
            // The ":ethereum" process starts its own NetworkApplication, which reads its name.
            ShadowApplication.setProcessName("fyi.gh0st.wallet:ethereum");
            new NetworkApplication().attachBaseContext(RuntimeEnvironment.getApplication());
        }
        String link = System.getProperty("start.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Class<? extends WalletActivity> start = ethereum ? EthereumWalletActivity.class : WalletActivity.class;
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screen in target/start.png");
    }
}
