package com.dralatec.dlc;

/**
 * Describes the reason why a DLC package sync failed.
 * Passed within DLCPackageSyncFailedEvent and sent to the server as "errorCode".
 */
public enum DLCSyncErrorCodes {

    /**
     * A general error in the package sync flow.
     */
    GENERAL_ERROR(0),

    /**
     * An error coming from the server, or a status code other than 200.
     */
    SERVER_ERROR(1),

    /**
     * Not all of the package's files could be downloaded.
     */
    DOWNLOAD_ERROR(2),

    /**
     * The files the server no longer holds could not be deleted.
     */
    DELETE_ERROR(3);

    /**
     * The number sent to the server as errorCode. It is fixed per constant rather than taken from
     * the ordinal, so reordering the constants does not change it.
     */
    private int value;

    private DLCSyncErrorCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
