package com.normerel.zalsalix.lua;

/**
 * Raised when a chunk does not compile.
 */
public class LuaSyntaxException extends LuaException {
	/**
	 * An explicit value keeps the serialized form stable while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public LuaSyntaxException(final String message) {
		super(message);
	}
}
