/*
 * Runs a channelled spell that hides the caster and then brings it back among illusions. doEffect
 * clears buff abilities from the caster, kills images left from the previous cast, and lays out
 * numberOfImages + 1 spots on a ring. It shuffles the spots, then hides the caster and makes it
 * invulnerable. After the animation delay, doChannelTick launches one projectile per spot and
 * times each arrival. Spot 0 places and reveals the caster, and each other spot spawns an
 * illusion. Per-cast state lives in instance fields reset by doEffect, and doChannelEnd always
 * reveals the caster.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CIllusions;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ABILITY MirrorImage
 *
 * This class implements:
 * Mirror Image (hides the caster and spawns illusions around it)
 */
public class CAbilityMirrorImage extends CAbilityNoTargetSpellBase {
	private float damageDealtFactor;
	private float damageTakenFactor;
	private float animationDelay;
	private int numberOfImages;
	/**
	 * Buff id handed to every illusion created by CIllusions.create.
	 */
	private War3ID buffId;
	/**
	 * True from doEffect until reveal runs; isHidingCaster reads it on any unit's Mirror Image
	 * abilities.
	 */
	private boolean hiding;
	/**
	 * A value of zero or less makes doChannelTick fall back to DEFAULT_MISSILE_SPEED.
	 */
	private float missileSpeed;

	/**
	 * The ring centre sits 80 units from the caster, and each spot sits 128 units from that
	 * centre.
	 */
	private static final float CENTRE_OFFSET = 80f;
	private static final float SPREAD = 128f;
	private static final float DEFAULT_MISSILE_SPEED = 1000f;
	/**
	 * This single instance is both added in doEffect and removed in reveal.
	 */
	private static final StateModBuff HIDDEN_INVULNERABLE = new StateModBuff(StateModBuffType.INVULNERABLE, 1L);

	/** Per-cast state, reset in doEffect. */
	private int appearTick;
	/**
	 * Set by onBladestorm, cleared at the start of each cast.
	 */
	private boolean bladestormSinceCast;
	/**
	 * Set when the caster reaches its spot; cleared once the caster's summon event fires after
	 * every spot has arrived.
	 */
	private boolean casterEventPending;
	/**
	 * spots and arrivalTicks are parallel by index. Index 0 is the caster's slot, and a tick of -1
	 * marks a spot already handled.
	 */
	private final List<AbilityPointTarget> spots = new ArrayList<>();
	private final List<Integer> arrivalTicks = new ArrayList<>();
	private final List<CUnit> images = new ArrayList<>();

	public CAbilityMirrorImage(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	// ---- static helpers ----

	public static boolean isHidingCaster(final CUnit unit) {
		// A hidden unit counts only if one of its Mirror Image abilities is still hiding it, so
		// units hidden for other reasons return false.
		if (!unit.isHidden()) {
			return false;
		}
		for (final CAbility ability : unit.getAbilities()) {
			if ((ability instanceof CAbilityMirrorImage) && ((CAbilityMirrorImage) ability).hiding) {
				return true;
			}
		}
		return false;
	}


	// ---- helpers ----

	private void reveal(final CSimulation game, final CUnit unit) {
		// The flag is cleared even if the unit is no longer hidden. The buff is touched only while
		// the unit is hidden, so a second call, from arrival and then channel end, changes
		// nothing.
		this.hiding = false;
		if (unit.isHidden()) {
			unit.setHidden(false);
			unit.removeStateModBuff(HIDDEN_INVULNERABLE);
			unit.computeUnitState(game, StateModBuffType.INVULNERABLE);
		}
	}


	// ---- channel lifecycle ----

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		// make sure the caster is never left hidden
		this.reveal(game, unit);
	}

	@Override
	public boolean doChannelTick(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		// Returning true keeps the channel running; until appearTick nothing else happens.
		final int currentTick = game.getGameTurnTick();
		if (currentTick < this.appearTick) {
			return true;
		}

		// An empty arrivalTicks marks the first tick after the delay, so the projectiles are
		// launched only once per cast.
		if (this.arrivalTicks.isEmpty()) {
			final float missileSpeed = (this.missileSpeed > 0) ? this.missileSpeed : DEFAULT_MISSILE_SPEED;
			for (int i = 0; i < this.spots.size(); i++) {
				// move each spot to a free point
				final float[] free = unit.findFreePoint(this.spots.get(i).getX(), this.spots.get(i).getY(), game);
				final AbilityPointTarget freeSpot = new AbilityPointTarget(free[0], free[1]);
				this.spots.set(i, freeSpot);

				final float distance = (float) StrictMath.hypot(freeSpot.getX() - unit.getX(),
						freeSpot.getY() - unit.getY());
				// The travel time is distance / speed, converted by CTimer.ceilSteps and added to
				// the current tick. For example, 300 units at 1000 gives 0.3 before conversion.
				this.arrivalTicks.add(currentTick + CTimer.ceilSteps(distance / missileSpeed));
				// The projectile's listener is DO_NOTHING; arrival is driven by the tick
				// comparison below, not by the projectile.
				game.createProjectile(unit, this.getAlias(), unit.getX(), unit.getY(), unit.getFacing(), missileSpeed,
						false, freeSpot, CAbilityProjectileListener.DO_NOTHING);
			}
		}

		boolean allArrived = true;
		for (int i = 0; i < this.spots.size(); i++) {
			final int arrivalTick = this.arrivalTicks.get(i);
			if (arrivalTick < 0) {
				continue;
			}
			if (currentTick < arrivalTick) {
				allArrived = false;
				continue;
			}
			// The spot is marked handled before acting, so it fires exactly once.
			this.arrivalTicks.set(i, -1);
			final AbilityPointTarget spot = this.spots.get(i);
			// Because the spots were shuffled, slot 0 is a random ring position rather than a
			// fixed one.
			if (i == 0) {
				// real caster : unstick at the spot, then stand up
				unit.setPointAndCheckUnstuck(spot.getX(), spot.getY(), game);
				this.reveal(game, unit);
				this.casterEventPending = true;
			}
			else {
				final CUnit clone = CIllusions.create(game, unit, unit.getPlayerIndex(), spot.getX(), spot.getY(),
						unit.getFacing(), this.damageDealtFactor, this.damageTakenFactor, this.getDuration(),
						this.buffId);
				// When creation returns null, no image is recorded and no summon event is raised
				// for it.
				if (clone != null) {
					this.images.add(clone);
					game.unitSummoned(unit, clone);
				}
			}
		}

		// The caster's summon event waits until every spot has arrived, even if the caster landed
		// first.
		if (this.casterEventPending && allArrived) {
			this.casterEventPending = false;
			// summon event for the caster, once every image has arrived
			game.unitSummoned(unit, null);
		}

		// Returning false ends the channel once all spots are handled.
		return !allArrived;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		// remove buffs from the caster and dismiss the previous cast's images and state
		for (final CAbility ability : new ArrayList<>(unit.getAbilities())) {
			if (ability.getAbilityCategory() == CAbilityCategory.BUFF) {
				unit.remove(game, ability);
			}
		}
		// Images from the previous cast that are still alive are killed before the list is
		// cleared.
		for (final CUnit image : this.images) {
			if (!image.isDead()) {
				image.kill(game);
			}
		}
		this.images.clear();
		this.bladestormSinceCast = false;
		this.spots.clear();
		this.arrivalTicks.clear();
		this.casterEventPending = false;

		// formation : a ring around a point offset from the caster, at a random rotation
		final int slotCount = this.numberOfImages + 1;
		// Both angles are drawn from the game's seeded random source, as is the shuffle.
		final double normalAngle = game.getSeededRandom().nextDouble() * 2 * StrictMath.PI;
		final double centreX = unit.getX() + CENTRE_OFFSET * StrictMath.cos(normalAngle);
		final double centreY = unit.getY() + CENTRE_OFFSET * StrictMath.sin(normalAngle);
		final double spreadOffset = game.getSeededRandom().nextDouble() * 2 * StrictMath.PI;
		for (int i = 0; i < slotCount; i++) {
			final double angle = spreadOffset + i * 2 * StrictMath.PI / slotCount;
			this.spots.add(new AbilityPointTarget((float) (centreX + SPREAD * StrictMath.cos(angle)),
					(float) (centreY + SPREAD * StrictMath.sin(angle))));
		}
		// the real caster goes to a random spot, not always to the default slot
		Collections.shuffle(this.spots, game.getSeededRandom());
		// spawn effect on the caster
		game.createTemporarySpellEffectOnUnit(unit, this.getAlias(), CEffectType.SPECIAL);

		// caster hides now, stands up once it reaches its spot
		unit.setHidden(true);
		this.hiding = true;
		unit.addStateModBuff(HIDDEN_INVULNERABLE);
		unit.computeUnitState(game, StateModBuffType.INVULNERABLE);

		final int currentTick = game.getGameTurnTick();
		// doChannelTick does nothing until this tick; returning true starts the channel.
		this.appearTick = currentTick + CTimer.ceilSteps(this.animationDelay);
		return true;
	}

	@Override
	public void populateData(final GameObject worldEditorData, final int level) {
		this.numberOfImages = worldEditorData.getFieldAsInteger("DataA" + level, 0);
		this.damageDealtFactor = worldEditorData.getFieldAsFloat("DataB" + level, 0);
		this.damageTakenFactor = worldEditorData.getFieldAsFloat("DataC" + level, 0);
		this.animationDelay = worldEditorData.getFieldAsFloat("DataD" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorData, level);
		// Unlike the other fields, the missile speed is not level-specific.
		this.missileSpeed = worldEditorData.getFieldAsFloat("Missilespeed", 0);
	}

	@Override
	public int getBaseOrderId() {
		return 852123;
	}


	/**
	 * Sets the flag read through isBladestormSinceCast; the next doEffect resets it.
	 */
	public void onBladestorm() {
		this.bladestormSinceCast = true;
	}



	public boolean isBladestormSinceCast() {
		return this.bladestormSinceCast;
	}

	/**
	 * Images removed from the game count as not living, as do dead ones.
	 */
	public boolean hasLivingImages() {
		for (final CUnit image : this.images) {
			if (!image.isDead() && !image.isRemovedFromGame()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only images from the most recent cast are tracked, because doEffect clears the list.
	 */
	public boolean isImage(final CUnit unit) {
		return this.images.contains(unit);
	}

}
