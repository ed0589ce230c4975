package com.normerel.interpreter.ast.expression;

/**
 * An expression of a script.
 */
public interface JassExpression {
}
