package com.dralatec.store.events;

/**
 * This event is fired when refreshing the market items starts.
 */
public class MarketItemsRefreshStartedEvent {
}
