/*
 * A unit predicate bound to one captain, with classId choosing the test. Ids 0, 1 and 2 accept any
 * unit that is not one of the captain's members, and any other id passes the captain and the unit
 * to a static method of AICaptain.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.function.Predicate;

public final class AIAttack$$ExternalSyntheticLambda0 implements Predicate {
    public final byte classId;
    public final AICaptain captain;

    public AIAttack$$ExternalSyntheticLambda0(AICaptain captain, byte classId) {
        this.classId = classId;
        this.captain = captain;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The cast fails with ClassCastException if the tested object is not a CUnit.
        CUnit unit = (CUnit) obj;
        // classId selects which predicate this instance stands for
        switch (this.classId) {
            case 0:
                return !this.captain.isMember(unit);
            case 1:
                return !this.captain.isMember(unit);
            case 2:
                return !this.captain.isMember(unit);
            default:
                return AICaptain.$r8$lambda$7vQfYsytAqBrRah16BeVVMEb4p0(this.captain, unit);
        }
    }
}
