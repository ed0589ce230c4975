/*
 * Binds a CampaignNatives instance, a HandleJassType and a CTerrainDeformations to a JassFunction
 * whose call forwards to one of four static CampaignNatives methods, picked by classId. Each
 * target receives the three captured values followed by the interpreter's arguments, globals and
 * trigger scope, and its JassValue result is handed back directly. Because every field is final,
 * one instance always forwards the same type and deformations, so different handle types need
 * different instances.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;

import java.util.List;

public final class CampaignNativesDeformationJassFunction implements JassFunction {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final HandleJassType type;
    public final CTerrainDeformations deformations;
    public final CampaignNatives natives;

    public CampaignNativesDeformationJassFunction(final CampaignNatives natives, final HandleJassType type,
            final CTerrainDeformations deformations, final byte classId) {
        this.classId = classId;
        this.natives = natives;
        this.type = type;
        this.deformations = deformations;
    }

    @Override
    public final JassValue call(final List arguments, final GlobalScope globals,
            final TriggerExecutionScope triggerScope) {
        // Ids 0, 1 and 2 each name one target; any other value, for example 3 or 127, reaches the
        // default branch, so an out-of-range id still calls a method rather than failing.
        switch (classId) {
        case 0:
            return CampaignNatives.$r8$lambda$91NofD4BSwiUyjfEgAcSepepf2g(natives, type, deformations, arguments,
                    globals, triggerScope);
        case 1:
            return CampaignNatives.$r8$lambda$BG_V4kK8VSQa43K2CeEOWEV6alc(natives, type, deformations, arguments,
                    globals, triggerScope);
        case 2:
            return CampaignNatives.$r8$lambda$u8Te_l1A5bd4m2W8Btbtl8poLsI(natives, type, deformations, arguments,
                    globals, triggerScope);
        default:
            return CampaignNatives.$r8$lambda$CoJqkDNx0Z6NPLt2upkYiYFNz04(natives, type, deformations, arguments,
                    globals, triggerScope);
        }
    }
}
