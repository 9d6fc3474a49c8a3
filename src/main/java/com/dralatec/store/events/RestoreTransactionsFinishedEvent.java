package com.dralatec.store.events;

/**
 * This event is fired when restoring the market transactions finishes.
 */
public class RestoreTransactionsFinishedEvent {

    /**
     * Whether the restore succeeded. The same event reports both outcomes.
     */
    private boolean mSuccess;

    /**
     * @param success whether the restore succeeded
     */
    public RestoreTransactionsFinishedEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
