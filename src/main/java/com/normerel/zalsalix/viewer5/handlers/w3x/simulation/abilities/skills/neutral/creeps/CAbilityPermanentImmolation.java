/*
 * A passive ability that, while its owner is alive, not hidden and not paused, deals fire spell
 * damage in pulses to valid units within its area of effect, one pulse per duration-length
 * interval. It keeps a visual buff on the owner. That buff is created in onAdd, dropped in
 * onRemove and onDeath, and recreated by onTick whenever it is missing. nextPulseTick, set in
 * onAdd and advanced in onTick, schedules the pulses in game ticks. When marksTargets is on, each
 * valid target also gets a timed mark buff that replaces any earlier mark with the same buff id.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.GetAbilityByRawcodeVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSpellArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

public class CAbilityPermanentImmolation extends CAbilityPassiveSpellBase {
	/**
	 * One flags instance is shared by all pulses of all instances.
	 */
	private static final CDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();

	private CBuffSpellArt buff;
	private War3ID buffId;
	/**
	 * This is the game tick at or after which the next pulse fires. onAdd sets it to the current
	 * tick, so the first eligible tick pulses at once.
	 */
	private int nextPulseTick;
	private float damagePerInterval;
	/**
	 * Fixed at construction; the two-argument constructor leaves marking off.
	 */
	private final boolean marksTargets;

	public CAbilityPermanentImmolation(final int handleId, final War3ID alias) {
		this(handleId, alias, false);
	}

	public CAbilityPermanentImmolation(final int handleId, final War3ID alias, final boolean marksTargets) {
		super(handleId, alias, alias);
		this.marksTargets = marksTargets;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.damagePerInterval = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		// DataA gives the damage dealt per pulse, and the buff id, used for the owner buff, the
		// marks and the hit effect, comes from the type definition for the level.
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// The owner's visual buff is created on each add and removed in onRemove and on death.
		this.buff = new CBuffSpellArt(game.getHandleIdAllocator().createId(), this.buffId, true, true);
		unit.add(game, this.buff);
		this.nextPulseTick = game.getGameTurnTick();
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		// The null guard lets onRemove run after onDeath has already cleared the buff without
		// removing it a second time.
		if (this.buff != null) {
			unit.remove(game, this.buff);
			this.buff = null;
		}
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// The buff goes with the owner's life; a revived owner takes a new one on its first tick.
		onRemove(game, unit);
	}

	@Override
	public void onTick(final CSimulation game, final CUnit source) {
		if (isDisabled()) {
			return;
		}
		// While the owner is dead, hidden or paused, neither the buff nor the schedule is touched.
		// If nextPulseTick has passed by the time the owner recovers, it pulses on its first tick
		// back.
		if (source.isDead() || source.isHidden() || source.isPaused()) {
			return;
		}
		// This restores the owner buff after death has removed it, for example on a revived owner.
		if (this.buff == null) {
			this.buff = new CBuffSpellArt(game.getHandleIdAllocator().createId(), this.buffId, true, true);
			source.add(game, this.buff);
		}
		final int tick = game.getGameTurnTick();
		if (tick < this.nextPulseTick) {
			return;
		}
		// The interval is the duration in whole steps, with a minimum of 1 so the schedule always
		// moves forward. At tick 100 with 20 steps, the next pulse is at tick 120, and ticks 101
		// to 119 return early.
		this.nextPulseTick = tick + Math.max(1, CTimer.wholeSteps(getDuration()));
		final float area = getAreaOfEffect();
		game.getWorldCollision().enumUnitsInRange(source.getX(), source.getY(), area, enumUnit -> {
			// Each unit that is enumerated is checked again with canReach against the same area,
			// and the owner is excluded.
			if ((enumUnit != source) && source.canReach(enumUnit, area)) {
				if (enumUnit.canBeAreaTargetedBy(game, source, CAreaTargetVisibility.ANY, getTargetsAllowed(),
						BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
					// Marking happens before the pause check, so a paused target is still marked.
					if (this.marksTargets) {
						markTarget(game, enumUnit);
					}
					// A paused target takes no damage and shows no hit effect.
					if (!enumUnit.isPaused()) {
						enumUnit.damage(game, source, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.FIRE,
								CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerInterval);
						game.createPersistentSpellEffectOnUnit(enumUnit, this.buffId, CEffectType.SPECIAL, 0).remove();
					}
				}
			}
			return false;
		});
	}

	private void markTarget(final CSimulation game, final CUnit target) {
		// Looks up the target's ability under the buff id. An earlier mark is removed only if that
		// ability is a CBuffTargetMark, and a new mark is added either way.
		final CAbility previous = target
				.getAbility(GetAbilityByRawcodeVisitor.getInstance().reset(this.buffId));
		if (previous instanceof CBuffTargetMark) {
			target.remove(game, (CBuffTargetMark) previous);
		}
		target.add(game, new CBuffTargetMark(game.getHandleIdAllocator().createId(), this.buffId, getDuration()));
	}

	/**
	 * A timed, negative, dispellable, magic buff whose add and remove hooks do nothing. It lasts
	 * the ability's duration and carries the buff id on the target.
	 */
	private static final class CBuffTargetMark extends CBuffTimed {
		private CBuffTargetMark(final int handleId, final War3ID alias, final float duration) {
			super(handleId, alias, alias, duration);
		}

		@Override
		protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		}

		@Override
		protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		}

		@Override
		public boolean isTimedLifeBar() {
			return false;
		}

		@Override
		public boolean isPositive() {
			return false;
		}

		@Override
		public boolean isDispellable() {
			return true;
		}

		@Override
		public boolean isMagic() {
			return true;
		}
	}
}
