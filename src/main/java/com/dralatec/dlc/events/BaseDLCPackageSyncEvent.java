package com.dralatec.dlc.events;

/**
 * An abstract base class for a DLC package sync event.
 * Includes the <b>PackageId</b> of the package being synced.
 */
public abstract class BaseDLCPackageSyncEvent {

    /**
     * The ID of the package this event relates to.
     */
    public String PackageId;

    /**
     * Subclasses pass the package ID on; it is stored as given, even null.
     */
    protected BaseDLCPackageSyncEvent(String packageId) {
        this.PackageId = packageId;
    }
}
