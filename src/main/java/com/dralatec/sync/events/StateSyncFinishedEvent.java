package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Posted when the state sync has finished.
 */
public class StateSyncFinishedEvent {

    /**
     * The names of the components whose local state was changed by the sync.
     */
    public List<String> UpdatedComponents = new ArrayList<String>();

    /**
     * The names of the components that failed to take the new state.
     */
    public List<String> FailedComponents = new ArrayList<String>();

    /**
     * Both collections are copied at construction, so later changes to the arguments don't show
     * here. A null argument throws.
     */
    public StateSyncFinishedEvent(Collection<String> updatedComponents, Collection<String> failedComponents) {
        this.UpdatedComponents.addAll(updatedComponents);
        this.FailedComponents.addAll(failedComponents);
    }
}
