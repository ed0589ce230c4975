/*
 * Sends a widening collision projectile from the caster in the direction of a point or widget,
 * damaging enemy units it touches until a damage budget is used up. populate must run first so the
 * per-level values are set. begin hands control to one CBehaviorCarrionSwarmDummy per ability,
 * created once and reset with the target point for each order. Each call to launch makes its own
 * SwarmHits listener, so the budget belongs to one swarm and does not carry over to the next cast.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.dreadlord;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.undead.dreadlord.CBehaviorCarrionSwarmDummy;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityCollisionProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A swarm sent from the caster toward a point (or a widget's point) over a set distance: it widens
 * from its starting to its final area and hurts each enemy unit it passes once, until the damage
 * of the whole swarm reaches its maximum. It reads its row as a spell does, but has no mana cost or
 * cooldown of its own.
 */
public class CAbilityCarrionSwarmDummy extends AbstractGenericAliasedAbility implements CAbilitySpell, CAbilityRanged, GenericNoIconAbility {
	/**
	 * This is the only order id that either checkCanTarget accepts.
	 */
	public static final int ORDER_CARRION_SWARM = 852218;
	private float damage;
	private float maxDamage;
	/**
	 * How far the swarm flies from the caster, whatever the target's own distance.
	 */
	private float distance;
	/**
	 * The starting and final radius handed to the collision projectile.
	 */
	private float areaOfEffect;
	private float finalArea;
	private float castRange;
	private float speed;
	private CBehaviorCarrionSwarmDummy behavior;

	public CAbilityCarrionSwarmDummy(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	/** Reads the values of the level from the ability's row. */
	public void populate(final GameObject worldEditorAbility, final int level) {
		this.damage = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.maxDamage = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.distance = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.finalArea = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
		// Missilespeed has no level suffix, so every level uses the same speed.
		this.speed = worldEditorAbility.getFieldAsFloat("Missilespeed", 0);
	}

	@Override
	public float getCastRange() {
		return this.castRange;
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		if (orderId == ORDER_CARRION_SWARM) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		if ((orderId == ORDER_CARRION_SWARM) && (target != unit)) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		// The behavior object is made once and reused; reset gives it the new target, so
		// successive orders share one object.
		return behavior(caster).reset(game, point);
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// A widget order becomes a point order at the widget's position when the order begins, so
		// a later move of the widget does not change the point.
		return behavior(caster).reset(game, new AbilityPointTarget(target.getX(), target.getY()));
	}

	private CBehaviorCarrionSwarmDummy behavior(final CUnit caster) {
		// Created on the first begin with that caster, then kept for the ability's lifetime.
		if (this.behavior == null) {
			this.behavior = new CBehaviorCarrionSwarmDummy(caster, this);
		}
		return this.behavior;
	}

	/** Sends the swarm from the caster toward the target, over the ability's distance. */
	public void launch(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		// Only the direction to the target is used, and the end point is placed distance units
		// along it. A target 100 away with a distance of 800 still sends the swarm 800. A target
		// on the caster's spot gives atan2 of 0, so the swarm flies along the positive x axis.
		final float angle = (float) StrictMath.atan2(target.getY() - caster.getY(), target.getX() - caster.getX());
		final AbilityPointTarget end = new AbilityPointTarget(
				caster.getX() + (float) (StrictMath.cos(angle) * this.distance),
				caster.getY() + (float) (StrictMath.sin(angle) * this.distance));
		final SwarmHits listener = new SwarmHits(caster, this.damage,
				(this.maxDamage > 0) ? this.maxDamage : Float.MAX_VALUE);
		game.createCollisionProjectile(caster, getAlias(), caster.getX(), caster.getY(), angle, this.speed, Boolean.FALSE,
				end, 0, 1, this.areaOfEffect, this.finalArea, 0.05f, listener, false);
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
		return CAbilityCategory.SPELL;
	}

	/** What the swarm does to the units it meets: each enemy is hurt once, until the total is spent. */
	private static final class SwarmHits implements CAbilityCollisionProjectileListener {
		private final CUnit caster;
		private final float damage;
		/**
		 * Shared by all hits of one swarm; each hit subtracts what it dealt.
		 */
		private float damageLeft;

		SwarmHits(final CUnit caster, final float damage, final float maxDamage) {
			this.caster = caster;
			this.damage = damage;
			this.damageLeft = maxDamage;
		}

		@Override
		public void onLaunch(final CSimulation simulation, final CProjectile projectile, final AbilityTarget target) {
		}

		@Override
		public void onHit(final CSimulation simulation, final CProjectile projectile, final AbilityTarget hit) {
			// Each unit takes the smaller of the per-unit damage and what is left. With damage 75
			// and a maximum of 200, hits deal 75, 75 and 50, then nothing.
			final float dealt = Math.min(this.damage, this.damageLeft);
			if (dealt > 0) {
				this.damageLeft -= dealt;
				((CUnit) hit).damage(simulation, this.caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
						CDamageType.MAGIC, CWeaponSoundTypeJass.WHOKNOWS.name(), dealt);
			}
		}

		@Override
		public boolean canHitTarget(final CSimulation simulation, final CWidget widget) {
			// An enemy must be both a different player and not an ally of the caster's player, so
			// neither the caster's own units nor its allies are hit. Dead units are skipped.
			return (widget instanceof CUnit) && !widget.isDead()
					&& (((CUnit) widget).getPlayerIndex() != this.caster.getPlayerIndex())
					&& !((CUnit) widget).isUnitAlly(simulation.getPlayer(this.caster.getPlayerIndex()));
		}

		/**
		 * These callbacks are left empty; the listener keeps no location or target-count state.
		 */
		@Override
		public void onPreHits(final CSimulation simulation, final CProjectile projectile,
				final AbilityPointTarget point) {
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
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
