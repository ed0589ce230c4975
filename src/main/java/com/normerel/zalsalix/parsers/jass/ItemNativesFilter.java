/*
 * Bundles a rectangle, a boolean trigger expression, the global and trigger scopes and one extra
 * argument so that a single object can serve as the destructable, item and unit enumeration
 * callback. Each call method casts the stored argument to the type its target expects. It then
 * forwards everything, plus the enumerated element, to a static method on DestructableNatives,
 * ItemNatives or GroupNatives and returns that method's boolean unchanged. All state is final and
 * set once in the constructor, so the same values are passed for every element the instance is
 * called with.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructableEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;

import java.util.List;

public final class ItemNativesFilter implements CDestructableEnumFunction, CItemEnumFunction, CUnitEnumFunction {
    public final Rectangle rectangle;
    public final TriggerBooleanExpression expression;
    public final GlobalScope globalScope;
    public final TriggerExecutionScope triggerScope;
    // a CodeJassValue for destructable and item enumeration, a List for unit enumeration
    public final Object argument;

    /**
     * Stores its inputs as given with no checks; a null obj passes the casts below and is
     * forwarded as null.
     */
    public ItemNativesFilter(Rectangle rectangle, TriggerBooleanExpression expression, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope, Object obj) {
        this.rectangle = rectangle;
        this.expression = expression;
        this.globalScope = globalScope;
        this.triggerScope = triggerExecutionScope;
        this.argument = obj;
    }

    @Override
	public final boolean call(CDestructable cDestructable) {
        // Throws ClassCastException when the instance was built with a List rather than a
        // CodeJassValue.
        CodeJassValue codeJassValue = (CodeJassValue) this.argument;
		return DestructableNatives.$r8$lambda$p8KACbqpAmWryvvjgmmsD8_EE_k(this.rectangle, this.expression, this.globalScope, this.triggerScope, codeJassValue, cDestructable);
    }

	@Override
	public final boolean call(CItem enumItem) {
        CodeJassValue codeJassValue = (CodeJassValue) this.argument;
		return ItemNatives.$r8$lambda$sqjgk_9NbNsXaDY5Uxa1NT9U1Uc(this.rectangle, this.expression, this.globalScope, this.triggerScope, codeJassValue, enumItem);
	}

	@Override
	public final boolean call(CUnit enumUnit) {
        // Raw List cast; throws ClassCastException when the instance was built with a
        // CodeJassValue.
        List list = (List) this.argument;
		return GroupNatives.$r8$lambda$1b6R953kJ07_VtsXB1A9AcRALgc(this.rectangle, this.expression, this.globalScope, this.triggerScope, list, enumUnit);
	}
}
