package com.dralatec.sync.components;

/**
 * Syncs the core's state: the rewards given.
 */
public class CoreSyncComponent extends AbstractSyncComponent {

    public CoreSyncComponent() {
        super("core", null, "dralatec.reward.");
    }
}
