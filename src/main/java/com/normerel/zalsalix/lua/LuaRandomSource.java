package com.normerel.zalsalix.lua;

/** Source of random {@code long} values for the Lua runtime. */
@FunctionalInterface
public interface LuaRandomSource {

	/**
	 * A single method, so a lambda or method reference can supply the values.
	 */
	long nextLong();
}
