/*
 * Casting on a unit removes one existing cyclone buff from it and adds a new one with this
 * ability's buff id, a per-target duration and a dispellable flag. populateData reads that flag
 * and picks the buff id: the id in buff slot 1 if set, otherwise the level's default buff id. A
 * target that is not a unit does nothing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;

public class CAbilityCyclone extends CAbilityTargetSpellBase {
	private boolean dispellable;
	private War3ID buffId;

	public CAbilityCyclone(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit != null) {
			// Only the first cyclone buff found is removed. The loop exits right after the
			// removal, so it does not keep iterating over the changed abilities.
			for (final CAbility ability : targetUnit.getAbilities()) {
				if (ability instanceof CBuffCyclone) {
					final CBuffCyclone cyclone = (CBuffCyclone) ability;
					targetUnit.remove(game, cyclone);
					break;
				}
			}
			// The duration comes from getDurationForTarget, so it can differ from one target to
			// another.
			targetUnit.add(game, new CBuffCyclone(game.getHandleIdAllocator().createId(), this.buffId,
					getDurationForTarget(targetUnit), this.dispellable));
			return false;
		}
		return false;
	}

	@Override
	public int getBaseOrderId() {
		return 852144;
	}

	@Override
	public void populateData(final GameObject abilityGameObject, final int level) {
		this.dispellable = abilityGameObject.getFieldAsBoolean("DataA" + level, 0);
		final War3ID useSpecificBuff = AbstractCAbilityTypeDefinition.getBuffId(abilityGameObject, level, 1);
		// When slot 1 holds War3ID.NONE, the id falls back to getBuffId(abilityGameObject, level).
		this.buffId = War3ID.NONE.equals(useSpecificBuff) ? AbstractCAbilityTypeDefinition.getBuffId(abilityGameObject, level) : useSpecificBuff;
	}
}
