/*
 * Grows a disc of blight, or of cleared ground, around its holder in steps on game ticks, and
 * pushes each new radius to the renderer. populateData reads the step size and the blight flag for
 * each level. onAdd schedules the first step for the current tick, and onTick advances the radius
 * whenever the scheduled tick has come.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.blight;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;

/**
 * Blight about its owner: from the owner's first turn, the circle of blight (or, for one that
 * does not create blight, of cleared ground) grows by its expansion amount (DataA) once each
 * cooldown, until it reaches the ability's area of effect. Whether it creates blight is DataB.
 */
public class CAbilityBlight extends CAbilityPassiveSpellBase {
	private float expansionAmount;
	private boolean createsBlight;
	/**
	 * Starts at 0, so the first step makes it equal to the expansion amount.
	 */
	private float currentRadius;
	private int nextGrowthTick;

	public CAbilityBlight(final int handleId, final War3ID alias) {
		super(handleId, alias, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.expansionAmount = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.createsBlight = worldEditorAbility.getFieldAsBoolean("DataB" + level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		this.nextGrowthTick = game.getGameTurnTick();
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		if (isDisabled() || unit.isDead() || (this.currentRadius >= getAreaOfEffect())
				|| (game.getGameTurnTick() < this.nextGrowthTick)) {
			return;
		}
		// The next step is at least one tick away, even when the cooldown comes to zero whole
		// steps.
		this.nextGrowthTick = game.getGameTurnTick() + Math.max(1, CTimer.wholeSteps(getCooldown()));
		// The radius is clamped to the area of effect: with an expansion of 50 and an area of 120
		// it goes 50, 100, 120, and after that onTick returns early.
		this.currentRadius = Math.min(getAreaOfEffect(), this.currentRadius + this.expansionAmount);
		final SimulationRenderController renderController = game.getSimulationRenderController();
		// Without a render controller the radius still grows; only the drawing is skipped.
		if (renderController != null) {
			renderController.setBlight(unit.getX(), unit.getY(), this.currentRadius, this.createsBlight);
		}
	}

	public boolean isCreatesBlight() {
		return this.createsBlight;
	}

	/** The radius that the blight has grown to so far. */
	public float getCurrentRadius() {
		return this.currentRadius;
	}
}
