package com.dralatec.sync;

/**
 * Used by various events describing a failure in the process of syncing the meta-data.
 * This is passed within those various events to describe the reason for that error.
 */
public enum MetaDataSyncErrorCode {

    /**
     * A general error in the meta-data sync flow.
     */
    GENERAL_ERROR(0),

    /**
     * An error coming from the DRALATEC Hotlanes server.
     */
    SERVER_ERROR(1),

    /**
     * An error while attempting to update the meta-data changes of your various components
     * into the local database of each component.
     */
    UPDATE_MODEL_ERROR(2);

    /**
     * This number is what getValue returns and what MetaDataSyncer sends as "errorCode" with the
     * failed event, so existing codes should keep their numbers.
     */
    private int value;

    private MetaDataSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
