/*
 * Declares one accept method per ability kind, so that code can act on an ability by its concrete
 * kind without instanceof chains. An ability's visit method calls visitor.accept(this), as the
 * repair ability does. Java picks the overload at compile time from the declared type of this, and
 * the visitor's answer, of type T, comes back out of visit. Every implementor must define all of
 * these methods, so adding a kind here means adding an accept to each visitor.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;

/**
 * An operation on an ability that depends on its kind; each kind of ability calls the matching
 * accept method.
 */
public interface CAbilityVisitor<T> {
	/**
	 * Visitors that have nothing to return can use Void as T and return null.
	 */
	T accept(CAbilityAttack ability);

	T accept(CAbilityMove ability);

	T accept(CAbilityOrcBuild ability);

	T accept(CAbilityHumanBuild ability);

	T accept(CAbilityUndeadBuild ability);

	T accept(CAbilityNightElfBuild ability);

	T accept(CAbilityGenericDoNothing ability);

	T accept(CAbilityColdArrows ability);

	T accept(CAbilityNagaBuild ability);

	T accept(CAbilityNeutralBuild ability);

	T accept(CAbilityBuildInProgress ability);

	T accept(CAbilityQueue ability);

	T accept(CAbilitySellItems ability);

	T accept(CAbilitySellUnits ability);

	T accept(CAbilityAwakenHero ability);

	T accept(CAbilityUpgrade ability);

	T accept(CAbilityReviveHero ability);

	T accept(AbilityBuilderActiveAbility ability);

	/**
	 * Suppose one class matched two of these parameter types and neither was more specific, such
	 * as two of the generic interfaces. Its accept(this) call would then be ambiguous and fail to
	 * compile, so such a class has to cast this to pick one.
	 */
	T accept(GenericSingleIconActiveAbility ability);

	T accept(GenericSingleIconPassiveAbility ability);

	T accept(CAbilityRoot ability);

	T accept(CAbilityRally ability);

	/**
	 * The repair ability declares GenericNoIconAbility, which makes this an overload that its
	 * visit can resolve to.
	 */
	T accept(GenericNoIconAbility ability);

	/**
	 * Buffs are visited through the same interface, so every visitor must give them an answer too.
	 */
	T accept(CBuff ability);

	T accept(CAbilityReturnResources ability);

	T accept(CAbilityHero ability);

	T accept(CAbilityJass ability);

	T accept(CAbilityNeutralBuilding ability);
}
