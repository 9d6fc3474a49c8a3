package com.dralatec.highway.events;

/**
 * Posted after every successful connect to Highway, with the UID it gave.
 */
public class HighwayUidChangedEvent {

    /**
     * The device's user-id given by Highway.
     */
    public String Uid;

    /**
     * Posted on every successful connect, so the UID may be unchanged.
     */
    public HighwayUidChangedEvent(String uid) {
        this.Uid = uid;
    }
}
