package com.normerel.zalsalix.viewer5.handlers.w3x.ui.command;

/**
 * Takes the clicks on the buttons of a command card.
 */
public interface CommandCardCommandListener {
	/**
	 * A button was clicked.
	 *
	 * @param abilityHandleId the ability the button stands for (0 for an order of no ability)
	 * @param orderId         the button's order
	 * @param queue           whether the order goes behind the unit's current ones (shift held)
	 */
	void onClick(int abilityHandleId, int orderId, boolean queue);

	/**
	 * A button that opens a submenu (build, learn skills) was clicked; 0 goes back to the main card.
	 */
	void openMenu(int orderId);
}
