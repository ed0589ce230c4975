package com.normerel.interpreter.ast.util;

import java.math.BigInteger;

/**
 * The floating-point operations that the {@code real} type of JASS is defined in
 * terms of.
 *
 * <p>
 * Values are held in {@code double}s, and the results of the operations below
 * are chopped to the 24 significant bits of single precision by clearing the
 * low {@link #LOW_MANTISSA_BITS} of the {@code double} mantissa.
 */
public final class JassNumbers {
	/**
	 * The low 29 bits of a {@code double} mantissa, which {@link #chop} clears.
	 */
	private static final long LOW_MANTISSA_BITS = 0x1FFFFFFF;
	/**
	 * 2^31; {@link #format} scales values down until they are below it.
	 */
	private static final double TWO_POW_31 = 0x1.0p31;
	/**
	 * 2^128, the magnitude treated as infinity.
	 */
	private static final double TWO_POW_128 = 0x1.0p128;
	/**
	 * Reals with a difference of at most this amount are considered equal.
	 */
	private static final double EQUAL_TOLERANCE = 0.001f;

	private JassNumbers() {
	}

	/**
	 * Computes the sum of {@code x} and {@code y}. When either operand is zero, or
	 * the exponents are more than 22 apart, the other or the larger operand is
	 * returned unchanged; otherwise the sum is chopped.
	 */
	public static double add(final double x, final double y) {
		final double h1;
		if (x == 0) {
			h1 = y;
		} else if (y == 0) {
			h1 = x;
		} else {
			final int xExponent = Math.getExponent(x);
			final int yExponent = Math.getExponent(y);

			// Math.getExponent gives the unbiased exponent. For example, add(1.0, 0x1.0p-23)
			// returns 1.0, because the exponents 0 and -23 are 23 apart.
			final int diff = Math.abs(xExponent - yExponent);
			// if the exponents are more than 22 apart, the smaller operand is dropped
			if (diff <= 22) {
				h1 = chop(x + y);
			} else if (xExponent <= yExponent) {
				h1 = y;
			} else {
				h1 = x;
			}

		}

		return h1;
	}

	/**
	 * Chops a value to the 24 significant bits of single precision.
	 *
	 * <p>
	 * Values with an exponent below -126, NaN and zeros become +0. Infinities
	 * become 2^128 with their sign. Finite values with an exponent above 128 are
	 * negated and scaled by 2^-256.
	 */
	public static double chop(double d) {
		// Zero, NaN and infinity skip the masking and go straight to the normalisation below.
		result: {
			if (d == 0 || Double.isNaN(d) || Double.isInfinite(d)) {
				break result;
			}
			int exponent = Math.getExponent(d);
			// -126 is the lowest normal float exponent, so values that would be subnormal floats
			// flush to zero.
			if (exponent < -126) {
				d = 0;
				break result;
			}

			// Masking truncates toward zero rather than rounding: 1 + 2^-30 becomes exactly 1.0.
			d = Double.longBitsToDouble(Double.doubleToRawLongBits(d) & ~LOW_MANTISSA_BITS);
			// Values in [2^128, 2^129) are kept; 2^130 becomes -2^-126.
			if (exponent > 128) {
				d = -d * 0x1.0p-256d;
			}
		}
		// d == -0.0d also holds for +0.0, so both zeros return a literal +0.
		if (Double.isNaN(d)) {
			// normalize all NaNs to +0
			return 0;
		} else if (d == -0.0d) {
			// normalize zero to +0
			return 0;
		} else if (Double.isInfinite(d)) {
			// Infinities become ±2^128, the magnitude that round and format treat as infinite.
			return Math.copySign(TWO_POW_128, d);
		} else {
			return d;
		}
	}

	/**
	 * Converts an integer to a real.
	 */
	public static double fromInt(final int intValue) {
		// The int converts to a double exactly; chopping then drops bits past 24: 16777217 gives
		// 16777216.
		return chop(intValue);
	}

	private static boolean isDigit(final char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Returns whether all mantissa bits of {@code d} are zero, i.e. whether its
	 * magnitude is a power of two (also true for zeros and infinities).
	 */
	private static boolean isPowerOfTwo(final double d) {
		// The mask covers the 52 stored mantissa bits of a double.
		return (Double.doubleToRawLongBits(d) & 0x000FFFFFFFFFFFFFL) == 0;
	}

	/**
	 * Left-pads {@code string} with spaces to {@code width + 1} characters, for
	 * {@link #format(double, int, int)}.
	 */
	private static String pad(final String string, final int width) {
		final int oldLength = string.length();
		// A negative width returns the string unchanged. pad("1.5", 4) gives two spaces and then
		// "1.5".
		if (oldLength >= width + 1) {
			return string;
		}
		final StringBuilder padding = new StringBuilder(width + 1);
		for (int i = oldLength; i < width + 1; i++) {
			padding.append(' ');
		}
		padding.append(string);
		return padding.toString();
	}

	/**
	 * Parses a {@code real} literal: decimal digits, optionally followed by a dot
	 * and more decimal digits.
	 *
	 * <p>
	 * The fraction digits are read as an integer, scaled by the reciprocal of the
	 * matching power of ten and added to the integer part.
	 */
	public static double parseLiteral(final String literal) {
		final int dot = literal.indexOf('.');
		if (dot < 0) {
			return wholeLiteralAsReal(literal);
		}
		// An empty integer part reads as 0, so ".5" parses.
		final double integerPart = wholeLiteralAsReal(literal.substring(0, dot));
		final String fraction = literal.substring(dot + 1);
		// "3." parses as 3.
		if (fraction.isEmpty()) {
			return integerPart;
		}
		// "1.25" becomes 1 + 25 × reciprocal(100). A fraction of more than 45 digits adds nothing.
		return add(integerPart, multiply(digitsAsReal(fraction), reciprocalOfPowerOfTen(fraction.length())));
	}

	/**
	 * Subtraction for real numbers, as the sum with the negated subtrahend.
	 */
	public static double subtract(final double x, final double y) {
		return add(x, -y);
	}

	/**
	 * Whether two reals differ by at most {@link #EQUAL_TOLERANCE}.
	 */
	public static boolean equal(final double x, final double y) {
		// The difference goes through subtract, so operands whose exponents are more than 22 apart
		// compare by the larger operand alone.
		return Math.abs(subtract(x, y)) <= EQUAL_TOLERANCE;
	}

	/**
	 * Converts a literal consisting only of decimal digits to a real. Values past
	 * the {@code int} range wrap as {@link BigInteger#intValue()} does.
	 */
	private static double wholeLiteralAsReal(final String digits) {
		if (digits.isEmpty()) {
			return 0;
		}
		// intValue keeps the low 32 bits: "4294967297" gives 1, and "2147483648" gives
		// -2147483648.
		return fromInt(new BigInteger(digits).intValue());
	}

	/**
	 * Reads a run of decimal digits of any length as the real that it spells out.
	 */
	private static double digitsAsReal(final String digits) {
		if (digits.isEmpty()) {
			return 0;
		}
		// Up to fifteen digits fit exactly in a long and in a double.
		if (digits.length() <= 15) {
			return chop(Long.parseLong(digits));
		}
		// Longer values keep only their top 24 bits before scaling back.
		final BigInteger exact = new BigInteger(digits);
		// For leading-zero inputs bits can be negative. shiftRight then shifts left, and scalb
		// undoes it, so "0000000000000001" still gives 1.
		final int bits = exact.bitLength() - 24;
		return chop(Math.scalb(exact.shiftRight(bits).doubleValue(), bits));
	}

	/**
	 * Rounds to the nearest {@code float} value. NaN and values with an exponent
	 * below -126 become zero; magnitudes of 2^128 and above are chopped.
	 */
	public static double round(final double original) {
		final double absoluteValue = Math.abs(original);
		if (Double.isNaN(original)) {
			return 0;
		} else if (absoluteValue >= TWO_POW_128) {
			return chop(original);
		} else if (absoluteValue != 0 && Math.getExponent(original) < Float.MIN_EXPONENT) {
			return 0;
		} else {
			return (float) original;
		}
	}

	/**
	 * A rewrite of the C {@code atoi} function: leading whitespace, an optional
	 * sign and decimal digits, clamped to the {@code int} range.
	 */
	public static int stringToInt(final String str) {
		if (str == null) {
			return 0;
		}

		int i = 0;
		int len = str.length();

		// isSpace accepts space and tab through carriage return. Input that has no digits gives 0.
		while (i < len && isSpace(str.charAt(i))) {
			i++;
		}

		boolean isSgnNegative = false;
		if (i < len && (str.charAt(i) == '-' || str.charAt(i) == '+')) {
			isSgnNegative = str.charAt(i) == '-';
			i++;
		}

		long v = 0;
		while (i < len && isDigit(str.charAt(i))) {
			// Accumulation stops once v passes Integer.MAX_VALUE, so the long never overflows
			// while the remaining digits are still consumed. "99999999999" clamps to 2147483647.
			if (v <= Integer.MAX_VALUE) {
				v = v * 10 + (str.charAt(i) - '0');
			}
			i++;
		}

		if (isSgnNegative) {
			v = -v;
		}

		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}

	/**
	 * Parses a string to a {@code real} value as JASS does: an optional sign,
	 * decimal digits and an optional fraction; anything after that is ignored.
	 */
	public static double stringToReal(final String str) {
		if (str == null) {
			return 0;
		}

		int i = 0;
		int len = str.length();
		int decimalPlaces = 0;
		boolean isSgnNegative = false;

		/**
		 * Remove leading numerical signs and make "isSgnNegative" representative of the
		 * numerical sign.
		 */
		if (len > 0 && (str.charAt(i) == '-' || str.charAt(i) == '+')) {
			isSgnNegative = str.charAt(i) == '-';
			i++;
		}

		/**
		 * All numeric characters will be added to this string builder, also decimal
		 * places.
		 */
		final StringBuilder builder = new StringBuilder();

		while (i < len && isDigit(str.charAt(i))) {
			builder.append(str.charAt(i));
			i++;
		}

		if (i < len && str.charAt(i) == '.') {
			i++;
			while (i < len && isDigit(str.charAt(i))) {
				builder.append(str.charAt(i));
				decimalPlaces++;
				i++;
			}
		}

		// Integer and fraction digits are joined: "12.5" reads as 125 × reciprocal(10). More than
		// 45 decimal places gives 0.
		double v = digitsAsReal(builder.toString());
		if (decimalPlaces > 0) {
			v = multiply(v, reciprocalOfPowerOfTen(decimalPlaces));
		}

		if (isSgnNegative) {
			v = -v;
		}

		return v;
	}

	private static boolean isSpace(final char c) {
		return (c == ' ') || (c >= '\t' && c <= '\r');
	}

	/**
	 * Formats a real with {@code decimalPlaces} decimals (1 if negative, at most 9),
	 * left-padded by {@link #pad}. Magnitudes of 2^128 and above print as
	 * {@code inf} or {@code -inf}.
	 */
	public static String format(final double d, final int width, final int decimalPlaces) {
		if (Math.abs(d) >= TWO_POW_128) {
			return pad(d < 0 ? "-inf" : "inf", width);
		}

		// A negative count means 1 decimal, and any count above 9 means 9.
		final int decimals = decimalPlaces >= 0 ? decimalPlaces > 9 ? 9 : decimalPlaces : 1;

		double scienceFactor = Math.abs(d);
		// Scale down by tens until the integer part fits; each step adds a trailing zero
		int sciences = 0;
		// Each division by ten adds one trailing '0' after the integer digits.
		while (scienceFactor >= TWO_POW_31) {
			scienceFactor = JassNumbers.divide(scienceFactor, 10.0f);
			sciences++;
		}

		// We did the math with positive numbers; the sign is added below.
		long integer = (long) scienceFactor;
		double preDecimal = JassNumbers.subtract(scienceFactor, integer);
		// Shift the fraction to an integer of the requested number of digits, rounded
		long postDecimal = (long) JassNumbers.add(JassNumbers.multiply(preDecimal, (long) StrictMath.pow(10, decimals)),
				0.5);
		// A fraction that rounds up to 10^decimals carries into the integer part, so 2.5 with 0
		// decimals prints "3.0".
		if (postDecimal >= (long) StrictMath.pow(10, decimals)) {
			integer += 1;
			postDecimal -= (long) StrictMath.pow(10, decimals);
		}

		// Scaled-down values print no fraction digits
		if (sciences > 0) {
			postDecimal = 0;
		}
		StringBuilder first = new StringBuilder();
		// The sign is taken from d, because the digits were computed from its magnitude.
		if (d < 0) {
			first.append('-');
		}
		first.append(integer);
		for (int i = 0; i < sciences; i++) {
			first.append('0');
		}
		first.append('.');
		if (decimals == 0) {
			first.append('0');
		} else {
			String decimalString = Long.toString(postDecimal);
			// Leading zeros are restored: postDecimal 5 with 2 decimals prints ".05".
			for (int i = decimalString.length(); i < decimals; i++) {
				first.append('0');
			}
			first.append(decimalString);
		}

		return pad(first.toString(), width);
	}

	/**
	 * Multiplication for real numbers: the product, chopped.
	 */
	public static double multiply(final double multiplicand, final double multiplier) {
		final double product = multiplicand * multiplier;
		return chop(product);
	}

	/**
	 * The reciprocal of 10^{@code digitCount}, or zero for more than 45 digits.
	 */
	private static double reciprocalOfPowerOfTen(final int digitCount) {
		// More than 45 digits yields 0 rather than a reciprocal.
		if (digitCount > 45) {
			return 0;
		}
		return reciprocal(StrictMath.pow(10, digitCount));
	}

	/**
	 * Division for real numbers.
	 *
	 * <p>
	 * Division by a power of two is exact; other divisions transform into
	 * {@code a * reciprocal(b)}.
	 *
	 * @throws ArithmeticException if {@code divisor} is zero.
	 */
	public static double divide(final double dividend, final double divisor) {
		// -0.0 also compares equal to 0 and throws.
		if (divisor == 0) {
			throw new ArithmeticException("Division by zero");
		} else if (isPowerOfTwo(divisor)) {
			// note that this conditional is also true for infinities
			return chop(dividend / divisor);
		} else {
			return chop(dividend * reciprocal(divisor));
		}
	}

	/**
	 * The reciprocal of a real.
	 *
	 * <p>
	 * A power of two is returned exactly; otherwise 1.25 units of the real's last
	 * mantissa bit are added along the sign of the quotient before it is chopped.
	 */
	private static double reciprocal(final double d) {
		final double quotient = 1 / d;
		// A power of two has a perfect reciprocal, it need not be rounded at all.
		if (isPowerOfTwo(d)) {
			return quotient;
		}
		// The margin is one unit of the 24th significant bit of the quotient. For 1/3 the exponent
		// is -2, so 1.25 × 2^-25 is added before chopping.
		final double marginOfError = Math.copySign(Math.scalb(1.0, Math.getExponent(quotient) - 24 + 1), quotient);
		return chop(marginOfError * 1.25 + quotient);
	}
}
