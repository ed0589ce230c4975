package com.normerel.zalsalix.lua;

/**
 * A Lua error raised from native code.
 */
public class LuaNativeError extends LuaException {
	private static final long serialVersionUID = 1L;

	/**
	 * This is a LuaException, so catching that also catches this error.
	 */
	public LuaNativeError(final String message) {
		super(message);
	}
}
