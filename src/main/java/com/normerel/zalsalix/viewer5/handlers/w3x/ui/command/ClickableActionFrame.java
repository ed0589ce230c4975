/*
 * Adds the parts of a tooltip to a clickable frame; QueueIcon, for one, gives just a name, a null
 * info line, an empty description and zero for all four costs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.command;

/**
 * A clickable frame that stands for an action and tells of it in a tooltip: its name, a line of
 * information, the long description and what it costs (zero for no cost).
 */
public interface ClickableActionFrame extends ClickableFrame {
	String getToolTip();

	String getInfoTip();

	String getUberTip();

	int getToolTipGoldCost();

	int getToolTipLumberCost();

	int getToolTipFoodCost();

	int getToolTipManaCost();
}
