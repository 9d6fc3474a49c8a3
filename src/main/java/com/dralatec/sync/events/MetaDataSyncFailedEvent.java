/*
 * Carries a failed meta-data sync's error code and message to listeners in public fields, which
 * the constructor sets once.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.MetaDataSyncErrorCode;

/**
 * Posted when the meta-data sync failed.
 */
public class MetaDataSyncFailedEvent {

    public MetaDataSyncErrorCode ErrorCode;

    public String ErrorMessage;

    public MetaDataSyncFailedEvent(MetaDataSyncErrorCode errorCode, String errorMessage) {
        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
    }
}
