/*
 * Revives a dead non-hero unit of type TAUREN that belongs to the caster's player. Target checks
 * run through innerCheckCanTarget, and the order runs through one behavior object that onAdd
 * creates and begin resets. doEffect resurrects the corpse, sets its life and mana from the loaded
 * factors and plays effects on target and caster.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * Revives a dead, visible, non-hero Tauren corpse owned by the caster's player,
 * restoring a fraction of its life and mana.
 */
public class CAbilityAncestralSpirit extends CAbilityTargetSpellBase {
	private static final War3ID TAUREN = War3ID.fromString("otau");
	private float lifeRestoredFactor;
	private float manaRestoredFactor;
	private CBehaviorTargetSpellBase corpseBehavior;

	public CAbilityAncestralSpirit(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852490;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.lifeRestoredFactor = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.manaRestoredFactor = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
	}

	@Override
	protected void innerCheckCanTarget(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Orders issued by script are refused outright, with the same message as a bad corpse.
		if (game.isScriptTargetOrder()) {
			receiver.targetCheckFailed("Targetcorpse");
			return;
		}
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// Corpse checks come before ownership, so a corpse of the wrong kind reports Targetcorpse
		// even when another player owns it.
		if ((targetUnit == null) || !targetUnit.isDead() || targetUnit.isHidden() || targetUnit.isHero()
				|| !TAUREN.equals(targetUnit.getTypeId())) {
			receiver.targetCheckFailed("Targetcorpse");
		} else if (targetUnit.getPlayerIndex() != unit.getPlayerIndex()) {
			receiver.targetCheckFailed("Targetowned");
		} else if (unit.isMovementDisabled() && !unit.canReach(target, getCastRange())) {
			receiver.targetCheckFailed("Notinrange");
		} else {
			receiver.targetOk(target);
		}
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		this.corpseBehavior = new CBehaviorTargetSpellBase(unit, this) {
			@Override
			protected boolean checkTargetStillValid(final CSimulation game) {
				// While the cast proceeds, only death and visibility are rechecked, not type or
				// owner.
				final CUnit targetUnit = this.target.visit(AbilityTargetVisitor.UNIT);
				return (targetUnit != null) && targetUnit.isDead() && !targetUnit.isHidden();
			}
		};
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		return this.corpseBehavior.reset(game, target);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// Checked again because the target may no longer be dead when the effect lands; a live
		// target gets no effect.
		if ((targetUnit != null) && targetUnit.isDead()) {
			targetUnit.resurrect(simulation);
			// Life is floored at 1, so a zero factor still leaves the unit alive; with 600 maximum
			// life and a factor of 0.5 it gets 300.
			targetUnit.setLife(simulation, Math.max(1, targetUnit.getMaximumLife() * this.lifeRestoredFactor));
			// Mana has no floor, so a zero factor leaves it empty.
			targetUnit.setMana(targetUnit.getMaximumMana() * this.manaRestoredFactor);
			simulation.createTemporarySpellEffectOnUnit(targetUnit, getAlias(), CEffectType.TARGET);
			simulation.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.CASTER);
		}
		// Returning false ends the cast here instead of channeling.
		return false;
	}

	@Override
	public boolean isUniversal() {
		return true;
	}
}
