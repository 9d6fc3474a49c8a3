package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the DRALATEC SDK. Events are posted from background threads too,
 * so the bus accepts posts from any thread.
 */
public final class BusProvider {

    /**
     * One shared instance. ThreadEnforcer.ANY drops Otto's main-thread check, so handlers run on
     * the poster's thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
