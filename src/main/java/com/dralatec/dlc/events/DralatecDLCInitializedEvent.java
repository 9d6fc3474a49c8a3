package com.dralatec.dlc.events;

/**
 * Fired when DralatecDLC has been initialized.
 */
public class DralatecDLCInitializedEvent {
}
