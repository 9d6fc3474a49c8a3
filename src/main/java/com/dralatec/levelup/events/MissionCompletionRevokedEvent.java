package com.dralatec.levelup.events;

/**
 * This event is fired when a mission's completion is revoked.
 */
public class MissionCompletionRevokedEvent {

    /**
     * The id of the mission whose completion was revoked.
     */
    public String MissionId;

    /**
     * After this, MissionStorage.isCompleted reads false for MissionId.
     */
    public MissionCompletionRevokedEvent(String missionId) {
        this.MissionId = missionId;
    }
}
