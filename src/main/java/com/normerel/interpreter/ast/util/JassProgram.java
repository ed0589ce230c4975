/*
 * Holds one scope and one native manager for the program's whole life. The constructor links the
 * two, and every addAll defines into that same pair, so scripts added one after another build up a
 * single global scope.
 */
package com.normerel.interpreter.ast.util;

import com.normerel.interpreter.ast.definition.JassDefinitionBlock;
import com.normerel.interpreter.ast.execution.JassCompiler;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;

import java.util.List;

/**
 * A script program: the natives registered from Java and the scope that the parsed scripts are
 * added to, in order (the common declarations first, then the map's script).
 */
public class JassProgram {
	private final GlobalScope globalScope = new GlobalScope();
	private final JassNativeManager jassNativeManager = new JassNativeManager();

	public JassProgram() {
		// Done in the constructor so the scope has its native manager before addAll first runs.
		this.globalScope.setNativeManager(this.jassNativeManager);
	}

	public GlobalScope getGlobalScope() {
		return this.globalScope;
	}

	public JassNativeManager getJassNativeManager() {
		return this.jassNativeManager;
	}

	/**
	 * Defines the blocks of one script: its globals get their values now.
	 */
	public void addAll(final List<JassDefinitionBlock> blocks) {
		// A fresh compiler for each call, working on the shared scope and manager; the blocks are
		// defined in list order.
		final JassCompiler compiler = new JassCompiler(this.globalScope, this.jassNativeManager);
		for (final JassDefinitionBlock block : blocks) {
			compiler.define(block);
		}
	}
}
