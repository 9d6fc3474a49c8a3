package com.dralatec.query.events;

/**
 * Extends the `BaseQueryFriendsStatesEvent` class.
 * This event describes a failed state of that `BaseQueryFriendsStatesEvent`.
 */
public class QueryFriendsStatesFailedEvent extends BaseQueryFriendsStatesEvent {

    /**
     * Contains the error message.
     */
    public String ErrorMessage;

    /**
     * The message is stored as passed and may be null; nothing here checks it.
     */
    public QueryFriendsStatesFailedEvent(int providerId, String errorMessage) {
        super(providerId);

        this.ErrorMessage = errorMessage;
    }
}
