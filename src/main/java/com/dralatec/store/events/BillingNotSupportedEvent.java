package com.dralatec.store.events;

/**
 * This event is fired when billing is not supported on the device.
 */
public class BillingNotSupportedEvent {
}
