/*
 * Reads the cast's target from the local store and, when it is a unit, gives it a new CBuffSlow.
 * Any slow of the same buff id is removed first. The new slow takes the current level's duration
 * and the two named fields.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action;

import java.util.ArrayList;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSlow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbstractAbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;

/**
 * Slows the unit that the cast aims at: its movement and attacks lose the shares that the level's
 * fields it names give, for the level's duration (a hero's duration for a hero), under the level's
 * first buff. A slow of the same buff that it already has starts over.
 */
public class ABActionAddSlowBuff implements ABAction {
	private final String moveSlowField;
	private final String attackSlowField;

	public ABActionAddSlowBuff(final String moveSlowField, final String attackSlowField) {
		this.moveSlowField = moveSlowField;
		this.attackSlowField = attackSlowField;
	}

	@Override
	public void runAction(final CSimulation game, final CUnit caster, final Map<String, Object> localStore,
			final int castId) {
		// With no stored target, or one that is not a unit, the action ends without effect.
		final AbilityTarget target = (AbilityTarget) localStore.get(ABLocalStoreKeys.TARGET);
		final CUnit unit = (target == null) ? null : target.visit(AbilityTargetVisitor.UNIT);
		if (unit == null) {
			return;
		}
		final AbstractAbilityBuilderAbility ability = (AbstractAbilityBuilderAbility) localStore
				.get(ABLocalStoreKeys.ABILITY);
		final CAbilityTypeAbilityBuilderLevelData levelData = ability.getLevelData();
		// With an empty buff id list, the ability's alias serves as the buff id: no buff ids and
		// alias A give a slow aliased A.
		final War3ID buffId = levelData.getBuffIds().isEmpty() ? ability.getAlias() : levelData.getBuffIds().get(0);
		// Walks a copy because remove changes the unit's ability list during the loop.
		for (final CAbility existing : new ArrayList<>(unit.getAbilities())) {
			// Only a CBuffSlow of this buff id is removed; slows under other ids stay alongside
			// the new one.
			if ((existing instanceof CBuffSlow) && buffId.equals(existing.getAlias())) {
				unit.remove(game, existing);
			}
		}
		// Heroes get the level's hero duration, other units the plain one.
		final float duration = unit.isHero() ? levelData.getHeroDuration() : levelData.getDuration();
		// The attack share comes before the move share in this constructor, the reverse of this
		// class's own constructor.
		unit.add(game, new CBuffSlow(game.getHandleIdAllocator().createId(), buffId, duration,
				levelData.getDataFloat(this.attackSlowField), levelData.getDataFloat(this.moveSlowField)));
	}
}
