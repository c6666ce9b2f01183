/*
 * Every task of every subclass shares one static cached thread pool, so tasks can run at the same
 * time with no order among them. Results and errors are posted to a handler on the main looper. A
 * doInBackground exception is routed to onBackgroundError, and onPostExecute is then not called.
 * Each execute call starts another run on the same object.
 */
package com.ralrizo.truvet.truvetdmsnew.dummy;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small replacement for android.os.AsyncTask: onPreExecute runs on the caller's thread,
 * doInBackground on a worker thread, and onPostExecute (or onBackgroundError when doInBackground
 * throws) on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * The cached pool starts threads as needed and reuses idle ones, with no fixed limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params) throws Exception;

    protected void onPostExecute(Result result) {
    }

    protected void onBackgroundError(Exception e) {
    }

    public AsyncTask<Params, Progress, Result> execute() {
        // Runs the task with null as its params.
        return execute(null);
    }

    public AsyncTask<Params, Progress, Result> execute(final Params params) {
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Declared final so the posted Runnable can capture it.
                    final Result result = doInBackground(params);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackgroundError(e);
                        }
                    });
                }
            }
        });
        // Returns at once, usually before doInBackground has finished.
        return this;
    }
}
