package com.dralatec.sync.components;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;

/**
 * Syncs the Store's state (balances and the rest of its data) and its economy model.
 */
public class StoreSyncComponent extends AbstractSyncComponent {

    public StoreSyncComponent() {
        // The store info under its meta key is the model. StorageManager entries are the state.
        super("store", StoreInfo.DB_KEY_META_STORE_INFO, StorageManager.DB_KEY_PREFIX);
    }
}
