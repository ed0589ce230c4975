/*
 * Compiles definition blocks one at a time into instructions appended to the global scope's
 * instruction list, using per-function fields that are reset before each function and each global
 * initializer. Parameters and locals get slots numbered in declaration order; expressions push
 * values onto the frame's stack and statements consume them. Jumps are emitted as branch
 * instructions whose targets are patched after the code they skip has been appended, which is why
 * loops keep a stack of pending exits. Blocks must arrive in source order, because types, natives
 * and global values are all resolved at the moment they are compiled.
 */
package com.normerel.interpreter.ast.execution;

import com.normerel.interpreter.ast.debug.DebuggingJassStatement;
import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.definition.JassDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassFunctionDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassGlobalsDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassNativeDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassParameterDefinition;
import com.normerel.interpreter.ast.definition.JassTypeDefinitionBlock;
import com.normerel.interpreter.ast.execution.instruction.BeginFunctionInstruction;
import com.normerel.interpreter.ast.execution.instruction.BinaryOperationInstruction;
import com.normerel.interpreter.ast.execution.instruction.BranchInstruction;
import com.normerel.interpreter.ast.execution.instruction.ClearStackInstruction;
import com.normerel.interpreter.ast.execution.instruction.FunctionReferenceInstruction;
import com.normerel.interpreter.ast.execution.instruction.GlobalAssignmentInstruction;
import com.normerel.interpreter.ast.execution.instruction.GlobalReferenceInstruction;
import com.normerel.interpreter.ast.execution.instruction.JassInstruction;
import com.normerel.interpreter.ast.execution.instruction.LocalAssignmentInstruction;
import com.normerel.interpreter.ast.execution.instruction.LocalReferenceInstruction;
import com.normerel.interpreter.ast.execution.instruction.NativeInvocationInstruction;
import com.normerel.interpreter.ast.execution.instruction.NegateOperationInstruction;
import com.normerel.interpreter.ast.execution.instruction.NotOperationInstruction;
import com.normerel.interpreter.ast.execution.instruction.PushLiteralInstruction;
import com.normerel.interpreter.ast.execution.instruction.ReturnInstruction;
import com.normerel.interpreter.ast.execution.instruction.UserFunctionCallInstruction;
import com.normerel.interpreter.ast.expression.ArithmeticJassExpression;
import com.normerel.interpreter.ast.expression.ArithmeticSign;
import com.normerel.interpreter.ast.expression.ArrayRefJassExpression;
import com.normerel.interpreter.ast.expression.FunctionCallJassExpression;
import com.normerel.interpreter.ast.expression.FunctionReferenceJassExpression;
import com.normerel.interpreter.ast.expression.JassExpression;
import com.normerel.interpreter.ast.expression.LiteralJassExpression;
import com.normerel.interpreter.ast.expression.NegateJassExpression;
import com.normerel.interpreter.ast.expression.NotJassExpression;
import com.normerel.interpreter.ast.expression.ReferenceJassExpression;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.function.JassParameter;
import com.normerel.interpreter.ast.function.NativeJassFunction;
import com.normerel.interpreter.ast.function.UserJassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.statement.JassArrayedAssignmentStatement;
import com.normerel.interpreter.ast.statement.JassCallStatement;
import com.normerel.interpreter.ast.statement.JassExitWhenStatement;
import com.normerel.interpreter.ast.statement.JassGlobalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassGlobalStatement;
import com.normerel.interpreter.ast.statement.JassIfElseIfStatement;
import com.normerel.interpreter.ast.statement.JassIfElseStatement;
import com.normerel.interpreter.ast.statement.JassIfStatement;
import com.normerel.interpreter.ast.statement.JassLocalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassLoopStatement;
import com.normerel.interpreter.ast.statement.JassReturnStatement;
import com.normerel.interpreter.ast.statement.JassSetStatement;
import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.value.ArrayJassType;
import com.normerel.interpreter.ast.value.JassType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns parsed blocks into the global scope's types, globals, natives and instructions. Globals
 * get their values as they are defined; a call of a function not yet defined is looked up when
 * it runs.
 */
public final class JassCompiler {
	private final GlobalScope scope;
	private final JassNativeManager nativeManager;
	/**
	 * The index of an instruction in this list is its address: function starts, initializer thread
	 * starts and branch targets are all taken from the list's size at the time.
	 */
	private final List<JassInstruction> instructions;
	/**
	 * The file:line of the last wrapped statement seen. It is only updated when a wrapper is seen,
	 * so an error in an unwrapped statement names the place recorded before it.
	 */
	private String place = "";
	/**
	 * Maps a parameter or local name to its slot; declaring a name again points it at the new
	 * slot.
	 */
	private final Map<String, Integer> localIds = new HashMap<>();
	/**
	 * Type of each slot, by index; the list's size is the next free slot.
	 */
	private final List<JassType> localTypes = new ArrayList<>();
	/**
	 * One list of pending exitwhen branches per enclosing loop, innermost last; the branches in a
	 * list get their targets when that loop ends.
	 */
	private final List<List<BranchInstruction>> loopExits = new ArrayList<>();
	/**
	 * Return type of the function being compiled, handed to every ReturnInstruction; it is NOTHING
	 * while a global initializer is compiled.
	 */
	private JassType returnType = JassType.NOTHING;

	public JassCompiler(final GlobalScope scope, final JassNativeManager nativeManager) {
		this.scope = scope;
		this.nativeManager = nativeManager;
		this.instructions = scope.getInstructions();
	}

	public void define(final JassDefinitionBlock block) {
		// Dispatches on the kind of block; a block of any other kind is ignored without error.
		if (block instanceof JassTypeDefinitionBlock) {
			final JassTypeDefinitionBlock type = (JassTypeDefinitionBlock) block;
			this.scope.defineType(type.getId(), type.getSupertype());
		}
		else if (block instanceof JassNativeDefinitionBlock) {
			final JassNativeDefinitionBlock nativeBlock = (JassNativeDefinitionBlock) block;
			// Parameter and return types are resolved now, so every type a native uses must
			// already be defined; the implementation is taken from the native manager by the
			// native's name.
			this.scope.defineNative(new NativeJassFunction(parameters(nativeBlock.getParameterDefinitions()),
					nativeBlock.getReturnType().resolve(this.scope), nativeBlock.getName(),
					this.nativeManager.getUndeclaredNative(nativeBlock.getName())));
		}
		else if (block instanceof JassGlobalsDefinitionBlock) {
			for (final JassStatement statement : ((JassGlobalsDefinitionBlock) block).getGlobalStatements()) {
				// The place is recorded before the global is defined, so an error in its
				// initializer names the global's own line.
				if (statement instanceof DebuggingJassStatement) {
					this.place = ((DebuggingJassStatement) statement).getPlace();
				}
				defineGlobal(unwrap(statement));
			}
		}
		else if (block instanceof JassFunctionDefinitionBlock) {
			defineFunction((JassFunctionDefinitionBlock) block);
		}
	}

	private List<JassParameter> parameters(final List<JassParameterDefinition> definitions) {
		// Resolves each parameter's type token against the scope and keeps the declaration order;
		// an empty list gives an empty result.
		final List<JassParameter> parameters = new ArrayList<>();
		for (final JassParameterDefinition definition : definitions) {
			parameters.add(new JassParameter(definition.getTypeToken().resolve(this.scope), definition.getIdentifier()));
		}
		return parameters;
	}

	private void defineGlobal(final JassStatement statement) {
		// A plain declaration only creates the global, never constant and with no value; any other
		// statement here is treated as a definition that carries an initial value.
		if (statement instanceof JassGlobalStatement) {
			final JassGlobalStatement global = (JassGlobalStatement) statement;
			this.scope.createGlobal(global.getIdentifier(), global.getType().resolve(this.scope), false);
			return;
		}
		final JassGlobalDefinitionStatement global = (JassGlobalDefinitionStatement) statement;
		// The returned id is what the assignment instruction below uses to reach the global.
		final int id = this.scope.createGlobal(global.getIdentifier(), global.getType().resolve(this.scope),
				global.isConstant());
		// The value is computed by a few instructions run on a thread of their own, right now.
		clearLocals(JassType.NOTHING);
		// The initializer's code is appended at the end of the list and stays there after it has
		// run; e.g. with 40 instructions already present, the thread starts at 40 and runs the
		// expression, then the assignment, then the return.
		final int start = this.instructions.size();
		expression(global.getExpression());
		// false assigns the whole global rather than an array element.
		this.instructions.add(new GlobalAssignmentInstruction(id, false));
		// Ends the initializer's code, so the thread stops here instead of running on into
		// whatever is appended later.
		this.instructions.add(new ReturnInstruction(JassType.NOTHING, false));
		// Runs the initializer to completion before the next global is compiled, which is what
		// lets a later global's value use this one.
		this.scope.runThreadUntilCompletion(this.scope.createThread(start, TriggerExecutionScope.EMPTY));
	}

	private void clearLocals(final JassType returnType) {
		// Resets slot numbering, open loops and the return type; both functions and global
		// initializers start from here.
		this.localIds.clear();
		this.localTypes.clear();
		this.loopExits.clear();
		this.returnType = returnType;
	}

	private void defineFunction(final JassFunctionDefinitionBlock function) {
		// The return type is resolved first, so that the return statements compiled in the body
		// can use it.
		clearLocals(function.getReturnType().resolve(this.scope));
		final List<JassParameter> parameters = parameters(function.getParameterDefinitions());
		// Parameters take slots 0 to n-1, matching a new frame, whose locals begin as the call's
		// argument list.
		for (final JassParameter parameter : parameters) {
			local(parameter.getIdentifier(), parameter.getType());
		}
		// The function's start address is the current list size, which is exactly where the
		// BeginFunctionInstruction added next lands.
		this.scope.defineFunction(
				new UserJassFunction(function.getName(), parameters, this.returnType, this.instructions.size()));
		this.instructions.add(new BeginFunctionInstruction(function.getName(), function.getSourceFile()));
		statements(function.getStatements());
		// Closes a body that runs off its end; this return carries no value even when the declared
		// return type is not nothing.
		this.instructions.add(new ReturnInstruction(this.returnType, false));
	}

	private int local(final String name, final JassType type) {
		// Gives the name the next free slot and returns it; e.g. with parameters a and b in slots
		// 0 and 1, the first local declared gets slot 2.
		this.localIds.put(name, this.localTypes.size());
		this.localTypes.add(type);
		return this.localTypes.size() - 1;
	}

	private static JassStatement unwrap(JassStatement statement) {
		// Wrappers may be nested, so the loop peels all of them; null passes through unchanged.
		while (statement instanceof DebuggingJassStatement) {
			statement = ((DebuggingJassStatement) statement).getDelegate();
		}
		return statement;
	}

	private JassException error(final String message) {
		// Compile errors pass no scope, so they get no function suffix, and their message begins
		// with the last recorded place.
		return new JassException(null, this.place + ": " + message, null);
	}

	private void statements(final List<JassStatement> statements) {
		for (final JassStatement statement : statements) {
			statement(statement);
		}
	}

	private void statement(final JassStatement wrapped) {
		if (wrapped instanceof DebuggingJassStatement) {
			// The place is recorded before anything can fail, so errors raised for this statement
			// point at its line.
			this.place = ((DebuggingJassStatement) wrapped).getPlace();
		}
		final JassStatement statement = unwrap(wrapped);
		if (statement instanceof JassLocalDefinitionStatement) {
			final JassLocalDefinitionStatement local = (JassLocalDefinitionStatement) statement;
			final JassType type = local.getType().resolve(this.scope);
			final int index = local(local.getIdentifier(), type);
			// Without an initial value only the slot is reserved, and the frame reports it as
			// unset until a later set assigns it.
			if (local.getExpression() != null) {
				expression(local.getExpression());
				this.instructions.add(new LocalAssignmentInstruction(index, type));
			}
		}
		else if (statement instanceof JassSetStatement) {
			final JassSetStatement set = (JassSetStatement) statement;
			// The value is computed first; the assignment then takes it from the stack.
			expression(set.getExpression());
			assign(set.getIdentifier(), false);
		}
		else if (statement instanceof JassArrayedAssignmentStatement) {
			final JassArrayedAssignmentStatement set = (JassArrayedAssignmentStatement) statement;
			// The index is pushed before the value, so when the assignment runs the value is on
			// top and the index lies under it.
			expression(set.getIndexExpression());
			expression(set.getExpression());
			assign(set.getIdentifier(), true);
		}
		else if (statement instanceof JassCallStatement) {
			expression(((JassCallStatement) statement).getFunctionCall());
			// A call statement discards whatever the call left on the stack, such as an unused
			// return value.
			this.instructions.add(new ClearStackInstruction());
		}
		else if (statement instanceof JassReturnStatement) {
			final JassExpression value = ((JassReturnStatement) statement).getExpression();
			if (value != null) {
				expression(value);
			}
			// The flag tells the instruction whether a value was pushed; the declared type comes
			// from the enclosing function.
			this.instructions.add(new ReturnInstruction(this.returnType, value != null));
		}
		else if (statement instanceof JassExitWhenStatement) {
			if (this.loopExits.isEmpty()) {
				throw error("exitwhen outside a loop");
			}
			expression(((JassExitWhenStatement) statement).getExpression());
			// The branch leaves the loop when the condition is true. Its target is unknown until
			// the innermost loop ends, so it is added to that loop's pending list.
			this.loopExits.get(this.loopExits.size() - 1).add(branch(Boolean.TRUE));
		}
		else if (statement instanceof JassLoopStatement) {
			// A loop compiles to its body followed by an unconditional jump back to its first
			// instruction, and every exitwhen inside it lands just after that jump; e.g. a body of
			// 5 instructions starting at 10 puts the back jump at 15, and the exits target 16.
			final int start = this.instructions.size();
			this.loopExits.add(new ArrayList<>());
			statements(((JassLoopStatement) statement).getStatements());
			branch(null).setTarget(start);
			// Removing the innermost list closes this loop, so an exitwhen compiled after it binds
			// to the enclosing loop.
			for (final BranchInstruction exit : this.loopExits.remove(this.loopExits.size() - 1)) {
				exit.setTarget(this.instructions.size());
			}
		}
		else if (statement instanceof JassIfStatement) {
			final JassIfStatement ifStatement = (JassIfStatement) statement;
			ifThenElse(ifStatement.getCondition(), ifStatement.getThenStatements(), null);
		}
		else if (statement instanceof JassIfElseStatement) {
			final JassIfElseStatement ifStatement = (JassIfElseStatement) statement;
			ifThenElse(ifStatement.getCondition(), ifStatement.getThenStatements(), ifStatement.getElseStatements());
		}
		else if (statement instanceof JassIfElseIfStatement) {
			final JassIfElseIfStatement ifStatement = (JassIfElseIfStatement) statement;
			// The elseif tail is compiled as the whole else part, so an if/elseif chain becomes
			// nested ifThenElse calls.
			ifThenElse(ifStatement.getCondition(), ifStatement.getThenStatements(),
					Collections.singletonList(ifStatement.getElseifTail()));
		}
		else {
			throw error("Statement not allowed here");
		}
	}

	private void ifThenElse(final JassExpression condition, final List<JassStatement> thenStatements,
			final List<JassStatement> elseStatements) {
		// Emits the condition, a branch to the else part that is taken on false, the then part,
		// and, when there is an else, a jump over it; e.g. condition at 0-2, branch at 3, then
		// part 4-6, jump at 7, else part 8-9 gives the branch target 8 and the jump target 10.
		expression(condition);
		final BranchInstruction toElse = branch(Boolean.FALSE);
		statements(thenStatements);
		if (elseStatements == null) {
			// Without an else there is no jump, and the false branch lands right after the then
			// part.
			toElse.setTarget(this.instructions.size());
			return;
		}
		final BranchInstruction toEnd = branch(null);
		toElse.setTarget(this.instructions.size());
		statements(elseStatements);
		toEnd.setTarget(this.instructions.size());
	}

	private BranchInstruction branch(final Boolean branchWhen) {
		// Appends a branch whose target the caller must set later; null is used for unconditional
		// jumps, TRUE and FALSE for jumps on a condition's value.
		final BranchInstruction branch = new BranchInstruction(branchWhen);
		this.instructions.add(branch);
		return branch;
	}

	private void assign(final String name, final boolean arrayElement) {
		// Locals are looked up first, so they shadow globals of the same name.
		final Integer local = this.localIds.get(name);
		if (local != null) {
			checkArray(name, this.localTypes.get(local), arrayElement);
			this.instructions.add(new LocalAssignmentInstruction(local, this.localTypes.get(local)));
			return;
		}
		final Integer global = this.scope.getGlobalIds().get(name);
		if (global == null) {
			throw error("Undefined variable " + name);
		}
		final GlobalScopeAssignable assignable = this.scope.getAssignableGlobalById(global);
		// Constants are rejected here, at compile time; locals carry no constant flag and are
		// never checked.
		if (assignable.isConstant()) {
			throw error("Constant " + name + " cannot be set");
		}
		checkArray(name, assignable.getType(), arrayElement);
		// For an element, the index that was pushed before the value is still on the stack under
		// it.
		this.instructions.add(new GlobalAssignmentInstruction(global, arrayElement));
	}

	private void reference(final String name, final boolean arrayElement) {
		// Uses the same lookup order as assign, but reading needs no constant check, so constants
		// may be read.
		final Integer local = this.localIds.get(name);
		if (local != null) {
			checkArray(name, this.localTypes.get(local), arrayElement);
			this.instructions.add(new LocalReferenceInstruction(local, name, this.localTypes.get(local)));
			return;
		}
		final Integer global = this.scope.getGlobalIds().get(name);
		if (global == null) {
			throw error("Undefined variable " + name);
		}
		checkArray(name, this.scope.getAssignableGlobalById(global).getType(), arrayElement);
		this.instructions.add(new GlobalReferenceInstruction(global, arrayElement));
	}

	/**
	 * An array is only read and set by element, and only an array has elements.
	 */
	private void checkArray(final String name, final JassType type, final boolean arrayElement) {
		// E.g. x[1] on an integer x gives the no-array message, while naming an integer array
		// without an index gives the other one.
		if (arrayElement != (type instanceof ArrayJassType)) {
			throw error(arrayElement ? name + " is no array" : "The array " + name + " is used without an index");
		}
	}

	private void expression(final JassExpression expression) {
		if (expression instanceof LiteralJassExpression) {
			this.instructions.add(new PushLiteralInstruction(((LiteralJassExpression) expression).getValue()));
		}
		else if (expression instanceof ReferenceJassExpression) {
			reference(((ReferenceJassExpression) expression).getIdentifier(), false);
		}
		else if (expression instanceof ArrayRefJassExpression) {
			final ArrayRefJassExpression arrayRef = (ArrayRefJassExpression) expression;
			expression(arrayRef.getIndexExpression());
			// Only the name of the identifier part is used; the index has already been pushed.
			reference(((ReferenceJassExpression) arrayRef.getIdentifierExpression()).getIdentifier(), true);
		}
		else if (expression instanceof FunctionReferenceJassExpression) {
			// A function reference is emitted by name; whether that function exists is not checked
			// here.
			this.instructions
					.add(new FunctionReferenceInstruction(((FunctionReferenceJassExpression) expression).getIdentifier()));
		}
		else if (expression instanceof FunctionCallJassExpression) {
			final FunctionCallJassExpression call = (FunctionCallJassExpression) expression;
			// Arguments are pushed left to right, so the last argument is on top when the call
			// runs.
			for (final JassExpression argument : call.getArguments()) {
				expression(argument);
			}
			// Only natives are bound now, by id; every other name is compiled into a call by name.
			final Integer nativeId = this.scope.getNativeId(call.getFunctionName());
			this.instructions.add(nativeId != null ? new NativeInvocationInstruction(nativeId, call.getArguments().size())
					: new UserFunctionCallInstruction(call.getFunctionName(), call.getArguments().size()));
		}
		else if (expression instanceof NotJassExpression) {
			expression(((NotJassExpression) expression).getExpression());
			this.instructions.add(new NotOperationInstruction());
		}
		else if (expression instanceof NegateJassExpression) {
			expression(((NegateJassExpression) expression).getExpression());
			this.instructions.add(new NegateOperationInstruction());
		}
		else {
			// Every remaining kind of expression is treated as a binary operation.
			arithmetic((ArithmeticJassExpression) expression);
		}
	}

	/**
	 * and and or skip their right side when the left one decides.
	 */
	private void arithmetic(final ArithmeticJassExpression expression) {
		final ArithmeticSign sign = expression.getSign();
		expression(expression.getLeft());
		if ((sign == ArithmeticSign.AND) || (sign == ArithmeticSign.OR)) {
			// A true left side decides or and a false one decides and, and that same value is then
			// the result.
			final boolean decidingValue = sign == ArithmeticSign.OR;
			// E.g. a or b with a at 0: the branch at 1 jumps to 4 when a is true, and 4 pushes
			// true; otherwise b is evaluated at 2, and the jump at 3 skips to 5 with b's value as
			// the result.
			final BranchInstruction decided = branch(decidingValue);
			expression(expression.getRight());
			final BranchInstruction toEnd = branch(null);
			decided.setTarget(this.instructions.size());
			this.instructions.add(new PushLiteralInstruction(
					com.normerel.interpreter.ast.value.BooleanJassValue.of(decidingValue)));
			toEnd.setTarget(this.instructions.size());
			return;
		}
		// Other operators evaluate both sides, left first, so the instruction pops the right
		// operand and then the left.
		expression(expression.getRight());
		this.instructions.add(new BinaryOperationInstruction(sign));
	}
}
