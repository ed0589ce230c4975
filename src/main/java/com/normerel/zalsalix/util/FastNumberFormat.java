/*
 * Turns a non-negative float into the digits of its whole part, dropping any fraction.
 */
package com.normerel.zalsalix.util;

public class FastNumberFormat {
	public static String formatWholeNumber(float value) {
		int intValue = (int) value;
		StringBuilder sb = new StringBuilder(11);
		// A do-while writes "0" for zero; 123 appends 3, 2, 1.
		do {
			int lastDigit = intValue % 10;
			intValue = intValue / 10;
			sb.append(lastDigit);
		} while (intValue > 0);
		// digits were appended least significant first; reverse them in place
		for (int i = 0, mid = sb.length() / 2, j = sb.length() - 1; i < mid; i++, j--) {
			char c = sb.charAt(i);
			char c2 = sb.charAt(j);
			sb.setCharAt(j, c);
			sb.setCharAt(i, c2);
		}
		return sb.toString();
	}
}
