/*
 * Ties the "levelup" sync component to LevelUp's model key and ProgressStorage's prefix;
 * AbstractSyncComponent does all the syncing.
 */
package com.dralatec.sync.components;

import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.ProgressStorage;

/**
 * Syncs LevelUp's progress and its model.
 */
public class LevelUpSyncComponent extends AbstractSyncComponent {

    public LevelUpSyncComponent() {
        super("levelup", LevelUp.DB_KEY_MODEL, ProgressStorage.DB_KEY_PREFIX);
    }
}
