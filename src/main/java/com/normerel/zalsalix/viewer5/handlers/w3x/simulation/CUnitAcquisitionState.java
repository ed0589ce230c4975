package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.Set;

/**
 * Per-unit state for creep casting, idle acquisition scans and natural sleep.
 */
final class CUnitAcquisitionState {
    // Creep casting.
    int creepCastOpeningTick = Integer.MIN_VALUE;
    int creepCastBeatOrigin = Integer.MIN_VALUE;
    boolean creepCastAfterWhirl;
    boolean creepCastOpened;
    boolean creepCastFighting;
    int nextCreepCastTick;
    int creepCastThinks;

    // Idle acquisition and autocast scan cadence.
    int nextIdleAcquireScanTick;
    int nextIdleAutocastScanTick;
    int firstIdleAcquireScanTick;
    /**
     * -2^30 lies far in the past, yet tick minus it cannot overflow while the tick stays below
     * 2^30.
     */
    int lastWakeTick = -1073741824;
    // Natural sleep, which a unit that may sleep (a script says so) falls into at night.
    boolean canSleep;
    StateModBuff naturalSleep;
    SimulationRenderComponentModel naturalSleepEffect;
    Set<Integer> creepCastOnce;

    public CUnitAcquisitionState() {
    }
}
