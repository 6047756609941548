package com.talvario.drivewell.service.types;

/**
 * Struct to hold the most probable user activities
 */
public class MostProbableUserActivityTime {
    /**
     * All totals start at zero; nothing here sets a unit or resets them.
     */
    public long running = 0;
    public long inVehicle = 0;
    public long onFoot = 0;
    public long walking = 0;
    public long tilting = 0;
    public long still = 0;
    public long unknown = 0;
    public long onBicycle = 0;
}
