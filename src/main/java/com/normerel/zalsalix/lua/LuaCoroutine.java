package com.normerel.zalsalix.lua;

/**
 * A Lua coroutine: a native Lua thread and the reference that belongs to it.
 */
public final class LuaCoroutine {
	/**
	 * Package-private, so code in this package can read these fields and set the flags.
	 */
	final long thread;
	final int ref;
	boolean released;
	boolean finished;

	public LuaCoroutine(final long thread, final int ref) {
		this.thread = thread;
		this.ref = ref;
	}

	public boolean isFinished() {
		return finished;
	}
}
