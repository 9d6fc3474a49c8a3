package com.dralatec.store.events;

/**
 * This event is fired when the Store has been initialized.
 */
public class DralatecStoreInitializedEvent {
}
