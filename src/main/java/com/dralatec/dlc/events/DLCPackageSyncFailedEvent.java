package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

/**
 * Fired when the sync of a DLC package failed.
 */
public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {

    /**
     * The reason of the failure.
     */
    public DLCSyncErrorCodes ErrorCode;

    /**
     * Contains the error message.
     */
    public String ErrorMessage;

    /**
     * The error code and message are stored as given; neither is checked for null here.
     */
    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes errorCode, String errorMessage) {
        super(packageId);

        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
    }
}
