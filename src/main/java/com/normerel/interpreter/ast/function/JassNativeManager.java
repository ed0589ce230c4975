/*
 * Registry of Java native bodies by name, plus a cache of converted-constant handles per handle
 * type and number. GlobalScope reads the bodies through getUndeclaredNative, and ConvertedConstant
 * calls back into it to find a body registered later.
 */
package com.normerel.interpreter.ast.function;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The Java bodies of natives, registered by name before or after a script declares them.
 */
public final class JassNativeManager {
	private final Map<String, JassFunction> natives = new HashMap<>();
	/**
	 * The outer key is the handle type, the inner key the number; nothing in this class removes an
	 * entry.
	 */
	private final Map<HandleJassType, Map<Integer, HandleJassValue>> constants = new HashMap<>();

	/**
	 * Registers the body of a native; a later registration under the same name replaces it.
	 */
	public void createNative(final String name, final JassFunction function) {
		this.natives.put(name, function);
	}

	/**
	 * The body registered under a name, declared by a script or not; null when none is.
	 */
	public JassFunction getUndeclaredNative(final String name) {
		return this.natives.get(name);
	}

	/**
	 * The handle of a converted constant: the same type and number give the same handle.
	 */
	public HandleJassValue convertedConstant(final HandleJassType type, final int value) {
		// Without a native name the constant never resolves to another object.
		return convertedConstant(type, value, null, null);
	}

	/**
	 * The handle that a Convert native with no body gives for a number: it stands for what the
	 * body registered later under the native's name gives.
	 */
	public HandleJassValue convertedConstant(final HandleJassType type, final int value, final String nativeName,
			final GlobalScope globalScope) {
		// Only the first call for a type and number builds the handle; a later call for type T and
		// 3 gets that same object even if it passes another native name or scope.
		return this.constants.computeIfAbsent(type, t -> new HashMap<>()).computeIfAbsent(value,
				v -> new HandleJassValue(type, new ConvertedConstant(v, nativeName, this, globalScope)));
	}
}
