package com.dralatec.sync.events;

/**
 * Posted when a state sync begins.
 */
public class StateSyncStartedEvent {
}
