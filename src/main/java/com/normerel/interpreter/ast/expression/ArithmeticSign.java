/*
 * Operators of binary expression nodes, covering arithmetic, comparison and the two boolean ones.
 */
package com.normerel.interpreter.ast.expression;

/**
 * The operators between two expressions. and and or only evaluate their right side when it
 * matters.
 */
public enum ArithmeticSign {
	PLUS, MINUS, MULTIPLY, DIVIDE, EQUALS, NOT_EQUALS, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL, AND, OR;
}
