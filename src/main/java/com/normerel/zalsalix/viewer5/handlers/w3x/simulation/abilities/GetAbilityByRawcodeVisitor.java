/*
 * Searches one ability at a time for a match on a given rawcode, by double dispatch: a caller sets
 * the rawcode with reset on the shared instance, then hands the visitor to an ability, whose type
 * picks one accept overload. Ability types that can carry an alias compare it with the rawcode and
 * return the ability itself on a match, otherwise null. The build, queue, shop sale, upgrade,
 * revive, hero, attack and move types return null for any rawcode. The rawcode is state held
 * between calls, so reset must come before each search, and a second search started mid-visit
 * would replace it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNagaBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNeutralBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNightElfBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityOrcBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityUndeadBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.combat.CAbilityColdArrows;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconPassiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilityAwakenHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilityNeutralBuilding;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellItems;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellUnits;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass.CAbilityJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityReviveHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.upgrade.CAbilityUpgrade;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;

public class GetAbilityByRawcodeVisitor implements CAbilityVisitor<CLevelingAbility> {
	/**
	 * One instance serves every caller of getInstance, so the rawcode set by one caller is the one
	 * every later visit reads until the next reset.
	 */
	private static final GetAbilityByRawcodeVisitor INSTANCE = new GetAbilityByRawcodeVisitor();
	/**
	 * Null until the first reset; the matching overloads call equals on it, so visiting one of
	 * those types before any reset throws NullPointerException.
	 */
	private War3ID rawcode;

	public static GetAbilityByRawcodeVisitor getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the same shared instance so setting the rawcode and visiting can be chained in one
	 * expression; no other state is cleared.
	 */
	public GetAbilityByRawcodeVisitor reset(final War3ID rawcode) {
		this.rawcode = rawcode;
		return this;
	}

	/**
	 * Attack never matches whatever rawcode is set, and null tells the caller there is no match.
	 */
	@Override
	public CLevelingAbility accept(final CAbilityAttack ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityMove ability) {
		return null;
	}

	/**
	 * None of the build kinds, here and below, is ever matched by rawcode.
	 */
	@Override
	public CLevelingAbility accept(final CAbilityOrcBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityHumanBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityUndeadBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityNightElfBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityGenericDoNothing ability) {
		// The match is by alias: after reset with rawcode X, an ability whose alias is X is
		// returned as a CLevelingAbility, and one with alias Y yields null.
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityColdArrows ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityNagaBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityNeutralBuild ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityBuildInProgress ability) {
		return null;
	}

	/**
	 * Queue, sale, upgrade and revive abilities likewise yield null for every rawcode.
	 */
	@Override
	public CLevelingAbility accept(final CAbilityQueue ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilitySellItems ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilitySellUnits ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityAwakenHero ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityUpgrade ability) {
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityReviveHero ability) {
		return null;
	}

	/**
	 * Abilities assembled by the ability builder take part in the alias match like the generic
	 * ones.
	 */
	@Override
	public CLevelingAbility accept(final AbilityBuilderActiveAbility ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final GenericSingleIconActiveAbility ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final GenericSingleIconPassiveAbility ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityRoot ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityRally ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final GenericNoIconAbility ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	/**
	 * Buffs are matched by alias too, so a search can return a buff when its alias equals the
	 * rawcode.
	 */
	@Override
	public CLevelingAbility accept(final CBuff ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityReturnResources ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	/**
	 * The hero ability itself is never returned, whatever rawcode is set.
	 */
	@Override
	public CLevelingAbility accept(final CAbilityHero ability) {
		return null;
	}

	/**
	 * Script-defined abilities are matched the same way, by their alias.
	 */
	@Override
	public CLevelingAbility accept(final CAbilityJass ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

	@Override
	public CLevelingAbility accept(final CAbilityNeutralBuilding ability) {
		if (this.rawcode.equals(ability.getAlias())) {
			return ability;
		}
		return null;
	}

}
