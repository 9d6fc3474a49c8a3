package com.dralatec.dlc.events;

/**
 * Fired when the sync of a DLC package starts.
 */
public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {

    /**
     * Carries only the ID of the package whose sync starts.
     */
    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
