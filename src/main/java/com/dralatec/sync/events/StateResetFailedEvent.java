package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * Posted when the reset of the server state failed.
 */
public class StateResetFailedEvent {

    /**
     * Public and mutable. Listeners read the code and message directly, without getters.
     */
    public StateSyncErrorCode ErrorCode;

    public String ErrorMessage;

    public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
    }
}
