/*
 * Adapts one of twenty-six static helpers on TriggerNatives to the JassFunction interface, so a
 * single class can stand for many natives. The constructor fixes a selector byte, a TriggerNatives
 * instance and a HandleJassType. Each later call uses the byte to pick a helper and passes it
 * those two stored values, then the argument list and both scopes. The helper's JassValue is
 * returned unchanged. The fields are final, so an instance always routes to the same helper for
 * its whole life.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * One instance per registered native; which native it runs depends only on classId, not on the
 * arguments it receives.
 */
public final class TriggerNativesDispatcher0 implements JassFunction {
    /**
     * Selector for call: 0 to 24 each name their own helper, and every other byte value, negative
     * ones included, reaches the default helper.
     */
    public final byte classId;
    /**
     * Shared TriggerNatives state handed as the first argument to every helper; the constructor
     * does not check it for null.
     */
    public final TriggerNatives natives;
    /**
     * Handle type passed second to every helper, ahead of the call arguments.
     */
    public final HandleJassType type;

    /**
     * Parameter order differs from the field order: the selector byte comes last here.
     */
    public TriggerNativesDispatcher0(TriggerNatives triggerNatives, HandleJassType handleJassType,
            byte b) {
        this.classId = b;
        this.natives = triggerNatives;
        this.type = handleJassType;
    }

    /**
     * No work happens here beyond the switch; any exception thrown by the chosen helper reaches
     * the caller directly.
     */
    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // Each case forwards the arguments in the same order: natives, type, the argument list,
        // then the global and trigger scopes. The list is passed untouched, so argument count and
        // types are for the chosen helper to check.
        switch (this.classId) {
            // Example: an instance built with byte 0 runs this first helper on every call.
            case (byte) 0:
                return TriggerNatives.$r8$lambda$w4Py1FYxonmRhgQMohx3stxEV04(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 1:
                return TriggerNatives.$r8$lambda$5_dwnNi78UBjoITk5cqBqhGVM_8(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 2:
                return TriggerNatives.$r8$lambda$e7FSTJq8ntkKaAmVVZZup_4Mziw(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 3:
                return TriggerNatives.$r8$lambda$3YQMldoTuDlAJ4HSEVrwEhoVucM(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 4:
                return TriggerNatives.$r8$lambda$fm1Jiv8b0ABP8SmIp18mIkXhL0k(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 5:
                return TriggerNatives.$r8$lambda$L5JvwVBDlyvaeC5f_7MFQtYsjs8(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 6:
                return TriggerNatives.$r8$lambda$3wrgeYnvBOekR3A_Dc4yaYrUnws(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 7:
                return TriggerNatives.$r8$lambda$2ec2TM6wdfl_38e53fgdVQ8_gVI(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 8:
                return TriggerNatives.$r8$lambda$f1WE7CAhbj2aU1ko28OZX7NDcys(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 9:
                return TriggerNatives.$r8$lambda$KwAXidG2_320FJeVRnz2HTty8QA(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 10:
                return TriggerNatives.$r8$lambda$V1u_2caYU2oMrf2hHtcjZxOceu4(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 11:
                return TriggerNatives.$r8$lambda$XjwmmoOW6WVmv4cp_NKS68se7MY(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 12:
                return TriggerNatives.$r8$lambda$1QACyQKONvAAqtA74pGJ0MPSyJc(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 13:
                return TriggerNatives.$r8$lambda$j8C9bjozqbYL82csGZQBB8ryUXc(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 14:
                return TriggerNatives.$r8$lambda$sRGWc6AHB6Hynt_UAdV_SpYpb7w(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 15:
                return TriggerNatives.$r8$lambda$AhXK_YQ34t_lr2e8A_LBU6z7BWY(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 16:
                return TriggerNatives.$r8$lambda$kcdR8hw5HImQMtNsAszdVZJwjWs(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 17:
                return TriggerNatives.$r8$lambda$uD6XNQjxkOpogpVBkpBfgcIDd0A(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 18:
                return TriggerNatives.$r8$lambda$jUHIOuqjGL_NCsQYpZVpxgonskw(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 19:
                return TriggerNatives.$r8$lambda$6UibvBrnUORnL046Ytd1uLsHiVg(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 20:
                return TriggerNatives.$r8$lambda$e9GiFevOwjl81FAkdxzqvAxvbF8(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 21:
                return TriggerNatives.$r8$lambda$wwk5lIJEVQHaZKhKSGi6JbTsMBA(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 22:
                return TriggerNatives.$r8$lambda$QY8Dj7KjzdyYQUQPNxvRJKDxg4M(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 23:
                return TriggerNatives.$r8$lambda$NK6eI_3Y_Ooht_LtEzNTC5kMI8E(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 24:
                return TriggerNatives.$r8$lambda$a_BRCyM3VzB8Rf8Vu9MFjg_dqW8(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
            // Reached for byte 25 and also for any byte outside 0 to 24, such as -1 or 100, so a
            // wrong selector runs this helper rather than failing.
            default:
                return TriggerNatives.$r8$lambda$4O7sYlH17HmBGC9YygOQWAlj3kQ(this.natives, this.type, list, globalScope,
                        triggerExecutionScope);
        }
    }
}
