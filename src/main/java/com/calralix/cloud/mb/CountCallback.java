package com.calralix.cloud.mb;

/**
 * Receives the number of NCMBQuery's countInBackground.
 */
public abstract class CountCallback {

    /**
     * @param count the number of matching objects, 0 on error
     * @param e the error, or null
     */
    public abstract void done(int count, NCMBException e);

    void internalDone(Integer count, NCMBException e) {
        // A null count, as on an error, reaches done as 0.
        done(count == null ? 0 : count.intValue(), e);
    }
}
