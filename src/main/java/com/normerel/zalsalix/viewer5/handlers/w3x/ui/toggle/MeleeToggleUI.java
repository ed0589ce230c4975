package com.normerel.zalsalix.viewer5.handlers.w3x.ui.toggle;

import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CineFilter;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

/**
 * The in-game interface as the script environments hold it when the melee interface is wrapped:
 * what the natives ask of it goes on to the melee interface inside, which the natives that need
 * the melee interface itself unwrap.
 */
public class MeleeToggleUI implements ZalsalixUI {
	private final MeleeUI meleeUI;

	public MeleeToggleUI(final MeleeUI meleeUI) {
		this.meleeUI = meleeUI;
	}

	/** The melee interface inside. */
	public MeleeUI getMeleeUI() {
		return this.meleeUI;
	}

	@Override
	public GameCameraManager getCameraManager() {
		return this.meleeUI.getCameraManager();
	}

	@Override
	public CineFilter getCineFilter() {
		return this.meleeUI.getCineFilter();
	}

	@Override
	public void displayTimedText(final float x, final float y, final float duration, final String message) {
		this.meleeUI.displayTimedText(x, y, duration, message);
	}

	@Override
	public CPlayerUnitOrderListener getUnitOrderListener() {
		return this.meleeUI.getUnitOrderListener();
	}

	@Override
	public CUnit getMouseFocusUnit() {
		return this.meleeUI.getMouseFocusUnit();
	}

	@Override
	public void removedItem(final CItem item) {
		this.meleeUI.removedItem(item);
	}
}
