/*
 * A stateless visitor used through INSTANCE; every accept returns null, and its work is the side
 * effect on the ability. Each accept either calls disable, which marks the ability disabled with
 * the CONSTRUCTION type and hides its icon, or leaves the ability exactly as it is. Which way an
 * ability goes is fixed by its type, except for a script ability, which is asked through
 * isEnabledWhileUpgrading.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;

/**
 * What a building being upgraded may not use until the upgrade ends: its orders (training, research,
 * revival, spells, its attack and the shops' sales) are disabled and their buttons hidden. Its
 * passives, buffs, rally point, the returns of resources and the upgrade itself, which takes the
 * cancel, go on; a script's ability goes on only when the script let it.
 */
public final class AbilityDisableWhileUpgradingVisitor implements CAbilityVisitor<Void> {
	/**
	 * One shared instance is enough because the visitor holds no state; the private constructor
	 * keeps it the only one.
	 */
	public static final AbilityDisableWhileUpgradingVisitor INSTANCE = new AbilityDisableWhileUpgradingVisitor();

	private AbilityDisableWhileUpgradingVisitor() {
	}

	private static Void disable(final CAbility ability) {
		// Two separate steps: the disable stops the ability from being used, and hiding the icon
		// removes its button. The null return fits the Void visitor.
		ability.setDisabled(true, CAbilityDisableType.CONSTRUCTION);
		ability.setIconShowing(false);
		return null;
	}

	@Override
	public Void accept(final CAbilityAttack ability) {
		// The attack goes off as well, so the building does not fight while it upgrades.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityMove ability) {
		// Move is disabled and hidden along with the other orders.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityOrcBuild ability) {
		// Every race's build ability is disabled in the same way, so the building places no
		// structures during the upgrade.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityHumanBuild ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityUndeadBuild ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityNightElfBuild ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityGenericDoNothing ability) {
		// A do-nothing ability is disabled too, which also hides its icon.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityColdArrows ability) {
		// Disabled like the attack.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityNagaBuild ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityNeutralBuild ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityBuildInProgress ability) {
		// Left as it is; only disable changes abilities, and this type never reaches it.
		return null;
	}

	@Override
	public Void accept(final CAbilityQueue ability) {
		// Disabling the queue stops new training and research from being queued during the
		// upgrade.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilitySellItems ability) {
		// Item sales stop for the upgrade, as do unit sales and hero awakening below.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilitySellUnits ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityAwakenHero ability) {
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityUpgrade ability) {
		// Left enabled because it carries the cancel; disabling it would leave no way to stop the
		// upgrade.
		return null;
	}

	@Override
	public Void accept(final CAbilityReviveHero ability) {
		// Revival is disabled like the rest of the queued work.
		return disable(ability);
	}

	@Override
	public Void accept(final AbilityBuilderActiveAbility ability) {
		// Abilities built from data count as active and are disabled, whatever they do.
		return disable(ability);
	}

	@Override
	public Void accept(final GenericSingleIconActiveAbility ability) {
		// Any active ability with a single icon is disabled; its passive counterpart below is
		// kept.
		return disable(ability);
	}

	@Override
	public Void accept(final GenericSingleIconPassiveAbility ability) {
		// Passives are left working and showing.
		return null;
	}

	@Override
	public Void accept(final CAbilityRoot ability) {
		// Root is disabled with the other orders.
		return disable(ability);
	}

	@Override
	public Void accept(final CAbilityRally ability) {
		// The rally point is untouched, so it can still be set during the upgrade.
		return null;
	}

	@Override
	public Void accept(final GenericNoIconAbility ability) {
		// An ability without an icon has no button to hide and is left alone.
		return null;
	}

	@Override
	public Void accept(final CBuff ability) {
		// Buffs on the building are not touched.
		return null;
	}

	@Override
	public Void accept(final CAbilityReturnResources ability) {
		// Returning resources is left as it is.
		return null;
	}

	@Override
	public Void accept(final CAbilityHero ability) {
		// Hero abilities are left alone as well.
		return null;
	}

	@Override
	public Void accept(final CAbilityJass ability) {
		// A script ability decides for itself: it is kept when isEnabledWhileUpgrading is true,
		// and otherwise disabled like the rest.
		return ability.isEnabledWhileUpgrading() ? null : disable(ability);
	}

	@Override
	public Void accept(final CAbilityNeutralBuilding ability) {
		// Disabled together with the shop sales above.
		return disable(ability);
	}
}
