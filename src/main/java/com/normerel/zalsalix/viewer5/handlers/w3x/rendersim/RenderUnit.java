package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * The render peer of a simulation unit. Only its unit and position are here so far: sounds and
 * effects attached to the unit follow this location, which the map viewer keeps at the unit's place.
 */
public class RenderUnit implements RenderWidget {
	/** The unit's x, y and z in world coordinates. */
	public final float[] location = new float[3];
	private final CUnit simulationUnit;

	/** A peer with no unit behind it, only a location. */
	public RenderUnit() {
		this(null);
	}

	public RenderUnit(final CUnit simulationUnit) {
		this.simulationUnit = simulationUnit;
	}

	public CUnit getSimulationUnit() {
		return this.simulationUnit;
	}

	@Override
	public CWidget getSimulationWidget() {
		return this.simulationUnit;
	}

	@Override
	public float getX() {
		return this.location[0];
	}

	@Override
	public float getY() {
		return this.location[1];
	}

	@Override
	public float getZ() {
		return this.location[2];
	}
}
