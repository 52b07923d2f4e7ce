/*
 * Starts the app's Main activity through its package launch intent, then uses an s3eWebView bridge
 * to create a web view, load the page named by the url system property (about:blank when unset),
 * show it at 10,20 sized 300 by 200 and print whether it is visible.
 */
import android.content.Context;

import com.sytanor.games.punkballfree.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches Main as the launcher does, then drives a web view as the engine would,
 * on the page given by -Durl.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample
{
    @Test
    public void run()
    {
        // Log output, including LoaderAPI traces, goes to standard output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();

        s3eWebView bridge = new s3eWebView();
        int handle = bridge.s3eWebViewCreate();
        bridge.s3eWebViewNavigate(handle, System.getProperty("url", "about:blank"));
        bridge.s3eWebViewShow(handle, 10, 20, 300, 200);
        System.out.println("visible: " + bridge.s3eWebViewIsVisible(handle));
    }
}
