// Stand-in for the Marmalade loader's API: a host that no registry serves, written from the calls
// that this app makes.
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.Stack;

public class LoaderAPI
{
    static LoaderActivity m_Activity;
    static final Stack<View.OnKeyListener> m_KeyListeners = new Stack<View.OnKeyListener>();

    public static LoaderActivity getActivity()
    {
        return m_Activity;
    }

    public static void trace(String message)
    {
        Log.i("Marmalade", message);
    }

    public static String getStackTrace()
    {
        return Log.getStackTraceString(new Throwable());
    }

    public static void pushKeyListener(View.OnKeyListener listener)
    {
        m_KeyListeners.push(listener);
    }

    public static void popKeyListener()
    {
        m_KeyListeners.pop();
    }

    // The calling thread waits ms milliseconds.
    public static void s3eDeviceYield(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
