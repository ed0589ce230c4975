/*
 * Lets a unit harvest from a living tree, or from a living gold-mine overlay unit of its own
 * player, through the harvest and smart orders. populate reads the per-level yield, interval,
 * attachment height and reach. onAdd builds a single CBehaviorWispHarvest, and begin resets it on
 * each accepted target, tree or unit alike. TREE_ALIVE_TYPE_ONLY is shared with the worker
 * harvest's tree check.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest;

import java.util.EnumSet;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A harvester that carries nothing: beside a living tree it gathers lumber (DataA) every interval
 * (DataB, in seconds) without harming the tree, and inside a mine laid over a gold mine by its
 * player it gathers that mine's gold. The player gets what it gathers at once.
 */
public class CAbilityWispHarvest extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	/** The target types of what it harvests lumber from: living trees. */
	public static final EnumSet<CTargetType> TREE_ALIVE_TYPE_ONLY = EnumSet.of(CTargetType.TREE, CTargetType.ALIVE);
	/**
	 * All four come from the row for the level, 0 where the field is missing, and nothing here
	 * changes them between populate calls.
	 */
	private int lumberPerInterval;
	private float intervalDuration;
	private float artAttachmentHeight;
	private float castRange;
	private CBehaviorWispHarvest behaviorWispHarvest;

	public CAbilityWispHarvest(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// DataB is read as a float, so a fractional interval such as 0.5 seconds is kept as it is.
		this.lumberPerInterval = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.intervalDuration = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.artAttachmentHeight = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Built once per add and reset by begin on each order, so begin must not run before onAdd.
		this.behaviorWispHarvest = new CBehaviorWispHarvest(unit, this);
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

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		if ((orderId != CAbilityHarvest.ORDER_HARVEST) && (orderId != CAbilityHarvest.ORDER_SMART)) {
			receiver.orderIdNotAccepted();
		}
		else if ((target instanceof CDestructable)
				&& ((CDestructable) target).canBeTargetedBy(game, unit, TREE_ALIVE_TYPE_ONLY)) {
			receiver.targetOk(target);
		}
		else if ((target instanceof CUnit) && !target.isDead()
				&& (((CUnit) target).getOverlayedGoldMineData() != null)
				&& (((CUnit) target).getPlayerIndex() == unit.getPlayerIndex())) {
			receiver.targetOk(target);
		}
		else {
			// Every other target, units included, reports the Targettree key.
			receiver.targetCheckFailed("Targettree");
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// Unlike the acolyte harvest, no cast is made: the widget goes to the behaviour whether it
		// is a tree or a unit.
		return this.behaviorWispHarvest.reset(target);
	}

	public int getLumberPerInterval() {
		return this.lumberPerInterval;
	}

	public float getIntervalDuration() {
		return this.intervalDuration;
	}

	public float getArtAttachmentHeight() {
		return this.artAttachmentHeight;
	}

	public float getCastRange() {
		return this.castRange;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
