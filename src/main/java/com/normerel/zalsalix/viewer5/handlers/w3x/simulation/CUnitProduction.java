/*
 * Static helpers that drive a unit's production state held in unit.production: a build queue
 * stored as parallel arrays of item ids, item kinds and hero-token flags, plus building upgrades,
 * construction cancels and hero revival. Queuing puts an item in the first free slot and charges
 * the owning player gold, lumber or a hero token. For the head slot (index 0) it also charges
 * food, or registers a food waiter that retries until the food fits, and queue start events fire
 * only once that food is paid. Cancelling fires cancel triggers first, then releases head food,
 * refunds at the gameplay constants' rates, shifts later slots down and fires start events for the
 * new head. Upgrades and revives adjust food, techtree progress and collision, and several calls
 * swap the unit's event order id around trigger firing and restore it in a finally block.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbilityDisableWhileUpgradingVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

import java.util.Iterator;
import java.util.List;

/**
 * Build queue, construction, upgrades, hero revive and upgraded-from types.
 * Collaborates with the player: may mutate CPlayer and may fire unit and player
 * events via CUnitEvents.
 */
final class CUnitProduction {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private CUnitProduction() {
	}

	/**
	 * Starts upgrading the unit in place to upgradeIdType: it resets construction progress and
	 * accumulated construction damage, switches the food charge to the target type, charges gold
	 * and lumber, and disables abilities through the build-in-progress ability and the upgrade
	 * visitor. revertUpgrade undoes these steps with the same cost formula, so the two must stay
	 * in step.
	 */
	public static void beginUpgrade(final CUnit unit, final CSimulation game, final War3ID upgradeIdType) {
		unit.production.upgradeIdType = upgradeIdType;
		unit.production.constructing = true;
		unit.production.constructionProgress = 0;
		unit.production.constructionDamage = 0;
		final CPlayer player = game.getPlayer(unit.playerIndex);
		final CUnitType upgradeToUnitType = game.getUnitData().getUnitType(upgradeIdType);
		// Food is switched to the target type at once, before the upgrade finishes.
		player.setUnitFoodUsed(unit, upgradeToUnitType.getFoodUsed());
		final int goldCost;
		final int lumberCost;
		// With relative costs only the difference is charged, e.g. a 200-gold unit upgrading to a
		// 320-gold type pays 120; otherwise the full target price is charged.
		if (game.getGameplayConstants().isRelativeUpgradeCosts()) {
			goldCost = upgradeToUnitType.getGoldCost() - unit.unitType.getGoldCost();
			lumberCost = upgradeToUnitType.getLumberCost() - unit.unitType.getLumberCost();
		}
		else {
			goldCost = upgradeToUnitType.getGoldCost();
			lumberCost = upgradeToUnitType.getLumberCost();
		}
		player.charge(goldCost, lumberCost);
		unit.add(game, new CAbilityBuildInProgress(game.getHandleIdAllocator().createId()));
		for (final CAbility ability : unit.getAbilities()) {
			ability.visit(AbilityDisableWhileUpgradingVisitor.INSTANCE);
		}
		// Runs after every ability has been visited, so the disabled state is recomputed from the
		// final flags.
		unit.checkDisabledAbilities(game, true);
		player.addTechtreeInProgress(game, upgradeIdType);
		game.unitUpgradingEvent(unit, upgradeIdType);
		unit.unitAnimationListener.playAnimation(true, AnimationTokens.PrimaryTag.BIRTH, SequenceUtils.EMPTY, 0.0f,
				true);
		// Triggers read the event order id, so it is set to the upgrade id while the start events
		// fire and restored in finally even if a trigger throws.
		final int oldOrderId = unit.getEventOrderId();
		unit.setEventOrderId(upgradeIdType.getValue());
		try {
			CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_UPGRADE_START,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_UPGRADE_START);
		}
		finally {
			unit.setEventOrderId(oldOrderId);
		}
	}

	/**
	 * The total build / research duration of a build queue entry.
	 */
	public static float buildQueueItemTime(final CUnit unit, final CSimulation game, final int index) {
		// Empty slots (null kind) take no time. Research time depends on the level the owning
		// player has already unlocked, so it can change as earlier levels finish; a hero revive
		// slot stores the hero's handle id as a War3ID, which is looked up to get the hero.
		final CUnit.QueueItemType itemType = unit.production.buildQueueTypes[index];
		if (itemType == null) {
			return 0;
		}
		switch (itemType) {
		case RESEARCH: {
			final War3ID buildQueueItemTypeId = unit.production.buildQueue[index];
			final CUpgradeType upgradeType = game.getUpgradeData().getType(buildQueueItemTypeId);
			final int upgradeLevel = game.getPlayer(unit.playerIndex).getTechtreeUnlocked(buildQueueItemTypeId);
			return upgradeType.getBuildTime(upgradeLevel);
		}
		case SACRIFICE:
		case UNIT: {
			final CUnitType itemType2 = game.getUnitData().getUnitType(unit.production.buildQueue[index]);
			return itemType2.getBuildTime();
		}
		case HERO_REVIVE: {
			return heroReviveTime(game, game.getUnit(unit.production.buildQueue[index].getValue()));
		}
		default:
			return 0;
		}
	}

	public static void cancelBuildQueueItem(final CUnit unit, final CSimulation game, final int index,
			final boolean eventsAllowed) {
		// Out-of-range indexes are ignored, so callers may pass any index without checking it
		// first.
		if ((index < 0) || (index >= unit.production.buildQueueTypes.length)) {
			return;
		}
		final CUnit.QueueItemType itemType = unit.production.buildQueueTypes[index];
		// An empty slot is left alone: no events, refunds or shift.
		if (itemType != null) {
			if (eventsAllowed) {
				// Cancel triggers fire before any refund or shift, so they still see the item
				// queued.
				switch (itemType) {
				case RESEARCH:
					CUnitEvents.fireResearchEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_RESEARCH_CANCEL,
							JassGameEventsWar3.EVENT_PLAYER_UNIT_RESEARCH_CANCEL, unit.production.buildQueue[index]);
					break;
				case SACRIFICE:
				case UNIT:
					CUnitEvents.fireTrainEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_TRAIN_CANCEL,
							JassGameEventsWar3.EVENT_PLAYER_UNIT_TRAIN_CANCEL, unit.production.buildQueue[index]);
					break;
				case HERO_REVIVE:
					game.getUnit(unit.production.buildQueue[index].getValue()).fireHeroReviveEvents(game,
							JassGameEventsWar3.EVENT_UNIT_HERO_REVIVE_CANCEL,
							JassGameEventsWar3.EVENT_PLAYER_HERO_REVIVE_CANCEL);
					break;
				default:
					break;
				}
				// A trigger may have cancelled or replaced this slot itself; if its kind changed,
				// the rest is skipped so the item is not refunded and shifted a second time.
				if (unit.production.buildQueueTypes[index] != itemType) {
					// event changed the buildqueue
					return;
				}
			}
			// Only the head slot has progress and can hold paid food; food is returned only if
			// queuedUnitFoodPaid shows it was charged, since a head still waiting for food never
			// paid it.
			if (index == 0) {
				unit.production.constructionProgress = 0;
				if (unit.production.queuedUnitFoodPaid) {
					switch (itemType) {
					case HERO_REVIVE:
						final CUnit heroAwaitingRevive = game.getUnit(unit.production.buildQueue[index].getValue());
						final CPlayer heroPlayer = game.getPlayer(unit.playerIndex);
						final CUnitType heroUnitType = heroAwaitingRevive.getUnitType();
						heroPlayer.setFoodUsed(heroPlayer.getFoodUsed() - heroUnitType.getFoodUsed());
						break;
					case UNIT:
						final CUnitType unitType = game.getUnitData().getUnitType(unit.production.buildQueue[index]);
						final CPlayer player = game.getPlayer(unit.playerIndex);
						player.setFoodUsed(player.getFoodUsed() - unitType.getFoodUsed());
						break;
					default:
						break;
					}
				}
			}
			// refund player
			switch (itemType) {
			// The hero leaves its reviving state and gets back the level-based revive price times
			// the revive refund rate, truncated by the int cast, e.g. 255 gold at rate 0.5 gives
			// 127.
			case HERO_REVIVE:
				final CPlayer heroPlayer = game.getPlayer(unit.playerIndex);
				final CUnit heroAwaitingRevive = game.getUnit(unit.production.buildQueue[index].getValue());
				final CUnitType heroUnitType = heroAwaitingRevive.getUnitType();
				final CAbilityHero heroAbility = heroAwaitingRevive.getHeroData();
				heroAbility.setReviving(false);
				final CGameplayConstants gameplayConstants = game.getGameplayConstants();
				final float heroReviveRefundRate = gameplayConstants.getReviveRefundRate();
				final int heroGoldRefund = gameplayConstants.getHeroReviveGoldCost(heroUnitType.getGoldCost(),
						heroAbility.getHeroLevel());
				final int heroLumberRefund = gameplayConstants.getHeroReviveLumberCost(heroUnitType.getLumberCost(),
						heroAbility.getHeroLevel());
				heroPlayer.refund((int) (heroGoldRefund * heroReviveRefundRate),
						(int) (heroLumberRefund * heroReviveRefundRate));
				break;
			// Units refund through refundQueuedUnit, which gives back a hero token instead of gold
			// and lumber when one paid for the slot.
			case UNIT: {
				final CPlayer player = game.getPlayer(unit.playerIndex);
				final CUnitType unitType = game.getUnitData().getUnitType(unit.production.buildQueue[index]);
				refundQueuedUnit(unit, game, player, unitType, index);
				player.removeTechtreeInProgress(game, unit.production.buildQueue[index]);
				break;
			}
			case SACRIFICE: {
				final CPlayer player = game.getPlayer(unit.playerIndex);
				final CUnitType unitType = game.getUnitData().getUnitType(unit.production.buildQueue[index]);
				refundQueuedUnit(unit, game, player, unitType, index);
				player.removeTechtreeInProgress(game, unit.production.buildQueue[index]);
				// The sacrificed worker was hidden when queued and is shown again on cancel.
				final CUnit sacrifice = unit.getWorker();
				sacrifice.setHidden(false);
				break;
			}
			case RESEARCH: {
				final CPlayer player = game.getPlayer(unit.playerIndex);
				final CUpgradeType upgradeType = game.getUpgradeData().getType(unit.production.buildQueue[index]);
				// Research is refunded at the price of the level the player currently has
				// unlocked, scaled by the research refund rate.
				final int existingLevel = player.getTechtreeUnlocked(upgradeType.getTypeId());
				final float upgradeRefundRate = game.getGameplayConstants().getResearchRefundRate();
				player.refund((int) (upgradeType.getGoldCost(existingLevel) * upgradeRefundRate),
						(int) (upgradeType.getLumberCost(existingLevel) * upgradeRefundRate));
				player.removeTechtreeInProgress(game, unit.production.buildQueue[index]);

				break;
			}
			default:
				break;
			}
			// Shifting pulls the next item into this slot; when index is 0, setBuildQueueItem
			// charges the new head's food or makes it wait.
			shiftBuildQueue(unit, game, index);
			// The new head's start events fire only when events are allowed, so clearing the queue
			// on death stays silent.
			if (eventsAllowed && (index == 0)) {
				fireBuildQueueStartEvents(unit, game);
			}
			unit.stateNotifier.queueChanged();
		}
	}

	/**
	 * Cancels as if by a cancel order: triggers fired during the cancel see ORDER_CANCEL as the
	 * event order id, and the previous id is restored in finally.
	 */
	public static void cancelBuildQueueItemByOrder(final CUnit unit, final CSimulation game, final int index) {
		final int previousEventOrderId = unit.getEventOrderId();
		unit.setEventOrderId(CAbilityQueue.ORDER_CANCEL);
		try {
			cancelBuildQueueItem(unit, game, index);
		}
		finally {
			unit.setEventOrderId(previousEventOrderId);
		}
	}

	/**
	 * Refunds the constructing unit's full type price scaled by the construction refund rate,
	 * optionally reduced by undamagedShare, then sets its life to 0 and fires the construct-cancel
	 * triggers.
	 */
	public static void cancelConstruction(final CUnit unit, final CSimulation game) {
		final float constructionRefundRate = game.getGameplayConstants().getConstructionRefundRate();
		final float refundScale;
		if (game.getGameplayConstants().isConstructionDamageRefundPenalty()) {
			// With the damage penalty, a rate of 0.75 on a building whose undamaged share is 0.5
			// refunds 0.375 of the price.
			refundScale = constructionRefundRate * undamagedShare(unit);
		}
		else {
			refundScale = constructionRefundRate;
		}
		final CPlayer player = game.getPlayer(unit.playerIndex);
		player.refund((int) (unit.unitType.getGoldCost() * refundScale),
				(int) (unit.unitType.getLumberCost() * refundScale));
		// Life is set to 0 before the triggers fire, so handlers see the unit with no life left.
		unit.setLife(game, 0);
		final CPlayer playerObject = game.getPlayer(unit.playerIndex);
		final List<CWidgetEvent> unitList = unit.getEventList(JassGameEventsWar3.EVENT_UNIT_CONSTRUCT_CANCEL);
		if (unitList != null) {
			// Unit-specific triggers fire first, then the owning player's construct-cancel
			// triggers.
			for (final CWidgetEvent widgetEvent : CEventLists.firing(unitList)) {
				widgetEvent.fire(unit,
						CommonTriggerExecutionScope.unitConstructCancelScope(JassGameEventsWar3.EVENT_UNIT_CONSTRUCT_CANCEL,
								widgetEvent.getTrigger(), unit, playerObject));
			}
		}
		playerObject.firePlayerUnitEvents(unit,
				(eventType, trigger, triggeringUnit) -> CommonTriggerExecutionScope.unitConstructCancelScope(eventType,
						trigger, triggeringUnit, playerObject),
				JassGameEventsWar3.EVENT_PLAYER_UNIT_CONSTRUCT_CANCEL);
	}

	public static void cancelLastBuildQueueItem(final CUnit unit, final CSimulation game) {
		// Scans down from the end for the last occupied slot; it stops at slot 0 without checking
		// it, and an empty slot 0 then makes the cancel do nothing.
		int lastIndex = unit.production.buildQueueTypes.length - 1;
		while ((lastIndex > 0) && (unit.production.buildQueueTypes[lastIndex] == null)) {
			lastIndex--;
		}
		cancelBuildQueueItemByOrder(unit, game, lastIndex);
	}

	public static void cancelUpgrade(final CUnit unit, final CSimulation game) {
		// Nothing to do when no upgrade is in progress.
		if (unit.production.upgradeIdType == null) {
			return;
		}
		// Same order-id swap as cancelBuildQueueItemByOrder, so the upgrade-cancel triggers fired
		// from revertUpgrade see ORDER_CANCEL.
		final int previousEventOrderId = unit.getEventOrderId();
		unit.setEventOrderId(CAbilityQueue.ORDER_CANCEL);
		try {
			final float upgradeRefundRate = game.getGameplayConstants().getUpgradeRefundRate();
			final float refundScale;
			if (game.getGameplayConstants().isUpgradeDamageRefundPenalty()) {
				refundScale = upgradeRefundRate * undamagedShare(unit);
			}
			else {
				refundScale = upgradeRefundRate;
			}
			revertUpgrade(unit, game, refundScale);
		}
		finally {
			unit.setEventOrderId(previousEventOrderId);
		}
	}

	public static void clearBuildQueueOnDeath(final CUnit unit, final CSimulation game) {
		// Walks from the back so each cancel only shifts empty slots down and the head is
		// cancelled last, releasing its food; events are off, so no cancel or start triggers fire
		// while the unit dies, but every item is still refunded.
		for (int i = unit.production.buildQueueTypes.length - 1; i >= 0; i--) {
			cancelBuildQueueItem(unit, game, i, false);
		}
	}

	public static void fireBuildQueueStartEvents(final CUnit unit, final CSimulation game) {
		// Does nothing for an empty head or one still waiting for food; retryQueuedFood calls this
		// again once the food is charged.
		final War3ID itemId = unit.production.buildQueue[0];
		if ((itemId == null) || !unit.production.queuedUnitFoodPaid) {
			return;
		}
		switch (unit.production.buildQueueTypes[0]) {
		case HERO_REVIVE:
			game.getUnit(itemId.getValue()).fireHeroReviveEvents(game, JassGameEventsWar3.EVENT_UNIT_HERO_REVIVE_START,
					JassGameEventsWar3.EVENT_PLAYER_HERO_REVIVE_START);
			break;
		case RESEARCH:
			CUnitEvents.fireResearchEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_RESEARCH_START,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_RESEARCH_START, itemId);
			break;
		case SACRIFICE:
		case UNIT:
			CUnitEvents.fireTrainEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_TRAIN_START,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_TRAIN_START, itemId);
			break;
		default:
			break;
		}
	}

	/**
	 * Like fireBuildQueueStartEvents, but triggers see the queued item's id as the event order id;
	 * the previous id is restored in finally.
	 */
	private static void fireOrderedQueueStartEvents(final CUnit unit, final CSimulation game, final War3ID itemId) {
		final int previousEventOrderId = unit.getEventOrderId();
		unit.setEventOrderId(itemId.getValue());
		try {
			fireBuildQueueStartEvents(unit, game);
		}
		finally {
			unit.setEventOrderId(previousEventOrderId);
		}
	}

	/**
	 * Returns 0 when the queue is not active, otherwise the head item's total time from
	 * buildQueueItemTime; constructionProgress is not subtracted here.
	 */
	public static float getBuildQueueTimeRemaining(final CUnit unit, final CSimulation game) {
		if (!unit.isBuildQueueActive()) {
			return 0;
		}
		return buildQueueItemTime(unit, game, 0);
	}

	/**
	 * Revive time comes from the gameplay constants given the hero's base build time and level,
	 * then is scaled by the owner's revive-time handicap, e.g. a base of 60 with handicap 1.5
	 * gives 90.
	 */
	public static float heroReviveTime(final CSimulation game, final CUnit heroAwaitingRevive) {
		final float baseTime = game.getGameplayConstants().getHeroReviveTime(
				heroAwaitingRevive.getUnitType().getBuildTime(), heroAwaitingRevive.getHeroData().getHeroLevel());
		return game.getPlayer(heroAwaitingRevive.getPlayerIndex()).getHandicapReviveTime()
				* baseTime;
	}

	/**
	 * Must run after queue has stored the item, since it finds the slot by scanning down for the
	 * last occupied entry. A hero with tokens left costs one token instead of gold and lumber, and
	 * the flag is kept per slot so refundQueuedUnit and shiftBuildQueue can give it back or move
	 * it.
	 */
	public static void payForQueuedUnit(final CUnit unit, final CPlayer player, final CUnitType unitType) {
		int lastIndex = unit.production.buildQueue.length - 1;
		while ((lastIndex > 0) && (unit.production.buildQueue[lastIndex] == null)) {
			lastIndex--;
		}
		final boolean useHeroToken = unitType.isHero() && (player.getHeroTokens() > 0);
		unit.production.buildQueueHeroToken[lastIndex] = useHeroToken;
		if (useHeroToken) {
			player.setHeroTokens(player.getHeroTokens() - 1);
		}
		else {
			player.chargeFor(unitType);
		}
	}

	public static void placeTrainedUnit(final CUnit unit, final CSimulation game, final CUnit trainedUnit,
			final AbilityTarget rallyPoint) {
		// Only when a non-building unit has produced a building with a pathing map is the producer
		// moved by the spiral search below; in every other case it is just nudged aside.
		final ArgbImage buildingPathingPixelMap = trainedUnit.getUnitType().getBuildingPathingPixelMap();
		if (unit.isBuilding() || !trainedUnit.isBuilding() || (buildingPathingPixelMap == null)) {
			unit.nudgeAround(game, trainedUnit);
			return;
		}
		int direction = 0;
		// The rally point's quadrant picks the first leg: 0–90° maps to direction 2 (+y), 90–180°
		// to 3 (−x), 180–270° to 0 (−y) and 270–360° to 1 (+x); Math.min guards an angle that
		// rounds up to 360. Without a usable rally point the first leg is direction 0.
		if (rallyPoint != null && rallyPoint != trainedUnit) {
			final double dx = rallyPoint.getX() - trainedUnit.getX();
			final double dy = rallyPoint.getY() - trainedUnit.getY();
			if (dx != 0 || dy != 0) {
				// Compute angle in degrees, normalised to [0, 360)
				double angle = StrictMath.toDegrees(StrictMath.atan2(dy, dx));
				if (angle < 0) {
					angle += 360;
				}
				direction = new int[] { 2, 3, 0, 1 }[Math.min(3, (int) (angle / 90))];
			}
		}
		final CWorldCollision worldCollision = game.getWorldCollision();
		final PathingGrid pathingGrid = game.getPathingGrid();
		final float collisionSize = unit.unitType.getCollisionSize();
		Rectangle collisionRectangle = unit.placement.collisionRectangle;
		if (collisionRectangle != null) {
			CWidget.tempRect.set(collisionRectangle);
		}
		else {
			CWidget.tempRect.setSize(16, 16);
		}
		// The pathing map has one pixel per 32 world units, so a map 4 pixels wide gives a
		// footprint 128 wide and a halfWidth of 64.
		final float halfWidth = ((buildingPathingPixelMap.getWidth() << 5) / 2.0f);
		final float halfHeight = ((buildingPathingPixelMap.getHeight() << 5) / 2.0f);
		final float trainedUnitX = trainedUnit.getX();
		final float trainedUnitY = trainedUnit.getY();
		// The search starts at the corner of the 32-unit cell that contains the trained building's
		// position.
		final float startX = (float) Math.floor(trainedUnitX / 32.0f) * 32.0f;
		final float startY = (float) Math.floor(trainedUnitY / 32.0f) * 32.0f;
		// Direction 0 steps −y, 1 steps +x, 2 steps +y and 3 steps −x.
		final int[] turnsX = new int[] { 0, 1, 0, -1 };
		final int[] turnsY = new int[] { -1, 0, 1, 0 };
		// walk outwards in a square spiral of 32-unit cells, turning after each side
		int offsetX = 0;
		int offsetY = 0;
		// Each ring r walks two legs of r cells, turning after each leg, so the search tests up to
		// 128·129 = 16512 cells before falling back to nudgeAround.
		for (int r = 1; r <= 128; r++) {
			for (int i = 0; i < 2; i++) {
				for (int step = 0; step < r; step++) {
					final float x = offsetX * 32.0f + startX;
					final float y = offsetY * 32.0f + startY;
					if ((Math.abs(x - trainedUnitX) > halfWidth) || (Math.abs(y - trainedUnitY) > halfHeight)) {
						// only cells outside the trained building's footprint
						if (!CUnitPlacement.blockedByUnit(unit, x + 16.0f, y + 16.0f, worldCollision, pathingGrid,
								collisionSize, unit.getMovementType()) && pathingGrid.isPathable(x, y,
										unit.getMovementType(), collisionSize)
								&& pathingGrid.isPathable(x + 16.0f, y + 16.0f, unit.getMovementType(), collisionSize)) {
							// A cell is taken only if no unit blocks its centre and both its
							// corner and its centre (corner plus 16) are pathable for the unit's
							// movement type; the unit is then moved to that centre.
							unit.setPoint(x + 16.0f, y + 16.0f, worldCollision, game.getRegionManager());
							game.unitRepositioned(unit);
							return;
						}
					}
					// The offset advances for rejected cells too, so the spiral keeps its shape.
					offsetX += turnsX[direction];
					offsetY += turnsY[direction];
				}
				direction = (direction + 1) % 4;
			}
		}
		unit.nudgeAround(game, trainedUnit);
	}

	/**
	 * Places a unit in the first free build-queue slot. Returns the slot index, or
	 * -1 when the queue is full.
	 */
	public static int queue(final CUnit unit, final CSimulation game, final War3ID unitId,
			final CUnit.QueueItemType itemType) {
		// setBuildQueueItem runs first, so an item landing in slot 0 has its food charged or is
		// put on the food wait before the player's techtree progress is marked.
		for (int i = 0; i < unit.production.buildQueue.length; i++) {
			if (unit.production.buildQueue[i] == null) {
				setBuildQueueItem(unit, game, i, unitId, itemType);
				if ((itemType == CUnit.QueueItemType.UNIT) || (itemType == CUnit.QueueItemType.RESEARCH)
						|| (itemType == CUnit.QueueItemType.SACRIFICE)) {
					final CPlayer player = game.getPlayer(unit.playerIndex);
					player.addTechtreeInProgress(game, unitId);
				}
				return i;
			}
		}
		return -1;
	}

	/**
	 * The research is charged through chargeFor only when a slot was found; a full queue charges
	 * nothing.
	 */
	public static void queueResearch(final CUnit unit, final CSimulation game, final War3ID researchId) {
		final int index = queue(unit, game, researchId, CUnit.QueueItemType.RESEARCH);
		if (index >= 0) {
			final CPlayer player = game.getPlayer(unit.playerIndex);
			player.chargeFor(game.getUpgradeData().getType(researchId));
			if (index == 0) {
				fireOrderedQueueStartEvents(unit, game, researchId);
			}
		}
	}

	public static void queueRevivingHero(final CUnit unit, final CSimulation game,
			final CUnit heroAwaitingRevive) {
		// A null hero, one without hero data, or one already reviving is ignored, so one hero
		// cannot be queued twice.
		final CAbilityHero heroAbility = heroAwaitingRevive == null ? null
				: heroAwaitingRevive.getHeroData();
		if ((heroAbility != null) && !heroAbility.isReviving()) {
			final War3ID handleId = new War3ID(heroAwaitingRevive.getHandleId());
			final int revivalIndex = queue(unit, game, handleId, CUnit.QueueItemType.HERO_REVIVE);
			if (revivalIndex >= 0) {
				// The reviving flag is set only after a slot was found; cancelling the slot clears
				// it again.
				heroAwaitingRevive.getHeroData().setReviving(true);
				final CPlayer player = game.getPlayer(unit.playerIndex);
				player.charge(
						game.getGameplayConstants().getHeroReviveGoldCost(heroAwaitingRevive.getUnitType().getGoldCost(),
								heroAwaitingRevive.getHeroData().getHeroLevel()),
						game.getGameplayConstants().getHeroReviveLumberCost(heroAwaitingRevive.getUnitType().getLumberCost(),
								heroAwaitingRevive.getHeroData().getHeroLevel()));
				// Unlike training and research, the start events fire here without swapping the
				// event order id.
				if (revivalIndex == 0) {
					fireBuildQueueStartEvents(unit, game);
				}
			}
		}
	}

	public static void queueSacrificingUnit(final CUnit unit, final CSimulation game, final War3ID unitId,
			final CUnit sacrifice) {
		final int index = queue(unit, game, unitId, CUnit.QueueItemType.SACRIFICE);
		if (index >= 0) {
			// The sacrifice is hidden and recorded as the unit's worker; cancelling the slot shows
			// it again.
			sacrifice.setHidden(true);
			unit.setWorker(sacrifice, true);
			final CPlayer player = game.getPlayer(unit.playerIndex);
			final CUnitType unitType = game.getUnitData().getUnitType(unitId);
			payForQueuedUnit(unit, player, unitType);
			if (index == 0) {
				fireOrderedQueueStartEvents(unit, game, unitId);
			}
		}
	}

	public static void queueTrainingUnit(final CUnit unit, final CSimulation game, final War3ID unitId) {
		final int index = queue(unit, game, unitId, CUnit.QueueItemType.UNIT);
		if (index >= 0) {
			final CPlayer player = game.getPlayer(unit.playerIndex);
			final CUnitType unitType = game.getUnitData().getUnitType(unitId);
			payForQueuedUnit(unit, player, unitType);
			if (index == 0) {
				fireOrderedQueueStartEvents(unit, game, unitId);
			}
		}
	}

	public static void refundQueuedUnit(final CUnit unit, final CSimulation game, final CPlayer player,
			final CUnitType unitType, final int index) {
		// Gives back a hero token when the slot was paid with one, otherwise gold and lumber times
		// the train refund rate, truncated, e.g. 135 gold at 0.9 gives 121.
		if (unit.production.buildQueueHeroToken[index]) {
			player.setHeroTokens(player.getHeroTokens() + 1);
		}
		else {
			final float trainRefundRate = game.getGameplayConstants().getTrainRefundRate();
			player.refund((int) (unitType.getGoldCost() * trainRefundRate),
					(int) (unitType.getLumberCost() * trainRefundRate));
		}
	}

	/**
	 * Charges the queued unit / revived hero's food when the player creeps back
	 * under the food cap, then starts the queue.
	 */
	public static void retryQueuedFood(final CUnit unit, final CSimulation game) {
		final CPlayer player = game.getPlayer(unit.playerIndex);
		// Stops waiting when the head slot is empty, its food has already been paid, or the
		// producer is dead.
		if ((unit.production.buildQueue[0] == null) || unit.production.queuedUnitFoodPaid || unit.isDead()) {
			player.removeFoodWaiter(unit);
			return;
		}
		final CUnit.QueueItemType kind = unit.production.buildQueueTypes[0];
		// Only units and revived heroes use food; other kinds pass with a cost of 0.
		final int foodCost;
		if (kind == CUnit.QueueItemType.UNIT) {
			foodCost = game.getUnitData().getUnitType(unit.production.buildQueue[0]).getFoodUsed();
		}
		else if (kind == CUnit.QueueItemType.HERO_REVIVE) {
			foodCost = game.getUnit(unit.production.buildQueue[0].getValue()).getUnitType().getFoodUsed();
		}
		else {
			foodCost = 0;
		}
		// With 48 used, a cap of 50 and a cost of 3, the total of 51 exceeds the cap and the unit
		// keeps waiting; once food used drops to 46, 49 fits and the queue starts.
		if (player.getFoodUsed() + foodCost <= player.getFoodCapLimit()) {
			player.removeFoodWaiter(unit);
			unit.production.queuedUnitFoodPaid = true;
			player.setFoodUsed(player.getFoodUsed() + foodCost);
			fireBuildQueueStartEvents(unit, game);
		}
	}

	/**
	 * Undoes beginUpgrade: food goes back to the current type, the refund repeats beginUpgrade's
	 * cost formula scaled by refundRate, construction disables and hidden icons are cleared, and
	 * the build-in-progress ability is dropped.
	 */
	public static void revertUpgrade(final CUnit unit, final CSimulation game, final float refundRate) {
		final CPlayer player = game.getPlayer(unit.playerIndex);
		player.setUnitFoodUsed(unit, unit.unitType.getFoodUsed());
		final CUnitType upgradeToUnitType = game.getUnitData().getUnitType(unit.production.upgradeIdType);
		final int goldCost;
		final int lumberCost;
		if (game.getGameplayConstants().isRelativeUpgradeCosts()) {
			goldCost = upgradeToUnitType.getGoldCost() - unit.unitType.getGoldCost();
			lumberCost = upgradeToUnitType.getLumberCost() - unit.unitType.getLumberCost();
		}
		else {
			goldCost = upgradeToUnitType.getGoldCost();
			lumberCost = upgradeToUnitType.getLumberCost();
		}
		player.refund((int) (goldCost * refundRate), (int) (lumberCost * refundRate));
		// Removing through the iterator lets build-in-progress abilities be dropped while the loop
		// is still walking the collection.
		for (final Iterator<CAbility> abilityIterator = unit.abilities.iterator(); abilityIterator.hasNext();) {
			final CAbility ability = abilityIterator.next();
			if (ability instanceof CAbilityBuildInProgress) {
				abilityIterator.remove();
				continue;
			}
			ability.setDisabled(false, CAbilityDisableType.CONSTRUCTION);
			ability.setIconShowing(true);
		}
		unit.checkDisabledAbilities(game, false);
		// upgradeIdType is still needed by these two calls, so it is cleared only afterwards.
		player.removeTechtreeInProgress(game, unit.production.upgradeIdType);
		game.unitCancelUpgradingEvent(unit, unit.production.upgradeIdType);
		unit.production.upgradeIdType = null;
		unit.production.constructing = false;
		unit.production.constructionProgress = 0;
		unit.unitAnimationListener.playAnimation(true, AnimationTokens.PrimaryTag.STAND, SequenceUtils.EMPTY, 0.0f,
				true);
		// Cancel triggers fire last, after the unit is back in its pre-upgrade state.
		CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_UPGRADE_CANCEL,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_UPGRADE_CANCEL);
	}

	/**
	 * Revives a dead hero at the position of the anchor unit.
	 */
	public static void reviveHeroAt(final CUnit unit, final CSimulation game, final CUnit anchorUnit, final float lifePct,
			final float mana, final float shadowPoolFactor) {
		// Clears the hero's reviving and awaiting-revive flags and unlocks its techtree entries
		// before it reappears.
		final CAbilityHero hero = unit.getHeroData();
		hero.setReviving(false);
		hero.setAwaitingRevive(false);
		unlockTechtreeOnRevive(unit, game);
		// The unit is removed from world collision before its coordinates move and added back
		// after, then setPoint places it for the region manager.
		game.getWorldCollision().removeUnit(unit);
		unit.death.corpse = false;
		unit.death.boneCorpse = false;
		unit.death.freshCorpse = false;
		// Resets the corpse flags and death tick left by the unit's death.
		unit.death.deathTurnTick = 0;
		unit.setX(anchorUnit.getX());
		unit.setY(anchorUnit.getY());
		game.getWorldCollision().addUnit(unit);
		unit.setPoint(anchorUnit.getX(), anchorUnit.getY(), game.getWorldCollision(), game.getRegionManager());
		unit.setHidden(false);
		unit.setLife(game, unit.getMaximumLife() * lifePct);
		game.takeShadowPoolIds(unit);
		// Mana is a share of the maximum plus shadowPoolFactor times initial mana, with no cap,
		// e.g. maximum 300, mana 0.5, factor 1 and initial 50 give 200.
		final float manaToSet = (unit.getMaximumMana() * mana) + (shadowPoolFactor * unit.unitType.getManaInitial());
		unit.setMana(manaToSet);
		unit.nudgeAround(game, anchorUnit);
		game.unitRepositioned(unit);
	}

	/**
	 * Unlike reviveHeroAt, this fires the revive start and finish triggers itself, restores full
	 * life, caps mana at the maximum and charges the hero's food again.
	 */
	public static void reviveHeroAtPoint(final CUnit unit, final CSimulation game, final float x, final float y,
			final boolean doEyecandy) {
		unit.fireHeroReviveEvents(game, JassGameEventsWar3.EVENT_UNIT_HERO_REVIVE_START,
				JassGameEventsWar3.EVENT_PLAYER_HERO_REVIVE_START);
		final CAbilityHero hero = unit.getHeroData();
		hero.setReviving(false);
		hero.setAwaitingRevive(false);
		unlockTechtreeOnRevive(unit, game);
		game.getWorldCollision().removeUnit(unit);
		unit.death.corpse = false;
		unit.death.boneCorpse = false;
		unit.death.freshCorpse = false;
		unit.death.deathTurnTick = 0;
		unit.setX(x);
		unit.setY(y);
		game.getWorldCollision().addUnit(unit);
		unit.setPoint(x, y, game.getWorldCollision(), game.getRegionManager());
		unit.setHidden(false);
		unit.setLife(game, unit.getMaximumLife());
		game.takeShadowPoolIds(unit);
		final CGameplayConstants constants = game.getGameplayConstants();
		// E.g. maximum 400, factor 0.25, start 1 and initial 100 give 200; the min keeps the
		// result within the maximum.
		float manaToSet = (Math.min(unit.getMaximumMana(), (constants.getHeroReviveManaFactor() * unit.getMaximumMana())
				+ (constants.getHeroReviveManaStart() * unit.unitType.getManaInitial())));
		unit.setMana(manaToSet);
		final CPlayer player = game.getPlayer(unit.playerIndex);
		// Food is charged with setUnitFoodUsed without checking the cap.
		player.setUnitFoodUsed(unit, unit.unitType.getFoodUsed());
		game.unitRepositioned(unit);
		game.heroScriptReviveEvent(unit, doEyecandy);
		unit.fireHeroReviveEvents(game, JassGameEventsWar3.EVENT_UNIT_HERO_REVIVE_FINISH,
				JassGameEventsWar3.EVENT_PLAYER_HERO_REVIVE_FINISH);
	}

	/**
	 * Writes one slot of the parallel id and kind arrays. For the head slot it first assumes food
	 * is paid and drops any food waiter, then charges food for a unit or hero revive; if that
	 * would pass the cap, the slot stays queued but unpaid, a waiter retries via retryQueuedFood
	 * and an interface error is shown. Research, sacrifice and cleared (null) heads need no food.
	 */
	public static void setBuildQueueItem(final CUnit unit, final CSimulation game, final int index,
			final War3ID researchId, final CUnit.QueueItemType itemType) {
		unit.production.buildQueue[index] = researchId;
		unit.production.buildQueueTypes[index] = itemType;
		final CPlayer player = game.getPlayer(unit.playerIndex);
		if (index == 0) {
			unit.production.queuedUnitFoodPaid = true;
			player.removeFoodWaiter(unit);
			if (researchId != null) {
				if (itemType == CUnit.QueueItemType.UNIT) {
					final CUnitType unitType = game.getUnitData().getUnitType(unit.production.buildQueue[index]);
					if (unitType.getFoodUsed() != 0) {
						// E.g. 10 used, a cap of 12 and a cost of 3 give 13, which exceeds the
						// cap, so the unit waits.
						final int futureFoodUsed = player.getFoodUsed() + unitType.getFoodUsed();
						if (futureFoodUsed <= player
								.getFoodCapLimit()) {
							player.setFoodUsed(futureFoodUsed);
						}
						else {
							unit.production.queuedUnitFoodPaid = false;
							player.addFoodWaiter(unit, () -> retryQueuedFood(unit, game));
							game.getCommandErrorListener().showInterfaceError(unit.playerIndex,
									player.getFoodErrorKey(unitType.getFoodUsed()));
							// Only the unit case drops the techtree-in-progress mark here; the
							// hero revive branch leaves it.
							player.removeTechtreeInProgress(game, researchId);
							return;
						}
					}
				}
				else if (itemType == CUnit.QueueItemType.HERO_REVIVE) {
					final CUnitType unitType = game.getUnit(unit.production.buildQueue[index].getValue()).getUnitType();
					if (unitType.getFoodUsed() != 0) {
						final int futureFoodUsed = player.getFoodUsed() + unitType.getFoodUsed();
						if (futureFoodUsed <= player.getFoodCapLimit()) {
							player.setFoodUsed(futureFoodUsed);
						}
						else {
							unit.production.queuedUnitFoodPaid = false;
							player.addFoodWaiter(unit, () -> retryQueuedFood(unit, game));
							game.getCommandErrorListener().showInterfaceError(unit.playerIndex,
									player.getFoodErrorKey(unitType.getFoodUsed()));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves every later slot one place toward index, hero-token flags included, and clears the
	 * last slot; with seven slots and index 2, slots 3–6 move to 2–5 and slot 6 becomes empty.
	 * When index is 0, the new head passes through setBuildQueueItem's food charge.
	 */
	public static void shiftBuildQueue(final CUnit unit, final CSimulation game, int index) {
		while (index < (unit.production.buildQueue.length - 1)) {
			setBuildQueueItem(unit, game, index, unit.production.buildQueue[index + 1],
					unit.production.buildQueueTypes[index + 1]);
			unit.production.buildQueueHeroToken[index] = unit.production.buildQueueHeroToken[index + 1];
			index++;
		}
		setBuildQueueItem(unit, game, unit.production.buildQueue.length - 1, null, null);
		unit.production.buildQueueHeroToken[unit.production.buildQueue.length - 1] = false;
	}

	/**
	 * Share of maximum life not lost as construction damage, clamped at 0 so heavy damage never
	 * gives a negative refund scale; a non-positive maximum returns 1 instead of dividing by it.
	 */
	public static float undamagedShare(final CUnit unit) {
		final int maximumLife = unit.getMaximumLife();
		if (maximumLife <= 0) {
			return 1f;
		}
		return Math.max(0f, 1f - (unit.production.constructionDamage / maximumLife));
	}

	/**
	 * Marks the hero's own type and each type it was upgraded from as unlocked again for its
	 * owner.
	 */
	public static void unlockTechtreeOnRevive(final CUnit unit, final CSimulation game) {
		final CPlayer player = game.getPlayer(unit.playerIndex);
		player.addTechtreeUnlocked(game, unit.unitType.getTypeId());
		for (final War3ID upgradedFromType : unit.production.upgradedFromTypeIds) {
			player.addTechtreeUnlocked(game, upgradedFromType);
		}
	}

	/**
	 * Records each type the unit's type is upgraded from, so unlockTechtreeOnRevive can restore
	 * them later, and unlocks each one for the player.
	 */
	public static void unlockUpgradedFromTypes(final CUnit unit, final CSimulation game, final CPlayer player) {
		for (final War3ID newId : game.getUnitData().getUpgradedFromTypeIds(unit.typeId)) {
			unit.production.upgradedFromTypeIds.add(newId);
			player.addTechtreeUnlocked(game, newId);
		}
	}

	/**
	 * Cancels with triggers enabled; cancelBuildQueueItemByOrder uses this form.
	 */
	public static void cancelBuildQueueItem(final CUnit unit, final CSimulation game, final int index) {
		cancelBuildQueueItem(unit, game, index, true);
	}

	/**
	 * Supplies a point as x and y coordinates.
	 */
	interface RallyProvider {
		float getX();

		float getY();
	}
}
