package com.dralatec.query.events;

/**
 * Extends the `BaseQueryFriendsStatesEvent` class.
 * This event describes the beginning of that `BaseQueryFriendsStatesEvent`.
 */
public class QueryFriendsStatesStartedEvent extends BaseQueryFriendsStatesEvent {

    /**
     * Carries only the provider id, since no query result exists yet.
     */
    public QueryFriendsStatesStartedEvent(int providerId) {
        super(providerId);
    }
}
