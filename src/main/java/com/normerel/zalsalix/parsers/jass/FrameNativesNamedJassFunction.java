/*
 * Packs up to three captured objects with a byte selector into a JassFunction, so natives from
 * several classes can defer to a stored function or configuration at call time. The constructor
 * decides what first, second and third hold; call casts them to the types its chosen target
 * expects and forwards the interpreter's argument list and scopes. The order of the captured
 * values differs between targets, so the slots must be filled to match the selector.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

import java.util.List;

public final class FrameNativesNamedJassFunction implements JassFunction {
    // selects which native implementation is called with the captured values
    public final byte classId;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes the selector at 1 and stores the name in third and the function in second, matching
     * the order in which the CommonNatives case casts them back.
     */
    public FrameNativesNamedJassFunction(CommonNatives natives, String name, JassFunction function) {
        this.classId = 1;
        this.first = natives;
        this.third = name;
        this.second = function;
    }

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // A mismatch between the slot contents and the selector surfaces here as a
        // ClassCastException, not when the object is built.
        switch (this.classId) {
            case (byte) 0:
                return FrameNatives.createNamedFunctionThread((FrameNatives) this.first, (JassFunction) this.second, (String) this.third, list, globalScope, triggerExecutionScope);
            case (byte) 1:
                return CommonNatives.createNamedFunctionThread((CommonNatives) this.first, (String) this.third, (JassFunction) this.second, list, globalScope, triggerExecutionScope);
            case (byte) 2:
                return ConfigNatives.createFunctionThread((War3MapConfig) this.first, (HandleJassType) this.second, (HandleIdAllocator) this.third, list, globalScope, triggerExecutionScope);
            case (byte) 3:
                return ReforgedEffectNatives.createNamedFunctionThread((ReforgedEffectNatives) this.first, (JassFunction) this.second, (String) this.third, list, globalScope, triggerExecutionScope);
            default:
                return ReforgedMiscNatives.createNamedFunctionThread((ReforgedMiscNatives) this.first, (JassFunction) this.second, (String) this.third, list, globalScope, triggerExecutionScope);
        }
    }

    public FrameNativesNamedJassFunction(Object obj, Object obj2, Object obj3, byte b) {
        this.classId = (byte) b;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }
}
