/*
 * Compares a value with a limit using one of six operators.
 */
package com.normerel.interpreter.ast.scope.variableevent;

/**
 * The comparisons of a limit event, in the order of the script's limitop numbers.
 */
public enum CLimitOp {
	LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, GREATER_THAN_OR_EQUAL, GREATER_THAN, NOT_EQUAL;

	public boolean isMatching(final double value, final double limit) {
		switch (this) {
		case LESS_THAN:
			return value < limit;
		case LESS_THAN_OR_EQUAL:
			return value <= limit;
		case EQUAL:
			return value == limit;
		case GREATER_THAN_OR_EQUAL:
			return value >= limit;
		case GREATER_THAN:
			return value > limit;
		// NOT_EQUAL reaches the default; with a NaN value or limit every other case is false and
		// this one true.
		default:
			return value != limit;
		}
	}
}
