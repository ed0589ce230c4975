/*
 * Evaluates one binary operator on the two values on top of the current frame's stack. apply
 * handles equality first for every type, then treats strings and nulls as concatenation, then does
 * integer-only arithmetic and comparison, and finally converts both sides to reals. JassNumbers
 * performs the real arithmetic and the real equality test. Errors are raised as JassException, so
 * they name the running function.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.expression.ArithmeticSign;
import com.normerel.interpreter.ast.util.JassNumbers;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;

import java.util.Objects;

/**
 * Pops the right and then the left operand and pushes the result. Integers stay integers (32-bit,
 * wrapping; division truncates); a real on either side makes the result a real; + joins strings.
 */
public final class BinaryOperationInstruction implements JassInstruction {
	private final ArithmeticSign sign;

	public BinaryOperationInstruction(final ArithmeticSign sign) {
		this.sign = sign;
	}

	@Override
	public void run(final JassThread thread) {
		// Right is on top because the compiler pushes the left operand first.
		final JassValue right = thread.stackFrame.pop();
		final JassValue left = thread.stackFrame.pop();
		thread.stackFrame.push(apply(thread, left, right));
	}

	private JassValue apply(final JassThread thread, final JassValue left, final JassValue right) {
		switch (this.sign) {
		case EQUALS:
			return BooleanJassValue.of(same(left, right));
		case NOT_EQUALS:
			return BooleanJassValue.of(!same(left, right));
		default:
			break;
		}
		// A null operand counts as a null string, so only + is allowed here; e.g. null + "a" gives
		// "a", and null + null stays a null string.
		if ((left instanceof StringJassValue) || (right instanceof StringJassValue) || (left == null)
				|| (right == null)) {
			if (this.sign != ArithmeticSign.PLUS) {
				throw new JassException(thread.globalScope, "Bad operands for " + this.sign, null);
			}
			final String a = text(left);
			final String b = text(right);
			return StringJassValue.of((a == null) && (b == null) ? null : (a == null ? "" : a) + (b == null ? "" : b));
		}
		if ((left instanceof IntegerJassValue) && (right instanceof IntegerJassValue)) {
			final int a = ((IntegerJassValue) left).getValue();
			final int b = ((IntegerJassValue) right).getValue();
			switch (this.sign) {
			case PLUS:
				// Java int arithmetic wraps on overflow, e.g. 2147483647 + 1 gives -2147483648.
				return IntegerJassValue.of(a + b);
			case MINUS:
				return IntegerJassValue.of(a - b);
			case MULTIPLY:
				return IntegerJassValue.of(a * b);
			case DIVIDE:
				if (b == 0) {
					throw new JassException(thread.globalScope, "Division by zero", null);
				}
				// Java integer division truncates toward zero, e.g. -7 / 2 gives -3.
				return IntegerJassValue.of(a / b);
			default:
				// Any sign not handled above is treated as a comparison.
				return BooleanJassValue.of(compare(a, b));
			}
		}
		// Mixed or real operands take this path; e.g. 1 + 0.5 converts 1 through
		// JassNumbers.fromInt and yields a real.
		final double a = real(thread, left);
		final double b = real(thread, right);
		switch (this.sign) {
		case PLUS:
			return RealJassValue.of(JassNumbers.add(a, b));
		case MINUS:
			return RealJassValue.of(JassNumbers.subtract(a, b));
		case MULTIPLY:
			return RealJassValue.of(JassNumbers.multiply(a, b));
		case DIVIDE:
			// b == 0 also holds for -0.0, so dividing by either zero is an error.
			if (b == 0) {
				throw new JassException(thread.globalScope, "Division by zero", null);
			}
			return RealJassValue.of(JassNumbers.divide(a, b));
		default:
			// Double.compare gives a negative, zero or positive number, which compare tests
			// against 0 with the same sign logic as for integers.
			return BooleanJassValue.of(compare(Double.compare(a, b), 0));
		}
	}

	private boolean compare(final int a, final int b) {
		// The default case covers the one comparison sign not listed, greater-or-equal.
		switch (this.sign) {
		case LESS:
			return a < b;
		case LESS_OR_EQUAL:
			return a <= b;
		case GREATER:
			return a > b;
		default:
			return a >= b;
		}
	}

	private static String text(final JassValue value) {
		return value == null ? null : ((StringJassValue) value).getValue();
	}

	private static double real(final JassThread thread, final JassValue value) {
		// Integers go through JassNumbers.fromInt, so every integer-to-real conversion is the
		// same; any other value is an error. same passes a null thread, and it calls this only
		// with numbers.
		if (value instanceof IntegerJassValue) {
			return JassNumbers.fromInt(((IntegerJassValue) value).getValue());
		}
		if (value instanceof RealJassValue) {
			return ((RealJassValue) value).getValue();
		}
		throw new JassException(thread.globalScope, "Not a number: " + value, null);
	}

	/**
	 * Numbers compare by value (reals within the game's tolerance), null matches a null handle,
	 * string or code, anything else by equality.
	 */
	private static boolean same(final JassValue left, final JassValue right) {
		if (((left instanceof IntegerJassValue) || (left instanceof RealJassValue))
				&& ((right instanceof IntegerJassValue) || (right instanceof RealJassValue))) {
			if ((left instanceof IntegerJassValue) && (right instanceof IntegerJassValue)) {
				// Two integers compare exactly through their equals; the tolerance test applies
				// only when a real is on either side.
				return left.equals(right);
			}
			return JassNumbers.equal(real(null, left), real(null, right));
		}
		// Both sides pass through nullToNothing, so an empty handle or string equals plain null
		// and equals any other empty one.
		return Objects.equals(nullToNothing(left), nullToNothing(right));
	}

	private static Object nullToNothing(final JassValue value) {
		if (value instanceof HandleJassValue) {
			// A handle with no object becomes null, so two empty handles compare equal whatever
			// kind they are.
			return ((HandleJassValue) value).getJavaValue() == null ? null : value;
		}
		if (value instanceof StringJassValue) {
			return ((StringJassValue) value).getValue() == null ? null : value;
		}
		return value;
	}
}
