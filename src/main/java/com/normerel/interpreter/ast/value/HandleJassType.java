/*
 * Types form a single-inheritance chain through superType, which isAssignableFrom walks. Each type
 * owns one null handle and a cache of unknown-enum objects keyed by number, so handles built from
 * the same number compare equal.
 */
package com.normerel.interpreter.ast.value;

import java.util.HashMap;
import java.util.Map;

/**
 * A named handle type, such as unit, with the type it extends (widget for unit); handle itself
 * has none.
 */
public final class HandleJassType implements JassType {
	private final HandleJassType superType;
	private final String name;
	/**
	 * One shared null handle per type, holding a null object.
	 */
	private final HandleJassValue nullValue;
	private final Map<Integer, UnknownEnumHandle> unknownEnums = new HashMap<>();
	private HandleJassTypeConstructor constructorNative;

	public HandleJassType(final HandleJassType superType, final String name) {
		this.superType = superType;
		this.name = name;
		this.nullValue = new HandleJassValue(this, null);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public HandleJassValue getNullValue() {
		return this.nullValue;
	}

	public HandleJassValue create(final Object javaValue) {
		// A new handle on each call; equality goes by the object, not by this wrapper.
		return new HandleJassValue(this, javaValue);
	}

	/**
	 * A handle for an enum number that no constant stands for; the same number gives the same
	 * object.
	 */
	public HandleJassValue getUnknownEnumValue(final int value) {
		return new HandleJassValue(this, this.unknownEnums.computeIfAbsent(value, UnknownEnumHandle::new));
	}

	/**
	 * True when other is this type or extends it.
	 */
	public boolean isAssignableFrom(final HandleJassType other) {
		// Walks from other up to the root: widget.isAssignableFrom(unit) is true,
		// unit.isAssignableFrom(widget) is false, and a null other gives false.
		for (HandleJassType type = other; type != null; type = type.superType) {
			if (type == this) {
				return true;
			}
		}
		return false;
	}

	public void setConstructorNative(final HandleJassTypeConstructor constructorNative) {
		this.constructorNative = constructorNative;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
