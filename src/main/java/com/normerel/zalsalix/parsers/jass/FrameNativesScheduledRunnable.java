/*
 * Defers running a captured Jass function with its argument list and both scopes until the
 * Runnable is run, with classId choosing which native class's static helper receives them. All
 * four values go in the same order to each of the four targets, so only the selector differs
 * between uses.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;

import java.util.ArrayList;

public final class FrameNativesScheduledRunnable implements Runnable {
    // selects which action runs the captured function
    public final byte classId;
    public final JassFunction function;
    public final ArrayList arguments;
    public final GlobalScope globalScope;
    public final TriggerExecutionScope triggerScope;

    @Override
    public final void run() {
        // Selectors 0 to 2 name their targets; any other byte runs
        // ReforgedMiscNatives.createFrameCleanThis.
        switch (this.classId) {
            case (byte) 0:
                FrameNatives.createDoAfter(this.function, this.arguments, this.globalScope, this.triggerScope);
                return;
            case (byte) 1:
                ReforgedDoodadNatives.createActionSimulationCreateVertexLightningMulti(this.function, this.arguments, this.globalScope, this.triggerScope);
                return;
            case (byte) 2:
                ReforgedEffectNatives.createThirdPersonSpiritAnimationChanged(this.function, this.arguments, this.globalScope, this.triggerScope);
                return;
            default:
                ReforgedMiscNatives.createFrameCleanThis(this.function, this.arguments, this.globalScope, this.triggerScope);
                return;
        }
    }

    /**
     * The argument list is kept by reference, so changes made to it after construction are seen
     * when run executes.
     */
    public FrameNativesScheduledRunnable(JassFunction jassFunction, ArrayList arrayList, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope, byte b) {
        this.classId = (byte) b;
        this.function = jassFunction;
        this.arguments = arrayList;
        this.globalScope = globalScope;
        this.triggerScope = triggerExecutionScope;
    }
}
