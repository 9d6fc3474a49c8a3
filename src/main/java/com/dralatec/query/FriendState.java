package com.dralatec.query;

/**
 * The state of one friend, as carried by the query friends states events.
 */
public class FriendState {
}
