package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

import java.util.List;

/**
 * Owner-change and rescue logic for {@link CUnit}: changing the owning player,
 * swapping the unit's tech/upgrade/food state between players, and detecting
 * nearby units that can rescue it.
 */
final class CUnitOwnership {
	private CUnitOwnership() {
	}

	/**
	 * Change the ownership of the unit to another player.
	 * <p>
	 * Transfers upgrades flagged for transfer with unit ownership, moves the unit's
	 * food, hero registration and techtree contributions from the old player to
	 * the new one, releases it from creep guarding when it leaves neutral
	 * aggressive, and fires the change owner events.
	 *
	 * @param changeColor should we change the color of the unit to match the player
	 *                    color
	 */
	public static void changeOwner(final CUnit unit, final CSimulation simulation, final int newPlayerIndex,
			final boolean changeColor) {
		final int oldPlayerIndex = unit.playerIndex;
		// With the same owner, nothing is transferred. Only the colour may be refreshed.
		if (newPlayerIndex == oldPlayerIndex) {
			if (changeColor) {
				simulation.changeUnitColor(unit, newPlayerIndex);
			}
			return;
		}
		final CPlayer oldPlayer = simulation.getPlayer(oldPlayerIndex);
		final CPlayer newPlayer = simulation.getPlayer(newPlayerIndex);
		final boolean dead = unit.isDead();
		if (!dead) {
			// Tech only ever rises on the new owner. If the old owner has level 2 and the new one
			// level 1, the new one gets 2; it is never lowered. Dead units transfer no tech.
			for (final War3ID techId : unit.unitType.getUpgradesUsed()) {
				final CUpgradeType upgradeType = simulation.getUpgradeData().getType(techId);
				if (upgradeType != null && upgradeType.isTransferWithUnitOwnership()) {
					final int oldTechLevel = oldPlayer.getTechtreeUnlocked(techId);
					if (oldTechLevel > newPlayer.getTechtreeUnlocked(techId)) {
						newPlayer.setTechResearched(simulation, techId, oldTechLevel);
					}
				}
			}
		}

		// Upgrades are unapplied while playerIndex is still the old owner and reapplied after
		// setPlayerIndex, so the unit never carries both players' upgrades at once.
		simulation.getUnitData().unapplyPlayerUpgradesToUnit(simulation, oldPlayerIndex, unit.unitType, unit);
		CUnitFoodState food = unit.food;
		// The food values are read before the old owner's counts are cleared, so the same amounts
		// can be given to the new owner.
		final int defaultFood = food.foodUsed;
		final int mountFood = food.foodMade;

		oldPlayer.setUnitFoodUsed(unit, 0);
		oldPlayer.setUnitFoodMade(unit, 0);

		// Only a unit that was in the old owner's hero list is added to the new owner's.
		final boolean heroRemoved = simulation.getPlayerHeroes(oldPlayerIndex).remove(unit);
		// Dead units skip techtree changes but still move food, upgrades and hero registration.
		if (!dead) {
			// A unit under construction only counts as in-progress tech; a finished
			// unit counts as unlocked tech along with the types it was upgraded from.
			if (unit.production.constructing) {
				oldPlayer.removeTechtreeInProgress(simulation, unit.unitType.getTypeId());
			}
			else {
				oldPlayer.removeTechtreeUnlocked(simulation, unit.unitType.getTypeId());
				for (final War3ID typeId : unit.production.upgradedFromTypeIds) {
					oldPlayer.removeTechtreeUnlocked(simulation, typeId);
				}
			}
		}
		unit.setPlayerIndex(simulation, newPlayerIndex, changeColor);
		// Creep guarding is released only on a move from neutral aggressive to a player that isn't
		// neutral aggressive.
		if (unit.aggro.guarding && simulation.isNeutralAggressive(oldPlayerIndex)
				&& !simulation.isNeutralAggressive(newPlayerIndex)) {
			releaseCreep(unit, simulation);
		}
		if (!dead) {
			// Mirror of the removal above, applied to the new owner.
			if (unit.production.constructing) {
				newPlayer.addTechtreeInProgress(simulation, unit.unitType.getTypeId());
			}
			else {
				newPlayer.addTechtreeUnlocked(simulation, unit.unitType.getTypeId());
				for (final War3ID typeId : unit.production.upgradedFromTypeIds) {
					newPlayer.addTechtreeUnlocked(simulation, typeId);
				}
			}
		}
		if (heroRemoved) {
			simulation.getPlayerHeroes(newPlayerIndex).add(unit);
		}

		simulation.getUnitData().applyPlayerUpgradesToUnit(simulation, newPlayerIndex, unit.unitType, unit);
		newPlayer.setUnitFoodUsed(unit, defaultFood);
		newPlayer.setUnitFoodMade(unit, mountFood);
		if (!dead) {
			unit.order(simulation, null, false);
		}
		CUnitEvents.fireChangeOwnerEvents(unit, simulation, oldPlayer, newPlayer);
	}

	/**
	 * Scans for a nearby unit that can rescue this unit and, if one is found,
	 * fires the unit rescued events.
	 */
	public static void checkRescue(final CUnit unit, final CSimulation simulation) {
		// A unit is checked if any player bit is set or its owner is controlled as rescuable.
		if ((unit.rescue.rescuableByPlayers != 0)
				|| simulation.getPlayer(unit.playerIndex).getController() == CMapControl.RESCUABLE) {
			if (!unit.isDead() && !unit.hidden && !unit.isRemovedFromGame()) {
				// Throttle: at most one rescue per RESCUE_REPEAT_TICKS since the last one.
				if ((simulation.getGameTurnTick()
						- unit.rescue.lastRescueTick) >= (CUnit.RESCUE_REPEAT_TICKS)) {
					final float range = unit.rescue.rescueRange;
					final float centerX = unit.getX();
					final float centerY = unit.getY();
					// One-element array because the lambda cannot assign a local variable.
					final CUnit[] rescuableUnit = new CUnit[1];
					// The square is only a coarse filter. With range 100 it is 200 by 200, and a
					// unit at offset (100, 100) is about 141 away, so the hypot test rejects it.
					simulation.getWorldCollision()
							.enumUnitsInRect(
									new Rectangle(centerX-range, centerY-range, 2f*range, 2f*range),
									otherUnit -> {
										if (otherUnit.playerIndex != unit.playerIndex && !otherUnit.isDead()
												&& !otherUnit.hidden && !otherUnit.isRemovedFromGame()
												&& !otherUnit.isBuilding()
												&& !otherUnit.isUnitType(CUnitTypeJass.FLYING)) {
											if (StrictMath.hypot(otherUnit.getX()-centerX,
													otherUnit.getY()-centerY) <= range) {
												if (CUnitOwnership.isRescuableBy(unit, simulation,
														otherUnit.playerIndex)) {
													rescuableUnit[0] = otherUnit;
													return true;
												}
											}
										}
										return false;
									});
					if (rescuableUnit[0] != null) {
						unit.rescue.lastRescueTick = simulation.getGameTurnTick();
						final CPlayer rescuer = simulation.getPlayer(unit.playerIndex);

						final List<CWidgetEvent> eventUnitRescued = unit
								.getEventList(JassGameEventsWar3.EVENT_UNIT_RESCUED);
						if (eventUnitRescued != null) {
							// Iterating from the end means a handler that removes its own event
							// doesn't make the next one be skipped.
							for (int i = eventUnitRescued.size() - 1; i >= 0; i--) {
								final CWidgetEvent event = eventUnitRescued.get(i);
								event.fire(unit, CommonTriggerExecutionScope.unitRescuedScope(
										JassGameEventsWar3.EVENT_UNIT_RESCUED, event.getTrigger(), unit,
										rescuableUnit[0], rescuer));
							}
						}

						rescuer.fireUnitRescuedEvents(unit, rescuableUnit[0]);
					}
				}
			}
		}
	}

	public static boolean isRescuableBy(final CUnit unit, final CSimulation simulation, final int whichPlayerIndex) {
		// One bit per player index. Index 3 is bit 8. The unrescuable bit wins over the rescuable
		// bit.
		final int playerBit = 1 << whichPlayerIndex;
		if ((unit.rescue.unrescuableByPlayers & playerBit) != 0) {
			return false;
		}
		if ((unit.rescue.rescuableByPlayers & playerBit) != 0) {
			return true;
		}
		// With neither bit set, the owner must be a rescuable controller that grants the rescuable
		// alliance to that player.
		final CBasePlayer player = simulation.getPlayer(unit.playerIndex);
		return player.getController() == CMapControl.RESCUABLE
				&& player.hasAlliance(whichPlayerIndex, CAllianceType.RESCUABLE);
	}

	private static void releaseCreep(final CUnit unit, final CSimulation simulation) {
		CUnitUpdate.wakeFromNaturalSleep(unit, simulation);
		unit.aggro.guarding = false;
		unit.aggro.guardReturn = 0;
		unit.aggro.guardEngaged = false;
		unit.aggro.guardAwayTick = -1;
		unit.aggro.postFight = false;
		unit.aggro.postFightFromArea = false;
	}

}
