package com.dralatec.sync.components;

/**
 * Syncs LevelUp's progress and its model.
 */
public class LevelUpSyncComponent extends AbstractSyncComponent {

    public LevelUpSyncComponent() {
        super("levelup", "dralatec.levelup.model", "dralatec.levelup.progress.");
    }
}
