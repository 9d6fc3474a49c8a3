package com.dralatec.query.events;

import com.dralatec.query.FriendState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends the `BaseQueryFriendsStatesEvent` class.
 * This event describes the success of that `BaseQueryFriendsStatesEvent`.
 */
public class QueryFriendsStatesFinishedEvent extends BaseQueryFriendsStatesEvent {

    /**
     * Contains a list of `FriendState`s (the result of the query).
     */
    public List<FriendState> FriendsStates = new ArrayList<FriendState>();

    public QueryFriendsStatesFinishedEvent(int providerId, Collection<FriendState> friendsStates) {
        super(providerId);

        // Copies the given states into this event's own list, so later changes to the caller's
        // collection don't show here; a null collection throws.
        this.FriendsStates.addAll(friendsStates);
    }
}
