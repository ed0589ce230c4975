/*
 * Adapts CPlayerSelection.Events to two static CSimulation handlers. The simulation and player are
 * bound at construction, and each fired event passes them to the chosen handler along with the
 * unit and flag.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerSelection;

public final class CSimulationPlayerSelectionEvents implements CPlayerSelection.Events {
    public final byte classId;
    public final CSimulation simulation;
    public final CPlayer player;

    public CSimulationPlayerSelectionEvents(CSimulation simulation, CPlayer player, byte classId) {
        this.classId = classId;
        this.simulation = simulation;
        this.player = player;
    }

    @Override
    public final void fire(CUnit unit, boolean z) {
        byte classId = this.classId;
        CPlayer player = this.player;
        CSimulation simulation = this.simulation;
        // Id 0 picks the first handler and every other id falls to the second. Both receive the
        // same four arguments.
        switch (classId) {
            case 0:
                CSimulation.$r8$lambda$gBiWfT34nx5WyIqJNoas5W2lfZU(unit, simulation, player, z);
                return;
            default:
                CSimulation.$r8$lambda$pETTXuK3oT_sC4QvSGGGe0vqrEk(unit, simulation, player, z);
                return;
        }
    }
}
