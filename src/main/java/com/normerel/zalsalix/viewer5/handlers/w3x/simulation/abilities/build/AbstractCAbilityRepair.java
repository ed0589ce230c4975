/*
 * Checks and starts a repair order on a unit, and keeps the per-level ratios that its getters
 * expose. populate reads the ratios, and onAdd makes the behavior. checkCanTarget filters targets
 * in a fixed order and reports the first reason that fails, and begin hands the chosen unit to the
 * behavior. checkCanTarget asks the behavior whether a unit is a build target, so onAdd must run
 * before any check.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A worker's repair: it gives back life to a damaged structure or machine of its player or an
 * ally, for part of what the unit cost. Its row gives the share of the unit's repair cost that a
 * repair costs (DataA), the share of its repair time that it takes (DataB), what a worker helping
 * to build a structure costs (DataC) and adds (DataD), as shares, and its reach (Rng).
 */
public abstract class AbstractCAbilityRepair extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	/**
	 * The only order id that checkCanTarget accepts, reached through getBaseOrderId.
	 */
	public static final int ORDER_REPAIR = 852024;
	private float repairCostRatio;
	private float repairTimeRatio;
	private float powerBuildCostRatio;
	private float powerBuildTimeRatio;
	private float castRange;
	private AbstractCBehaviorRepair behaviorRepair;

	public AbstractCAbilityRepair(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		this.repairCostRatio = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.repairTimeRatio = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.powerBuildCostRatio = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.powerBuildTimeRatio = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	/** The behavior through which the worker repairs. */
	protected abstract AbstractCBehaviorRepair createBehavior(CUnit unit);

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// A new behavior is made each time the ability is added, and it serves every repair until
		// the next add.
		this.behaviorRepair = createBehavior(unit);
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

	/** The order of a repair. */
	public int getBaseOrderId() {
		return ORDER_REPAIR;
	}

	/**
	 * A repair takes a living structure or machine, other than the worker, of the worker's player
	 * or an ally, which is damaged or which the worker can help to build.
	 */
	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// The order id is checked first, so other orders get orderIdNotAccepted rather than a
		// target failure.
		if (orderId != getBaseOrderId()) {
			receiver.orderIdNotAccepted();
			return;
		}
		// Dead units and widgets that are not units are refused alike.
		if (!(target instanceof CUnit) || target.isDead()) {
			receiver.targetCheckFailed("Targetunit");
			return;
		}
		final CUnit targetUnit = (CUnit) target;
		if (targetUnit == unit) {
			receiver.targetCheckFailed("Notself");
		}
		else if (!targetUnit.isBuilding() && !targetUnit.getTargetedAs().contains(CTargetType.MECHANICAL)) {
			receiver.targetCheckFailed("Targetstructure");
		}
		else if ((targetUnit.getPlayerIndex() != playerIndex) && !targetUnit.isUnitAlly(game.getPlayer(playerIndex))) {
			receiver.targetCheckFailed("Targetally");
		}
		else if ((targetUnit.getLife() >= targetUnit.getMaximumLife()) && !this.behaviorRepair.isBuildTarget(targetUnit)) {
			receiver.targetCheckFailed("Targetrepair");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// The cast relies on the target having passed checkCanTarget, which accepts only units.
		return this.behaviorRepair.reset((CUnit) target);
	}

	public float getRepairCostRatio() {
		return this.repairCostRatio;
	}

	public float getRepairTimeRatio() {
		return this.repairTimeRatio;
	}

	public float getPowerBuildCostRatio() {
		return this.powerBuildCostRatio;
	}

	public float getPowerBuildTimeRatio() {
		return this.powerBuildTimeRatio;
	}

	public float getCastRange() {
		return this.castRange;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
