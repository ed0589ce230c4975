/*
 * Holds what the builder's active abilities share: the order that casts them, a cast range that
 * can be overridden, and a toggle flag. checkCanUse tests disablement, mana and cooldown in that
 * order. Once the cast lands, the behavior calls doEffect. doEffect charges the level's mana cost,
 * starts the cooldown, puts the target in the local store and runs the definition's effect
 * actions.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.EnumSet;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;

/**
 * An ability of the ability builder that a unit casts by its order, as a spell: it takes the
 * level's mana cost, cast range, casting time and cooldown, and at the moment of its effect runs
 * the definition's effect actions at the target. A toggled one is switched on and off by
 * {@link #activate} and {@link #deactivate}, which run the definition's lists for them.
 */
public abstract class CAbilityAbilityBuilderGenericActive extends AbstractAbilityBuilderAbility
		implements AbilityBuilderActiveAbility {
	/**
	 * Fixed at construction; the order id that subclass checks compare against and that the
	 * behaviors highlight.
	 */
	private final int baseOrderId;
	/** NaN while the levels' cast range holds. */
	private float castRangeOverride = Float.NaN;
	/**
	 * Set by activate, cleared by deactivate; isToggleOn reports it.
	 */
	private boolean active;

	public CAbilityAbilityBuilderGenericActive(final int handleId, final War3ID code, final War3ID alias,
			final AbilityBuilderParser config, final List<CAbilityTypeAbilityBuilderLevelData> levelData,
			final int baseOrderId) {
		super(handleId, code, alias, config, levelData);
		this.baseOrderId = baseOrderId;
	}

	@Override
	public int getBaseOrderId() {
		return this.baseOrderId;
	}

	@Override
	public float getUIAreaOfEffect() {
		return getArea();
	}

	@Override
	public boolean isToggleOn() {
		return this.active;
	}

	@Override
	public float getCastRange() {
		// For example, after setCastRange(800) this returns 800 until refreshSpellFields puts NaN
		// back and the level's range returns. setCastRange(NaN) has the same effect as a refresh.
		return Float.isNaN(this.castRangeOverride) ? super.getCastRange() : this.castRangeOverride;
	}

	@Override
	public void setCastRange(final float castRange) {
		this.castRangeOverride = castRange;
	}

	@Override
	public void refreshSpellFields(final CSimulation game, final CUnit unit) {
		// Drops any override set earlier.
		this.castRangeOverride = Float.NaN;
	}

	@Override
	public EnumSet<CTargetType> getTargetsAllowed() {
		// Read from the current level on each call, so a level change applies at once; the same
		// holds for the buff ids and casting time below.
		return getLevelData().getTargetsAllowed();
	}

	/** The buffs that the level's effect gives (BuffID). */
	public List<War3ID> getBuffIds() {
		return getLevelData().getBuffIds();
	}

	public float getCastingTime() {
		return getLevelData().getCastingTime();
	}

	@Override
	public void activate(final CSimulation game, final CUnit caster) {
		// The flag is set before the actions run, so they already see the ability as on;
		// deactivate likewise clears it first.
		this.active = true;
		runActions(game, caster, this.config.getOnActivate());
	}

	@Override
	public void deactivate(final CSimulation game, final CUnit caster) {
		this.active = false;
		runActions(game, caster, this.config.getOnDeactivate());
	}

	/** Cast only while not disabled, with the mana cost at hand and the cooldown over. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// Only the first failing test is reported. A unit with 40 mana, a cost of 50 and a running
		// cooldown gets Nomana, not Cooldown.
		if (isDisabled()) {
			receiver.activationCheckFailed("Abilitydisabled");
		}
		else if (unit.getMana() < getLevelData().getManaCost()) {
			receiver.activationCheckFailed("Nomana");
		}
		else if (getCooldownRemainingTicks(game, unit) > 0) {
			receiver.activationCheckFailed("Cooldown");
		}
		else {
			receiver.useOk();
		}
	}

	/**
	 * The effect of one cast at the target (the caster for a cast without one): the caster pays
	 * the mana, the cooldown starts and the definition's effect actions run.
	 */
	public void doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		// The cost is read from the level again at this moment, not carried over from the earlier
		// check.
		caster.setMana(caster.getMana() - getLevelData().getManaCost());
		startCooldown(game, caster);
		// Stored before the actions run because actions such as ABActionAddSlowBuff read their
		// target from this key. Each cast overwrites it.
		this.localStore.put(ABLocalStoreKeys.TARGET, target);
		runActions(game, caster, this.config.getOnSpellEffect());
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast picks the accept overload for builder active abilities, the one where
		// GetABAbilityByRawcodeVisitor compares the alias.
		return visitor.accept((AbilityBuilderActiveAbility) this);
	}
}
