/*
 * Lets a unit harvest from a gold-mine overlay unit that is alive and belongs to the unit's own
 * player. checkCanTarget vets the harvest and smart orders. begin hands the accepted unit to one
 * CBehaviorAcolyteHarvest, which onAdd builds once and each order reuses through reset. The reach
 * comes from the row's Rng field for the level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A harvester that mines gold standing on the ring around a mine that its player laid over a gold
 * mine; the overlay says how much gold it gives and how often. The player gets the gold at once.
 */
public class CAbilityAcolyteHarvest extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	private float castRange;
	private CBehaviorAcolyteHarvest behaviorAcolyteHarvest;

	public CAbilityAcolyteHarvest(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// A row with no Rng field for the level gives a reach of 0.
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Made once per add and reused by every order; begin uses it, so begin must not run before
		// onAdd.
		this.behaviorAcolyteHarvest = new CBehaviorAcolyteHarvest(unit, this);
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
		// Only the harvest and smart orders are taken. The other checks all need a unit target, so
		// trees, points and dead or foreign units fail with the Targetunit key.
		if ((orderId != CAbilityHarvest.ORDER_HARVEST) && (orderId != CAbilityHarvest.ORDER_SMART)) {
			receiver.orderIdNotAccepted();
		}
		else if ((target instanceof CUnit) && !target.isDead()
				&& (((CUnit) target).getOverlayedGoldMineData() != null)
				&& (((CUnit) target).getPlayerIndex() == unit.getPlayerIndex())) {
			receiver.targetOk(target);
		}
		else {
			receiver.targetCheckFailed("Targetunit");
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// The cast holds for every target that checkCanTarget accepted, since it only accepts
		// units.
		return this.behaviorAcolyteHarvest.reset((CUnit) target);
	}

	public float getCastRange() {
		return this.castRange;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
