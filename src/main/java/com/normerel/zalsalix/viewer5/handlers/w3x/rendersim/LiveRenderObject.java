/*
 * Wraps one value in a final field, so a record can point at a live object that stays outside its
 * saved data.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

/**
 * The live render object that a saved record stands for. A save leaves it out, with everything
 * else of this package, so a loaded record holds none until it is shown again.
 */
public final class LiveRenderObject<T> {
	public final T value;

	public LiveRenderObject(final T value) {
		this.value = value;
	}
}
