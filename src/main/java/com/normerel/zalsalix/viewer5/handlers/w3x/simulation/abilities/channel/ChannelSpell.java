/*
 * Holds one channel spell's data for a single level, together with the state of the cast in
 * progress. populate reads the follow-through time, the option bits, the art interval, the disable
 * flag, the area and the order for one level. begin sets the end tick from the current game tick
 * and can disable the caster's other spells. tick reports whether the channel continues and spawns
 * caster art on its interval. end undoes any disabling that begin applied. The fields for the cast
 * in progress only mean something between a begin and the end that matches it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;

public final class ChannelSpell {
	public static final int TARGET_NONE = 0;
	public static final int TARGET_UNIT = 1;
	public static final int TARGET_POINT = 2;
	/**
	 * These are bit flags packed into the DataC value; for example, options 5 sets both the
	 * visible and the physical bits.
	 */
	private static final int OPTION_VISIBLE = 1;
	private static final int OPTION_TARGET_IMAGE = 2;
	private static final int OPTION_PHYSICAL = 4;
	private static final int OPTION_UNIVERSAL = 8;
	private static final int OPTION_UNIQUE_CAST = 16;

	private int baseOrderId = 852600;
	private int options;
	private float followThroughTime;
	private float areaOfEffect;
	private float artDuration;
	private boolean disableOtherAbilities;

	private int channelEndTick;
	private int nextArtTick;
	private boolean othersDisabled;

	public static int targetType(final GameObject ability) {
		// This always reads the level-1 field, whatever level is in use, and gives TARGET_NONE
		// when the field is absent.
		return ability.getFieldAsInteger("DataB1", TARGET_NONE);
	}

	public void populate(final GameObject ability, final int level) {
		this.followThroughTime = ability.getFieldAsFloat("DataA" + level, 0);
		this.options = ability.getFieldAsInteger("DataC" + level, 0);
		this.artDuration = ability.getFieldAsFloat("DataD" + level, 0);
		this.disableOtherAbilities = ability.getFieldAsInteger("DataE" + level, 0) != 0;
		this.areaOfEffect = ability.getFieldAsFloat("Area" + level, 0);
		// per-level order string first, then the ability's general order, then the default
		int orderId = OrderIdUtils.getOrderId(ability.getField("DataF" + level));
		if (orderId == 0) {
			orderId = OrderIdUtils.getOrderId(ability.getField("Order"));
		}
		// When both lookups give zero, the default order id is used instead, so baseOrderId is
		// never zero after populate.
		this.baseOrderId = (orderId == 0) ? 852600 : orderId;
	}

	public int getBaseOrderId() {
		return this.baseOrderId;
	}

	public boolean isVisible() {
		return (this.options & OPTION_VISIBLE) != 0;
	}

	public boolean isUniqueCast() {
		return (this.options & OPTION_UNIQUE_CAST) != 0;
	}

	public float getTargetImageArea() {
		return ((this.options & OPTION_TARGET_IMAGE) != 0) && (this.areaOfEffect > 0) ? this.areaOfEffect : Float.NaN;
	}

	public boolean isPhysical() {
		return (this.options & OPTION_PHYSICAL) != 0;
	}

	public boolean isUniversal() {
		return (this.options & OPTION_UNIVERSAL) != 0;
	}

	public boolean begin(final CSimulation simulation, final CUnit caster, final CAbility self) {
		// For example, at game tick 100 with a follow-through time that wholeSteps turns into 30,
		// tick returns false once the game tick reaches 130.
		this.channelEndTick = simulation.getGameTurnTick() + CTimer.wholeSteps(this.followThroughTime);
		// Setting this to the current tick makes the first tick call spawn art at once, provided
		// art is enabled and the channel has not already ended.
		this.nextArtTick = simulation.getGameTurnTick();
		final boolean channeling = this.followThroughTime > 0;
		if (channeling && this.disableOtherAbilities) {
			setOthersDisabled(caster, self, true);
		}
		return channeling;
	}

	public void end(final CUnit caster, final CAbility self) {
		if (this.othersDisabled) {
			setOthersDisabled(caster, self, false);
		}
	}

	private void setOthersDisabled(final CUnit caster, final CAbility self, final boolean disabled) {
		// The flag is recorded before the loop so that end knows whether there is anything to
		// undo.
		this.othersDisabled = disabled;
		for (final CAbility ability : caster.getAbilities()) {
			// Only the caster's SPELL-category abilities other than this channel are affected, and
			// all of them use the CHANNEL disable type.
			if (ability != self && ability.getAbilityCategory() == CAbilityCategory.SPELL) {
				ability.setDisabled(disabled, CAbilityDisableType.CHANNEL);
			}
		}
	}

	public boolean tick(final CSimulation simulation, final CUnit caster, final War3ID alias) {
		final int tick = simulation.getGameTurnTick();
		// The end is checked before the art, so no art is spawned on or after the end tick.
		if (tick >= this.channelEndTick) {
			return false;
		}
		if ((this.artDuration > 0) && (tick >= this.nextArtTick)) {
			simulation.createTemporarySpellEffectOnUnit(caster, alias, CEffectType.CASTER);
			// The next art time is scheduled from the current tick; for example, at tick 105 with
			// an art interval of 10 steps, the next spawn is at tick 115.
			this.nextArtTick = CTimer.wholeSteps(this.artDuration) + tick;
		}
		return true;
	}
}
