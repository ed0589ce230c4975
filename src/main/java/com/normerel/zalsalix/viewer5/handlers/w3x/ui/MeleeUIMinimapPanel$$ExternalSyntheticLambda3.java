/*
 * One Predicate class that carries two tests, chosen by the byte given to its constructor: kind 0
 * reports whether a CUnit is dead, and any other kind passes a RenderUnit to a
 * MeleeUIControlGroups helper.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.function.Predicate;

public final /* synthetic */ class MeleeUIMinimapPanel$$ExternalSyntheticLambda3 implements Predicate {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MeleeUIMinimapPanel$$ExternalSyntheticLambda3(byte classId) {
        this.$r8$classId = classId;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The tested object must be of the type its kind expects, or the cast throws
        // ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return ((CUnit) obj).isDead();
            default:
                return MeleeUIControlGroups.$r8$lambda$Znq5vXaSSnoL5S98l8UOMbPDYzI((RenderUnit) obj);
        }
    }
}
