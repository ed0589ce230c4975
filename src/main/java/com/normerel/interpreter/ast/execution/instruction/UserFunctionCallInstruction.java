/*
 * Calls a script function by name, entering its first instruction with the current pointer as the
 * place to return to; arguments is shared with NativeInvocationInstruction.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.UserJassFunction;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls a script function with the arguments on the stack; the function may be defined after the
 * call.
 */
public final class UserFunctionCallInstruction implements JassInstruction {
	private final String name;
	private final int argumentCount;

	public UserFunctionCallInstruction(final String name, final int argumentCount) {
		this.name = name;
		this.argumentCount = argumentCount;
	}

	@Override
	public void run(final JassThread thread) {
		// Looked up by name on every run, so a redefinition through defineFunction takes effect
		// for later calls.
		final UserJassFunction function = thread.globalScope.getFunctionDefinitions().get(this.name);
		if (function == null) {
			throw new JassException(thread.globalScope, "Undefined function: " + this.name, null);
		}
		// The arguments are popped while building the call's parameters, before call runs, so they
		// come off the caller's frame; the pointer already points past this instruction.
		thread.call(function.getInstructionPtr(), arguments(thread, this.argumentCount, function.getParameters()),
				thread.instructionPtr);
	}

	/**
	 * Pops the arguments, first argument first, each made to fit its parameter.
	 */
	static List<JassValue> arguments(final JassThread thread, final int count,
			final List<com.normerel.interpreter.ast.function.JassParameter> parameters) {
		final JassValue[] values = new JassValue[count];
		// The top of the stack is the last argument: for f(1, 2, 3) the pops fill values[2]=3,
		// values[1]=2, values[0]=1.
		for (int i = count - 1; i >= 0; i--) {
			values[i] = thread.stackFrame.pop();
		}
		final List<JassValue> arguments = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Arguments beyond the parameter list pass through unconverted.
			arguments.add(i < parameters.size() ? JassType.assignable(parameters.get(i).getType(), values[i]) : values[i]);
		}
		return arguments;
	}
}
