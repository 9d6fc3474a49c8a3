package com.dralatec.store.events;

/**
 * This event is fired when restoring the market transactions starts.
 */
public class RestoreTransactionsStartedEvent {
}
