/*
 * An abstract base that fixes the settings shared by aura buffs: a duration of zero, no timed life
 * bar and not dispellable. The effect itself is left to subclasses.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;

/**
 * The buff of an aura on a unit near its source: it lasts while the unit stays in the aura, which
 * takes it off again; it does not run out and cannot be dispelled.
 */
public abstract class CBuffAuraBase extends CBuffTimed {
	public CBuffAuraBase(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias, 0);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isDispellable() {
		return false;
	}
}
