package com.dralatec.store.events;

/**
 * This event is fired when refreshing the market items finishes.
 */
public class MarketItemsRefreshFinishedEvent {
}
