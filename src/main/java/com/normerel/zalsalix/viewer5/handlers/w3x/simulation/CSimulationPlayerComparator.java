/*
 * Orders CBasePlayer values by handing each comparison to a static CSimulation method, so a sort
 * can take it as a Comparator.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;

import java.util.Comparator;

public final class CSimulationPlayerComparator implements Comparator<CBasePlayer> {
    @Override
    public final int compare(CBasePlayer o1, CBasePlayer o2) {
        return CSimulation.$r8$lambda$WdPn_Rt3AbqivXZ_7yx3VbobZhQ(o1, o2);
    }
}
