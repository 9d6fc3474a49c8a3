package com.dralatec.levelup.events;

/**
 * This event is fired when a mission is completed.
 */
public class MissionCompletedEvent {

    /**
     * The id of the completed mission.
     */
    public String MissionId;

    /**
     * The event carries only the id; the counts come from MissionStorage.
     */
    public MissionCompletedEvent(String missionId) {
        this.MissionId = missionId;
    }
}
