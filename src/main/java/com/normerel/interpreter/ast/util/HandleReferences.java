package com.normerel.interpreter.ast.util;

import com.normerel.interpreter.ast.value.HandleJassValue;

/**
 * Reference counting for the handle values the JASS program can see, and for
 * the unwrapped Java objects behind them.
 */
public final class HandleReferences {
	private HandleReferences() {
	}

	/**
	 * Adjusts the reference count of {@code value}, if it is a handle at all. A
	 * {@link HandleJassValue} is unwrapped first.
	 *
	 * <p>
	 * Anything that is not a {@link CAllocatedHandle} has no count and is ignored.
	 * A decrement is skipped once the count is zero, so the count never goes
	 * negative.
	 */
	public static void change(final Object value, final int by) {
		// Only the HandleJassValue wrapper is unwrapped; any other value is tested as it is.
		final Object handle = value instanceof HandleJassValue ? ((HandleJassValue) value).getJavaValue() : value;
		if (handle instanceof CAllocatedHandle) {
			final CAllocatedHandle counted = (CAllocatedHandle) handle;
			// With a count of 0, by = -1 leaves it at 0, and by = +1 makes it 1.
			if (by > 0 || counted.getReferenceCount() > 0) {
				counted.changeReferenceCount(by);
			}
		}
	}

	/**
	 * Moves a reference from {@code oldValue} to {@code newValue}. Nothing happens
	 * when both are the same object.
	 *
	 * <p>
	 * The increment is applied before the decrement, so a handle reached through
	 * both values never drops to zero in between.
	 */
	public static void replace(final Object oldValue, final Object newValue) {
		// This compares identity, so two equal but distinct values still move a reference.
		if (oldValue == newValue) {
			return;
		}
		change(newValue, +1);
		change(oldValue, -1);
	}
}
