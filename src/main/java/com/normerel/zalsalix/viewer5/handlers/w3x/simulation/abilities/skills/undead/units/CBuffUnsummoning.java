/*
 * Drains a paused unit's life step by step and refunds its owner a share of the unit's gold and
 * lumber cost. The share is in proportion to the life drained each step. onBuffAdd pauses the unit
 * and schedules the first step, and onTick pays whole resources while carrying fractions. When the
 * remaining life fits in one step, onTick removes the buff and then kills or deletes the unit.
 * onBuffRemove stops the loop sound and unpauses the unit if it still lives.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.buff.CPausedTickingBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;

public class CBuffUnsummoning extends CBuffTimed implements CPausedTickingBuff {
	private static final int TICKS_PER_SECOND = CTimer.wholeSteps(1);
	private final float salvageCostRatio;
	private final float lifePerSecond;

	private int nextStepTick;
	private float goldOwed;
	private float lumberOwed;
	/**
	 * When true, the first step runs on the tick the buff is added and the unit is killed at the
	 * end. When false, the first step waits a second and the unit is removed without a death.
	 */
	private final boolean firstStepAtOnce;

	public CBuffUnsummoning(final int handleId, final War3ID alias, final float salvageCostRatio,
			final float lifePerSecond, final boolean firstStepAtOnce) {
		super(handleId, alias, alias, 0);
		this.salvageCostRatio = salvageCostRatio;
		this.lifePerSecond = lifePerSecond;
		this.firstStepAtOnce = firstStepAtOnce;
	}

	public CBuffUnsummoning(final int handleId, final War3ID alias, final float salvageCostRatio,
			final float lifePerSecond) {
		this(handleId, alias, salvageCostRatio, lifePerSecond, false);
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		// The unit stays paused for the whole drain; onBuffRemove lifts the pause.
		unit.setPaused(true);
		this.nextStepTick = game.getGameTurnTick() + (this.firstStepAtOnce ? 0 : TICKS_PER_SECOND);
		game.unitLoopSoundEffectEvent(unit, getAlias());
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		game.unitStopSoundEffectEvent(unit, getAlias());
		// A unit that died or was killed stays paused, so only a unit that is still alive resumes.
		if (!unit.isDead()) {
			unit.setPaused(false);
		}
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit cUnit) {
		// A death during the drain ends it at once, and no further refund is paid.
		cUnit.remove(game, this);
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		final int currentTick = game.getGameTurnTick();
		if (currentTick < this.nextStepTick) {
			return;
		}
		// Scheduled from the previous step, so steps stay one second apart.
		this.nextStepTick += TICKS_PER_SECOND;
		final float maximumLife = unit.getMaximumLife();
		float salvageCostRatio = this.salvageCostRatio;
		final float salvageLifeRatio = Math.min(this.lifePerSecond, unit.getLife());
		// The per-step share is the ratio times the fraction of maximum life drained. Example:
		// ratio 0.5, 50 per step and 500 maximum life give 0.05, so a 200-gold unit owes 10 gold a
		// step. Zero maximum life falls back to the full ratio.
		salvageCostRatio = salvageCostRatio * (maximumLife > 0 ? (salvageLifeRatio / maximumLife) : 1);
		this.goldOwed += unit.getUnitType().getGoldCost() * salvageCostRatio;
		this.lumberOwed += unit.getUnitType().getLumberCost() * salvageCostRatio;
		// The last step comes when the remaining life is no more than one step. Example: at 50
		// life with 50 per step, the step drains everything, for 100 gold over ten steps.
		final boolean lastTick = salvageLifeRatio >= unit.getLife();
		if (lastTick) {
			// On the last step the running totals are rounded, so a leftover of half or more is
			// still paid.
			this.goldOwed = Math.round(this.goldOwed);
			this.lumberOwed = Math.round(this.lumberOwed);
		}
		// Only the whole part is paid. The fraction carries into the next step: a 30-lumber unit
		// at 0.05 owes 1.5, pays 1 and carries 0.5.
		final int goldGiven = (int) this.goldOwed;
		final int lumberGiven = (int) this.lumberOwed;
		this.goldOwed -= goldGiven;
		this.lumberOwed -= lumberGiven;
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		if ((goldGiven > 0) || (lumberGiven > 0)) {
			player.refund(goldGiven, lumberGiven);
			if (goldGiven > 0) {
				game.unitGainResourceEvent(unit, unit.getPlayerIndex(), ResourceType.GOLD, goldGiven);
			}
			if (lumberGiven > 0) {
				game.unitGainResourceEvent(unit, unit.getPlayerIndex(), ResourceType.LUMBER, lumberGiven);
			}
		}
		if (lastTick) {
			if (this.firstStepAtOnce) {
				unit.remove(game, this);
				// The buff is removed before the unit goes, so onBuffRemove sees a live unit and
				// unpauses it first.
				unit.kill(game);
			}
			else {
				unit.remove(game, this);
				unit.killPathingInstance();
				game.removeUnit(unit);
			}
		}
		else {
			// Life drops only on steps that are not the last one; on the last step the unit is
			// killed or removed instead.
			unit.setLife(game, unit.getLife() - salvageLifeRatio);
		}
	}
}
