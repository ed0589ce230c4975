/*
 * An unchecked exception for failures in the Lua runtime, carrying a message and optionally a
 * cause; LuaNativeError extends it.
 */
package com.normerel.zalsalix.lua;

/**
 * A failure inside the Lua runtime.
 */
public class LuaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LuaException(final String message) {
		super(message);
	}

	public LuaException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
