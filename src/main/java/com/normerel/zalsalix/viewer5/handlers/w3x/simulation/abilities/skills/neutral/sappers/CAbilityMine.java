/*
 * Makes the host unit act as a proximity mine. onAdd records the placement tick and schedules the
 * first scan. Each onTick first hides the mine once the invisibility transition has passed. It
 * then runs a half-second scan for a qualifying enemy, but only after the activation delay. A hit
 * makes detonate mark the mine triggered, strip invisibility and start a short timer that kills
 * the host. The hidden flag and the one shared buff instance keep adding and removing invisibility
 * paired.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.sappers;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

public class CAbilityMine extends CAbilityPassiveSpellBase {
	private static final float SCAN_INTERVAL = 0.5f;
	private static final float DETONATION_DELAY = 0.1f;

	/**
	 * One instance is reused, so removeStateModBuff takes off exactly the buff that onTick added.
	 */
	private final StateModBuff invisibility = new StateModBuff(StateModBuffType.INVISIBLE, 1);

	/**
	 * Both delays are in seconds, loaded by populateData and turned into ticks with
	 * CTimer.wholeSteps where they are used.
	 */
	private float activationDelay;
	private float invisibilityTransition;

	/** Tick at which the mine was placed. */
	private int createTick;
	/** Next tick at which we'll rescan for enemies in range. */
	private int nextScanTick;

	/**
	 * True only while the invisibility buff is applied; this guards against adding it twice or
	 * removing it when absent.
	 */
	private boolean hidden;
	/**
	 * Once set by detonate, onTick does no more work, so only one kill timer is started until
	 * onAdd resets the flag.
	 */
	private boolean triggered;

	public CAbilityMine(final int handleId, final War3ID alias) {
		super(handleId, alias, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		this.createTick = game.getGameTurnTick();
		this.nextScanTick = this.createTick + CTimer.wholeSteps(SCAN_INTERVAL);
		this.hidden = false;
		this.triggered = false;
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		removeInvisibility(game, unit);
	}

	@Override
	public void onTick(final CSimulation simulation, final CUnit unit) {
		// No scans or buff changes happen on a host that is dead or leaving the game.
		if (this.triggered || unit.isDead() || unit.isRemovedFromGame()
				|| simulation.isRemovalPending(unit)) {
			return;
		}

		final int currentTick = simulation.getGameTurnTick();

		// The -1 hides the mine one tick before the whole-step count: created at tick 100 with a
		// 20-step transition, it hides at tick 119.
		if (!this.hidden && currentTick >= this.createTick + CTimer.wholeSteps(this.invisibilityTransition) - 1) {
			this.hidden = true;
			unit.addStateModBuff(this.invisibility);
			// The unit's invisible state is recomputed so the newly added buff takes effect.
			unit.computeUnitState(simulation, StateModBuffType.INVISIBLE);
		}

		if (currentTick >= this.nextScanTick) {
			// Advancing from nextScanTick rather than currentTick keeps scans on a fixed grid
			// anchored at createTick.
			this.nextScanTick += CTimer.wholeSteps(SCAN_INTERVAL);
			// A scan that falls at or before the end of the activation delay is used up without
			// checking, because the comparison is strict.
			if (currentTick > this.createTick + CTimer.wholeSteps(this.activationDelay)
					&& enemyInRange(simulation, unit)) {
				detonate(simulation, unit);
			}
		}
	}

	private boolean enemyInRange(final CSimulation simulation, final CUnit mine) {
		final float range = getCastRange();
		// A one-element array carries the result out of the lambda, since captured locals must be
		// effectively final.
		final boolean[] found = new boolean[1];
		simulation.getWorldCollision().enumUnitsInRange(mine.getX(), mine.getY(), range, target -> {
			// The mine itself, dead, hidden, building, flying and allied units can never set it
			// off.
			if ((target == mine) || target.isDead() || target.isHidden() || target.isBuilding()
					|| (target.getMovementType() == PathingGrid.MovementType.FLY)
					|| target.isUnitAlly(simulation.getPlayer(mine.getPlayerIndex()))) {
				return false;
			}
			// A ground enemy also has to be able to reach within range of the mine's position.
			if (target.canReach(mine.getX(), mine.getY(), range)) {
				found[0] = true;
				return true;
			}
			return false;
		});
		return found[0];
	}

	private void detonate(final CSimulation simulation, final CUnit mine) {
		this.triggered = true;
		// The mine is visible again during the short gap before it dies.
		removeInvisibility(simulation, mine);
		CTimer timer = new CTimer() {
			@Override
			public void onFire(final CSimulation simulation) {
				// The state is checked again because the mine may have died or been removed during
				// the delay.
				if (!mine.isDead() && !mine.isRemovedFromGame() && !simulation.isRemovalPending(mine)) {
					mine.kill(simulation);
				}
			}
		};
		timer.setTimeoutTime(DETONATION_DELAY);
		timer.start(simulation);
	}

	private void removeInvisibility(final CSimulation simulation, final CUnit unit) {
		if (this.hidden) {
			this.hidden = false;
			unit.removeStateModBuff(this.invisibility);
			unit.computeUnitState(simulation, StateModBuffType.INVISIBLE);
		}
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.activationDelay = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.invisibilityTransition = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
	}
}
