package com.normerel.zalsalix.viewer5.handlers.w3x.ui.toggle;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

/**
 * An interface of the game that switches between the melee interface and another: the natives
 * that act on the melee interface alone reach it through here.
 */
public interface MeleeToggleUI extends ZalsalixUI {
	/** The melee interface that it holds. */
	MeleeUI getMeleeUI();
}
