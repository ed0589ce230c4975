/*
 * Keeps at most one swallowed unit, hidden and paused, inside its holder. devour stores the unit,
 * adds an optional digesting buff to the holder and gives the victim's owner vision of the holder
 * when the players differ. onTick then moves the victim to the holder and deals damagePerSecond
 * once per second until it dies, at which point it is removed from the game. release, also run
 * from onRemove and onDeath, undoes the tracking and puts the unit back out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractCAbilityPassiveNoOrders;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CUnitVisionFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

/**
 * Holds the unit swallowed by {@link CAbilityDevour} and damages it once per
 * second until it dies or is released.
 */
public class CAbilityDevourCargo extends AbstractCAbilityPassiveNoOrders implements CAbilitySpell {
	private static final CSpellDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();
	private static final int TICKS_PER_SECOND = CTimer.wholeSteps(1);
	/**
	 * Null while empty; isEmpty, onTick and release all key off this field.
	 */
	private CUnit devouredUnit;
	private boolean devouredWhilePaused;
	private float damagePerSecond;
	private int maximumCreepLevel;
	private CUnitVisionFogModifier devouredOwnerVision;
	/**
	 * Tick of the next damage step; the first lands one second after devour.
	 */
	private int nextDigestTick;
	private CBuffDigesting digestingBuff;

	public CAbilityDevourCargo(final int handleId, final War3ID alias) {
		super(handleId, alias, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		this.damagePerSecond = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.maximumCreepLevel = worldEditorAbility.getFieldAsInteger("DataC" + level, 0);
	}

	public boolean isEmpty() {
		return this.devouredUnit == null;
	}

	public int getMaximumCreepLevel() {
		return this.maximumCreepLevel;
	}

	public void devour(CSimulation game, final CUnit holder, final CUnit target, War3ID digestingBuffId) {
		this.devouredUnit = target;
		// Restored on release. A unit that was already paused is still damaged by onTick.
		this.devouredWhilePaused = target.isPaused(); // restored on release
		// Hidden and paused for the whole stay, undone by release.
		target.setHidden(true);
		target.setPaused(true);
		this.nextDigestTick = game.getGameTurnTick() + TICKS_PER_SECOND;
		// No buff is made when the id is null or NONE, and finishDigesting then has nothing to
		// remove.
		if ((digestingBuffId != null) && !War3ID.NONE.equals(digestingBuffId)) {
			this.digestingBuff = new CBuffDigesting(game.getHandleIdAllocator().createId(), digestingBuffId);
			holder.add(game, this.digestingBuff);
		}
		// Let the devoured unit's owner see the holder.
		if (target.getPlayerIndex() != holder.getPlayerIndex()) {
			this.devouredOwnerVision = new CUnitVisionFogModifier(holder, false);
			game.getPlayer(target.getPlayerIndex()).addFogModifer(game, this.devouredOwnerVision, true);
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		if ((this.devouredUnit != null)
				&& (game.getGameTurnTick() >= this.nextDigestTick)) {
			// Advancing from the scheduled tick rather than the current one keeps damage at
			// one-second steps counted from the devour tick.
			this.nextDigestTick += TICKS_PER_SECOND;

			final CUnit victim = this.devouredUnit;
			// The victim follows the holder, so its position is current when it is released or
			// dies.
			victim.setPointAndCheckUnstuck(unit.getX(), unit.getY(), game);
			victim.damage(game, unit, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
					CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerSecond);
			if (victim.isDead()) {
				finishDigesting(game, unit);
				game.removeUnit(victim);
			}
		}
	}

	private void finishDigesting(CSimulation game, CUnit unit) {
		// Vision is removed before devouredUnit is cleared, since the owner's player is looked up
		// from that unit.
		if (this.devouredOwnerVision != null) {
			game.getPlayer(this.devouredUnit.getPlayerIndex()).removeFogModifer(game, this.devouredOwnerVision);
			this.devouredOwnerVision = null;
		}
		this.devouredUnit = null;
		if (this.digestingBuff != null) {
			unit.remove(game, this.digestingBuff);
			this.digestingBuff = null;
		}
	}

	public void release(CSimulation game, CUnit unit) {
		if (this.devouredUnit != null) {
			// Kept locally because finishDigesting clears the field.
			final CUnit freed = this.devouredUnit;
			finishDigesting(game, unit);

			freed.setPointAndCheckUnstuck(unit.getX(), unit.getY(), game);
			freed.setHidden(false);
			// Restores the pause state from before devour instead of simply unpausing.
			freed.setPaused(this.devouredWhilePaused);
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		// release does nothing when the cargo is empty.
		release(game, unit);
	}

	@Override
	public void onDeath(CSimulation game, CUnit unit) {
		release(game, unit);
	}

	@Override
	public boolean isPhysical() {
		return false;
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean isUniversal() {
		return true;
	}
}
