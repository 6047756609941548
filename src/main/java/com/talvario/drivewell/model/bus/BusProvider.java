/*
 * Keeps one ThreadedBus for the whole process and hands it out typed as an Otto Bus.
 */
package com.talvario.drivewell.model.bus;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final ThreadedBus BUS = new ThreadedBus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
