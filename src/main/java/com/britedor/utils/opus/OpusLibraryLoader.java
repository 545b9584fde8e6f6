/*
 * Loads the native opus library at most once, using an atomic compare-and-set so that concurrent
 * first callers cannot both load it.
 */
package com.britedor.utils.opus;

import java.util.concurrent.atomic.AtomicBoolean;

class OpusLibraryLoader
{
    private static final AtomicBoolean loaded = new AtomicBoolean(false);

    static void loadLibraryIfNeed()
    {
        boolean firstTimeLoading = loaded.compareAndSet(false, true);
        if (firstTimeLoading)
        {
            System.loadLibrary("opus");
        }
    }
}
