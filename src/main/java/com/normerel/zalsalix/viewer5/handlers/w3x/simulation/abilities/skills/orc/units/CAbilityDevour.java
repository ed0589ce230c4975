/*
 * Orders a unit to swallow another into its CAbilityDevourCargo. Use is allowed only while that
 * cargo exists and is empty, and targets must be non-building units within any creep level cap.
 * doEffect repeats the checks before handing the target and the digesting buff id to the cargo's
 * devour. A second constructor sets a different order id, and tryCreepCast only ever issues the
 * order for the 852247 variant.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CCreepCastAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * Swallows a target unit into the caster's {@link CAbilityDevourCargo}, which
 * must be empty.
 */
public class CAbilityDevour extends CAbilityTargetSpellBase implements CCreepCastAbility {
	/**
	 * Base order id for this instance; it also decides whether tryCreepCast may fire.
	 */
	private final int orderId;
	private int maximumCreepLevel;
	private War3ID digestingBuffId;

	public CAbilityDevour(final int handleId, final War3ID alias) {
		this(handleId, alias, 852104);
	}

	public CAbilityDevour(final int handleId, final War3ID alias, final int orderId) {
		super(handleId, alias);
		this.orderId = orderId;
	}

	@Override
	public int getBaseOrderId() {
		return this.orderId;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.maximumCreepLevel = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.digestingBuffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 0);
	}

	@Override
	protected void innerCheckCanUseSpell(final CSimulation game, final CUnit unit, final int orderId,
			final AbilityActivationReceiver receiver) {
		final CAbilityDevourCargo cargo = unit.getFirstAbilityOfType(CAbilityDevourCargo.class);
		// A missing cargo ability fails the same way as a full one.
		if ((cargo != null) && cargo.isEmpty()) {
			receiver.useOk();
		} else {
			receiver.activationCheckFailed("Canttransport");
		}
	}

	@Override
	protected void innerCheckCanTargetSpell(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if ((targetUnit == null) || targetUnit.isBuilding()) {
			receiver.targetCheckFailed("Targetunit");
		} else if ((this.maximumCreepLevel > 0) && game.isNeutralAggressive(targetUnit.getPlayerIndex())
				&& (targetUnit.getUnitType().getLevel() > this.maximumCreepLevel)) {
			receiver.targetCheckFailed("Creeptoopowerful");
		} else {
			receiver.targetOk(target);
		}
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		final CAbilityDevourCargo cargo = caster.getFirstAbilityOfType(CAbilityDevourCargo.class);
		// State may have changed since targeting, so the target must still be alive and the cargo
		// present and empty, or nothing happens.
		if ((targetUnit != null) && !targetUnit.isDead() && (cargo != null) && cargo.isEmpty()) {
			simulation.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.SPECIAL);
			cargo.devour(simulation, caster, targetUnit, this.digestingBuffId);
		}
		// False means the cast ends here with no channel.
		return false;
	}

	@Override
	public boolean isPhysical() {
		return true;
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean tryCreepCast(final CSimulation game, final CUnit creep, final CUnit attackTarget,
			final boolean inAttackRange) {
		// A creep on cooldown or short of mana never tries.
		if ((getCooldownRemaining(game, creep) > 0) || (creep.getMana() < getManaCost())) {
			return false;
		}
		// The creep must be within attack range of its current target and able to reach it within
		// cast range before the order is issued.
		if ((this.orderId == 852247) && inAttackRange && creep.canReach(attackTarget, getCastRange())) {
			return creep.order(game, this.orderId, attackTarget, true);
		}
		return false;
	}
}
