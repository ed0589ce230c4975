/*
 * Adapts a call into a static AbilityDataNatives method that also receives an AbilityDataNatives
 * instance and a HandleJassType captured at construction. Those two values go first, ahead of the
 * untouched argument list and scopes, and classId picks among eight targets.
 */
package com.normerel.zalsalix.parsers.jass;

public final class AbilityDataNativesFunction15 implements com.normerel.interpreter.ast.function.JassFunction {
    /**
     * With natives and type fixed per instance, two objects with the same classId but different
     * types call the same method with different context.
     */
    public final AbilityDataNatives natives;
    public final com.normerel.interpreter.ast.value.HandleJassType type;
    public final byte classId;

    public AbilityDataNativesFunction15(AbilityDataNatives natives, final com.normerel.interpreter.ast.value.HandleJassType type, byte classid) {
        super();
        this.classId = classid;
        this.natives = natives;
        this.type = type;
    }

    /**
     * Nothing is checked here; a null natives or type is passed on exactly as stored.
     */
    @Override
    public final com.normerel.interpreter.ast.value.JassValue call(final java.util.List argumentValues, final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final com.normerel.interpreter.ast.scope.TriggerExecutionScope triggerScope) {
        switch (classId) {
            case 0:
                return AbilityDataNatives.$r8$lambda$o8nbIyWznCp1z7t_kfoFQtQ4Cqk(natives, type, argumentValues, globalScope, triggerScope);
            case 1:
                return AbilityDataNatives.$r8$lambda$zNJZ41MG34F6GemUoqop7qVgJHw(natives, type, argumentValues, globalScope, triggerScope);
            case 2:
                return AbilityDataNatives.$r8$lambda$yaJ92ylpx_kN2pw_sBVYQIxYSeA(natives, type, argumentValues, globalScope, triggerScope);
            case 3:
                return AbilityDataNatives.$r8$lambda$0PpxSqtKg_SRrwBhULW955gcC_s(natives, type, argumentValues, globalScope, triggerScope);
            case 4:
                return AbilityDataNatives.$r8$lambda$O6U7I4YtYEdVcSPeW_dl8u6qLiA(natives, type, argumentValues, globalScope, triggerScope);
            case 5:
                return AbilityDataNatives.$r8$lambda$BEtnN9cmikGpRyzjI9R0hLREgKQ(natives, type, argumentValues, globalScope, triggerScope);
            case 6:
                return AbilityDataNatives.$r8$lambda$y_SliIDt1tc2ca9RZA_AMmFA6W0(natives, type, argumentValues, globalScope, triggerScope);
            // Ids other than 0 to 6, which is 249 of the 256 byte values, use this target.
            default:
                return AbilityDataNatives.$r8$lambda$pA8uQq88xuEiMWILWTNwcvqP_Ag(natives, type, argumentValues, globalScope, triggerScope);
        }
    }
}
