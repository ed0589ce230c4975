/*
 * Tests units through one of two static CSimulation methods, picked by the byte id. Each method
 * gets the stored simulation and int value along with the unit. Id 0 selects the first method and
 * any other id the second.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.function.Predicate;

public final class CSimulationUnitPredicate implements Predicate<CUnit> {
    public final byte classId;
    public final CSimulation simulation;
    /**
     * Passed unchanged as the third argument to whichever method the id selects.
     */
    public final int value;

    public CSimulationUnitPredicate(CSimulation simulation, int value, byte classId) {
        this.classId = classId;
        this.simulation = simulation;
        this.value = value;
    }

    @Override
    public final boolean test(CUnit unit) {
        byte classId = this.classId;
        int value = this.value;
        CSimulation simulation = this.simulation;
        switch (classId) {
            case 0:
                return CSimulation.$r8$lambda$40aDi6eh6o9WwU2ffGlcfcbzxfw(simulation, unit, value);
            default:
                return CSimulation.$r8$lambda$hecDdV_keTCBcc_qwNeadupy9is(simulation, unit, value);
        }
    }
}
