package com.velrotor.hybrid.spread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background work for the page viewer: doInBackground runs on the given executor, and
 * onPostExecute (or onCancelled, once cancel was called) runs on the main thread afterwards.
 */
public abstract class SpreadAsyncTask<Params, Progress, Result> {
    /** For work that may wait on files, as many threads as there are tasks. */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
    /** For decoding, one thread per core. */
    public static final Executor CORES_THREAD_EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        return !wasCancelled;
    }

    /** Runs onPreExecute on the calling thread, then the work on the executor. */
    @SafeVarargs
    public final SpreadAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        onPreExecute();
        executor.execute(() -> {
            Result result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> {
                if (cancelled) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }
}
