/*
 * Runs a toggled burning effect on its unit. checkCanTargetNoTarget accepts the on and off orders
 * only when they would change the state, and checkBeforeQueue carries them out itself. The buff
 * field is the only state saying whether it is on. onTick reads it, together with the nextBurnTick
 * schedule, to charge mana and damage nearby units once per interval. Removal and death both go
 * through switchOff, so the buff does not stay on the unit after either.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.demonhunter;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSpellArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * Immolation, switched on and off by its orders: switching it on costs the mana cost (Cost); while
 * it is on, each second the unit burns the units about it that its target types allow (DataA damage
 * in its area) and pays the mana (DataB) for the second, and it goes out when the mana runs short.
 */
public class CAbilityImmolation extends CAbilityNoTargetSpellBase {
	private static final int ORDER_ON = 852177;
	private static final int ORDER_OFF = 852178;
	/**
	 * One second expressed in whole simulation ticks. The burn schedule is kept in ticks so it
	 * compares directly with the game turn tick.
	 */
	private static final int INTERVAL_TICKS = CTimer.wholeSteps(1.0f);
	private float damagePerInterval;
	private float manaPerSecond;
	private War3ID buffId;
	/**
	 * This is non-null exactly while the immolation is on. isToggleOn reads it, and switchOff is
	 * the only place that clears it.
	 */
	private CBuffSpellArt buff;
	private int nextBurnTick;

	public CAbilityImmolation(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.damagePerInterval = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.manaPerSecond = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}

	@Override
	public int getBaseOrderId() {
		return ORDER_ON;
	}

	@Override
	public boolean isToggleOn() {
		return this.buff != null;
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// The on order is accepted only while off, and the off order only while on; any other
		// order id is refused. Ordering on twice in a row therefore rejects the second order.
		if ((orderId == ORDER_ON) ? !isToggleOn() : ((orderId == ORDER_OFF) && isToggleOn())) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	/** The orders switch the immolation at once and begin nothing. */
	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTarget target) {
		if (orderId == ORDER_ON) {
			// Charging the cost, creating the buff and setting the schedule happen only on the
			// change from off to on, so a repeated on order costs nothing.
			if (!isToggleOn()) {
				caster.setMana(caster.getMana() - getManaCost());
				this.buff = new CBuffSpellArt(game.getHandleIdAllocator().createId(), this.buffId, true, true);
				caster.add(game, this.buff);
				// Setting the schedule to the current tick makes the first burn, with its mana
				// charge, happen on the next onTick rather than a second later.
				this.nextBurnTick = game.getGameTurnTick();
			}
			return false;
		}
		if (orderId == ORDER_OFF) {
			switchOff(game, caster);
			return false;
		}
		return true;
	}

	private void switchOff(final CSimulation game, final CUnit unit) {
		if (this.buff != null) {
			unit.remove(game, this.buff);
			this.buff = null;
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		if (!isToggleOn() || (game.getGameTurnTick() < this.nextBurnTick)) {
			return;
		}
		// Mana is checked before the burn. A unit with less than one second's mana goes out
		// without dealing that second's damage: with 10 mana and 12 per second, it switches off.
		if (unit.getMana() < this.manaPerSecond) {
			switchOff(game, unit);
			return;
		}
		// The next burn is scheduled from the current tick, so a late tick shifts all later burns
		// instead of catching up.
		this.nextBurnTick = game.getGameTurnTick() + INTERVAL_TICKS;
		unit.setMana(unit.getMana() - this.manaPerSecond);
		final float area = getAreaOfEffect();
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), area, enumUnit -> {
			// canReach with the same area filters the range search's candidates. The target-type
			// check leaves out units the ability may not hit, and the unit itself is skipped.
			if ((enumUnit != unit) && unit.canReach(enumUnit, area) && enumUnit.canBeAreaTargetedBy(game, unit,
					CAreaTargetVisibility.ANY, getTargetsAllowed(), BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
				enumUnit.damage(game, unit, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.FIRE,
						CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerInterval);
			}
			return false;
		});
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		switchOff(game, unit);
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		switchOff(game, unit);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		return false;
	}
}
