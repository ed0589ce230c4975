/*
 * Wakes a waiting script thread. Firing only clears the thread's sleeping flag, and the thread's
 * own scheduling then resumes it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * The timer of a script thread that waits: when it fires, the thread wakes, and it goes on with
 * the script's other threads on that step.
 */
public class CTimerSleepAction extends CTimer {
	private final JassThread thread;

	public CTimerSleepAction(final JassThread thread) {
		this.thread = thread;
	}

	/** Whether the waiting thread belongs to the script of the scope. */
	public boolean isOf(final GlobalScope globalScope) {
		// Compares the scope objects by identity, not by equality.
		return this.thread.globalScope == globalScope;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		this.thread.setSleeping(false);
	}
}
