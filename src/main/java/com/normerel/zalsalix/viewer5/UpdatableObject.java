/*
 * Receives each update's time step and whether the owner was visible.
 */
package com.normerel.zalsalix.viewer5;

/**
 * A part of an instance that follows it each update, shown or not.
 */
public interface UpdatableObject {
	void update(float dt, boolean visible);
}
