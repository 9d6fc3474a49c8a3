package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Posted when the meta-data sync has finished.
 */
public class MetaDataSyncFinishedEvent {

    /**
     * The names of the components whose meta-data the server changed (may be empty).
     */
    public List<String> UpdatedComponents = new ArrayList<String>();

    public MetaDataSyncFinishedEvent(Collection<String> updatedComponents) {
        // Copied into this list, so later changes to the given collection don't show here. A null
        // argument throws.
        this.UpdatedComponents.addAll(updatedComponents);
    }
}
