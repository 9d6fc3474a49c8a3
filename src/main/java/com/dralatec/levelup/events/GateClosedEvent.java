package com.dralatec.levelup.events;

/**
 * This event is fired when a gate closes.
 */
public class GateClosedEvent {

    /**
     * The id of the gate that closed.
     */
    public String GateId;

    /**
     * Subscribers read the public GateId field; there is no getter.
     */
    public GateClosedEvent(String gateId) {
        this.GateId = gateId;
    }
}
