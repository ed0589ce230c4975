/*
 * Holds one activation of a function: a growable list of locals seeded with the arguments, a bit
 * per slot that records whether it was ever assigned, and an operand stack for expression values.
 * Frames are linked through stackBase to their callers, forming the chain that a thread walks back
 * on return.
 */
package com.normerel.interpreter.ast.execution;

import com.normerel.interpreter.ast.value.JassValue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * One call of a function: its parameters and locals, the values its expressions work on, the
 * calling frame and where the caller goes on.
 */
public final class JassStackFrame {
	/**
	 * The frame of the caller, which gets the return value; null for the bottom frame.
	 */
	public JassStackFrame stackBase;
	/**
	 * Where the caller goes on; negative when the call began the thread's work.
	 */
	public int returnAddressInstructionPtr;
	private final List<JassValue> locals;
	private final ArrayList<JassValue> stack = new ArrayList<>();
	private final BitSet set = new BitSet();

	public JassStackFrame(final JassStackFrame stackBase, final int returnAddressInstructionPtr,
			final List<JassValue> arguments) {
		this.stackBase = stackBase;
		this.returnAddressInstructionPtr = returnAddressInstructionPtr;
		// Arguments fill slots 0 upward and count as set; later locals extend the list as they are
		// assigned.
		this.locals = new ArrayList<>(arguments);
		this.set.set(0, arguments.size());
	}

	public void push(final JassValue value) {
		this.stack.add(value);
	}

	public JassValue pop() {
		// Popping an empty stack throws, since the index is then -1.
		return this.stack.remove(this.stack.size() - 1);
	}

	public JassValue peek() {
		return this.stack.isEmpty() ? null : this.stack.get(this.stack.size() - 1);
	}

	public void clear() {
		this.stack.clear();
	}

	public JassValue getLocal(final int index) {
		// A slot past the end reads as null instead of failing, e.g. slot 5 in a frame that has
		// three locals.
		return index < this.locals.size() ? this.locals.get(index) : null;
	}

	public void setLocal(final int index, final JassValue value) {
		// Pads with nulls so that slots can be set out of order; the padded slots stay unset.
		while (this.locals.size() <= index) {
			this.locals.add(null);
		}
		this.locals.set(index, value);
		this.set.set(index);
	}

	/**
	 * False for a local that was never set.
	 */
	public boolean isSet(final int index) {
		return this.set.get(index);
	}
}
