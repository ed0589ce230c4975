/*
 * Builds its lists from the unit's type in onAdd, then sorts each order id by them: a research id,
 * a trained unit type id, or the cancel order. checkCanUse and checkCanTargetNoTarget decide
 * whether the order may go ahead. beginNoTarget hands it to the unit's own queue methods.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * A building's production queue: the order id of a training is the id of the unit type, one of
 * those that the building's type trains, and that of a research the research's id; each is paid
 * for when it is queued, and done in its build time. The cancel order takes the last item out again, giving back the share of
 * its cost that the rules say.
 */
public class CAbilityQueue extends AbstractGenericAliasedAbility implements CAbilitySpell {
	public static final int ORDER_CANCEL = 851976;
	/**
	 * Copied from the unit type when the ability is added. A change to the type's lists afterwards
	 * is not seen until the ability is added again.
	 */
	private final List<War3ID> unitsTrained = new ArrayList<>();
	private final List<War3ID> researchesAvailable = new ArrayList<>();

	public CAbilityQueue(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Cleared first, so adding the ability again does not double the entries.
		this.unitsTrained.clear();
		this.unitsTrained.addAll(unit.getUnitType().getUnitsTrained());
		this.researchesAvailable.clear();
		this.researchesAvailable.addAll(unit.getUnitType().getResearchesAvailable());
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	public List<War3ID> getUnitsTrained() {
		// Returns the live list, so a caller that changes it changes which orders this ability
		// accepts.
		return this.unitsTrained;
	}

	public List<War3ID> getResearchesAvailable() {
		return this.researchesAvailable;
	}

	/** A training needs the unit's cost; nothing is trained while the building is being built. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// The order id is read as a type id. A research is checked first, so an id in both lists
		// is treated as the research.
		final War3ID typeId = new War3ID(orderId);
		if (this.researchesAvailable.contains(typeId)) {
			checkCanResearch(game, unit, playerIndex, typeId, receiver);
			return;
		}
		// An order id that is neither a training nor a research passes as usable; this method only
		// guards trainings and researches.
		if (!this.unitsTrained.contains(typeId)) {
			receiver.useOk();
			return;
		}
		final CUnitType trainedType = game.getUnitData().getUnitType(typeId);
		final CPlayer player = game.getPlayer(playerIndex);
		// A type id the unit data does not know fails the same way as a busy building, with the
		// Cantqueue key.
		if (unit.isConstructingOrUpgrading() || (trainedType == null)) {
			receiver.activationCheckFailed("Cantqueue");
		}
		else if (player.getGold() < trainedType.getGoldCost()) {
			receiver.activationCheckFailed("Nogold");
		}
		else if (player.getLumber() < trainedType.getLumberCost()) {
			receiver.activationCheckFailed("Nolumber");
		}
		else {
			receiver.useOk();
		}
	}

	/**
	 * A research needs its next level's cost, a level left to research, and none of it under way
	 * already.
	 */
	private static void checkCanResearch(final CSimulation game, final CUnit unit, final int playerIndex,
			final War3ID researchId, final AbilityActivationReceiver receiver) {
		final CUpgradeType upgradeType = game.getUpgradeData().getType(researchId);
		final CPlayer player = game.getPlayer(playerIndex);
		// The number of levels already unlocked is used as the level for getLevel and for the
		// costs. A null level means the research has no level left.
		final int level = player.getTechtreeUnlocked(researchId);
		if (unit.isConstructingOrUpgrading() || (upgradeType == null) || (upgradeType.getLevel(level) == null)
				|| (player.getTechtreeInProgress(researchId) > 0)) {
			receiver.activationCheckFailed("Cantqueue");
		}
		else if (player.getGold() < upgradeType.getGoldCost(level)) {
			receiver.activationCheckFailed("Nogold");
		}
		else if (player.getLumber() < upgradeType.getLumberCost(level)) {
			receiver.activationCheckFailed("Nolumber");
		}
		else {
			receiver.useOk();
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// Trainings and researches are accepted on their id alone; cost and the building's state
		// are left to checkCanUse.
		if (this.unitsTrained.contains(new War3ID(orderId)) || this.researchesAvailable.contains(new War3ID(orderId))) {
			receiver.targetOk(null);
		}
		else if ((orderId == ORDER_CANCEL) && unit.isBuildQueueActive()) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/** The building goes on with what it did; the queue changes. */
	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		if (orderId == ORDER_CANCEL) {
			// Walks back from the end of the build queue to the last filled slot. It stops at 0
			// even if slot 0 is empty. With slots a, b, null, null, null, last goes from 4 down to
			// 1.
			int last = caster.getBuildQueue().length - 1;
			while ((last > 0) && (caster.getBuildQueue()[last] == null)) {
				last--;
			}
			caster.cancelBuildQueueItem(game, last);
		}
		else if (this.researchesAvailable.contains(new War3ID(orderId))) {
			caster.queueResearch(game, new War3ID(orderId));
		}
		else {
			caster.queueTrainingUnit(game, new War3ID(orderId));
		}
		return caster.getCurrentBehavior();
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
