/*
 * A unit predicate bound to one AI controller, with classId choosing the test. Id 0 is written out
 * here; ids 1 and above pass the controller and the unit to two different static methods of
 * AIDefense.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.function.Predicate;

public final class AIAttack$$ExternalSyntheticLambda4 implements Predicate {
    public final byte classId;
    public final AIController controller;

    public AIAttack$$ExternalSyntheticLambda4(AIController controller, byte classId) {
        this.classId = classId;
        this.controller = controller;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        CUnit unit = (CUnit) obj;
        // classId selects which predicate this instance stands for
        switch (this.classId) {
            case 0:
                // Units that are not ours always pass. Ours pass only at 85% of maximum life or
                // more: with a maximum of 500, a unit passes at 425 and fails at 424.
                return !this.controller.isOurs(unit) || unit.getLife() >= unit.getMaxLife() * 0.85f;
            case 1:
                return AIDefense.$r8$lambda$6j8ZBFIHYbjG_2x0aT6ecnRM8V8(this.controller, unit);
            default:
                return AIDefense.$r8$lambda$a_50172cCBA_LswDtCWEb_yb2mc(this.controller, unit);
        }
    }
}
