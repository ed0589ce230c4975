/*
 * Base for ability-builder conditions: each is a boolean callback that can also be written out as
 * a JASS text expression, with helpers that unbox possibly null numbers.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

import com.normerel.zalsalix.parsers.jass.JassTextGeneratorExpr;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.callback.booleancallbacks.ABBooleanCallback;

import java.util.Map;

public abstract class ABCondition extends ABBooleanCallback implements JassTextGeneratorExpr {

    public abstract Boolean callback(CSimulation game, CUnit caster, Map<String, Object> localStore, int castId);

    /**
     * Null becomes 0 instead of throwing a NullPointerException when unboxed; for example,
     * floatValue(null) is 0.0f.
     */
    public static float floatValue(final Float value) {
        return value == null ? 0 : value;
    }
    public static int intValue(final Integer value) {
        return value == null ? 0 : value;
    }
}
