package com.dralatec.sync.components;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the game's data that DralatecSync keeps in sync with the server: its meta-data
 * (models) and its state.
 */
public interface ISyncComponent {

    /**
     * The outcome of applying data from the server to a component.
     */
    public enum ProcessResult {
        /**
         * FINISHED_NOT_UPDATED also covers data that holds nothing for the component. Only FAILED
         * means the data couldn't be applied.
         */
        FAILED, FINISHED_UPDATED, FINISHED_NOT_UPDATED
    }

    /**
     * Prepares the component and, once it is ready, reports it through
     * DralatecSync.checkComponentsReady (once).
     */
    public void initialize();

    public void shutdown();

    /**
     * @return The name under which the component's meta-data and state are kept.
     */
    public String getComponentName();

    /**
     * Whether the component may take part in a meta-data sync now.
     */
    public boolean isReadyToMetaDataSync();

    /**
     * @return Whether the server's meta-data answer holds data for this component.
     */
    public boolean hasMetaDataToSync(JSONObject serverData);

    /**
     * Adds the component's local meta-data to the meta-data sync request.
     */
    public void addMetaDataSyncInfo(JSONObject postData) throws JSONException;

    /**
     * Stores the component's meta-data from the server's answer, if it holds any.
     */
    public ProcessResult tryProcessMetaData(JSONObject serverData);

    public void onPostMetaDataSync();

    /**
     * Adds the component's local state to the given state.
     */
    public void applyStateToJSON(JSONObject state);

    /**
     * Adds the component's local state to result if the server listed it as needed.
     */
    public void tryApplyNeededToJSON(JSONArray needed, JSONObject result);

    /**
     * Whether needed lists this component as "sync." followed by its name. A null list needs
     * nothing.
     */
    public boolean isComponentNeeded(JSONArray needed);

    /**
     * Replaces the component's local state with its part of the given state.
     */
    public ProcessResult tryResetState(JSONObject state);

    public void clearState();
}
