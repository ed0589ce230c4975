/*
 * Routes an interpreter call to one of thirty static methods on AbilityDataNatives, chosen by a
 * byte fixed when the object is built, so one class can stand for many distinct functions. Each
 * instance is made with a classId, and every later call hands the argument list and both scopes,
 * untouched, to the method that classId selects and returns whatever that method returns. The
 * classId is the only state this class keeps; it is final, so an instance always reaches the same
 * target.
 */
package com.normerel.zalsalix.parsers.jass;

/**
 * Implementing JassFunction lets the interpreter invoke this object like any other function value,
 * without knowing which AbilityDataNatives method sits behind it.
 */
public final class AbilityDataNativesFunction1 implements com.normerel.interpreter.ast.function.JassFunction {
    /**
     * Selects the call target: values 0 to 28 each pick their own case, and because a Java byte
     * spans -128 to 127, the other 227 values all fall to the default branch.
     */
    public final byte classId;

    /**
     * Stores the selector only; no target is checked or resolved here, so an unmapped id is
     * accepted and behaves as the default case on every call.
     */
    public AbilityDataNativesFunction1(byte classid) {
        super();
        this.classId = classid;
    }

    /**
     * Does no work of its own: it neither reads nor validates argumentValues, globalScope or
     * triggerScope, so a null or short argument list reaches the target method as is, and any
     * exception the target throws passes straight to the caller.
     */
    @Override
    public final com.normerel.interpreter.ast.value.JassValue call(final java.util.List argumentValues, final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final com.normerel.interpreter.ast.scope.TriggerExecutionScope triggerScope) {
        // The byte is widened to int for the switch, and each case returns directly, so exactly
        // one target runs per call and no case falls through; classId 3, for example, runs only
        // the case 3 method.
        switch (classId) {
            case 0:
                return AbilityDataNatives.$r8$lambda$_l1kVr0usQOFyGWUFO5gxU4sVwo(argumentValues, globalScope, triggerScope);
            case 1:
                return AbilityDataNatives.$r8$lambda$8d7i_029lwACdHW_8ql4P3pm3Oc(argumentValues, globalScope, triggerScope);
            case 2:
                return AbilityDataNatives.$r8$lambda$ad_smU6XBXfQ301YHhqV3NlACqo(argumentValues, globalScope, triggerScope);
            case 3:
                return AbilityDataNatives.$r8$lambda$vwudayyE0SH3_333E_Wg7XEhVn4(argumentValues, globalScope, triggerScope);
            case 4:
                return AbilityDataNatives.$r8$lambda$WAr4CLF_yB8B02Shvph6k2L9rZg(argumentValues, globalScope, triggerScope);
            case 5:
                return AbilityDataNatives.$r8$lambda$LLzI8ZlYROK0ZuPDYZW1ZWlFxTY(argumentValues, globalScope, triggerScope);
            case 6:
                return AbilityDataNatives.$r8$lambda$mFogi_H6yztGXCAuhA6kmo4MtY0(argumentValues, globalScope, triggerScope);
            case 7:
                return AbilityDataNatives.$r8$lambda$N9dXVGUx2Ul3LdIqyYvF3pzLbps(argumentValues, globalScope, triggerScope);
            case 8:
                return AbilityDataNatives.$r8$lambda$DRr8giXGnXRPHSFX_GFvAkrNb1k(argumentValues, globalScope, triggerScope);
            case 9:
                return AbilityDataNatives.$r8$lambda$YmkCU9QqoBh7G_XuqL9ObR2Of4E(argumentValues, globalScope, triggerScope);
            case 10:
                return AbilityDataNatives.$r8$lambda$JH9ybrTFN0SKykiORx0HH0gTyg8(argumentValues, globalScope, triggerScope);
            case 11:
                return AbilityDataNatives.$r8$lambda$_JjV9JmDmOnRxclDMDZaiLkDQ6g(argumentValues, globalScope, triggerScope);
            case 12:
                return AbilityDataNatives.$r8$lambda$RCecaCvQYjPIgrLYsxC87zxUnPU(argumentValues, globalScope, triggerScope);
            case 13:
                return AbilityDataNatives.$r8$lambda$0J9SOwqU6qPlZIloO17ksFpc_44(argumentValues, globalScope, triggerScope);
            case 14:
                return AbilityDataNatives.$r8$lambda$L4v_wa2Psa8IC6QWY3KeBJAkKE0(argumentValues, globalScope, triggerScope);
            case 15:
                return AbilityDataNatives.$r8$lambda$BCjjZdl151IhybJWVjfJnVDz_jw(argumentValues, globalScope, triggerScope);
            case 16:
                return AbilityDataNatives.$r8$lambda$dQK87aWFq_aDSw7wjSlAEYlkAsU(argumentValues, globalScope, triggerScope);
            case 17:
                return AbilityDataNatives.$r8$lambda$4kN8oEqpRdP86gl08B6dIUY_7Bc(argumentValues, globalScope, triggerScope);
            case 18:
                return AbilityDataNatives.$r8$lambda$ydc9FowG4V8y6BTVMkK2y9JbofE(argumentValues, globalScope, triggerScope);
            case 19:
                return AbilityDataNatives.$r8$lambda$JWJnFK_pN5igchQHYB8Etz9CWvE(argumentValues, globalScope, triggerScope);
            case 20:
                return AbilityDataNatives.$r8$lambda$_gWufxS5hwLgfAaaf9ac5DtsNmA(argumentValues, globalScope, triggerScope);
            case 21:
                return AbilityDataNatives.$r8$lambda$ZAkJsJXZi_A8Su4Uj__cKPHKgd8(argumentValues, globalScope, triggerScope);
            case 22:
                return AbilityDataNatives.$r8$lambda$8BTjrZ53UuJlQvbWknMMLOz8ZZw(argumentValues, globalScope, triggerScope);
            case 23:
                return AbilityDataNatives.$r8$lambda$osU40SmCwItI7r0ZDyVOJ2rkbkE(argumentValues, globalScope, triggerScope);
            case 24:
                return AbilityDataNatives.$r8$lambda$TdshU2HTjbjh_WvXPnEk8JKhNCQ(argumentValues, globalScope, triggerScope);
            case 25:
                return AbilityDataNatives.$r8$lambda$eHxAywPw8qc9cCjNF9ySRI8pp0M(argumentValues, globalScope, triggerScope);
            case 26:
                return AbilityDataNatives.$r8$lambda$SDD_xkppRUqt5kbZAphIzkglLOw(argumentValues, globalScope, triggerScope);
            case 27:
                return AbilityDataNatives.$r8$lambda$duDBvqf8mamXap8dG__O6pMGvZg(argumentValues, globalScope, triggerScope);
            case 28:
                return AbilityDataNatives.$r8$lambda$s0SNdtxXc5Ke6AHZmIq1QwizTFE(argumentValues, globalScope, triggerScope);
            // Catches every id not listed above, such as 29 or -1, so every classId maps to some
            // target.
            default:
                return AbilityDataNatives.$r8$lambda$KL3G_8zA7vGx2eye3auT70c_xOk(argumentValues, globalScope, triggerScope);
        }
    }
}
