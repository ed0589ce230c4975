/*
 * Wraps three static functions behind one Function, picking which by the byte id fixed at
 * construction. The argument is cast to match the chosen function: JassGameEventsWar3 for id 0,
 * War3ID for id 1, and CSimulation for any other id.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.function.Function;

public final class CSimulationMapper implements Function {
    public final byte classId;

    public CSimulationMapper(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Object apply(Object obj) {
        // Any id other than 0 or 1 falls to the SimulationChecksum call. A mismatched argument
        // type throws ClassCastException.
        switch (this.classId) {
            case 0:
                return CSimulation.$r8$lambda$3BAHTgIqMh1FcgIA_bXbqQq_Esc((JassGameEventsWar3) obj);
            case 1:
                return CSimulation.$r8$lambda$jh07eWl8tM1v_tz2DekcUkjVkv4((War3ID) obj);
            default:
                return SimulationChecksum.$r8$lambda$Cfd_KM6AQpVDmXtr6kkeyEjru9E((CSimulation) obj);
        }
    }
}
