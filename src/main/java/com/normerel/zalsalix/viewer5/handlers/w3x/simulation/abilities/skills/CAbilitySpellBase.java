/*
 * Holds the values every spell shares and the checks every cast goes through. populate reads the
 * common fields for a level and then calls populateData, so the getters give zero values and an
 * empty target set until it has run. checkCanUse tests, in order, disabled, mana and cooldown,
 * then defers to innerCheckCanUseSpell. Mana cost and cooldown take a per-level override whenever
 * one exists. Subclasses decide how the spell is targeted and what doEffect does; the channel
 * calls doChannelTick and doChannelEnd after it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import java.util.EnumSet;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.SingleOrderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;

/**
 * A spell's values that every spell reads from its row at each level: mana cost (Cost), cooldown
 * (Cool), cast range (Rng), area of effect (Area), duration on units and on heroes (Dur,
 * HeroDur), casting time (Cast) and the targets allowed (targs). Each kind of spell reads its own
 * fields in {@link #populateData}.
 */
public abstract class CAbilitySpellBase extends AbstractGenericAliasedAbility implements CAbilitySpell,
		GenericSingleIconActiveAbility, SingleOrderAbility {
	/** The damage flags of spell damage. */
	public static final CSpellDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();

	/**
	 * Read only through getManaCost, and only when no override exists for the current level.
	 */
	private int manaCost;
	private float cooldown;
	private float castRange;
	private float areaOfEffect;
	private float duration;
	private float heroDuration;
	private float castingTime;
	/**
	 * This starts empty and is replaced, not merged, each time populate runs.
	 */
	private EnumSet<CTargetType> targetsAllowed = EnumSet.noneOf(CTargetType.class);
	/** The animation that the caster plays while it casts. */
	private PrimaryTag castingPrimaryTag = PrimaryTag.SPELL;
	/**
	 * The setter replaces the reference rather than changing the set.
	 */
	private EnumSet<SecondaryTag> castingSecondaryTags = SequenceUtils.EMPTY;

	/**
	 * The alias serves as both code and alias.
	 */
	public CAbilitySpellBase(final int handleId, final War3ID alias) {
		super(handleId, alias, alias);
	}

	public CAbilitySpellBase(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public final void populate(final GameObject worldEditorAbility, final int level) {
		// Field names end in the level number: at level 2 this reads Cost2, and a missing field
		// gives 0.
		this.manaCost = worldEditorAbility.getFieldAsInteger("Cost" + level, 0);
		this.cooldown = worldEditorAbility.getFieldAsFloat("Cool" + level, 0);
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.duration = worldEditorAbility.getFieldAsFloat("Dur" + level, 0);
		this.heroDuration = worldEditorAbility.getFieldAsFloat("HeroDur" + level, 0);
		this.castingTime = worldEditorAbility.getFieldAsFloat("Cast" + level, 0);
		// The targs list of the level is parsed into a new set that replaces the old one.
		this.targetsAllowed = CTargetType.parseTargetTypeSet(worldEditorAbility.getFieldAsList("targs" + level));
		// populateData runs after the common fields are set, so a subclass can read values such as
		// getCastRange from inside it.
		populateData(worldEditorAbility, level);
	}

	/**
	 * Reads the fields of this kind of spell at the level.
	 */
	public abstract void populateData(GameObject worldEditorAbility, int level);

	/**
	 * The order that casts the spell.
	 */
	@Override
	public abstract int getBaseOrderId();

	/**
	 * Casts the spell at the target. Returns true when the caster goes on channelling it, after
	 * which {@link #doChannelTick} is called each step until it returns false, and then
	 * {@link #doChannelEnd}.
	 */
	public abstract boolean doEffect(CSimulation simulation, CUnit caster, AbilityTarget target);

	/**
	 * One step of channelling; returns whether the channel goes on.
	 */
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// By default the channel stops after its first step.
		return false;
	}

	/**
	 * The channel has ended, by itself or because the caster was interrupted.
	 */
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
	}

	public PrimaryTag getCastingPrimaryTag() {
		return this.castingPrimaryTag;
	}

	public void setCastingPrimaryTag(final PrimaryTag castingPrimaryTag) {
		this.castingPrimaryTag = castingPrimaryTag;
	}

	public EnumSet<SecondaryTag> getCastingSecondaryTags() {
		return this.castingSecondaryTags;
	}

	public void setCastingSecondaryTags(final EnumSet<SecondaryTag> castingSecondaryTags) {
		this.castingSecondaryTags = castingSecondaryTags;
	}

	/** A spell is cast only while it is not disabled, with its mana cost at hand and its cooldown over. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// Disabled is tested first, so a disabled spell with too little mana reports
		// Abilitydisabled and nothing else.
		if (isDisabled()) {
			receiver.activationCheckFailed("Abilitydisabled");
		}
		else if (unit.getMana() < getManaCost()) {
			receiver.activationCheckFailed("Nomana");
		}
		else if (unit.getCooldownRemainingTicks(game, getAlias()) > 0) {
			receiver.activationCheckFailed("Cooldown");
		}
		else {
			// Subclass checks run only after all three common checks have passed.
			innerCheckCanUseSpell(game, unit, orderId, receiver);
		}
	}

	/** The spell's own checks once the mana and cooldown allow the cast; by default none. */
	protected void innerCheckCanUseSpell(final CSimulation game, final CUnit unit, final int orderId,
			final AbilityActivationReceiver receiver) {
		receiver.useOk();
	}

	/**
	 * Whether the caster spends the casting time before the spell is cast, in the caster's turn of
	 * the cast (no spell here spends it afterwards).
	 */
	public boolean isCastingTimeBeforeCast() {
		return true;
	}

	/** The key under which the unit keeps the spell's cooldown: its alias. */
	public War3ID getCooldownKey() {
		// checkCanUse and getCooldownRemaining look up the same alias key.
		return getAlias();
	}

	/** The seconds until the unit may cast the spell again. */
	public float getCooldownRemaining(final CSimulation game, final CUnit unit) {
		// The unit counts the cooldown in simulation ticks; multiplying by CTimer.STEP_TIME turns
		// that count into seconds.
		return unit.getCooldownRemainingTicks(game, getAlias()) * CTimer.STEP_TIME;
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		// Spells report SPELL, while the rally and revive abilities report CORE.
		return CAbilityCategory.SPELL;
	}

	/** The mana cost at the spell's level: the script's, else the data's. */
	public int getManaCost() {
		// The override is looked up at the current level on every call, so a change of level
		// changes the cost at once; null means there is no override.
		final Integer override = getManaCostOverride(getLevel());
		return override != null ? override : this.manaCost;
	}

	/** The cooldown at the spell's level: the script's, else the data's. */
	public float getCooldown() {
		final Float override = getCooldownOverride(getLevel());
		// Like the mana cost, the override is checked at the current level each time.
		return override != null ? override : this.cooldown;
	}

	public float getCastRange() {
		return this.castRange;
	}

	/** Replaces the level's cast range until the level's values are read again. */
	public void setCastRange(final float castRange) {
		this.castRange = castRange;
	}

	public float getAreaOfEffect() {
		return this.areaOfEffect;
	}

	/** A spell that is switched on and off is on; other spells are never on. */
	@Override
	public boolean isToggleOn() {
		return false;
	}

	/**
	 * The area that the user interface shows while the spell is aimed.
	 */
	@Override
	public float getUIAreaOfEffect() {
		// The shown area is the data's area of effect for the level, with no override.
		return this.areaOfEffect;
	}

	public float getDuration() {
		return this.duration;
	}

	public float getHeroDuration() {
		return this.heroDuration;
	}

	/**
	 * How long the spell lasts on the unit: heroes take the hero duration.
	 */
	public float getDurationForTarget(final CUnit target) {
		// The choice follows the unit type: with Dur 5 and HeroDur 2, a hero gets 2 and any other
		// unit gets 5.
		return target.getUnitType().isHero() ? this.heroDuration : this.duration;
	}

	public float getCastingTime() {
		return this.castingTime;
	}

	public EnumSet<CTargetType> getTargetsAllowed() {
		return this.targetsAllowed;
	}

	/**
	 * Whether only one unit of a group casts the spell when the group is ordered to.
	 */
	public boolean isUniqueCast() {
		// By default every unit in the ordered group casts.
		return false;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast makes the visitor use its active-ability overload.
		return visitor.accept((GenericSingleIconActiveAbility) this);
	}
}
