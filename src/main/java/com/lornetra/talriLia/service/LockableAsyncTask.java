/*
 * Base for AsyncTasks that share one process-wide counter used as a lock. Subclasses call lock()
 * to increment it and keep the result in mLock, and unlock() to decrement it. isLocked reports
 * whether any holder remains, and forceUnlock resets the count regardless of holders.
 */
package com.lornetra.talriLia.service;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class LockableAsyncTask<T, U, V> extends AsyncTask<T, U, V> {
    private static final String TAG = LockableAsyncTask.class.getSimpleName();
    private static AtomicInteger sLockfile = new AtomicInteger(0);

    protected int mLock = 0;

    public static void forceUnlock() {
        LockableAsyncTask.sLockfile.set(0);
    }

    public static boolean isLocked() {
        return LockableAsyncTask.sLockfile.get() > 0;
    }

    protected int lock() {
        return LockableAsyncTask.sLockfile.incrementAndGet();
    }

    protected void unlock() {
        mLock = 0;
        // Clamps to zero, so an extra unlock, for example after forceUnlock, cannot leave the
        // counter negative.
        if (LockableAsyncTask.sLockfile.decrementAndGet() < 0) {
            LockableAsyncTask.sLockfile.set(0);
        }
        Log.d(
            TAG, String.format(
                "Unlocking: lock value now: %s", LockableAsyncTask.sLockfile.get()
            )
        );
    }
}
