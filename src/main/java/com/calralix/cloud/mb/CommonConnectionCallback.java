package com.calralix.cloud.mb;

/**
 * Told by CommonConnectionTask, on the main thread, how its connection ended.
 */
abstract class CommonConnectionCallback {

    /**
     * @param statusCode the HTTP status, 0 when no response was received
     * @param result the text answer (null for a downloaded file or after an error)
     * @param resultData the downloaded bytes, or null
     * @param e the error, or null on success
     * @param task the task that ran the connection
     */
    abstract void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task);
}
