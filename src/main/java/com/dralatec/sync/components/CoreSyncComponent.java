package com.dralatec.sync.components;

import com.dralatec.data.RewardStorage;

/**
 * Syncs the core's state: the rewards given.
 */
public class CoreSyncComponent extends AbstractSyncComponent {

    public CoreSyncComponent() {
        // No model key, so the core syncs its state only and never meta-data.
        super("core", null, RewardStorage.DB_REWARD_KEY_PREFIX);
    }
}
