/*
 * Every entry of GlobalScope's instruction list implements this; run reaches stack, scopes and
 * pointer through the thread it is given.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;

/**
 * One step of a script thread. The thread's instruction pointer already points past the
 * instruction when it runs, so jumps simply set it.
 */
public interface JassInstruction {
	void run(JassThread thread);
}
