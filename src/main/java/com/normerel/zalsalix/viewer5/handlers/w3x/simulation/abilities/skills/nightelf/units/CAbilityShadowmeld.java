/*
 * Turns the unit invisible through a state-mod buff while it is dark (night, or any time if the
 * permanent flag is set), alive, and doing nothing but casting this ability. Each tick, onTick
 * recomputes eligibility. When the unit becomes eligible, onTick schedules meldTick after a delay
 * that depends on whether darkness or an action blocked it last, and adds the buff once that tick
 * is reached. Losing eligibility removes the buff at once. checkBeforeQueue also arms meldTick
 * when the order is given. onRemove strips the buff and resets the flags, so a later add starts
 * from the daylight case.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CBehaviorNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * Data fields:
 *
 *   DataA : invisibility fade duration; the unit also waits this long before the
 *           invisibility starts
 *   DataB : delay before melding again after the unit was blocked by daylight
 *   DataC : extra delay before melding again after an action broke it
 *   DataD : permanent, doesn't care about day or night
 */
public class CAbilityShadowmeld extends CAbilityNoTargetSpellBase {
	private float fadeDuration;
	private float dayNightDuration;
	private float actionDuration;
	private boolean permanent;

	/**
	 * The same instance is added in onTick and removed in unmeld, so the removal always matches
	 * what was added.
	 */
	private final StateModBuff invisibility = new StateModBuff(StateModBuffType.INVISIBLE, 1L);

	/**
	 * Holds the previous tick's result; onTick compares against it to detect the moment the unit
	 * becomes eligible, which is the only time meldTick is rescheduled.
	 */
	private boolean eligible;
	/**
	 * True while the invisibility buff is on the unit; it keeps the buff from being added twice or
	 * removed when absent.
	 */
	private boolean melded;
	/** Whether the unit was last denied cover by sunlight rather than its own actions. */
	private boolean lastBlockedByDay = true;
	/**
	 * Absolute game tick at or after which the unit melds; it only matters while eligible is true.
	 */
	private int meldTick;
	/**
	 * Integer.MIN_VALUE means there is no grace window: no real game tick is at or below it, so
	 * isUnseenAfterCreation returns false.
	 */
	private int unseenUntilTick = Integer.MIN_VALUE;

	public CAbilityShadowmeld(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852131;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.fadeDuration = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.dayNightDuration = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.actionDuration = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.permanent = worldEditorAbility.getFieldAsBoolean("DataD" + level, 0);

		setCastingPrimaryTag(AnimationTokens.PrimaryTag.STAND);
		setCastingSecondaryTags(SequenceUtils.EMPTY);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		super.onAdd(game, unit);

		// Units added at night stay unseen for a short moment after creation.
		this.unseenUntilTick = game.isNight() ? game.getGameTurnTick() + CTimer.wholeSteps(0.1f) : Integer.MIN_VALUE;
	}

	public boolean isUnseenAfterCreation(final CSimulation game) {
		// The comparison is inclusive, so the last tick of the window still counts as unseen.
		return game.getGameTurnTick() <= this.unseenUntilTick;
	}

	@Override
	protected void innerCheckCanTargetNoTarget(final CSimulation game, final CUnit unit, final int orderId,
			final AbilityTargetCheckReceiver<Void> receiver) {
		// Reads the current day state, so the same order can pass at night and be refused by day
		// unless the ability is permanent.
		if (!this.permanent && !game.isNight()) {
			receiver.orderIdNotAccepted();
			return;
		}
		receiver.targetOk(null);
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityTarget target) {
		// Only the base order arms the fade, and only under darkness while not melded. Setting
		// eligible here keeps the next onTick from seeing a fresh transition and replacing
		// meldTick with the longer re-meld delay.
		if (orderId == 852131 && (this.permanent || game.isNight()) && !this.melded) {
			// Ordering the meld starts the fade right away.
			this.eligible = true;
			this.meldTick = game.getGameTurnTick() + CTimer.wholeSteps(this.fadeDuration);
		}
		// The base check still decides whether the order is queued; the fields above are set even
		// if it refuses.
		return super.checkBeforeQueue(game, caster, playerIndex, orderId, autoOrder, target);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// Nothing happens at cast time; invisibility comes only from onTick.
		return true;
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		return true;
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		final boolean dark = this.permanent || game.isNight();
		final boolean acting = isActing(unit);
		// A dead unit is never eligible, so death also unmelds the unit below.
		final boolean nowEligible = dark && !acting && !unit.isDead();
		final int tick = game.getGameTurnTick();

		// The delay depends on what blocked the unit last. Example: with DataA 1.5 and DataB 2, a
		// daylight block waits max(1.5, 2) = 2 seconds. With DataC 3, an action block waits 3 +
		// 1.5 = 4.5 seconds.
		if (nowEligible && !this.eligible) {
			final float delay;
			if (this.lastBlockedByDay) {
				delay = Math.max(this.fadeDuration, this.dayNightDuration);
			} else {
				delay = this.actionDuration + this.fadeDuration;
			}
			this.meldTick = tick + CTimer.wholeSteps(delay);
		} else if (!nowEligible) {
			// Records the cause on every ineligible tick. When it is both day and the unit is
			// acting, daylight wins, because dark is false.
			this.lastBlockedByDay = !dark;
			if (this.melded) {
				unmeld(game, unit);
			}
		}
		// Stored after the transition check so the next tick compares against this tick's state.
		this.eligible = nowEligible;

		// Runs on the same tick that schedules meldTick, so a delay of zero steps melds at once.
		if (this.eligible && !this.melded && tick >= this.meldTick) {
			this.melded = true;
			unit.addStateModBuff(this.invisibility);
			unit.computeUnitState(game, StateModBuffType.INVISIBLE);
		}
	}

	/**
	 * Any non-idle behavior counts as an action, except the cast of this ability
	 * itself.
	 */
	private boolean isActing(final CUnit unit) {
		final CBehavior behavior = unit.getCurrentBehavior();
		// A null behavior counts as not acting, so a unit with no current behavior can meld.
		return behavior != null && behavior.getBehaviorCategory() != CBehaviorCategory.IDLE
				&& !(behavior instanceof CBehaviorNoTargetSpellBase
						&& ((CBehaviorNoTargetSpellBase) behavior).getAbility() == this);
	}

	/**
	 * Clears melded first, then recomputes the invisible state so the unit shows again. Callers
	 * check melded before calling, so the buff is never removed twice.
	 */
	private void unmeld(final CSimulation game, final CUnit unit) {
		this.melded = false;
		unit.removeStateModBuff(this.invisibility);
		unit.computeUnitState(game, StateModBuffType.INVISIBLE);
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		if (this.melded) {
			unmeld(game, unit);
		}
		this.eligible = false;
		// Reset to true so a re-added ability waits the daylight delay before its first meld.
		this.lastBlockedByDay = true;
	}
}
