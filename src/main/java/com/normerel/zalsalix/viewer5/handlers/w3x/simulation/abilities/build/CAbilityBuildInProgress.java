/*
 * Moves a structure forward one simulation step at a time through either an upgrade or a
 * construction. onTick first handles an upgrade, then a construction, and hands a finished
 * construction to finishConstruction. finishConstruction clears the unit's construction state,
 * deals with the worker, credits the player and fires the finish events. The cancel order goes
 * through checkCanTargetNoTarget and then beginNoTarget. onDeath shares the worker hand-back in
 * releaseWorker with a normal finish.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * What a structure under construction or upgrade holds. An upgrade goes on for the new type's
 * build time, and then the unit turns into it. Unless its construction is paused, a structure
 * goes up by itself each step, gaining nine tenths of its life over its build time; once it is
 * built it becomes a normal unit, making its food for the player: the ability goes, and a worker inside comes out, or is used up
 * when the structure consumes it.
 */
public class CAbilityBuildInProgress extends AbstractCAbility {
	/** No row of the ability data has this code: the game gives the ability itself. */
	public static final War3ID CODE = War3ID.fromString("Abip");
	/**
	 * The only order id that checkCanTargetNoTarget accepts; every other order is answered with
	 * orderIdNotAccepted.
	 */
	private static final int ORDER_CANCEL = 851976;

	public CAbilityBuildInProgress(final int handleId) {
		super(handleId, CODE, CODE);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// An upgrade is checked before a construction and returns early, so an upgrading unit
		// never runs the construction branch. Its progress is compared with the build time of the
		// type it is turning into, not its current type, and it gains no life here.
		if (unit.isUpgrading()) {
			unit.setConstructionProgress(unit.getConstructionProgress() + (game.getCheatBuildSpeed() * CTimer.STEP_TIME));
			if (unit.getConstructionProgress() >= game.getUnitData().getUnitType(unit.getUpgradeIdType()).getBuildTime()) {
				unit.endUpgrade(game, true);
			}
			return;
		}
		if (!unit.isConstructing()) {
			return;
		}
		// This is the current type's build time, which the finish check below uses as well.
		final float buildTime = unit.getUnitType().getBuildTime();
		if (!unit.isConstructingPaused()) {
			final float step = game.getCheatBuildSpeed() * CTimer.STEP_TIME;
			unit.setConstructionProgress(unit.getConstructionProgress() + step);
			// The guard keeps a zero build time from dividing by zero. Such a structure still
			// finishes on its first step, because its progress is already at or above 0.
			if (buildTime > 0) {
				// Life rises by 0.9 × maximum life × step / build time, capped at maximum life.
				// For example, with maximum life 1000, a build time of 50 and a step of 0.05, the
				// structure gains 0.9 life; over 50 seconds of steps that adds up to 900.
				unit.setLife(game, Math.min(unit.getLife() + ((unit.getMaximumLife() * 0.9f * step) / buildTime),
						unit.getMaximumLife()));
			}
		}
		// This check runs even while the construction is paused. A paused structure whose progress
		// already reaches the build time therefore still finishes.
		if (unit.getConstructionProgress() >= buildTime) {
			finishConstruction(game, unit);
		}
	}

	/**
	 * The flags and the progress are cleared, and this ability is taken off the unit, before any
	 * player state changes or events fire. Trigger code run by the finish events then sees a
	 * normal unit.
	 */
	private void finishConstruction(final CSimulation game, final CUnit unit) {
		unit.setConstructing(false);
		unit.setConstructingPaused(false);
		unit.setConstructionProgress(0);
		unit.remove(game, this);
		// A consumed worker is removed from the game and cleared from the structure. The
		// releaseWorker call just after then finds no worker and only clears the field again.
		if (unit.isWorkerInside() && unit.isConstructionConsumesWorker() && (unit.getWorker() != null)) {
			game.removeUnit(unit.getWorker());
			unit.setWorker(null, false);
		}
		// A worker that was not consumed comes out here; a worker that was never inside is only
		// unlinked from the structure.
		releaseWorker(game, unit);
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		// The type moves from in progress to unlocked in the player's tech tree, so requirements
		// on it are now met.
		player.removeTechtreeInProgress(game, unit.getTypeId());
		player.addTechtreeUnlocked(game, unit.getTypeId());
		player.setUnitFoodMade(unit, unit.getUnitType().getFoodMade());
		player.addScore(CPlayerScore.STRUCT_BUILT, 1);
		CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_CONSTRUCT_FINISH,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_CONSTRUCT_FINISH);
	}

	/** A worker inside comes out beside the structure, and takes orders again. */
	private static void releaseWorker(final CSimulation game, final CUnit unit) {
		// Only a worker that is inside is shown, given orders and made vulnerable again; the
		// INSIDE_INVULNERABLE source is the one taken away.
		final CUnit worker = unit.getWorker();
		if ((worker != null) && unit.isWorkerInside()) {
			worker.setHidden(false);
			worker.setAcceptingOrders(true);
			worker.setInvulnerableSource(game, CUnit.INSIDE_INVULNERABLE, false);
			// The worker is placed straight below the structure, by the sum of both collision
			// sizes. For example, a structure of size 64 at y 500 and a worker of size 16 put the
			// worker at y 420, and the unstuck check then moves it if that spot is blocked.
			worker.setPointAndCheckUnstuck(unit.getX(),
					unit.getY() - unit.getUnitType().getCollisionSize() - worker.getUnitType().getCollisionSize(),
					game);
		}
		// This runs even when no worker was inside, so the structure never keeps a link to its
		// worker after finishing or dying.
		unit.setWorker(null, false);
	}

	/** The cancel order stops a construction (an upgrade's is the upgrade ability's). */
	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// An upgrading unit is turned down here even when it is also constructing.
		if ((orderId == ORDER_CANCEL) && unit.isConstructing() && !unit.isUpgrading()) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/**
	 * A cancelled construction gives back the share of the structure's cost that the rules say,
	 * its cancel triggers run, and the structure dies.
	 */
	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		caster.cancelConstruction(game);
		return null;
	}

	/** A structure that dies unfinished is no longer built, and lets its worker out. */
	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// The constructing flag is cleared but the progress is kept; the worker is handed back the
		// same way as on a finish.
		unit.setConstructing(false);
		releaseWorker(game, unit);
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
