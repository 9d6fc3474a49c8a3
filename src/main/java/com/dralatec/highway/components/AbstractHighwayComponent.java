/*
 * Gives every Highway component a shared lifecycle and a shared way of sending meta-data and
 * events. onStart registers the component on the event bus and shutdown unregisters it, each at
 * most once per start. Subclasses set mIHaveNeeds in checkNeeded and supply the payload through
 * retrieveComponentMeta. sendEvent first tries to deliver any pending meta-data and then forwards
 * the event. generateConversionStats merges the current state of every registered component into
 * one object and stamps it with a time.
 */
package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.DralatecHighway;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A common abstract class for all highway components.
 * Components listen on the event bus once started and send their
 * events and meta-data to Highway.
 */
public abstract class AbstractHighwayComponent implements HighwayComponent {

    private static final String TAG = "DRALATEC AbstractHighwayComponent";

    /**
     * Set by subclasses in checkNeeded. While true, shouldPreventEvents reports true and each
     * sendEvent first tries to deliver meta-data. Only a successful meta send clears it.
     */
    protected boolean mIHaveNeeds = false;
    /**
     * Lets onStart register only once and shutdown unregister only after a register, so repeated
     * start or stop calls don't touch the bus twice.
     */
    protected boolean mStarted = false;

    @Override
    public boolean shouldPreventEvents() {
        return mIHaveNeeds;
    }

    @Override
    public void checkNeeded(List<String> needed) {

    }

    /**
     * Hook for the meta-data payload. Returning null, as this default does, makes
     * trySendNeededMeta return false with nothing sent.
     */
    protected JSONObject retrieveComponentMeta() {
        return null;
    }

    @Override
    public void addExtraInfoToHWJSON(JSONObject extraInfoJSON) {

    }

    @Override
    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void shutdown() {
        if (mStarted) {
            mStarted = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * Returns true when a send was issued, not when it succeeded. The outcome arrives later
     * through the handler.
     */
    @Override
    public boolean trySendNeededMeta() {
        boolean sentMetaData = false;

        if (mIHaveNeeds) {
            JSONObject metaData = retrieveComponentMeta();
            if (metaData != null) {
                sentMetaData = true;
                DralatecHighway.getInstance().sendMetaData(metaData,
                        new DralatecHighway.ISendMetaResponseHandler() {
                            @Override
                            public void success() {
                                mIHaveNeeds = false;
                            }

                            @Override
                            public void error() {
                                // Retries by running the whole attempt again, including a fresh
                                // retrieveComponentMeta call. If that call returns null, nothing
                                // more is sent.
                                trySendNeededMeta();
                            }
                        });
            }
        }

        return sentMetaData;
    }

    protected void sendEvent(String eventName, JSONObject extraObj) {
        if (mIHaveNeeds) {
            trySendNeededMeta();
        }

        // The event goes out whether or not a meta attempt was made or succeeded.
        DralatecHighway.getInstance().sendEvent(eventName, extraObj, false);
    }

    protected JSONObject getCurrentComponentState() {
        return null;
    }

    /**
     * Each registered component must extend this class, or the cast throws ClassCastException.
     * Keys are copied in list order, so a later component's key replaces an earlier one with the
     * same name; components that return null add nothing.
     */
    protected JSONObject generateConversionStats() {

        JSONObject state = new JSONObject();
        for (HighwayComponent component : DralatecHighway.getInstance()
                .getHighwayComponents()) {

            AbstractHighwayComponent ahwc =
                    (AbstractHighwayComponent) component;
            JSONObject componentState = ahwc.getCurrentComponentState();
            if (componentState != null) {
                Iterator<String> keys = componentState.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        state.put(key, componentState.get(key));
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't get or set state " +
                                "value for key: " + key);
                    }
                }
            }
        }

        try {
            // Added after all component keys, so it replaces any component key named convertedAt.
            // The value is epoch milliseconds.
            state.put("convertedAt", Calendar.getInstance()
                    .getTimeInMillis());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't set convertedAt value.");
        }

        return state;
    }
}
