package com.dralatec.sync.events;

/**
 * Posted when the server state was reset and the cleared local state was uploaded.
 */
public class StateResetFinishedEvent {
}
