/*
 * Routes a JassFunction call to one of thirty static helpers on TriggerNatives, chosen by a byte
 * fixed at construction. Unlike dispatchers that also hold a TriggerNatives instance, this one
 * stores only a HandleJassType. Each helper receives just that type, the argument list and the
 * global and trigger scopes. The helper's JassValue is returned as is. Because both fields are
 * final, an instance always forwards to the same helper.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Its constructor needs no TriggerNatives instance, so it can be created without one.
 */
public final class TriggerNativesDispatcher15 implements JassFunction {
    /**
     * Bytes 0 to 28 select their own helper; all others, negative values included, go to the
     * default.
     */
    public final byte classId;
    /**
     * Handle type given as the first argument to every helper; stored without a null check.
     */
    public final HandleJassType type;

    /**
     * Stores both values without validation; a selector outside 0 to 28 is accepted here and only
     * shows its effect when call falls through to the default helper.
     */
    public TriggerNativesDispatcher15(HandleJassType handleJassType, byte b) {
        this.classId = b;
        this.type = handleJassType;
    }

    /**
     * Performs no checks of its own: argument count, element types and scope use are left to the
     * selected helper, and any exception it throws passes straight to the caller.
     */
    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // Every case forwards type, list, globalScope and triggerExecutionScope in that order;
        // only the target helper changes.
        switch (this.classId) {
            // Example: an instance built with byte 0 calls this helper each time it is invoked.
            case (byte) 0:
                return TriggerNatives.$r8$lambda$yoOtV_5e_5ulk_2LU33K7PBMPlc(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 1:
                return TriggerNatives.$r8$lambda$QDesJBcZYw6yPvCFFQSEBoXnEh0(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 2:
                return TriggerNatives.$r8$lambda$u4BsfVOjhIzDaH8dNzCDda_LnNw(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 3:
                return TriggerNatives.$r8$lambda$QNLuXclU7eblC_OO4PmiL4Zx9f4(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 4:
                return TriggerNatives.$r8$lambda$KqBZbf1GETeHR6IvXujiSXB9Dq8(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 5:
                return TriggerNatives.$r8$lambda$2HMlW4k5UI2MKQF24C6cgIfylFo(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 6:
                return TriggerNatives.$r8$lambda$eutASh6P3r2B1Fg8RFypkMsDeVU(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 7:
                return TriggerNatives.$r8$lambda$3NbfA8s1m_JW_bti2X9FS9r3uq4(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 8:
                return TriggerNatives.$r8$lambda$4p_eEmmdEziRxFBdO_m_OhnzCCM(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 9:
                return TriggerNatives.$r8$lambda$PiECN9gV4zIlmwdFjrXVzFEBS_Q(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 10:
                return TriggerNatives.$r8$lambda$p4BpuPbSzyaYT_hJOPioLljUrOs(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 11:
                return TriggerNatives.$r8$lambda$ZWLtQc4jR5kZwQZgwHZpO4vfuIc(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 12:
                return TriggerNatives.$r8$lambda$7NBZSheNecM4sIIutL6JAK9a2zQ(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 13:
                return TriggerNatives.$r8$lambda$dF4p9x4Z8CnCQmy5UImRky9TNyo(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 14:
                return TriggerNatives.$r8$lambda$tQP6aIJZehHZX_0ZahmW_UEsdj4(this.type, list, globalScope,
                        triggerExecutionScope);
            // Example: byte 15 lands here, the sixteenth of the thirty targets.
            case (byte) 15:
                return TriggerNatives.$r8$lambda$PaW7YNwrVL_wKjOiEYP4N6i_KXo(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 16:
                return TriggerNatives.$r8$lambda$yAywxSggcZf8wacskbRTJDVVakI(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 17:
                return TriggerNatives.$r8$lambda$K5lGRk_U_PMcG90LfsR8os4Ttvk(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 18:
                return TriggerNatives.$r8$lambda$xISrH0qm99fLpSiYmdDAC9uB0aw(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 19:
                return TriggerNatives.$r8$lambda$iqbXr2b5dkvqCzHzx1Yd9SZpeI8(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 20:
                return TriggerNatives.$r8$lambda$FmxOGpj4LlmrAgMl0NW8flMeKjg(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 21:
                return TriggerNatives.$r8$lambda$DA4ozAu7Mm_MImKi_XZ8wL4PTsY(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 22:
                return TriggerNatives.$r8$lambda$OUHLtq04p4lGMVh7uZeJc41NM78(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 23:
                return TriggerNatives.$r8$lambda$rnOLk32bD8jTkXLMt09MoWDTG_Y(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 24:
                return TriggerNatives.$r8$lambda$Q2QuevQr0t2ymrmj8BW_zRNf70M(this.type, list, globalScope,
                        triggerExecutionScope);
            // The same byte value means different helpers in different dispatcher classes; byte 3
            // here and byte 3 in TriggerNativesDispatcher0 call different methods.
            case (byte) 25:
                return TriggerNatives.$r8$lambda$2zIxRRWfFIdjGRrBOekK5wxgx3w(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 26:
                return TriggerNatives.$r8$lambda$PXSagRBz1w5XdukgJujfbXjEsl0(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 27:
                return TriggerNatives.$r8$lambda$9UHiRgdjctxkNjEIeWnWwXyJvA8(this.type, list, globalScope,
                        triggerExecutionScope);
            case (byte) 28:
                return TriggerNatives.$r8$lambda$f0dQjMFaw_O1tyD11LT6nNAhqdw(this.type, list, globalScope,
                        triggerExecutionScope);
            // Taken for byte 29 and for any value outside 0 to 28, such as -5 or 64; an
            // out-of-range selector therefore runs this helper instead of raising an error.
            default:
                return TriggerNatives.$r8$lambda$lBDI7HfiA5T79IduZOBv5IhGFYo(this.type, list, globalScope,
                        triggerExecutionScope);
        }
    }
}
