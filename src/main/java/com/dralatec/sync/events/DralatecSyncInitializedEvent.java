package com.dralatec.sync.events;

/**
 * Posted once DralatecSync has set up its components and started listening.
 */
public class DralatecSyncInitializedEvent {
}
