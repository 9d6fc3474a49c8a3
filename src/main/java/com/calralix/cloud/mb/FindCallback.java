package com.calralix.cloud.mb;

import java.util.List;

/**
 * Receives the objects of NCMBQuery's findInBackground.
 */
public abstract class FindCallback<T extends NCMBObject> {

    /**
     * @param results the matching objects in the server's order, or null on error
     * @param e the error, or null
     */
    public abstract void done(List<T> results, NCMBException e);

    void internalDone(List<T> results, NCMBException e) {
        // Both arguments are forwarded unchanged; the list is not copied.
        done(results, e);
    }
}
