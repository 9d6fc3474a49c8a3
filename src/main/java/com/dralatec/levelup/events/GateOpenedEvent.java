package com.dralatec.levelup.events;

/**
 * This event is fired when a gate opens.
 */
public class GateOpenedEvent {

    /**
     * The id of the gate that opened.
     */
    public String GateId;

    /**
     * Subscribers read the public GateId field; there is no getter.
     */
    public GateOpenedEvent(String gateId) {
        this.GateId = gateId;
    }
}
