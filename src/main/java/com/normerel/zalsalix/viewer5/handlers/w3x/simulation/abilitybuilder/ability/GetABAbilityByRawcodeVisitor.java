/*
 * Answers, for one ability at a time, whether it is an ability builder ability whose alias equals
 * a chosen code, returning it or null. The code lives in the single instance: callers take
 * getInstance, call reset with the code, then pass the visitor to the ability's visit. Only the
 * overloads for builder active, single-icon active, single-icon passive and no-icon abilities test
 * anything, through match. Every other overload returns null without looking at the code.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityGenericDoNothing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNagaBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNeutralBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNightElfBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityOrcBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityUndeadBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.combat.CAbilityColdArrows;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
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

/**
 * Finds among a unit's abilities the one of the ability builder whose alias is the code asked
 * for; null when the unit has none. One shared instance: {@link #reset} it before each visit.
 */
public final class GetABAbilityByRawcodeVisitor implements CAbilityVisitor<AbilityBuilderAbility> {
	/**
	 * The one instance every caller shares, so the code set by one reset holds for all callers
	 * until the next. A visit begun inside another with a different code changes what both compare
	 * against.
	 */
	private static final GetABAbilityByRawcodeVisitor INSTANCE = new GetABAbilityByRawcodeVisitor();
	/**
	 * Null until the first reset.
	 */
	private War3ID rawcode;

	public static GetABAbilityByRawcodeVisitor getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns this so that reset and visit chain in one expression.
	 */
	public GetABAbilityByRawcodeVisitor reset(final War3ID rawcode) {
		this.rawcode = rawcode;
		return this;
	}

	/**
	 * Takes Object because the overloads that call it differ in parameter type. The instanceof
	 * test turns any generic active, passive or no-icon ability that is not a builder ability into
	 * null.
	 */
	private AbilityBuilderAbility match(final Object ability) {
		// Compares the alias, not the code. It calls equals on the stored code, so a visit before
		// any reset throws NullPointerException.
		if ((ability instanceof AbilityBuilderAbility)
				&& this.rawcode.equals(((AbilityBuilderAbility) ability).getAlias())) {
			return (AbilityBuilderAbility) ability;
		}
		return null;
	}

	/**
	 * This and every other overload that returns null does so for every ability of its kind,
	 * whatever the alias.
	 */
	@Override
	public AbilityBuilderAbility accept(final CAbilityAttack ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityMove ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityOrcBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityHumanBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityUndeadBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityNightElfBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityGenericDoNothing ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityColdArrows ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityNagaBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityNeutralBuild ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityBuildInProgress ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityQueue ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilitySellItems ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilitySellUnits ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityAwakenHero ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityUpgrade ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityReviveHero ability) {
		return null;
	}

	/**
	 * The builder's active abilities arrive here through their visit.
	 */
	@Override
	public AbilityBuilderAbility accept(final AbilityBuilderActiveAbility ability) {
		return match(ability);
	}

	@Override
	public AbilityBuilderAbility accept(final GenericSingleIconActiveAbility ability) {
		return match(ability);
	}

	/**
	 * CAbilityAbilityBuilderPassive arrives here.
	 */
	@Override
	public AbilityBuilderAbility accept(final GenericSingleIconPassiveAbility ability) {
		return match(ability);
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityRoot ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityRally ability) {
		return null;
	}

	/**
	 * Tested like the others, so a no-icon builder ability is found too.
	 */
	@Override
	public AbilityBuilderAbility accept(final GenericNoIconAbility ability) {
		return match(ability);
	}

	/**
	 * A buff is never returned, even one whose alias equals the code.
	 */
	@Override
	public AbilityBuilderAbility accept(final CBuff ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityReturnResources ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityHero ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityJass ability) {
		return null;
	}

	@Override
	public AbilityBuilderAbility accept(final CAbilityNeutralBuilding ability) {
		return null;
	}
}
