/*
 * Holds a worker's harvest state between orders: the capacities and reach read from the row, the
 * load it carries, and the mine or tree it last harvested. checkCanTarget and
 * checkCanTargetNoTarget decide which orders and targets are taken. begin and beginNoTarget then
 * hand off to one of two behaviours built in onAdd: CBehaviorHarvest for mines and trees, and
 * CBehaviorReturnResources for drop-off buildings. Both behaviours are given this object, and the
 * load, the last target and the cycle flag are kept here rather than in them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A worker's harvest: it mines gold from a gold mine or cuts lumber from a tree, carries the load
 * to the nearest building of its player that takes it in, and goes back for more. Its row gives
 * the damage each cut does to a tree (DataA), the lumber it carries (DataB), the gold it carries
 * (DataC) and its reach (Rng).
 */
public class CAbilityHarvest extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	public static final int ORDER_HARVEST = 852018;
	public static final int ORDER_RESUME_HARVESTING = 852017;
	public static final int ORDER_RETURN_RESOURCES = 852020;
	public static final int ORDER_SMART = 851971;
	/**
	 * Each is read from the row for the level, 0 where the field is missing. A capacity of 0 makes
	 * checkCanTarget turn down that kind of target.
	 */
	private int damageToTree;
	private int lumberCapacity;
	private int goldCapacity;
	private float castRange;
	/**
	 * setCarriedResources, the only writer, keeps this null exactly when carriedResourceAmount is
	 * 0.
	 */
	private ResourceType carriedResourceType;
	private int carriedResourceAmount;
	private CWidget lastHarvestTarget;
	/** Set by a stop order: a load brought back no longer sends the worker out again. */
	private boolean cycleForgotten;
	private CBehaviorHarvest behaviorHarvest;
	private CBehaviorReturnResources behaviorReturnResources;

	public CAbilityHarvest(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		this.damageToTree = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.lumberCapacity = worldEditorAbility.getFieldAsInteger("DataB" + level, 0);
		this.goldCapacity = worldEditorAbility.getFieldAsInteger("DataC" + level, 0);
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Both behaviours are built once per add and reused through reset. begin and beginNoTarget
		// need them, so they must not run before onAdd.
		this.behaviorHarvest = new CBehaviorHarvest(unit, this);
		this.behaviorReturnResources = new CBehaviorReturnResources(unit, this);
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

	/**
	 * Harvest (and the smart order) takes a gold mine, when the worker carries gold, or a living
	 * tree, when it carries lumber; the smart order also takes a building of the worker's player
	 * that takes in the load that the worker carries.
	 */
	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		if ((orderId != ORDER_HARVEST) && (orderId != ORDER_SMART)) {
			receiver.orderIdNotAccepted();
		}
		else if (target instanceof CUnit) {
			final CUnit targetUnit = (CUnit) target;
			// This test runs before the drop-off case. A smart order on a living, shown gold mine
			// is therefore taken as a harvest whenever goldCapacity is above 0, whatever the
			// worker carries.
			if ((this.goldCapacity > 0) && (targetUnit.getGoldMineData() != null) && !targetUnit.isHidden()
					&& !targetUnit.isDead()) {
				receiver.targetOk(target);
			}
			else if ((orderId == ORDER_SMART) && (this.carriedResourceAmount > 0)
					&& CBehaviorReturnResources.takesIn(targetUnit, unit.getPlayerIndex(), this.carriedResourceType)) {
				receiver.targetOk(target);
			}
			else {
				// Every unit that fails both tests, gold mine or not, reports the Targettree key.
				receiver.targetCheckFailed("Targettree");
			}
		}
		else if ((target instanceof CDestructable) && (this.lumberCapacity > 0) && ((CDestructable) target)
				.canBeTargetedBy(game, unit, CAbilityWispHarvest.TREE_ALIVE_TYPE_ONLY)) {
			receiver.targetOk(target);
		}
		else {
			receiver.targetCheckFailed("Targettree");
		}
	}

	/**
	 * Return resources needs a load; resume harvesting needs a harvest target still standing.
	 */
	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// Both no-target orders rest on state left by earlier orders: return needs a load, and
		// resume needs a last harvest target that is set and not dead.
		if (orderId == ORDER_RETURN_RESOURCES) {
			if (this.carriedResourceAmount > 0) {
				receiver.targetOk(null);
			}
			else {
				receiver.targetCheckFailed("Noresources");
			}
		}
		else if (orderId == ORDER_RESUME_HARVESTING) {
			if ((this.lastHarvestTarget != null) && !this.lastHarvestTarget.isDead()) {
				receiver.targetOk(null);
			}
			else {
				receiver.targetCheckFailed("Targettree");
			}
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// Any new order clears the flag, so an earlier stop no longer holds back the worker once
		// this order starts.
		this.cycleForgotten = false;
		// A unit without gold-mine data can only have passed checkCanTarget as a drop-off
		// building, so it gets a return; mines and trees go to the harvest behaviour.
		if ((target instanceof CUnit) && (((CUnit) target).getGoldMineData() == null)) {
			return this.behaviorReturnResources.reset(game, (CUnit) target);
		}
		return this.behaviorHarvest.reset(target);
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		this.cycleForgotten = false;
		if (orderId == ORDER_RETURN_RESOURCES) {
			// A null building leaves the choice of where to bring the load to the return
			// behaviour.
			return this.behaviorReturnResources.reset(game, null);
		}
		// Resume restarts on the last target. Any other order, or a resume with no last target,
		// falls through to whatever behaviour caster.pollNextOrderBehavior gives.
		if ((orderId == ORDER_RESUME_HARVESTING) && (this.lastHarvestTarget != null)) {
			return this.behaviorHarvest.reset(this.lastHarvestTarget);
		}
		return caster.pollNextOrderBehavior(game);
	}

	public int getDamageToTree() {
		return this.damageToTree;
	}

	public int getLumberCapacity() {
		return this.lumberCapacity;
	}

	public int getGoldCapacity() {
		return this.goldCapacity;
	}

	public float getCastRange() {
		return this.castRange;
	}

	public ResourceType getCarriedResourceType() {
		return this.carriedResourceType;
	}

	public int getCarriedResourceAmount() {
		return this.carriedResourceAmount;
	}

	/** The worker now carries the amount of the resource (none once the amount is 0). */
	public void setCarriedResources(final ResourceType carriedResourceType, final int carriedResourceAmount) {
		// For example, (LUMBER, 0) and (GOLD, -5) both leave no type and an amount of 0, while
		// (GOLD, 10) leaves 10 gold.
		this.carriedResourceType = carriedResourceAmount > 0 ? carriedResourceType : null;
		this.carriedResourceAmount = Math.max(0, carriedResourceAmount);
	}

	/** The gold mine or tree that the worker harvested last; it goes back there with each load. */
	public CWidget getLastHarvestTarget() {
		return this.lastHarvestTarget;
	}

	public void setLastHarvestTarget(final CWidget lastHarvestTarget) {
		this.lastHarvestTarget = lastHarvestTarget;
	}

	public boolean isCycleForgotten() {
		return this.cycleForgotten;
	}

	public void setCycleForgotten(final boolean cycleForgotten) {
		this.cycleForgotten = cycleForgotten;
	}

	public CBehaviorHarvest getBehaviorHarvest() {
		return this.behaviorHarvest;
	}

	public CBehaviorReturnResources getBehaviorReturnResources() {
		return this.behaviorReturnResources;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
