/*
 * The number passed in comes back as the handle id; HandleJassType keeps one object per number, so
 * equal numbers share an object.
 */
package com.normerel.interpreter.ast.value;

import com.normerel.interpreter.ast.util.CHandle;

/**
 * The object of an enum handle whose number names no known constant; it keeps the number.
 */
public final class UnknownEnumHandle implements CHandle {
	private final int handleId;

	public UnknownEnumHandle(final int handleId) {
		this.handleId = handleId;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}
}
