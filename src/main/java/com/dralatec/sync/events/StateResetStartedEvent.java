package com.dralatec.sync.events;

/**
 * Posted when a reset of the server state begins.
 */
public class StateResetStartedEvent {
}
