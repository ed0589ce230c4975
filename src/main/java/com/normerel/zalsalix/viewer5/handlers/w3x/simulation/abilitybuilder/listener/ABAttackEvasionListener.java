/*
 * Decides on each attack whether the unit evades. Each call draws one number from the game's
 * seeded random and compares it with the chance field of the ability's current level. The field is
 * read on every attack, so a level change applies from the next attack on.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.listener;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbstractAbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEvasionListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * The evasion of an ability of the ability builder: an attack on the unit misses at the chance
 * that a field of the ability's current level gives (0.25: one in four), drawn from the game's
 * seeded random.
 */
public class ABAttackEvasionListener implements CUnitAttackEvasionListener {
	private final AbstractAbilityBuilderAbility ability;
	private final String chanceField;

	public ABAttackEvasionListener(final AbstractAbilityBuilderAbility ability, final String chanceField) {
		this.ability = ability;
		this.chanceField = chanceField;
	}

	@Override
	public boolean onAttack(final CSimulation simulation, final CUnit source, final CUnit target,
			final boolean isAttack, final boolean isRanged, final CDamageType damageType) {
		// The source, the kind of attack and the damage type play no part; only the draw and the
		// chance decide.
		return simulation.getSeededRandom().nextFloat() < this.ability.getLevelData().getDataFloat(this.chanceField);
	}
}
