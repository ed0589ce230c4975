/*
 * Wraps a script function as a trigger condition or filter. evaluate runs the function in the
 * scopes passed to that call and turns the returned value into a Java boolean through the boolean
 * visitor. The scope given at construction is only held and handed back by getScope, so evaluation
 * always runs in the scope it is called with.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;

/**
 * A script's condition or filter made from a function ("Condition(function Foo)"): it runs the
 * function to its end and takes its boolean result. The scope keeps one per function, under the
 * function's bool expression key.
 */
public class BoolExprCondition implements TriggerBooleanExpression {
	private final GlobalScope scope;
	private final CodeJassValue function;

	public BoolExprCondition(final GlobalScope scope, final CodeJassValue function) {
		this.scope = scope;
		this.function = function;
	}

	/**
	 * The function is run anew on every call, and nothing is cached between evaluations.
	 */
	@Override
	public boolean evaluate(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// A function that returns nothing counts as false.
		return this.function
				.callAndExecuteCapturingReturnValue(globalScope, triggerScope, "boolean", BooleanJassValue.FALSE)
				.visit(BooleanJassValueVisitor.getInstance());
	}

	/** The scope whose functions this condition runs. */
	public GlobalScope getScope() {
		return this.scope;
	}

	public CodeJassValue getFunction() {
		return this.function;
	}
}
