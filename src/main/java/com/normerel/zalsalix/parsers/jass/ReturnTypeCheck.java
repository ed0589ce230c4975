/*
 * Finds the first return statement in a map script whose expression type clearly conflicts with
 * its function's declared return type, and reports it as a message. The public refusal builds
 * lookup maps of function return types, global types and type-to-supertype links from both block
 * lists, then walks each script function's body. Typing of returned expressions is done by typeOf
 * and judged by refuses. Any expression whose type cannot be resolved yields null and never
 * produces a message.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.debug.DebuggingJassStatement;
import com.normerel.interpreter.ast.definition.JassCodeDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassFunctionDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassGlobalsDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassNativeDefinitionBlock;
import com.normerel.interpreter.ast.definition.JassParameterDefinition;
import com.normerel.interpreter.ast.definition.JassTypeDefinitionBlock;
import com.normerel.interpreter.ast.expression.ArrayRefJassExpression;
import com.normerel.interpreter.ast.expression.FunctionCallJassExpression;
import com.normerel.interpreter.ast.expression.FunctionReferenceJassExpression;
import com.normerel.interpreter.ast.expression.JassExpression;
import com.normerel.interpreter.ast.expression.LiteralJassExpression;
import com.normerel.interpreter.ast.expression.ReferenceJassExpression;
import com.normerel.interpreter.ast.statement.JassGlobalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassGlobalStatement;
import com.normerel.interpreter.ast.statement.JassIfElseIfStatement;
import com.normerel.interpreter.ast.statement.JassIfElseStatement;
import com.normerel.interpreter.ast.statement.JassIfStatement;
import com.normerel.interpreter.ast.statement.JassLocalDefinitionStatement;
import com.normerel.interpreter.ast.statement.JassLoopStatement;
import com.normerel.interpreter.ast.statement.JassReturnStatement;
import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.type.JassTypeToken;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans a map script for a return statement whose type provably disagrees with
 * the declared return type of the enclosing function. Function calls, globals,
 * parameters, locals, array indexing and literals are typed; anything that
 * cannot be resolved passes unflagged.
 */
final class ReturnTypeCheck {
	/**
	 * Holds only static helpers, so instances are never created.
	 */
	private ReturnTypeCheck() {
	}

	/**
	 * A declared array type such as "integer array" carries this suffix. typeOf strips it when an
	 * array is indexed, and refuses treats any type still carrying it as a mismatch.
	 */
	private static final String ARRAY_SUFFIX = " array";

	/**
	 * Returns the message for the first offending return, taking functions in script order, or
	 * null when none is found. Only functions in scriptBlocks are checked; commonBlocks only
	 * supply declarations.
	 */
	public static String refusal(final List<JassDefinitionBlock> commonBlocks,
			final List<JassDefinitionBlock> scriptBlocks) {
		final Map<String, String> functionReturns = new HashMap<>();
		final Map<String, String> globals = new HashMap<>();
		final Map<String, String> superTypes = new HashMap<>();
		// Script blocks are collected after the common ones, so a script declaration with the same
		// name as a common one replaces it in these maps.
		collect(commonBlocks, functionReturns, globals, superTypes);
		collect(scriptBlocks, functionReturns, globals, superTypes);
		for (final JassDefinitionBlock block : scriptBlocks) {
			if (!(block instanceof JassFunctionDefinitionBlock)) {
				continue;
			}
			final JassFunctionDefinitionBlock function = (JassFunctionDefinitionBlock) block;
			final String returnType = function.getReturnType().typeName();
			// functions returning nothing have no declared return type to disagree with
			if (returnType == null || "nothing".equals(returnType)) {
				continue;
			}
			// A fresh map per function keeps one function's parameters and locals from leaking
			// into the next. A parameter with no type name is left out, so a reference to it falls
			// back to the globals map.
			final Map<String, String> locals = new HashMap<>();
			for (final JassParameterDefinition parameter : function.getParameterDefinitions()) {
				final String type = parameter.getTypeToken().typeName();
				if (type != null) {
					locals.put(parameter.getIdentifier(), type);
				}
			}
			// The same locals map is handed down into every nested block of this function.
			final String refusal = refusal(function, returnType, function.getStatements(), locals, functionReturns,
					globals, superTypes);
			if (refusal != null) {
				return refusal;
			}
		}
		return null;
	}

	private static void collect(final List<JassDefinitionBlock> blocks, final Map<String, String> functionReturns,
			final Map<String, String> globals, final Map<String, String> superTypes) {
		for (final JassDefinitionBlock block : blocks) {
			if (block instanceof JassTypeDefinitionBlock) {
				final JassTypeDefinitionBlock type = (JassTypeDefinitionBlock) block;
				superTypes.put(type.getId(), type.getSupertype());
			}
			else if (block instanceof JassCodeDefinitionBlock) {
				final JassCodeDefinitionBlock function = (JassCodeDefinitionBlock) block;
				// Return types without a type name are skipped, so calls to such functions type as
				// null and pass unflagged.
				final String returnType = function.getReturnType().typeName();
				if (returnType != null) {
					functionReturns.put(function.getName(), returnType);
				}
			}
			else if (block instanceof JassNativeDefinitionBlock) {
				final JassNativeDefinitionBlock function = (JassNativeDefinitionBlock) block;
				final JassTypeToken nativeReturnType = function.getReturnType();
				// A native may carry no return type token at all, which is handled the same as a
				// missing type name.
				final String returnType = nativeReturnType == null ? null : nativeReturnType.typeName();
				if (returnType != null) {
					functionReturns.put(function.getName(), returnType);
				}
			}
			else if (block instanceof JassGlobalsDefinitionBlock) {
				for (final JassStatement statement : ((JassGlobalsDefinitionBlock) block).getGlobalStatements()) {
					// Debug wrappers are removed first, otherwise the instanceof checks below
					// would never match a wrapped global.
					final JassStatement unwrapped = unwrap(statement);
					// globals may appear as either of two statement types
					if (unwrapped instanceof JassGlobalDefinitionStatement) {
						final JassGlobalDefinitionStatement global = (JassGlobalDefinitionStatement) unwrapped;
						final String globalType = global.getType().typeName();
						if (globalType != null) {
							globals.put(global.getIdentifier(), globalType);
						}
					}
					else if (unwrapped instanceof JassGlobalStatement) {
						final JassGlobalStatement global = (JassGlobalStatement) unwrapped;
						final String globalType = global.getType().typeName();
						if (globalType != null) {
							globals.put(global.getIdentifier(), globalType);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks one statement list in order and returns the first message from it or any nested block.
	 * Locals are added in place as declarations are met. A return therefore sees only locals
	 * declared before it. A local declared inside a loop or branch stays visible to later
	 * statements after that block ends.
	 */
	private static String refusal(final JassFunctionDefinitionBlock function, final String returnType,
			final List<JassStatement> statements, final Map<String, String> locals,
			final Map<String, String> functionReturns, final Map<String, String> globals,
			final Map<String, String> superTypes) {
		final Iterator<JassStatement> iterator = statements.iterator();
		while (iterator.hasNext()) {
			final JassStatement statement = unwrap(iterator.next());
			// Reset per statement so a plain statement or local definition never ends the walk.
			String refusal = null;
			if (statement instanceof JassLocalDefinitionStatement) {
				final JassLocalDefinitionStatement local = (JassLocalDefinitionStatement) statement;
				final String localType = local.getType().typeName();
				if (localType != null) {
					locals.put(local.getIdentifier(), localType);
				}
			}
			else if (statement instanceof JassReturnStatement) {
				final String expressionType = typeOf(((JassReturnStatement) statement).getExpression(), locals,
						functionReturns, globals);
				if (refuses(returnType, expressionType, superTypes)) {
					refusal = "Function " + function.getName() + " returns " + expressionType
							+ " from a function that returns " + returnType;
				}
			}
			else if (statement instanceof JassLoopStatement) {
				refusal = refusal(function, returnType, ((JassLoopStatement) statement).getStatements(), locals,
						functionReturns, globals, superTypes);
			}
			else if (statement instanceof JassIfStatement) {
				// A plain if has only a then branch to search.
				refusal = refusal(function, returnType, ((JassIfStatement) statement).getThenStatements(), locals,
						functionReturns, globals, superTypes);
			}
			else if (statement instanceof JassIfElseStatement) {
				final JassIfElseStatement ifElse = (JassIfElseStatement) statement;
				refusal = refusal(function, returnType, ifElse.getThenStatements(), locals, functionReturns, globals,
						superTypes);
				// The else branch is searched only when the then branch found nothing, so the
				// earlier message wins.
				if (refusal == null) {
					refusal = refusal(function, returnType, ifElse.getElseStatements(), locals, functionReturns,
							globals, superTypes);
				}
			}
			else if (statement instanceof JassIfElseIfStatement) {
				final JassIfElseIfStatement ifElseIf = (JassIfElseIfStatement) statement;
				refusal = refusal(function, returnType, ifElseIf.getThenStatements(), locals, functionReturns, globals,
						superTypes);
				// The elseif tail is a single statement, wrapped in a one-element list so this
				// same walk handles it, including any further chained if statement it holds.
				if (refusal == null && ifElseIf.getElseifTail() != null) {
					refusal = refusal(function, returnType, Collections.singletonList(ifElseIf.getElseifTail()),
							locals, functionReturns, globals, superTypes);
				}
			}
			if (refusal != null) {
				return refusal;
			}
		}
		return null;
	}

	/**
	 * Flags only two cases: a returned array type, or integer and code swapped in either
	 * direction. For example, declared "integer" with returned "code" gives true. Declared "unit"
	 * with returned "unit array" gives true. Declared "real" with returned "integer" gives false,
	 * as does any null or equal returned type.
	 */
	public static boolean refuses(final String declared, final String returned,
			final Map<String, String> superTypes) {
		if (returned == null || returned.equals(declared)) {
			return false;
		}
		if (returned.endsWith(ARRAY_SUFFIX)) {
			return true; // no array fits a scalar return position
		}
		if (("integer".equals(declared) && "code".equals(returned))
				|| ("code".equals(declared) && "integer".equals(returned))) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves an expression to a type name, or null when unknown. Only references, array
	 * indexing, the four literal kinds, function references and calls to known functions get a
	 * type.
	 */
	private static String typeOf(final JassExpression expression, final Map<String, String> locals,
			final Map<String, String> functionReturns, final Map<String, String> globals) {
		if (expression instanceof ReferenceJassExpression) {
			final String identifier = ((ReferenceJassExpression) expression).getIdentifier();
			// Locals are checked before globals, so a local or parameter shadows a global of the
			// same name.
			final String local = locals.get(identifier);
			return local != null ? local : globals.get(identifier);
		}
		if (expression instanceof ArrayRefJassExpression) {
			final String arrayType = typeOf(((ArrayRefJassExpression) expression).getIdentifierExpression(), locals,
					functionReturns, globals);
			// Indexing something not known to be an array yields null rather than a guess.
			if (arrayType == null || !arrayType.endsWith(ARRAY_SUFFIX)) {
				return null;
			}
			// Example: a global of type "integer array" indexed as x[0] gives "integer", length 13
			// minus the 6 suffix characters.
			return arrayType.substring(0, arrayType.length() - ARRAY_SUFFIX.length());
		}
		if (expression instanceof LiteralJassExpression) {
			final JassValue value = ((LiteralJassExpression) expression).getValue();
			if (value instanceof IntegerJassValue) {
				return "integer";
			}
			if (value instanceof RealJassValue) {
				return "real";
			}
			if (value instanceof StringJassValue) {
				return "string";
			}
			if (value instanceof BooleanJassValue) {
				return "boolean";
			}
			return null;
		}
		if (expression instanceof FunctionReferenceJassExpression) {
			return "code";
		}
		if (expression instanceof FunctionCallJassExpression) {
			// A call to a function absent from the collected maps gives null.
			return functionReturns.get(((FunctionCallJassExpression) expression).getFunctionName());
		}
		return null;
	}

	/**
	 * Strips any depth of nested debug wrappers so callers see the underlying statement type.
	 */
	private static JassStatement unwrap(JassStatement statement) {
		while (statement instanceof DebuggingJassStatement) {
			statement = ((DebuggingJassStatement) statement).getDelegate();
		}
		return statement;
	}
}
