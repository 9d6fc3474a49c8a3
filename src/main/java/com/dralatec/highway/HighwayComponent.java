package com.dralatec.highway;

import org.json.JSONObject;

import java.util.List;

/**
 * A part of the SDK that sends its events and meta-data to Highway.
 * DralatecHighway creates the components, starts them and hands them Highway's answers.
 */
public interface HighwayComponent {

    /**
     * Called once DralatecHighway has created the component.
     */
    void onStart();

    /**
     * DralatecHighway calls checkNeeded on every component before any trySendNeededMeta, and asks
     * shouldPreventEvents before each cached event.
     */
    void shutdown();

    /**
     * @return true while the events that wait for the components must not be sent yet.
     */
    boolean shouldPreventEvents();

    /**
     * @param needed the names of the meta-data Highway still needs.
     */
    void checkNeeded(List<String> needed);

    /**
     * Sends the meta-data Highway needs from this component, if there is any.
     *
     * @return true when a meta-data request was issued.
     */
    boolean trySendNeededMeta();

    /**
     * Adds this component's information to every JSON sent to Highway.
     */
    void addExtraInfoToHWJSON(JSONObject extraInfoJSON);
}
