/*
 * Forwards an interpreter call to one of eleven static AbilityDataNatives methods, passing a
 * captured AbilityDataNatives instance ahead of the argument list and both scopes. The byte
 * classId chooses the method; both it and the instance are final, so each object always makes the
 * same call with the same context.
 */
package com.normerel.zalsalix.parsers.jass;

public final class AbilityDataNativesFunction40 implements com.normerel.interpreter.ast.function.JassFunction {
    /**
     * Stored as given and passed on every call; this class never reads it, so a null would reach
     * the target unchanged.
     */
    public final AbilityDataNatives natives;
    public final byte classId;

    public AbilityDataNativesFunction40(AbilityDataNatives natives, byte classid) {
        super();
        this.classId = classid;
        this.natives = natives;
    }

    /**
     * Returns the target's JassValue directly and catches nothing the target throws.
     */
    @Override
    public final com.normerel.interpreter.ast.value.JassValue call(final java.util.List argumentValues, final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final com.normerel.interpreter.ast.scope.TriggerExecutionScope triggerScope) {
        switch (classId) {
            case 0:
                return AbilityDataNatives.$r8$lambda$T2GBedwxr9XzE7WTJh0XKj2T4n8(natives, argumentValues, globalScope, triggerScope);
            case 1:
                return AbilityDataNatives.$r8$lambda$h_mW0vHJs2VVsaPEA_HSMmR4s_A(natives, argumentValues, globalScope, triggerScope);
            case 2:
                return AbilityDataNatives.$r8$lambda$HRlK_uGrU_M7u2Fw01TkB2qclSA(natives, argumentValues, globalScope, triggerScope);
            case 3:
                return AbilityDataNatives.$r8$lambda$Mc7_FsUZPAZfPEazEzjyQNrw7cQ(natives, argumentValues, globalScope, triggerScope);
            case 4:
                return AbilityDataNatives.$r8$lambda$odBBoHJhRjCZ4lapynO3KyOrWYU(natives, argumentValues, globalScope, triggerScope);
            case 5:
                return AbilityDataNatives.$r8$lambda$iYQFwqQ9wz0Wgn_cxKHtr69rYHY(natives, argumentValues, globalScope, triggerScope);
            case 6:
                return AbilityDataNatives.$r8$lambda$T_5kqIwS3DfdwQ2B6sNFpyNh7Ew(natives, argumentValues, globalScope, triggerScope);
            case 7:
                return AbilityDataNatives.$r8$lambda$TjgVs41Mj10Omc40JxONEjTBvjc(natives, argumentValues, globalScope, triggerScope);
            case 8:
                return AbilityDataNatives.$r8$lambda$72Fa31gifFTzBsVQpPYpQOQ8i6A(natives, argumentValues, globalScope, triggerScope);
            case 9:
                return AbilityDataNatives.$r8$lambda$AxStwcZHHNl9TEr1iwRep3P2p2M(natives, argumentValues, globalScope, triggerScope);
            // Covers ids other than 0 to 9, which is 246 of the 256 possible byte values.
            default:
                return AbilityDataNatives.$r8$lambda$Gtd4dHQqgeCAPutKKE1RL4r1bnc(natives, argumentValues, globalScope, triggerScope);
        }
    }
}
