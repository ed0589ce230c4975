/*
 * Adds a buff with a duration of 0, so the base class never removes it by time and it stays until
 * some other code removes it. While it is on, it can show the alias's target effect on the unit.
 * onBuffAdd makes the persistent effect only when showArt is set and keeps it in art. onBuffRemove
 * takes the effect down and clears the field, so removing a buff that never showed art does
 * nothing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

/**
 * The buff that marks a unit as touched by a spell while the spell goes on (a channel, an aura, a
 * storm), which takes it off again; it has no effect of its own and does not run out. It may show
 * the buff's art on the unit while it is on.
 */
public class CBuffSpellArt extends CBuffTimed {
	private final boolean positive;
	private final boolean showArt;
	/**
	 * Null when art is off, and again after removal, so a second removal does not remove the
	 * effect twice.
	 */
	private SimulationRenderComponentModel art;

	public CBuffSpellArt(final int handleId, final War3ID alias, final boolean positive, final boolean showArt) {
		// The alias serves as both code and alias, and a duration of 0 turns off expiry in
		// CBuffTimed.onTick.
		super(handleId, alias, alias, 0);
		this.positive = positive;
		this.showArt = showArt;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		if (this.showArt) {
			this.art = game.createPersistentSpellEffectOnUnit(unit, getAlias(), CEffectType.TARGET);
		}
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		if (this.art != null) {
			this.art.remove();
			this.art = null;
		}
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		// Set per buff, unlike the base class, which always answers true.
		return this.positive;
	}
}
