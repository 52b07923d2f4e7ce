/*
 * Keeps WebViews under integer handles so callers can create, place, navigate, hide and release
 * them by number. Each public method queues its UI work onto the OS thread with runOnOSThread and
 * reports through return codes, while AccessWebClient reports page events back through the native
 * callbacks. The handle map is shared between that queued work and the callers, so every access to
 * it locks the map. A handle must come from s3eWebViewCreate before the other calls accept it, and
 * after s3eWebViewRelease they return 1 or false for it. s3eWebViewCreateModal chains create,
 * navigate and show, then blocks until the back key reaches onKey.
 */
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener,
                            View.OnTouchListener
{
    /**
     * Released handles stay as keys with a null value, so findWebView rejects them and findHandle
     * never matches them.
     */
    private Map<Integer, WebView> m_Handles =
        Collections.synchronizedMap(new HashMap<Integer, WebView>());

    /**
     * Only ever increments from 1, so a released handle number is never handed out again.
     */
    private int m_LastHandle = 1;
    /**
     * -1 means no modal view is open; onKey setting it back to -1 is what ends the wait in
     * s3eWebViewCreateModal.
     */
    private int m_ModalHandle = -1;

    /**
     * Created on the first sized show and shared by every sized view after that.
     */
    private RelativeLayout m_Container;
    private String m_UAString;

    public int s3eWebViewCreate()
    {
        // The view is made by a runnable queued to the OS thread, so the handle is returned only
        // once that has run and lookups of it succeed.
        final int handle = m_LastHandle++;
        LoaderAPI.getActivity().LoaderThread().runOnOSThread
        (
            new Runnable() { public void run ()
            {
                LoaderAPI.trace("CreateWebView");
                WebView view = new WebView(LoaderAPI.getActivity());
                WebView.enablePlatformNotifications();
                view.getSettings().setBuiltInZoomControls(true);
                view.getSettings().setJavaScriptEnabled(true);
                view.setWebViewClient(new AccessWebClient());
                // onTouch gives the view focus on press and release but returns false, so the
                // WebView still handles the touch itself.
                view.setOnTouchListener(s3eWebView.this);
                // This put is what lets the polling loop in s3eWebViewCreate return.
                synchronized (m_Handles) { m_Handles.put(handle, view); }
                LoaderAPI.trace("CreateWebView done (" + view.isFocusable() + "): " + handle);
            } }
        );

        while (!m_Handles.containsKey(handle))
            LoaderAPI.s3eDeviceYield(20);
        LoaderAPI.trace("WebView creation complete");
        return handle;
    }

    /**
     * Returns 0 as soon as the work is queued, even for an unknown handle; a view that is already
     * shown is left where it is.
     */
    public int s3eWebViewShow(final int handle, final int x, final int y, final int w, final int h)
    {
        LoaderAPI.getActivity().LoaderThread().runOnOSThread
        (
            new Runnable () { public void run ()
            {
                WebView view = findWebView(handle);
                if (view != null && !view.isShown())
                {
                    // A zero width or height means full screen, added straight to the activity
                    // content; otherwise, for example x=10, y=20, w=300, h=200 gives a 300 by 200
                    // view placed 10 px from the left and 20 px from the top of the container.
                    if (w != 0 && h != 0)
                    {
                        if (m_Container == null)
                        {
                            m_Container = new RelativeLayout(LoaderAPI.getActivity());
                            LoaderAPI.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams
                            (
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT)
                            );
                        }
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                        params.leftMargin = x;
                        params.topMargin = y;
                        m_Container.addView(view, params);
                    }
                    else
                    {
                        LoaderAPI.getActivity().addContentView(view, new ViewGroup.LayoutParams
                        (
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT)
                        );
                    }
                }
            } }
        );
        return 0;
    }

    /**
     * Returns 1 for an unknown or released handle, else 0 once removal is queued; the handle stays
     * valid, so the view can be shown again.
     */
    public int s3eWebViewHide(int handle)
    {
        final WebView view = findWebView(handle);
        if (view == null)
            return 1;

        LoaderAPI.getActivity().LoaderThread().runOnOSThread
        (
            new Runnable () { public void run ()
            {
                LoaderAPI.trace("removing WebView");
                // The parent is the container or the activity content depending on how Show placed
                // the view, and is null if it was never shown.
                ViewGroup parent = (ViewGroup)view.getParent();
                if (parent != null)
                    parent.removeView(view);
            } }
        );
        return 0;
    }

    /**
     * Removal is queued before destroy, so the view is detached first; the map entry is nulled at
     * once on this thread, so later calls with the handle return 1 even before destroy runs.
     */
    public int s3eWebViewRelease(int handle)
    {
        final WebView view = findWebView(handle);
        if (view == null)
            return 1;

        s3eWebViewHide(handle);
        LoaderAPI.getActivity().LoaderThread().runOnOSThread
        (
            new Runnable () { public void run ()
            {
                view.destroy();
            } }
        );
        synchronized (m_Handles) { m_Handles.put(handle, null); }

        return 0;
    }

    /**
     * Returns 2 if a modal view is already open, 1 if the view could not be found after creation,
     * and 0 only after the back key has closed it.
     */
    public int s3eWebViewCreateModal(String url)
    {
        if (m_ModalHandle != -1)
            return 2;

        m_ModalHandle = s3eWebViewCreate();
        s3eWebViewNavigate(m_ModalHandle, url);
        s3eWebViewShow(m_ModalHandle, 0, 0, 0, 0);

        if (findWebView(m_ModalHandle) == null)
        {
            m_ModalHandle = -1;
            return 1;
        }

        // Pushed so onKey receives the back key while waiting, and popped once the view is closed.
        LoaderAPI.pushKeyListener(this);

        // block until the back key closes the modal view
        while (m_ModalHandle != -1)
            LoaderAPI.s3eDeviceYield(20);

        LoaderAPI.popKeyListener();

        return 0;
    }

    public int s3eWebViewNavigate(int handle, final String url)
    {
        final WebView view = findWebView(handle);
        if (view == null)
            return 1;

        LoaderAPI.trace("Navigating to: " + url);

        // The user agent is set on the calling thread, before the load is queued.
        if (m_UAString != null)
        {
            LoaderAPI.trace("UserAgent:" + m_UAString);
            view.getSettings().setUserAgentString(m_UAString);
        }

        LoaderAPI.getActivity().LoaderThread().runOnOSThread
        (
            new Runnable () { public void run ()
            {
                view.loadUrl(url);
                LoaderAPI.trace("Navigated to: " + url);
            } }
        );
        return 0;
    }

    /**
     * Returns false for unknown or released handles; isShown is true only when the view is
     * attached and visible.
     */
    public boolean s3eWebViewIsVisible(int handle)
    {
        WebView view = findWebView(handle);
        if (view == null)
            return false;

        return view.isShown();
    }

    // OnKeyListener
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean bHandled = false;

        // Only the back key with a modal view open is consumed, and the handle is cleared before
        // release so the waiting loop can exit; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1)
        {
            LoaderAPI.trace("Quitting modal WebView");
            int handle = m_ModalHandle;
            m_ModalHandle = -1;
            s3eWebViewRelease(handle);
            bHandled = true;
        }

        return bHandled;
    }

    // View.OnTouchListener
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                 if(!v.hasFocus())
                      v.requestFocus();
                 break;
            case MotionEvent.ACTION_UP:
                 if(!v.hasFocus())
                      v.requestFocus();
                 break;
        }
        return false;
    }

    //
    // internal methods
    //
    private WebView findWebView(int handle)
    {
        synchronized (m_Handles)
        {
            WebView view = m_Handles.get(handle);
            if (view == null)
            {
                LoaderAPI.trace("Invalid handle: " + handle);
                LoaderAPI.trace(LoaderAPI.getStackTrace());
                return null;
            }
            return view;
        }
    }

    /**
     * Linear scan that returns the last key mapped to this exact view, or -1 when the view is not
     * in the map.
     */
    private int findHandle(WebView view)
    {
        // Iterating a synchronized map's key set requires holding the map's lock.
        synchronized (m_Handles)
        {
            int handle = -1;
            for (Integer entry : m_Handles.keySet())
            {
                if (m_Handles.get(entry) != view)
                    continue;

                handle = entry;
            }
            return handle;
        }
    }

    /**
     * Forwards page events to native code by handle, and skips views whose handle is not found.
     */
    private class AccessWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            LoaderAPI.trace("onPageFinished: " + url);
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewLoaded(handle, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LoaderAPI.trace("onPageLoad: " + url);
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewLoading(handle, url);
            // Returning false lets the WebView load the URL itself, so native code is only told
            // about it.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LoaderAPI.trace("onReceivedError: " + failingUrl);
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewFailed(handle, failingUrl);
        }
    }

    /**
     * The boolean results of the Loaded and Loading callbacks are not used by AccessWebClient.
     */
    private native void s3eWebViewFailed(int handle, String url);
    private native boolean s3eWebViewLoaded(int handle, String url);
    private native boolean s3eWebViewLoading(int handle, String url);
}
