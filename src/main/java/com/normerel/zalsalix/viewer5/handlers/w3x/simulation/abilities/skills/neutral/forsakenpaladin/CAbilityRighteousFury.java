/*
 * Dashes the caster toward a targeted point, clamped to dashRange, and hits each enemy it passes
 * once. doEffect computes and stores the destination, clears the set of already-hit units and
 * turns the caster. It must run before the channel ticks, because doChannelTick reads those
 * fields. Each tick moves the caster by speed times the timer step, snapping to the destination
 * when within one step, then scans the area around the new position. Enemies that pass the
 * targeting filter are added to the hit set, slowed with the level's buff and damaged, so a unit
 * in range over several ticks is hit only once per dash.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSlow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

import java.util.HashSet;
import java.util.Set;

public class CAbilityRighteousFury extends CAbilityPointTargetSpellBase {
	private float speed;
	private float damage;
	private float moveSlow;
	private float attackSlow;
	private float area;
	private float dashRange;

	private War3ID buffId;
	/**
	 * Shared per-cast state: hit, targetX and targetY are written by doEffect and read on every
	 * channel tick.
	 */
	private final Set<CUnit> hit = new HashSet<>();

	private float targetX;
	private float targetY;

	public CAbilityRighteousFury(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	private boolean hitUnitOnChannelTick(final CUnit caster, final CSimulation game, final CUnit target) {
		// Skips the caster, units already struck this dash, and allies of the caster's owning
		// player.
		if ((target != caster) && !hit.contains(target)) {
			if (!target.isUnitAlly(game.getPlayer(caster.getPlayerIndex()))) {
				if (target.canBeTargetedBy(game, caster, getTargetsAllowed())) {
					hit.add(target);
					target.add(game,
							new CBuffSlow(game.getHandleIdAllocator().createId(), this.buffId,
									getDurationForTarget(target), this.attackSlow, this.moveSlow));
					target.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
							CWeaponSoundTypeJass.WHOKNOWS.name(), this.damage);
				}
			}
		}

		return false;
	}

	@Override
	public boolean doChannelTick(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		boolean arrived;
		float x;
		float y;
		final float dx = this.targetX - unit.getX();
		final float dy = this.targetY - unit.getY();
		final float distance = (float) StrictMath.sqrt((dx * dx) + (dy * dy));
		final float moveDistance = this.speed * CTimer.STEP_TIME;
		// Example: with speed 1000 and a step time of 0.05 the caster moves 50 per tick. At 30
		// from the destination it lands exactly on it instead of overshooting.
		if (distance <= moveDistance) {
			arrived = true;
		}
		else {
			arrived = false;
		}
		if (arrived) {
			x = this.targetX;
			y = this.targetY;
		}
		else {
			x = unit.getX() + ((dx / distance) * moveDistance);
			y = unit.getY() + ((dy / distance) * moveDistance);
		}

		// If the next position cannot be walked on, the tick returns false without moving or
		// hitting anything, the same result as arriving.
		if (game.getPathingGrid().isPathable(x, y, unit.getMovementType())) {
			unit.setPointAndCheckUnstuck(x, y, game);
		}
		else {
			return false;
		}
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), this.area,
				(final CUnit possibleTarget) -> (this.hitUnitOnChannelTick(unit, game, possibleTarget)));

		// True while the destination has not yet been reached.
		return !arrived;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final float dx = target.getX() - caster.getX();
		final float dy = target.getY() - caster.getY();
		final float distance = (float) StrictMath.sqrt((dx * dx) + (dy * dy));
		// Example: a target 1000 away with dashRange 600 gives ratio 0.6, so the destination sits
		// 600 along the same line. A zero distance keeps the caster's own position.
		final float dashDistance = Math.min(distance, this.dashRange);
		final float distanceRatio;
		if (distance > 0) {
			distanceRatio = dashDistance / distance;
		}
		else {
			distanceRatio = 0;
		}
		this.targetX = (caster.getX() + (distanceRatio * dx));
		this.targetY = (caster.getY() + (distanceRatio * dy));
		this.hit.clear();
		caster.setFacing((float) StrictMath.toDegrees(StrictMath.atan2(dy, dx)));
		simulation.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.CASTER);

		return true;
	}

	@Override
	public int getBaseOrderId() {
		return 859002;
	}

	@Override
	public float getCastRange() {
		// A very large range, so an order to any point is accepted; the actual dash length is
		// limited by dashRange in doEffect.
		return 1.7014117E38f;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.speed = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.damage = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.moveSlow = worldEditorAbility.getFieldAsFloat("DataI" + level, 0);
		this.attackSlow = worldEditorAbility.getFieldAsFloat("DataJ" + level, 0);
		this.area = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.dashRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}
}
