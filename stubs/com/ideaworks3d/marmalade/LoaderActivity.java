// Stand-in for the Marmalade loader's activity: a host that no registry serves, written from the
// calls that this app makes. It starts no engine.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class LoaderActivity extends Activity
{
    private LoaderThread m_LoaderThread;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoaderAPI.m_Activity = this;
        m_LoaderThread = new LoaderThread();
    }

    public LoaderThread LoaderThread()
    {
        return m_LoaderThread;
    }

    // Key events go to the listener on top of LoaderAPI's stack first.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (!LoaderAPI.m_KeyListeners.isEmpty() && LoaderAPI.m_KeyListeners.peek()
            .onKey(getWindow().getDecorView(), event.getKeyCode(), event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
