/*
 * Callback contract through which an implementation receives the data needed to show a buff icon,
 * a command button or a timed-life bar.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.commandbuttons;

import com.badlogic.gdx.graphics.Texture;

public interface CommandButtonListener {
	void buff(Texture texture, int prevX, String displayText, String tooltip, boolean autoCastActive,
			boolean autoCastVisible);

	/**
	 * The x and y arguments give the button's grid position, and the remaining arguments describe
	 * that one button.
	 */
	void commandButton(int x, int y, Texture texture, int iconId, int canUse, int keyPlacement, boolean grayscale,
			boolean highlight, boolean autocastOn, String displayText, String tooltip, char key, int woodCost,
			int goldCost, int manaCost, int manaDrain, float castRange, float area, int abilityType);

	void timedLifeBar(int remainingHP, String displayText, float duration, float total);
}
