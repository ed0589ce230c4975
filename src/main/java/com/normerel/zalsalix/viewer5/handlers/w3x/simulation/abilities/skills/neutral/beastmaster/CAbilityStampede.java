/*
 * Implements a channeled point-target spell that launches collision projectiles across a lane in
 * front of the caster and turns each hit into a delayed area explosion. doEffect fixes the channel
 * end tick, the facing and the caster's position. Each doChannelTick adds beasts per second times
 * the step time to an accumulator and launches one projectile for each whole unit it holds. The
 * projectile listener stores each hit position with a due tick in pendingExplosions, and onTick
 * later removes due entries and damages eligible units around each one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.beastmaster;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityCollisionProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stampede is a channeled point ability: for its full duration it produces
 * stampeding lizard projectiles at a fixed rate (DataA spawns per second); where
 * a lizard hits a unit it explodes after a DataE delay, dealing DataC damage in
 * DataD radius
 */
public class CAbilityStampede extends CAbilityPointTargetSpellBase {
	/**
	 * Passed to createCollisionProjectile as the collision interval for every projectile.
	 */
	private static final float COLLISION_INTERVAL = 0.05f;

	private float beastsPerSecond;
	private float collisionRadius;
	private float damage;
	private float damageRadius;
	private float damageDelay;
	private float areaOfEffect;
	private float projectileSpeed;

	/**
	 * Cast state written by doEffect and read by doChannelTick and spawnLizard; each new cast
	 * overwrites it.
	 */
	private int channelEndTick;
	private float facing;
	private float centerX;
	private float centerY;
	/**
	 * Holds the fractional projectile count carried from one channel tick to the next.
	 */
	private float spawnAccumulator;
	/**
	 * Explosions waiting for their due tick; projectile hits add to this list and onTick removes
	 * entries, even after the channel has ended.
	 */
	private final List<PendingExplosion> pendingExplosions = new ArrayList<>();

	public CAbilityStampede(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	/**
	 * Rounds seconds to whole simulation steps with no minimum, so a damage delay of 0 makes an
	 * explosion due on its hit tick.
	 */
	private static int ticks(final float seconds) {
		return StrictMath.round(seconds / CTimer.STEP_TIME);
	}

	private void explode(final CSimulation game, final CUnit caster, final float x, final float y) {
		// The SPECIAL effect is spawned at the explosion point, and the returned handle is removed
		// at once.
		game.spawnSpellEffectOnPoint(x, y, this.facing, getAlias(), CEffectType.SPECIAL, 0).remove();
		// Targets are gathered first and damaged only after the enumeration has finished, so the
		// range callback itself never applies damage.
		final List<CUnit> units = new ArrayList<>();
		game.getWorldCollision().enumUnitsInRange(x, y, this.damageRadius, unit -> {
			// A unit counts only if it can reach the point within the damage radius and passes the
			// area-target checks. The callback returns false for every unit, and matches are
			// collected in the list instead.
			if (unit.canReach(x, y, CAbilityStampede.this.damageRadius)
					&& unit.canBeAreaTargetedBy(game, caster, CAreaTargetVisibility.ANY, getTargetsAllowed(),
							new BooleanAbilityTargetCheckReceiver<>())) {
				units.add(unit);
			}
			return false;
		});
		for (final CUnit unit : units) {
			unit.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
					CWeaponSoundTypeJass.WHOKNOWS.name(), this.damage);
		}
	}

	private void spawnLizard(final CSimulation game, final CUnit caster) {
		// Sideways offset spread over [-areaOfEffect, areaOfEffect); for example, nextFloat 0.75
		// gives half the area to one side.
		final float lateralOffset = ((game.getSeededRandom().nextFloat() * 2) - 1) * this.areaOfEffect;
		final float cos = (float) StrictMath.cos(this.facing);
		final float sin = (float) StrictMath.sin(this.facing);
		// start behind the center line, shifted sideways, and run twice the area forward
		final float startX = this.centerX - (sin * lateralOffset) - (cos * this.areaOfEffect);
		final float startY = this.centerY + (cos * lateralOffset) - (sin * this.areaOfEffect);
		final float endX = startX + (cos * (this.areaOfEffect * 2));
		final float endY = startY + (sin * (this.areaOfEffect * 2));

		final CAbilityCollisionProjectileListener listener = new CAbilityCollisionProjectileListener() {
			@Override
			public boolean canHitTarget(final CSimulation simulation, final CWidget target) {
				final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
				// Only units can be hit; any other widget fails this check.
				return (targetUnit != null)
						&& targetUnit.canBeAreaTargetedBy(simulation, caster, CAreaTargetVisibility.ANY,
								getTargetsAllowed(), new BooleanAbilityTargetCheckReceiver<>());
			}

			@Override
			public void onLaunch(final CSimulation simulation, final CProjectile projectile,
					final AbilityTarget target) {
			}

			@Override
			public void onHit(final CSimulation simulation, final CProjectile projectile, final AbilityTarget target) {
				// The explosion is not triggered here. The projectile's position at the moment of
				// the hit is stored with a due tick equal to the current tick plus the delay in
				// steps.
				CAbilityStampede.this.pendingExplosions.add(new PendingExplosion(projectile.getX(), projectile.getY(),
						simulation.getGameTurnTick() + ticks(CAbilityStampede.this.damageDelay)));
			}

			@Override
			public void setCurrentLocation(final AbilityPointTarget currentLocation) {
			}

			@Override
			public void setUnitTargets(final int unitTargets) {
			}

			@Override
			public void setDestructableTargets(final int destructableTargets) {
			}

			@Override
			public void onPreHits(final CSimulation simulation, final CProjectile projectile,
					final AbilityPointTarget point) {
			}
		};
		// The end point is the far edge computed above, and collisionRadius is given for both
		// radius arguments.
		game.createCollisionProjectile(caster, getAlias(), startX, startY, this.facing, this.projectileSpeed,
				Boolean.FALSE, new AbilityPointTarget(endX, endY), 1, 1, this.collisionRadius, this.collisionRadius,
				COLLISION_INTERVAL, listener, false);
	}

	@Override
	public boolean doChannelTick(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		// Example: when beastsPerSecond times the step time is 0.5, one projectile launches every
		// second tick; at 2.5, two and three launch on alternating ticks.
		this.spawnAccumulator += this.beastsPerSecond * CTimer.STEP_TIME;
		while (this.spawnAccumulator >= 1) {
			this.spawnAccumulator -= 1;
			spawnLizard(game, caster);
		}
		// The channel goes on while the current tick is before channelEndTick; a result of false
		// ends it.
		return game.getGameTurnTick() < this.channelEndTick;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		this.channelEndTick = game.getGameTurnTick() + ticks(getDuration());
		// Reset so that a leftover fraction from an earlier cast cannot cause an early spawn.
		this.spawnAccumulator = 0f;
		// Facing and center are captured once per cast, so movement by the caster afterwards does
		// not move the lane.
		this.facing = (float) caster.angleTo(target);
		this.centerX = caster.getX();
		this.centerY = caster.getY();
		return true;
	}

	@Override
	public int getBaseOrderId() {
		return 852593;
	}

	@Override
	public float getUIAreaOfEffect() {
		return this.areaOfEffect;
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// The base tick runs first. Pending explosions are then processed on every tick whether or
		// not a channel is active.
		super.onTick(game, unit);
		if (!this.pendingExplosions.isEmpty()) {
			final int tick = game.getGameTurnTick();
			// The index only advances when an entry stays, because removing at i shifts the next
			// entry into slot i.
			for (int i = 0; i < this.pendingExplosions.size();) {
				final PendingExplosion explosion = this.pendingExplosions.get(i);
				if (tick >= explosion.tick) {
					this.pendingExplosions.remove(i);
					// The unit passed to onTick is the damage source for the explosion.
					explode(game, unit, explosion.x, explosion.y);
				}
				else {
					i++;
				}
			}
		}
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.beastsPerSecond = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.collisionRadius = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.damage = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.damageRadius = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.damageDelay = worldEditorAbility.getFieldAsFloat("DataE" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		// Missilespeed has no level suffix, so every level uses the same projectile speed.
		this.projectileSpeed = worldEditorAbility.getFieldAsFloat("Missilespeed", 0);
	}

	/**
	 * Position and due tick of one delayed explosion, created by a projectile hit.
	 */
	private static final class PendingExplosion {
		private final float x;
		private final float y;
		private final int tick;

		private PendingExplosion(final float x, final float y, final int tick) {
			this.x = x;
			this.y = y;
			this.tick = tick;
		}
	}
}
