package com.dralatec.highway.events;

/**
 * Posted when the device's network goes away.
 */
public class HighwayNetworkDisconnectedEvent {
}
