package com.dralatec.query.events;

/**
 * An abstract base class for a query friends states event.
 * Should include the current <b>ProviderId</b>.
 */
public abstract class BaseQueryFriendsStatesEvent {

    /**
     * The id of the provider this event relates to.
     */

    public int ProviderId;

    /**
     * Only subclasses construct this; the provider id is stored exactly as given.
     */
    protected BaseQueryFriendsStatesEvent(int providerId) {
        this.ProviderId = providerId;
    }
}
