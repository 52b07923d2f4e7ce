// Stand-in for the Marmalade loader's thread: a host that no registry serves, written from the
// calls that this app makes. It only hands work to the OS (main) thread.
package com.ideaworks3d.marmalade;

import android.os.Handler;
import android.os.Looper;

public class LoaderThread
{
    private final Handler m_OSHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable at once on the OS thread; from any other thread, queues it there and
     * returns before it has run.
     */
    public void runOnOSThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            m_OSHandler.post(runnable);
    }
}
