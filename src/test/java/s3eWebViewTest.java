/*
 * Runs the s3eWebView bridge inside a Main activity that Robolectric builds from the launch
 * intent. The view helper reads the bridge's private handle map by reflection to reach the WebView
 * behind a handle, so tests can check its settings, parent and loaded URL. Bridge results are 0 on
 * success and 1 for an unknown handle, and page callbacks are checked through the Marmalade log
 * that the native-method shadow writes.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.sytanor.games.punkballfree.Main;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class s3eWebViewTest
{
    private Intent m_Launch;
    private Main m_Main;
    private ViewGroup m_Content;
    /**
     * JUnit builds a new test instance for each method, so each test starts from a new bridge, and
     * the tests expect its first handle to be 1.
     */
    private s3eWebView m_Bridge = new s3eWebView();

    /**
     * setup drives Main through create, start and resume, so its content frame exists for the show
     * tests and its onCreate has registered it with LoaderAPI.
     */
    @Before
    public void launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        m_Launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        m_Main = Robolectric.buildActivity(Main.class, m_Launch).setup().get();
        m_Content = m_Main.findViewById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private WebView view(int handle) throws Exception
    {
        // This ties the helper to the bridge's private field name and its Map<Integer, WebView>
        // type; a handle the map lacks gives null.
        Field handles = s3eWebView.class.getDeclaredField("m_Handles");
        handles.setAccessible(true);
        return ((Map<Integer, WebView>) handles.get(m_Bridge)).get(handle);
    }

    @Test
    public void launcherStartsMain()
    {
        assertEquals(Main.class.getName(), m_Launch.getComponent().getClassName());
        assertSame(m_Main, LoaderAPI.getActivity());
    }

    @Test
    public void createHandsOutNewHandlesToConfiguredViews() throws Exception
    {
        assertEquals(1, m_Bridge.s3eWebViewCreate());
        // Handles are not reused: after handle 1 is released, the next create gives 2.
        m_Bridge.s3eWebViewRelease(1);
        assertEquals(2, m_Bridge.s3eWebViewCreate());
        WebView view = view(2);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getBuiltInZoomControls());
        // The client must be a class nested in s3eWebView, and the bridge itself must be the touch
        // listener.
        assertSame(s3eWebView.class, shadowOf(view).getWebViewClient().getClass().getEnclosingClass());
        assertSame(m_Bridge, shadowOf(view).getOnTouchListener());
    }

    @Test
    public void showPositionsOrFillsContent() throws Exception
    {
        int first = m_Bridge.s3eWebViewCreate(), second = m_Bridge.s3eWebViewCreate();
        int full = m_Bridge.s3eWebViewCreate();
        m_Bridge.s3eWebViewShow(first, 10, 20, 300, 200);
        m_Bridge.s3eWebViewShow(second, 5, 6, 7, 8);
        // Showing first again with 1,2,3,4 must not move it, since the assertions below still
        // expect 10,20,300,200. A width of 0 makes full fill the content frame instead, and the
        // unknown handle 99 is ignored.
        m_Bridge.s3eWebViewShow(first, 1, 2, 3, 4);
        m_Bridge.s3eWebViewShow(full, 1, 2, 0, 4);
        m_Bridge.s3eWebViewShow(99, 1, 2, 3, 4);

        RelativeLayout container = (RelativeLayout) view(first).getParent();
        assertSame(container, view(second).getParent());
        assertSame(m_Content, container.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(first).getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertSame(m_Content, view(full).getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(full).getLayoutParams().width);
        assertEquals(2, m_Content.getChildCount());
    }

    @Test
    public void hideAndIsVisible() throws Exception
    {
        int handle = m_Bridge.s3eWebViewCreate();
        assertFalse(m_Bridge.s3eWebViewIsVisible(handle));
        m_Bridge.s3eWebViewShow(handle, 0, 0, 0, 0);
        assertTrue(m_Bridge.s3eWebViewIsVisible(handle));
        assertEquals(0, m_Bridge.s3eWebViewHide(handle));
        assertNull(view(handle).getParent());
        assertFalse(m_Bridge.s3eWebViewIsVisible(handle));
        assertEquals(1, m_Bridge.s3eWebViewHide(99));
        assertFalse(m_Bridge.s3eWebViewIsVisible(99));
    }

    @Test
    public void releaseHidesAndForgetsTheHandle() throws Exception
    {
        int handle = m_Bridge.s3eWebViewCreate();
        m_Bridge.s3eWebViewShow(handle, 0, 0, 0, 0);
        WebView view = view(handle);
        assertEquals(0, m_Bridge.s3eWebViewRelease(handle));
        assertNull(view.getParent());
        assertEquals(1, m_Bridge.s3eWebViewRelease(handle));
        assertEquals(1, m_Bridge.s3eWebViewHide(handle));
        assertEquals(1, m_Bridge.s3eWebViewNavigate(handle, "http://a/"));
    }

    @Test
    public void navigateLoadsTheUrl() throws Exception
    {
        int handle = m_Bridge.s3eWebViewCreate();
        assertEquals(0, m_Bridge.s3eWebViewNavigate(handle, "http://a/"));
        assertEquals("http://a/", shadowOf(view(handle)).getLastLoadedUrl());
        assertEquals(1, m_Bridge.s3eWebViewNavigate(99, "http://a/"));
    }

    @Test
    public void modalBlocksUntilBack() throws Exception
    {
        AtomicInteger result = new AtomicInteger(-1);
        // The modal call blocks, so it runs off the main thread, and result keeps -1 until it
        // returns.
        Thread loader = new Thread(() -> result.set(m_Bridge.s3eWebViewCreateModal("http://m/")));
        loader.start();
        // Waits until the view is shown and the loader sleeps in the modal loop.
        for (int i = 0; i < 500 && (view(1) == null || view(1).getParent() == null
            || loader.getState() != Thread.State.TIMED_WAITING); i++)
        {
            // Idling runs work queued on the main looper, such as what LoaderThread.runOnOSThread
            // posts from the loader thread; TIMED_WAITING is the state Thread.sleep in
            // LoaderAPI.s3eDeviceYield leaves it in.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("http://m/", shadowOf(view(1)).getLastLoadedUrl());
        assertSame(m_Content, view(1).getParent());
        // While one modal page is open, a second modal request returns 2 at once without blocking,
        // and the first call still has not returned.
        assertEquals(2, m_Bridge.s3eWebViewCreateModal("http://n/"));
        assertEquals(-1, result.get());

        // LoaderActivity hands the Back key first to the top key listener on LoaderAPI's stack;
        // after that the modal call returns 0.
        m_Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loader.join(2000);
        assertEquals(0, result.get());
        assertEquals(1, m_Bridge.s3eWebViewRelease(1));
    }

    @Test
    public void touchGivesFocus()
    {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
        {
            View view = new View(m_Main);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            // onTouch returns false for down and up alike, leaving the event to the view, and
            // still moves focus to it.
            assertFalse(m_Bridge.onTouch(view, MotionEvent.obtain(0, 0, action, 0, 0, 0)));
            assertTrue(view.hasFocus());
        }
    }

    @Test
    public void pageEventsReachNativeCode() throws Exception
    {
        int handle = m_Bridge.s3eWebViewCreate();
        WebView view = view(handle);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "http://f/");
        // Returning false lets the WebView load the URL itself after the loading callback has
        // fired.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://l/"));
        // Only the handle and URL reach the native side; the error code and description are not
        // traced.
        client.onReceivedError(view, -2, "down", "http://e/");
        m_Bridge.s3eWebViewRelease(handle);
        // Once the handle is released, this callback reaches no native method, so it adds no line
        // to the expected log.
        client.onPageFinished(view, "http://gone/");

        StringBuilder natives = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Marmalade"))
            if (item.msg.startsWith("s3eWebView"))
                natives.append(item.msg).append('\n');
        assertEquals("s3eWebViewLoaded 1 http://f/\ns3eWebViewLoading 1 http://l/\n"
            + "s3eWebViewFailed 1 http://e/\n", natives.toString());
    }
}
