package com.dralatec.sync.events;

/**
 * Posted when a meta-data sync request is about to be sent to the server.
 */
public class MetaDataSyncStartedEvent {
}
