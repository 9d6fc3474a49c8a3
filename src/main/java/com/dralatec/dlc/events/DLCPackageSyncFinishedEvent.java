package com.dralatec.dlc.events;

/**
 * Fired when the sync of a DLC package finished: its files are in place.
 */
public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {

    /**
     * Carries only the package ID; its files are already in place.
     */
    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
