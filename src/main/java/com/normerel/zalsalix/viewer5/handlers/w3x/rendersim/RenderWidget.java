package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * The render peer of a simulation widget: where the viewer shows it.
 */
public interface RenderWidget {
	CWidget getSimulationWidget();

	float getX();

	float getY();

	float getZ();
}
