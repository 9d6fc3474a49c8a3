package com.dralatec.store.events;

/**
 * This event is fired when the in-app billing service starts.
 */
public class IabServiceStartedEvent {
}
