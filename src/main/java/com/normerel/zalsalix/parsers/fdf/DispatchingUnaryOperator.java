/*
 * Passes the string argument, together with the target fixed at construction, to a static method
 * chosen by classId. Id 0 needs a GameUI target. Any other id needs a
 * Warcraft3MapRuntimeObjectData, and a target of another type throws ClassCastException.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;

import java.util.function.UnaryOperator;

public final class DispatchingUnaryOperator implements UnaryOperator {
    public final byte classId;
    public final Object target;

    public DispatchingUnaryOperator(final Object target, final byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public Object apply(final Object t) {
        switch (this.classId) {
            case 0:
                return GameUI.$r8$lambda$FeVFq1akGxGpmp_LDzjwID5kYfg((GameUI) this.target, (String) t);
            default:
                return AbilityDataUI.$r8$lambda$7W3lmLBQrRO9VNhAuOvwSIuHT3w((Warcraft3MapRuntimeObjectData) this.target, (String) t);
        }
    }
}
