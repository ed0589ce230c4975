/*
 * An IntSupplier that reads one int from target, chosen by classId: the simulation's game turn
 * tick for 0, the player's id for 1, and the AllyColorFilter state for any other id.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.function.IntSupplier;

public final class MeleeUIIntSupplier implements IntSupplier {
    public final byte classId;
    public final Object target;

    public MeleeUIIntSupplier(Object target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final int getAsInt() {
        switch (this.classId) {
            case 0: return ((CSimulation) this.target).getGameTurnTick();
            case 1: return ((CPlayer) this.target).getId();
            // The target must have the type its id expects, or the cast fails.
            default: return ((AllyColorFilter) this.target).getState();
        }
    }
}
