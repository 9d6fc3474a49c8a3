package com.calralix.cloud.mb;

/**
 * Told how far a file transfer has got, in percent; called on the transfer's thread.
 */
public abstract class ProgressCallback {

    /**
     * @param percentDone 0 to 100
     * @param e the error, or null
     */
    public abstract void done(Integer percentDone, NCMBException e);

    /**
     * Forwards unchanged. Like done, it runs on the writing thread, not the main one.
     */
    void internalDone(Integer percentDone, NCMBException e) {
        done(percentDone, e);
    }
}
