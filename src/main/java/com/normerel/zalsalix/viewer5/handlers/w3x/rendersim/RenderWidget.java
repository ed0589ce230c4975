/*
 * Lets code treat any drawn widget the same way: it gives the simulation widget it shows, its
 * position, its model instance, its selection scale and whether a player may select it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * The render peer of a simulation widget: where the viewer shows it.
 */
public interface RenderWidget {
	CWidget getSimulationWidget();

	float getX();

	float getY();

	float getZ();

	/** The model instance that shows the widget; null for none. */
	MdxComplexInstance getInstance();

	/** The scale of the widget's selection circle and bars. */
	float getSelectionScale();

	/** Whether the player may select the widget. */
	boolean isSelectable(CSimulation simulation, int playerIndex);
}
