/*
 * Maps a single interpreter-facing function object onto one of thirty static methods of
 * AbilityDataNatives, selected by a byte set once in the constructor. When the interpreter invokes
 * call, the list of argument values and the global and trigger scopes are forwarded as received,
 * and the selected method's JassValue is returned directly. Beyond that final byte this class
 * holds no state, so repeated calls on one instance always reach the same method.
 */
package com.normerel.zalsalix.parsers.jass;

/**
 * One class covers a whole group of natives; an instance per classId can be registered wherever a
 * JassFunction is expected.
 */
public final class AbilityDataNativesFunction3 implements com.normerel.interpreter.ast.function.JassFunction {
    /**
     * Read on each call: ids 0 to 28 name a case, and all other 227 byte values use the default.
     */
    public final byte classId;

    /**
     * No validation: any byte is stored, and an unmapped one shows up only as the default route
     * when call runs.
     */
    public AbilityDataNativesFunction3(byte classid) {
        super();
        this.classId = classid;
    }

    /**
     * Argument counts, types and null handling are left to the target method, since nothing here
     * reads argumentValues; exceptions from the target are not caught.
     */
    @Override
    public final com.normerel.interpreter.ast.value.JassValue call(final java.util.List argumentValues, final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final com.normerel.interpreter.ast.scope.TriggerExecutionScope triggerScope) {
        // Each branch returns, so one call runs one target; classId 12, for example, invokes only
        // the case 12 method.
        switch (classId) {
            case 0:
                return AbilityDataNatives.$r8$lambda$fssqBepTGDsW2Ym3gL4npMqwRFE(argumentValues, globalScope, triggerScope);
            case 1:
                return AbilityDataNatives.$r8$lambda$_4y08_xLlTnQ6XNFQnRHMWEKSPQ(argumentValues, globalScope, triggerScope);
            case 2:
                return AbilityDataNatives.$r8$lambda$v4MVbRdAk1IEYZbjgvX5tWEZ2_I(argumentValues, globalScope, triggerScope);
            case 3:
                return AbilityDataNatives.$r8$lambda$qla6gahx8jBIndwLJW_CRAA7IEA(argumentValues, globalScope, triggerScope);
            case 4:
                return AbilityDataNatives.$r8$lambda$yXfxy5srW7kI_avvF_P20tsvAEY(argumentValues, globalScope, triggerScope);
            case 5:
                return AbilityDataNatives.$r8$lambda$naFdZYrzi3bELaRBkq7fNrw_D2k(argumentValues, globalScope, triggerScope);
            case 6:
                return AbilityDataNatives.$r8$lambda$PTQQPBJd9KH6FLdJ5TUTGV0WeVc(argumentValues, globalScope, triggerScope);
            case 7:
                return AbilityDataNatives.$r8$lambda$2tTlxsA4ROX_v2QXF6_w_zN2mG4(argumentValues, globalScope, triggerScope);
            case 8:
                return AbilityDataNatives.$r8$lambda$AvJsB8PgC1B7FYFTLush7Pk7_Gw(argumentValues, globalScope, triggerScope);
            case 9:
                return AbilityDataNatives.$r8$lambda$j4vAX5o0tH3gVVMMJJnxddOyR64(argumentValues, globalScope, triggerScope);
            case 10:
                return AbilityDataNatives.$r8$lambda$JYlfH1WL5uTxiTqu_augNVKbn_E(argumentValues, globalScope, triggerScope);
            case 11:
                return AbilityDataNatives.$r8$lambda$9ZyGKeX4HDJ32eV_8BdiOjhYEfw(argumentValues, globalScope, triggerScope);
            case 12:
                return AbilityDataNatives.$r8$lambda$I6UFoF2gCT04RRmjXJkCYiRDyX8(argumentValues, globalScope, triggerScope);
            case 13:
                return AbilityDataNatives.$r8$lambda$ai3Qm5PJ9Bof0LTzOUNPRRJf_nI(argumentValues, globalScope, triggerScope);
            case 14:
                return AbilityDataNatives.$r8$lambda$43hkfE4Mm_fpX5alh_ei7rkIG94(argumentValues, globalScope, triggerScope);
            case 15:
                return AbilityDataNatives.$r8$lambda$Ku1shyDLr5cToMaL1ElbURAFk4I(argumentValues, globalScope, triggerScope);
            case 16:
                return AbilityDataNatives.$r8$lambda$DxMx7iAuvokyrFXUn7Dim78C6w8(argumentValues, globalScope, triggerScope);
            case 17:
                return AbilityDataNatives.$r8$lambda$kukqCbrhX2Dg_zNhMgTFFSOxODI(argumentValues, globalScope, triggerScope);
            case 18:
                return AbilityDataNatives.$r8$lambda$ugo5QnY8Wl7c02BbTWrsH7EdC3g(argumentValues, globalScope, triggerScope);
            case 19:
                return AbilityDataNatives.$r8$lambda$6724hdlmYR2Lkw1Xs8HpTrgSxxM(argumentValues, globalScope, triggerScope);
            case 20:
                return AbilityDataNatives.$r8$lambda$FKhKlCyO2H3wzjTFJjdPZNJJLn4(argumentValues, globalScope, triggerScope);
            case 21:
                return AbilityDataNatives.$r8$lambda$GMLFV76J6ZjvVy2J4YvBs1HNxC4(argumentValues, globalScope, triggerScope);
            case 22:
                return AbilityDataNatives.$r8$lambda$0Y20VqjWuWiQUAKzv7FZI729_pM(argumentValues, globalScope, triggerScope);
            case 23:
                return AbilityDataNatives.$r8$lambda$ndvmURKAWUnttcr_Pow5jI5t8mM(argumentValues, globalScope, triggerScope);
            case 24:
                return AbilityDataNatives.$r8$lambda$vXG7Ojq16wQ_D2lbdbUwXe6A_Fw(argumentValues, globalScope, triggerScope);
            case 25:
                return AbilityDataNatives.$r8$lambda$IPj2qasG04A1V4wP7YH92rOKBeg(argumentValues, globalScope, triggerScope);
            case 26:
                return AbilityDataNatives.$r8$lambda$6JtYE2qQGT3EuNWN6tQfbh0H8y8(argumentValues, globalScope, triggerScope);
            case 27:
                return AbilityDataNatives.$r8$lambda$PCt18gZOFQwzQe5vX9HMFk_1zfs(argumentValues, globalScope, triggerScope);
            case 28:
                return AbilityDataNatives.$r8$lambda$qbXfw4GqC6zv4z5P8XIw59Fuec4(argumentValues, globalScope, triggerScope);
            // Reached by any id outside 0 to 28, such as 29 or -5.
            default:
                return AbilityDataNatives.$r8$lambda$6oP4YGq_EkHRrgT20DPfoSsQWK4(argumentValues, globalScope, triggerScope);
        }
    }
}
