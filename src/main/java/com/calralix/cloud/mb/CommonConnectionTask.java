package com.calralix.cloud.mb;

import android.os.AsyncTask;

/**
 * Runs a CommonConnection in the background, then hands its outcome to the callback on the main
 * thread. cancel(true) also aborts the connection, and the callback is then not called.
 */
class CommonConnectionTask extends AsyncTask<Void, Void, Void> {

    /**
     * All three are set once by the constructor; cacheKey is only handed on to connection.execute.
     */
    private CommonConnection connection = null;
    private CommonConnectionCallback callback = null;
    private String cacheKey = null;

    CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback, String cacheKey) {
        this.connection = connection;
        this.callback = callback;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The connection runs on its own thread so that the interrupt of cancel(true), which a
        // blocked socket would not notice, can abort it.
        Thread request = new Thread() {
            @Override
            public void run() {
                connection.execute(cacheKey);
            }
        };
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            // Reached only when cancel(true) interrupts this thread. The request thread is not
            // joined again, so it may still be ending after this returns.
            connection.cancel();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // AsyncTask calls this on the main thread and only when the task was not cancelled. The
        // getters are read after join returned, so the request has ended.
        callback.done(connection.getStatusCode(), connection.getResult(), connection.getResultData(),
                connection.getException(), this);
    }
}
