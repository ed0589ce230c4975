/*
 * Wraps a Lua function id held in a LuaEnvironment as a JASS code value, so the interpreter can
 * run that function on its own threads. call queues a new thread, while
 * callAndExecuteCapturingReturnValue runs one to completion and returns what it left behind.
 * Either way the thread starts through startOn, which pins the function and hands execution to a
 * LuaContinuation. Two values are equal only when they share an id and the same environment
 * instance, but their boolexpr keys compare by id alone.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.Objects;

public final class LuaCodeJassValue extends CodeJassValue {
	/**
	 * Boolexpr key of a Lua function: equal for values with the same function id.
	 */
	public static final class Key {
		private final int id;

		public Key(final int id) {
			this.id = id;
		}

		@Override
		public boolean equals(final Object object) {
			// Only the id is compared, so keys taken from values in different environments that
			// share an id are equal.
			return object instanceof Key && ((Key) object).id == this.id;
		}

		@Override
		public int hashCode() {
			return this.id;
		}
	}

	private final LuaEnvironment environment;
	private final int id;
	private final Key key;

	public LuaCodeJassValue(final LuaEnvironment environment, final int id) {
		this.environment = environment;
		this.id = id;
		this.key = new Key(id);
	}

	@Override
	public void call(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		globalScope.queueThread(globalScope.createThread(this, triggerScope));
	}

	@Override
	public JassValue callAndExecuteCapturingReturnValue(final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope, final String calledFunctionReturnType,
			final JassValue expectedReturnType) {
		final JassThread codeThread = globalScope.createThreadCapturingReturnValue(this, triggerScope);
		return globalScope.runThreadUntilCompletionAndReadReturnValue(codeThread, calledFunctionReturnType,
				expectedReturnType);
	}

	@Override
	public boolean equals(final Object object) {
		if (object instanceof LuaCodeJassValue) {
			final LuaCodeJassValue other = (LuaCodeJassValue) object;
			return other.id == this.id && other.environment == this.environment;
		}
		return false;
	}

	@Override
	public Object getBoolExprKey() {
		return this.key;
	}

	public LuaEnvironment getEnvironment() {
		return this.environment;
	}

	public int getId() {
		return this.id;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, which stays consistent with equals because equal values always
		// share an id.
		return Objects.hash(this.id);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void startOn(final JassThread thread) {
		// The hold taken here is given back by LuaContinuation.finish, which calls releaseCode
		// with the same id once the coroutine ends, fails or yields without a wait.
		this.environment.holdFunction(this.id);
		thread.setContinuation(new LuaContinuation(this.environment, this.id));
		thread.instructionPtr = -1;
	}

	@Override
	public int toInteger() {
		return this.id;
	}

}
