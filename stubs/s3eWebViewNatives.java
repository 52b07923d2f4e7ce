// Stand-in for the engine's native half of s3eWebView, a Robolectric shadow that traces each call.
import com.ideaworks3d.marmalade.LoaderAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(s3eWebView.class)
public class s3eWebViewNatives
{
    @Implementation
    protected void s3eWebViewFailed(int handle, String url)
    {
        LoaderAPI.trace("s3eWebViewFailed " + handle + " " + url);
    }

    @Implementation
    protected boolean s3eWebViewLoaded(int handle, String url)
    {
        LoaderAPI.trace("s3eWebViewLoaded " + handle + " " + url);
        // Always returns true; this shadow only traces the call, so it never reaches the engine's
        // native code.
        return true;
    }

    @Implementation
    protected boolean s3eWebViewLoading(int handle, String url)
    {
        LoaderAPI.trace("s3eWebViewLoading " + handle + " " + url);
        return true;
    }
}
