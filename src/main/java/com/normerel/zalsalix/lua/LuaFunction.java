package com.normerel.zalsalix.lua;

/**
 * A Java function callable from Lua.
 */
@FunctionalInterface
public interface LuaFunction {

	/**
	 * Called with the state of the calling Lua code, and returns an int.
	 */
	int call(LuaState luaState);
}
