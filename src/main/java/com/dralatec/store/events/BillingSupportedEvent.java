package com.dralatec.store.events;

/**
 * This event is fired when billing is supported on the device.
 */
public class BillingSupportedEvent {
}
