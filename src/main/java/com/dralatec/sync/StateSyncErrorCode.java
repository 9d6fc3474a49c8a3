package com.dralatec.sync;

/**
 * Used by various events describing a failure in the process of syncing the state.
 * This is passed within those various events to describe the reason for that error.
 */
public enum StateSyncErrorCode {

    /**
     * A general error in the state-sync flow.
     */
    GENERAL_ERROR(0),

    /**
     * An error coming from the DRALATEC Hotlanes server.
     */
    SERVER_ERROR(1),

    /**
     * An error while attempting to update the state changes of your various components
     * into the local database of each component.
     */
    UPDATE_STATE_ERROR(2);

    /**
     * Numbers run parallel to MetaDataSyncErrorCode (0 general, 1 server, 2 update), and getValue
     * exposes them, so keep existing ones fixed.
     */
    private int value;

    private StateSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
