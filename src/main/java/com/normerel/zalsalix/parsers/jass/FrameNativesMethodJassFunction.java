/*
 * Binds a FrameNatives instance to a byte selector and exposes the pair as a JassFunction, so
 * natives that need that instance can be registered with the interpreter. When called, the switch
 * chooses one static FrameNatives method and passes it the captured instance first, then the
 * argument list and the two scopes unchanged, returning its result. Both fields are final, so a
 * given object always reaches the same target with the same FrameNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Differs from FrameNativesJassFunction only in carrying the natives reference, which every case
 * here passes as the first argument.
 */
public final class FrameNativesMethodJassFunction implements JassFunction {
    // selects which frame native is called for the captured natives
    public final byte classId;
    public final FrameNatives natives;

    /**
     * Neither argument is checked; a null natives is passed straight through to whichever target
     * the selector picks.
     */
    public FrameNativesMethodJassFunction(FrameNatives natives, byte b) {
        this.classId = b;
        this.natives = natives;
    }

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // Cases 0 through 28 map to distinct FrameNatives methods; any other byte, for instance 29
        // or -1, reaches createGetUnitFoodMakeThread through the default branch.
        switch (this.classId) {
            case (byte) 0:
                return FrameNatives.createWarning(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 1:
                return FrameNatives.createFrameGetByParentRecursiveThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 2:
                return FrameNatives.createSetEnvironmentThread(this.natives, list, globalScope, triggerExecutionScope);
            // Selector 3 calls createFadeFilterStartThread58 and selector 28 calls
            // createFadeFilterStartThread47, two separate methods told apart only by their numeric
            // suffix.
            case (byte) 3:
                return FrameNatives.createFadeFilterStartThread58(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 4:
                return FrameNatives.createBlzImportImpactSoundThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 5:
                return FrameNatives.createBlzImportEffectEventThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 6:
                // Selector 6, for example, routes a call to createFrameSetScriptThread(natives,
                // list, globalScope, triggerScope) and returns its JassValue as this call's
                // result.
                return FrameNatives.createFrameSetScriptThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 7:
                return FrameNatives.createFrameClickThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 8:
                return FrameNatives.createFrameSetVisibleThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 9:
                // Selectors 9 and 24 likewise reach two different methods,
                // createFrameSetPointThread5 and createFrameSetPointThread4.
                return FrameNatives.createFrameSetPointThread5(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 10:
                return FrameNatives.createLoadThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 11:
                return FrameNatives.createExecThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 12:
                return FrameNatives.createSetMapThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 13:
                return FrameNatives.createLoadTOCThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 14:
                return FrameNatives.createGetEnvironmentThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 15:
                return FrameNatives.createSetFontThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 16:
                return FrameNatives.createFrameSetFontThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 17:
                return FrameNatives.createIsFogEnabledThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 18:
                return FrameNatives.createFadeFilterEnableThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 19:
                return FrameNatives.createFrameGetHeightThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 20:
                return FrameNatives.createEnableWarningListenerThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 21:
                return FrameNatives.createFrameFocusThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 22:
                return FrameNatives.createTriggerSetEventIdThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 23:
                return FrameNatives.createFrameEnableThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 24:
                return FrameNatives.createFrameSetPointThread4(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 25:
                return FrameNatives.createExecuteScriptThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 26:
                return FrameNatives.createFadeFilterGetDurationThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 27:
                return FrameNatives.createConfirmCampaignWarningFrameThread(this.natives, list, globalScope, triggerExecutionScope);
            case (byte) 28:
                return FrameNatives.createFadeFilterStartThread47(this.natives, list, globalScope, triggerExecutionScope);
            default:
                return FrameNatives.createGetUnitFoodMakeThread(this.natives, list, globalScope, triggerExecutionScope);
        }
    }
}
