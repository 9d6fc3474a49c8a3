package com.dralatec.dlc.events;

import java.util.List;

/**
 * Fired with the result of a packages status check.
 * The lists are null when no package was checked.
 */
public class DLCPackagesStatusUpdateEvent {

    /**
     * Whether any checked package has changes on the server.
     */
    public boolean HasChanges;

    /**
     * IDs of the packages that have changes to download.
     */
    public List<String> PackagesToDownload;

    /**
     * IDs of the packages the server no longer has (their local files were removed).
     */
    public List<String> PackagesToDelete;

    /**
     * The lists are kept as passed, not copied, so a caller changing them later changes this event
     * too. Both may be null.
     */
    public DLCPackagesStatusUpdateEvent(boolean hasChanges, List<String> packagesToDownload, List<String> packagesToDelete) {
        this.HasChanges = hasChanges;
        this.PackagesToDownload = packagesToDownload;
        this.PackagesToDelete = packagesToDelete;
    }
}
