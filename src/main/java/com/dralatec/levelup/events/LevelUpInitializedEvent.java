package com.dralatec.levelup.events;

/**
 * This event is fired when LevelUp has been initialized with its model.
 */
public class LevelUpInitializedEvent {
}
