package com.lornetra.talriLia.my;

import android.os.AsyncTask;

/**
 * AsyncTask that callers start with executeOnExecutor on the shared SERIAL_EXECUTOR or
 * THREAD_POOL_EXECUTOR (both inherited), so tasks of the document store can be queued and run in
 * parallel as MyTalriliaQueueManager and the sync service choose.
 */
public abstract class ExecutorAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
