/*
 * Starts AsyncTasks on the shared thread pool rather than the default serial executor, so they run
 * concurrently.
 */
package cn.pelritro.elckids.utils;

import android.os.AsyncTask;

public class CommonUtils {

    @SafeVarargs
    public static <Params> void executeAsyncTask(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
