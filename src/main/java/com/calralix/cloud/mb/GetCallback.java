package com.calralix.cloud.mb;

/**
 * Receives the object of NCMBQuery's getInBackground and getFirstInBackground.
 */
public abstract class GetCallback<T extends NCMBObject> {

    /**
     * @param object the object, or null when there is none or on error
     * @param e the error, or null
     */
    public abstract void done(T object, NCMBException e);

    /**
     * The cast is unchecked. An object of another subclass than T fails only where the caller uses
     * it as T.
     */
    @SuppressWarnings("unchecked")
    void internalDone(NCMBObject object, NCMBException e) {
        done((T) object, e);
    }
}
