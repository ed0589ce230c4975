/*
 * Represents one running script: its scope, a chain of frames topped by stackFrame, an instruction
 * pointer, and flags for sleeping and halting. call pushes a frame and jumps to the function;
 * returnFrom pops the frame, resumes at the saved address and pushes any value onto the caller's
 * stack. Work done outside the instruction list is held as a continuation, and a thread that still
 * has one does not count as finished.
 */
package com.normerel.interpreter.ast.execution;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * A script thread: where it stands in the instructions, its call frames, the trigger it runs
 * for, and whether it sleeps (in a wait) or was halted. It is done when it has no instruction to
 * run and no continuation.
 */
public final class JassThread {
	public final GlobalScope globalScope;
	public JassStackFrame stackFrame;
	public TriggerExecutionScope triggerScope;
	/**
	 * Starts at -1, so a new thread counts as finished until it is given an address or a
	 * continuation.
	 */
	public int instructionPtr = -1;
	private boolean sleeping;
	private boolean halted;
	private boolean sleepEndsThread;
	private ThreadContinuation continuation;

	public JassThread(final GlobalScope globalScope, final JassStackFrame stackFrame,
			final TriggerExecutionScope triggerScope) {
		this.globalScope = globalScope;
		this.stackFrame = stackFrame;
		this.triggerScope = triggerScope;
	}

	/**
	 * Enters a function: a new frame with the arguments, the caller going on at returnAddress.
	 */
	public void call(final int functionInstructionPtr, final List<JassValue> arguments, final int returnAddress) {
		this.stackFrame = new JassStackFrame(this.stackFrame, returnAddress, arguments);
		this.instructionPtr = functionInstructionPtr;
	}

	/**
	 * Leaves the current function, handing its value (null for none) to the caller.
	 */
	public void returnFrom(final JassValue value) {
		final JassStackFrame frame = this.stackFrame;
		// Returning from the bottom frame leaves stackFrame null and drops the value; the pointer
		// becomes that frame's return address, which is negative when the call began the thread's
		// work.
		this.stackFrame = frame.stackBase;
		this.instructionPtr = frame.returnAddressInstructionPtr;
		if ((value != null) && (this.stackFrame != null)) {
			this.stackFrame.push(value);
		}
	}

	public boolean isSleeping() {
		return this.sleeping;
	}

	public void setSleeping(final boolean sleeping) {
		this.sleeping = sleeping;
	}

	public boolean isHalted() {
		return this.halted;
	}

	/**
	 * Stops the thread for good; it runs no further instruction.
	 */
	public void halt() {
		this.halted = true;
	}

	public boolean isSleepEndsThread() {
		return this.sleepEndsThread;
	}

	/**
	 * Set for threads that must not wait, such as conditions: a wait then halts them.
	 */
	public void setSleepEndsThread(final boolean sleepEndsThread) {
		this.sleepEndsThread = sleepEndsThread;
	}

	public ThreadContinuation getContinuation() {
		return this.continuation;
	}

	public void setContinuation(final ThreadContinuation continuation) {
		this.continuation = continuation;
	}

	/**
	 * True once nothing is left to run.
	 */
	public boolean isFinished() {
		// Halting wins over anything still left to run, while a sleeping thread with instructions
		// or a continuation is not finished.
		return this.halted || ((this.instructionPtr < 0) && (this.continuation == null));
	}
}
