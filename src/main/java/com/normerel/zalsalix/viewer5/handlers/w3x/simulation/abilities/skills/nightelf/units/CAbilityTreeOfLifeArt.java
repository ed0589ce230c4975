/*
 * Keeps a persistent spell effect on the unit while a construction-type disable lasts during an
 * upgrade. The effect is removed when that disable lifts, on death, or when the ability is added
 * again. onAdd stores the game and unit, because onSetDisabled receives neither and needs both.
 * The icon is hidden at construction and hidden again on every tick.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

/**
 * Shows the ability's art on the unit while it is upgrading.
 */
public class CAbilityTreeOfLifeArt extends CAbilityPassiveSpellBase {
	/**
	 * Set in onAdd and null before it, which is why onSetDisabled checks unit before using either
	 * field.
	 */
	private CSimulation game;
	private CUnit unit;
	private SimulationRenderComponentModel upgradeArt;

	public CAbilityTreeOfLifeArt(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);

		setIconShowing(false);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
	}

	@Override
	public boolean isUniversal() {
		return false;
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		this.game = game;
		this.unit = unit;

		// Drops any effect left over from an earlier add.
		removeArt();
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// Hides the icon again if something else showed it.
		if (isIconShowing()) {
			setIconShowing(false);
		}
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit cUnit) {
		removeArt();
	}

	@Override
	protected void onSetDisabled(final boolean disabled, final boolean wasDisabled,
			final CAbilityDisableType disableType) {
		// Other disable types leave the art untouched.
		if (disableType != CAbilityDisableType.CONSTRUCTION) {
			return;
		}
		// The null check on upgradeArt keeps repeated disable calls from stacking effects.
		if (disabled && this.unit != null && this.unit.isUpgrading()) {
			// Persistent rather than temporary, so it covers however long the upgrade lasts
			if (this.upgradeArt == null) {
				this.upgradeArt = this.game.createPersistentSpellEffectOnUnit(this.unit, getAlias(), CEffectType.TARGET);
			}
		}
		else if (!disabled) {
			removeArt();
		}
	}

	private void removeArt() {
		if (this.upgradeArt != null) {
			this.upgradeArt.remove();
			// Cleared so a later upgrade can create a new effect and a second remove does nothing.
			this.upgradeArt = null;
		}
	}
}
