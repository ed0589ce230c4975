/*
 * Immutable node for a binary operation: two operand expressions and the ArithmeticSign joining
 * them, set at construction and read through getters; it evaluates nothing itself.
 */
package com.normerel.interpreter.ast.expression;

/**
 * left sign right
 */
public final class ArithmeticJassExpression implements JassExpression {
	private final JassExpression left;
	private final JassExpression right;
	private final ArithmeticSign sign;

	public ArithmeticJassExpression(final JassExpression left, final JassExpression right, final ArithmeticSign sign) {
		this.left = left;
		this.right = right;
		this.sign = sign;
	}

	public JassExpression getLeft() {
		return this.left;
	}

	public JassExpression getRight() {
		return this.right;
	}

	public ArithmeticSign getSign() {
		return this.sign;
	}
}
