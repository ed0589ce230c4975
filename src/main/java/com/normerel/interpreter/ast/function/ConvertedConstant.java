/*
 * Java object inside a handle made for a number by a Convert native. When made through
 * JassNativeManager it also keeps the native's name, the manager and the scope, so resolve can
 * later call the body registered under that name and cache its result.
 */
package com.normerel.interpreter.ast.function;

import java.util.List;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;

/**
 * The object of a handle made by a Convert native from a number, such as ConvertRace(1). A
 * constant that a Convert native made before the game registered its body (common.j makes its
 * constants while it is read) stands for what that body gives for the number, once there is one.
 */
public final class ConvertedConstant {
	private final int value;
	/** The Convert native that made the constant, with the natives and scope to call it in; or null. */
	private final String nativeName;
	private final JassNativeManager natives;
	private final GlobalScope globalScope;
	/**
	 * Cache of the body's result; null until a call gives a non-null object, so resolve keeps
	 * trying until then.
	 */
	private Object resolved;

	public ConvertedConstant(final int value) {
		this(value, null, null, null);
	}

	public ConvertedConstant(final int value, final String nativeName, final JassNativeManager natives,
			final GlobalScope globalScope) {
		this.value = value;
		this.nativeName = nativeName;
		this.natives = natives;
		this.globalScope = globalScope;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * The object that the body registered under the Convert native's name gives for the number;
	 * this constant while no body is registered.
	 */
	public Object resolve() {
		// A constant made without a native name never resolves and always gives itself.
		if ((this.resolved == null) && (this.nativeName != null)) {
			final JassFunction body = this.natives.getUndeclaredNative(this.nativeName);
			if (body != null) {
				// The body gets a one-element list holding the number and the empty trigger scope;
				// its result becomes a plain Java object through ObjectJassValueVisitor.
				this.resolved = body.call(List.of(IntegerJassValue.of(this.value)), this.globalScope,
						TriggerExecutionScope.EMPTY).visit(ObjectJassValueVisitor.getInstance());
			}
		}
		return this.resolved == null ? this : this.resolved;
	}

	@Override
	public String toString() {
		// Prints only the number, resolved or not.
		return Integer.toString(this.value);
	}
}
