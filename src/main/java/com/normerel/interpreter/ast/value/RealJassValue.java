/*
 * Reals wrap a double. The of method shares ZERO for zero and makes a new value for anything else,
 * while the public constructor always makes a new one.
 */
package com.normerel.interpreter.ast.value;

public final class RealJassValue implements JassValue {
	public static final RealJassValue ZERO = new RealJassValue(0);

	private final double value;

	public RealJassValue(final double value) {
		this.value = value;
	}

	public static RealJassValue of(final double value) {
		// -0.0 == 0 holds, so of(-0.0) also gives ZERO, which is a positive zero.
		return value == 0 ? ZERO : new RealJassValue(value);
	}

	public double getValue() {
		return this.value;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof RealJassValue) && (((RealJassValue) obj).value == this.value);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.value);
	}

	@Override
	public String toString() {
		return Double.toString(this.value);
	}
}
