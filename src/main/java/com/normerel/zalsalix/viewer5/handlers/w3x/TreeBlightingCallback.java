/*
 * A single shared enumeration callback. reset sets the simulation and returns the instance, so it
 * can be passed straight into an enumeration. call marks each tree whose position carries the
 * blighted pathing flag.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructableEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * Over the destructables of an area that blight spread to: each tree that stands on blighted
 * ground becomes blighted.
 */
final class TreeBlightingCallback implements CDestructableEnumFunction {
	/**
	 * One instance is reused, so each use must call reset first; the simulation field carries over
	 * between uses.
	 */
	static final TreeBlightingCallback INSTANCE = new TreeBlightingCallback();
	private CSimulation simulation;

	private TreeBlightingCallback() {
	}

	TreeBlightingCallback reset(final CSimulation simulation) {
		this.simulation = simulation;
		return this;
	}

	@Override
	public boolean call(final CDestructable destructable) {
		if (destructable.getDestType().getTargetedAs().contains(CTargetType.TREE)
				&& PathingGrid.PathingFlags.isPathingFlag(this.simulation.getPathingGrid()
						.getTerrainPathing(destructable.getX(), destructable.getY()), PathingGrid.PathingFlags.BLIGHTED)) {
			destructable.setBlighted(true);
		}
		// Returns false for every destructable, whether blighted or not.
		return false;
	}
}
