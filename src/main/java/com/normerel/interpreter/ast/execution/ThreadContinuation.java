package com.normerel.interpreter.ast.execution;

/**
 * Work that a thread does outside the script's instructions, such as a Lua function or the actions
 * of a trigger one after another. The thread resumes it whenever it has no instruction to run.
 */
public interface ThreadContinuation {
	/**
	 * Goes on with the work; true while more is to come (the thread sleeps or has instructions to
	 * run first), false once the work is done.
	 */
	boolean resume(JassThread thread);
}
