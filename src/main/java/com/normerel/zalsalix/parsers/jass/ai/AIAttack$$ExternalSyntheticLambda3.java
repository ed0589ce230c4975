/*
 * A unit-enumeration callback that searches for the unit nearest the point (x, y). It writes its
 * result into the one-element arrays it was given, so the caller reads them once the enumeration
 * ends. With classId 0 it considers only living enemies of the controller's player that are
 * neutral aggressive and visible to that player; any other classId hands everything to a static
 * method of AIDefense.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;

public final class AIAttack$$ExternalSyntheticLambda3 implements CUnitEnumFunction {
    public final byte classId;
    public final AIController controller;
    /**
     * Slot 0 holds the best distance so far, and only a strictly smaller distance replaces it, so
     * its starting value caps which units can be chosen.
     */
    public final float[] nearestDistance;
    public final CUnit[] nearest;
    public final float x;
    public final float y;

    public AIAttack$$ExternalSyntheticLambda3(AIController controller, float x, float y, float[] nearestDistance, CUnit[] nearest, byte classId) {
        this.classId = classId;
        this.controller = controller;
        this.x = x;
        this.y = y;
        this.nearestDistance = nearestDistance;
        this.nearest = nearest;
    }

    @Override // com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction
    public final boolean call(CUnit unit) {
        // classId selects which enumeration this instance stands for
        switch (this.classId) {
            case 0:
                if (this.controller.isEnemy(unit) && this.controller.simulation.isNeutralAggressive(unit.getPlayerIndex()) && !unit.isDead() && unit.isVisible(this.controller.simulation, this.controller.playerIndex)) {
                    float distance = AIUnits.distance(this.x, this.y, unit.getX(), unit.getY());
                    // Example: with slot 0 at 300, a unit at 250 becomes the nearest, while a
                    // later unit at exactly 300 leaves the earlier choice in place.
                    if (distance < this.nearestDistance[0]) {
                        this.nearestDistance[0] = distance;
                        this.nearest[0] = unit;
                    }
                }
                // False is returned even after a match, so the search weighs every unit in range
                // instead of stopping at the first.
                return false;
            default:
                return AIDefense.$r8$lambda$3BImX_ehLMTVSNm1gVi3UJS0cCM(this.controller, this.x, this.y, this.nearestDistance, this.nearest, unit);
        }
    }
}
