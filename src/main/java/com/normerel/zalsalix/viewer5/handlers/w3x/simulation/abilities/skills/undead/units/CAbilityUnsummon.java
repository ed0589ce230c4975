/*
 * Implements a targeted spell that starts unsummoning a building. The target check accepts only
 * structures that are not constructing or upgrading and have no unsummoning buff. The effect
 * attaches a CBuffUnsummoning, which does the draining and refunding. doEffect copies whatever
 * salvageCostRatio and lifePerSecond hold at that moment, so populateData must run for a level
 * before its values reach the buff.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

public class CAbilityUnsummon extends CAbilityTargetSpellBase {
	private static final War3ID UNSUMMON_BUFF_ID = War3ID.fromString("Buns");
	private float salvageCostRatio;
	private float lifePerSecond;

	public CAbilityUnsummon(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// Repeats the dead and already-unsummoning checks at effect time, so a second cast on the
		// same building adds no second buff and a dead target gets nothing.
		if ((targetUnit != null) && !targetUnit.isDead()
				&& (targetUnit.getFirstAbilityOfType(CBuffUnsummoning.class) == null)) {
			targetUnit.add(game, new CBuffUnsummoning(game.getHandleIdAllocator().createId(), UNSUMMON_BUFF_ID,
					this.salvageCostRatio, this.lifePerSecond));
		}
		return false;
	}

	@Override
	public int getBaseOrderId() {
		return 852210;
	}

	@Override
	public void innerCheckCanTargetSpell(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// A null unit (the target is not a unit) and a non-building both fall to the last branch
		// with the structure-only message. The constructing check runs before the buff check, so a
		// building that is both reports the construction message.
		if ((targetUnit != null) && targetUnit.isBuilding()) {
			if (targetUnit.isConstructingOrUpgrading()) {
				receiver.targetCheckFailed("Notthisunit");
			}
			else if (targetUnit.getFirstAbilityOfType(CBuffUnsummoning.class) != null) {
				receiver.targetCheckFailed("Notunsummoned");
			}
			else {
				receiver.targetOk(target);
			}
		}
		else {
			receiver.targetCheckFailed("Targetstructure");
		}
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean isUniversal() {
		return true;
	}

	@Override
	public void populateData(final GameObject worldEditAbility, final int level) {
		// A missing DataA field gives a ratio of 0, which makes every refund step owe nothing.
		this.salvageCostRatio = worldEditAbility.getFieldAsFloat("DataA" + level, 0);
		// Clamped to at least 1 because CBuffUnsummoning drains min(lifePerSecond, life) per step.
		// A zero value would drain nothing, so the buff would never reach its last step. Example:
		// a DataB of 0 or 0.5 becomes 1 life per step.
		this.lifePerSecond = Math.max(1, worldEditAbility.getFieldAsFloat("DataB" + level, 0));
	}

}
