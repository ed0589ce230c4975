/*
 * Checks War3ID's conversions between a four-character id, its integer form and raw field text.
 */
package com.normerel.zalsalix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class War3IDTest {
	@Test
	public void roundTripsStringAndScriptInt() {
		final War3ID footman = War3ID.fromString("hfoo");
		// The integer holds the four character codes with the first in the high byte: h is 0x68, f
		// is 0x66 and o is 0x6f.
		assertEquals(0x68666f6f, footman.getValue());
		assertEquals("hfoo", new War3ID(footman.getValue()).asStringValue());
		assertEquals(footman, War3ID.fromFieldValue(" hfoo "));
		// fromFieldValue trims surrounding spaces, and _ maps to NONE.
		assertEquals(War3ID.NONE, War3ID.fromFieldValue("_"));
	}
}
