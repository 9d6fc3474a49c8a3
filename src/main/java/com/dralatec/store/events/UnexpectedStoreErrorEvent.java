package com.dralatec.store.events;

/**
 * This event is fired when the Store meets an unexpected error.
 */
public class UnexpectedStoreErrorEvent {

    /**
     * Kept as given to the constructor. Nothing here rejects null.
     */
    private String mMessage;

    /**
     * @param message the error's message
     */
    public UnexpectedStoreErrorEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
