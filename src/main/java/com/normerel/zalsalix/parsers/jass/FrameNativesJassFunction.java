/*
 * Adapts static native implementations to the JassFunction interface, so one class can stand for
 * many natives that take only the argument list and the two scopes. The byte given to the
 * constructor fixes the target for the instance's lifetime. Each call forwards the list, global
 * scope and trigger scope unchanged and returns whatever the target returns. Targets are spread
 * over FrameNatives, CustomMapNatives, DestructableNatives and EffectNatives, and the selector is
 * the only state kept, so one instance can serve any number of calls.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Unlike FrameNativesMethodJassFunction it captures no FrameNatives instance, so only static
 * targets that need nothing beyond the call arguments can be reached through it.
 */
public final class FrameNativesJassFunction implements JassFunction {
    // selects which native implementation is called
    public final byte classId;

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // Cases 0 through 28 each name one target; bytes 29 to 127 and all negative values fall
        // through to createBlzFrameSetValueThread, so an out-of-range selector reaches that native
        // rather than failing.
        switch (this.classId) {
            case (byte) 0:
                return FrameNatives.createFunctionThread(list, globalScope, triggerExecutionScope);
            // Selectors 1 to 11 route to CustomMapNatives, 12 to 17 to DestructableNatives, and 18
            // and 19 to EffectNatives; 0 and everything from 20 on stay in FrameNatives.
            case (byte) 1:
                return CustomMapNatives.createGetRescuableThread10(list, globalScope, triggerExecutionScope);
            case (byte) 2:
                return CustomMapNatives.createGetRescuableThread1(list, globalScope, triggerExecutionScope);
            case (byte) 3:
                return CustomMapNatives.createGetRescuingThread7(list, globalScope, triggerExecutionScope);
            case (byte) 4:
                return CustomMapNatives.createGetRescuingThread4(list, globalScope, triggerExecutionScope);
            case (byte) 5:
                return CustomMapNatives.createIsRescuableThread9(list, globalScope, triggerExecutionScope);
            case (byte) 6:
                return CustomMapNatives.createIsRescuableThread0(list, globalScope, triggerExecutionScope);
            case (byte) 7:
                return CustomMapNatives.createGetBuildTimeThread(list, globalScope, triggerExecutionScope);
            case (byte) 8:
                return CustomMapNatives.createGetBuildTimeStringThread(list, globalScope, triggerExecutionScope);
            case (byte) 9:
                return CustomMapNatives.createGetResearchTimeCountThread(list, globalScope, triggerExecutionScope);
            case (byte) 10:
                return CustomMapNatives.createGetResearchTimeThread(list, globalScope, triggerExecutionScope);
            case (byte) 11:
                return CustomMapNatives.createGetResearchTimeStringThread(list, globalScope, triggerExecutionScope);
            case (byte) 12:
                return DestructableNatives.createSetDestructableInvulnerableThread(list, globalScope, triggerExecutionScope);
            case (byte) 13:
                return DestructableNatives.createIsDestructableInvulnerableThread(list, globalScope, triggerExecutionScope);
            case (byte) 14:
                return DestructableNatives.createGetEnumDestructableThread(list, globalScope, triggerExecutionScope);
            case (byte) 15:
                return DestructableNatives.createRemoveAllDestructablesThread(list, globalScope, triggerExecutionScope);
            case (byte) 16:
                return DestructableNatives.createBlightRectThread(list, globalScope, triggerExecutionScope);
            case (byte) 17:
                return DestructableNatives.createIsPointBlightedThread(list, globalScope, triggerExecutionScope);
            case (byte) 18:
                return EffectNatives.createRemoveLocationThread(list, globalScope, triggerExecutionScope);
            case (byte) 19:
                return EffectNatives.createGetOrderPointThread(list, globalScope, triggerExecutionScope);
            // Arguments are forwarded in the order they arrive, and the target's JassValue goes
            // straight back to the caller with no conversion.
            case (byte) 20:
                return FrameNatives.createToggleFrameThread(list, globalScope, triggerExecutionScope);
            case (byte) 21:
                return FrameNatives.createRefreshFrameThread(list, globalScope, triggerExecutionScope);
            case (byte) 22:
                return FrameNatives.createFrameApplyEventHandlersThread(list, globalScope, triggerExecutionScope);
            case (byte) 23:
                return FrameNatives.createFrameSetCascadeBackdropThread(list, globalScope, triggerExecutionScope);
            case (byte) 24:
                return FrameNatives.createFrameSetCascadeHighlightTextureThread(list, globalScope, triggerExecutionScope);
            case (byte) 25:
                return FrameNatives.createFrameSetCascadeNormalTextureThread(list, globalScope, triggerExecutionScope);
            case (byte) 26:
                return FrameNatives.createFrameSetCascadePushedTextureThread(list, globalScope, triggerExecutionScope);
            case (byte) 27:
                return FrameNatives.createFrameSetCascadeDisabledTextureThread(list, globalScope, triggerExecutionScope);
            case (byte) 28:
                return FrameNatives.createFrameEnumChildrenRecursiveThread(list, globalScope, triggerExecutionScope);
            default:
                return FrameNatives.createBlzFrameSetValueThread(list, globalScope, triggerExecutionScope);
        }
    }

    /**
     * The byte is stored as given; for example new FrameNativesJassFunction((byte) 16) always
     * calls createBlightRectThread, and the list passed to call is handed over as the same
     * reference.
     */
    public FrameNativesJassFunction(byte b) {
        this.classId = b;
    }
}
