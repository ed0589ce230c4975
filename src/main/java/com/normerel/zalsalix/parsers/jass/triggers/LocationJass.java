/*
 * Makes a map point usable both as an ability point target and as a script handle. The handle id
 * is fixed when the location is made, and no setter can change it.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;

/**
 * A script's location: a point of the map with a handle of its own, so that natives that take a
 * point target take it too.
 */
public class LocationJass extends AbilityPointTarget implements CHandle {
	private final int handleId;

	public LocationJass(final float x, final float y, final int handleId) {
		super(x, y);
		this.handleId = handleId;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}
}
