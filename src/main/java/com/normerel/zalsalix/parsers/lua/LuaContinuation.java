/*
 * Drives one Lua function as a coroutine across interpreter thread steps, creating the coroutine
 * on the first resume unless attach has already supplied one. Each resume brackets the Lua call
 * with the environment's enter and leave and restores the Lua stack top. It then ends in one of
 * three ways: the coroutine finishes and its first result may be pushed to the waiting frame, it
 * yields while the thread sleeps and stays alive, or it fails or yields without sleeping and is
 * torn down. finish releases the coroutine and the code hold and tells the environment the run is
 * over.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.ThreadContinuation;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.zalsalix.lua.LuaCoroutine;
import com.normerel.zalsalix.lua.LuaState;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;

/**
 * Runs a Lua function as a coroutine on a JASS thread.
 */
public final class LuaContinuation implements ThreadContinuation {
	private final LuaEnvironment environment;
	private final int codeId;
	@SavedTransient
	private LuaCoroutine coroutine;
	/**
	 * The thread this continuation was last resumed on.
	 */
	@SavedTransient
	private JassThread thread;
	private int saveIndex = -1;

	public LuaContinuation(final LuaEnvironment lua, final int codeId) {
		this.environment = lua;
		this.codeId = codeId;
	}

	private void finish(final LuaState state) {
		if (this.coroutine != null) {
			state.release(this.coroutine);
			this.coroutine = null;
		}
		this.environment.finished(this);
		this.environment.releaseCode(this.codeId);
	}

	public void attach(final LuaCoroutine coroutine) {
		// Setting the coroutine here means resume skips pushCode and newCoroutine on its first
		// call.
		this.coroutine = coroutine;
		this.environment.started(this);
	}

	public int getCodeId() {
		return this.codeId;
	}

	public LuaCoroutine getCoroutine() {
		return this.coroutine;
	}

	public int getSaveIndex() {
		return this.saveIndex;
	}

	public JassThread getThread() {
		return this.thread;
	}

	@Override
	public boolean resume(final JassThread thread) {
		this.thread = thread;
		this.environment.updateClock();
		final LuaState state = this.environment.lua();
		// Saved so that every exit path can drop whatever the resume left on the Lua stack,
		// including results that have already been read.
		final int top = state.getTop();
		if (this.coroutine == null) {
			this.environment.pushCode(this.codeId);
			this.coroutine = state.newCoroutine();
			this.environment.started(this);
		}
		this.environment.enter(this);
		final int results;
		try {
			results = state.resume(this.coroutine, 0);
		}
		catch (final RuntimeException exception) {
			state.setTop(top);
			finish(state);
			throw exception;
		}
		finally {
			// Runs on success, failure and yield alike, so every enter is paired with a leave.
			this.environment.leave(this);
		}
		if (this.coroutine.isFinished()) {
			final JassStackFrame stackFrame = thread.stackFrame;
			// a caller waiting for a return value gets the first result, or false
			if (stackFrame != null && stackFrame.stackBase != null) {
				// Results sit just above the saved top, so index top + 1 holds the first one. With
				// zero results, false is pushed instead.
				stackFrame.push(results > 0 ? this.environment.toJassValue(top + 1) : BooleanJassValue.FALSE);
			}
			state.setTop(top);
			finish(state);
			return false;
		}
		state.setTop(top);
		if (thread.isSleeping()) {
			// true keeps the coroutine for a later resume; it is not released on this path.
			return true;
		}
		finish(state);
		throw new RuntimeException("A Lua function yielded without a wait");
	}

	public void setSaveIndex(final int saveIndex) {
		this.saveIndex = saveIndex;
	}
}
