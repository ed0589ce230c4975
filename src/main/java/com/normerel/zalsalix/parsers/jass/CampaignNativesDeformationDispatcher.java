/*
 * Adapts a CampaignNatives instance and a CTerrainDeformations into a JassFunction, so the
 * interpreter's call(arguments, globals, triggerScope) reaches one of two static CampaignNatives
 * methods, chosen by classId. The captured pair is passed first, followed by the call's own
 * arguments unchanged, and the JassValue the target returns is returned as is.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;

import java.util.List;

public final class CampaignNativesDeformationDispatcher implements JassFunction {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final CTerrainDeformations deformations;
    public final CampaignNatives natives;

    public CampaignNativesDeformationDispatcher(final CampaignNatives natives,
            final CTerrainDeformations deformations, final byte classId) {
        this.classId = classId;
        this.natives = natives;
        this.deformations = deformations;
    }

    @Override
    public final JassValue call(final List arguments, final GlobalScope globals,
            final TriggerExecutionScope triggerScope) {
        // Only id 0 selects the first target; any other byte, such as 1 or -1, selects the default
        // one.
        switch (classId) {
        case 0:
            return CampaignNatives.$r8$lambda$WzemGbeyUk9V0gkecdPeFmmI49c(natives, deformations, arguments, globals,
                    triggerScope);
        default:
            return CampaignNatives.$r8$lambda$egbPV0mxfDbCz3OUNVTO466_M4Y(natives, deformations, arguments, globals,
                    triggerScope);
        }
    }
}
