package com.dralatec.sync.components;

/**
 * Syncs the Store's state (balances and the rest of its data) and its economy model.
 */
public class StoreSyncComponent extends AbstractSyncComponent {

    public StoreSyncComponent() {
        super("store", "meta.storeinfo", "dralatec.store.");
    }
}
