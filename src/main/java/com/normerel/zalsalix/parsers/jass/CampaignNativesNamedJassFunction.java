/*
 * Wraps a CampaignNatives instance, a name string and another JassFunction into a new
 * JassFunction. Calling it hands all three, plus the interpreter's arguments, globals and trigger
 * scope, to one of two static CampaignNatives methods chosen by classId. The wrapped function is
 * not called here; whether and how it runs is decided by the target.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CampaignNativesNamedJassFunction implements JassFunction {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final String name;
    public final JassFunction function;
    public final CampaignNatives natives;

    public CampaignNativesNamedJassFunction(final CampaignNatives natives, final String name,
            final JassFunction function, final byte classId) {
        this.classId = classId;
        this.natives = natives;
        this.name = name;
        this.function = function;
    }

    @Override
    public final JassValue call(final List arguments, final GlobalScope globals,
            final TriggerExecutionScope triggerScope) {
        // Id 0 picks the first target; every other value goes to the default.
        switch (classId) {
        case 0:
            return CampaignNatives.$r8$lambda$0LfBWitZXi9_m30Exa_BZzKWAXI(natives, name, function, arguments, globals,
                    triggerScope);
        default:
            return CampaignNatives.$r8$lambda$rImKqBBpJmp_tjHDorWybOZYrME(natives, name, function, arguments, globals,
                    triggerScope);
        }
    }
}
