/*
 * Carries a failed state sync's error code and message to listeners in public fields, which the
 * constructor fills.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * Posted when the state sync failed.
 */
public class StateSyncFailedEvent {

    public StateSyncErrorCode ErrorCode;

    public String ErrorMessage;

    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
    }
}
