/*
 * Runs an area effect step by step. The constructor turns the duration and the interval into whole
 * steps. Each update counts one step off the duration and runs the actions whenever the interval
 * counter reaches zero. On the update after the last step, it removes the art and reports done.
 * The units are found first, then the actions run once per unit with that unit under the enum key,
 * and the key is removed afterwards.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABActionGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;

/**
 * An area on the ground that an ability made by the ability builder leaves for a while: once each
 * interval, from its first step on, it runs the ability's actions for each living unit in it
 * (under {@link ABLocalStoreKeys#ENUMUNIT} in the cast's local store). When its duration is over it
 * is done, and its art goes.
 */
public class ABTerrainEffect implements CEffect {
	private final float x;
	private final float y;
	private final float radius;
	private final String abilityId;
	private final CUnit caster;
	/**
	 * The cast's own store, held by reference, so values that actions put in stay there for later
	 * runs.
	 */
	private final Map<String, Object> localStore;
	private final List<ABAction> actions;
	private final int castId;
	private final int intervalSteps;
	private final SimulationRenderComponent art;
	private int stepsLeft;
	/**
	 * Starts at 0, so the actions run on the first update.
	 */
	private int stepsToNextRun;

	/**
	 * @param art the effect's art on the ground, removed when it is done
	 */
	public ABTerrainEffect(final float x, final float y, final float radius, final float duration,
			final float interval, final String abilityId, final CUnit caster, final Map<String, Object> localStore,
			final List<ABAction> actions, final int castId, final SimulationRenderComponent art) {
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.abilityId = abilityId;
		this.caster = caster;
		this.localStore = localStore;
		this.actions = actions;
		this.castId = castId;
		this.art = art;
		// At least one step, so an interval that rounds to no steps runs on every update.
		this.intervalSteps = Math.max(1, CTimer.wholeSteps(interval));
		this.stepsLeft = CTimer.wholeSteps(duration);
	}

	@Override
	public boolean update(final CSimulation game) {
		// Example: a duration of 3 steps gives three updates of work, and the fourth removes the
		// art; a duration of 0 steps ends on the first update with no run.
		if (this.stepsLeft <= 0) {
			this.art.remove();
			return true;
		}
		this.stepsLeft--;
		if (this.stepsToNextRun-- <= 0) {
			// Example: with 3 interval steps the counter goes 0, 2, 1, 0, so the actions run on
			// updates 1, 4, 7 and so on.
			this.stepsToNextRun = this.intervalSteps - 1;
			// The list is fixed before any action runs, whatever the actions do to the units in
			// range.
			final List<CUnit> units = new ArrayList<>();
			game.getWorldCollision().enumUnitsInRange(this.x, this.y, this.radius, unit -> {
				if (!unit.isDead()) {
					units.add(unit);
				}
				return false;
			});
			for (final CUnit unit : units) {
				this.localStore.put(ABLocalStoreKeys.ENUMUNIT, unit);
				ABActionGuard.runAll(this.abilityId, this.actions, game, this.caster, this.localStore,
						this.castId);
			}
			// Removed after the loop, so later actions of the cast see no left-over unit.
			this.localStore.remove(ABLocalStoreKeys.ENUMUNIT);
		}
		return false;
	}
}
