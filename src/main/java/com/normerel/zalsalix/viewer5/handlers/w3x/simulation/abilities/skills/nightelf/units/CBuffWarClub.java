/*
 * A buff that puts a copy of another weapon of the unit's type into the unit's attack list and
 * counts the hits made with it. onBuffAdd takes out the weapon at the disabled slot, inserts the
 * club at that position and hooks a pre-damage listener. Each damage the club deals lowers
 * strikesLeft, and at zero the buff removes itself; onBuffRemove then unhooks the listener and
 * puts the old weapon back where the club stood. resetStrikes restores the count on a buff already
 * in place.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEffectListenerStacking;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListenerPriority;

/**
 * The tree that a unit swings as a club (war club): the weapon of one number of its type takes the
 * place of another's for a number of strikes, after which the buff ends and the unit's own weapon
 * is back.
 */
public class CBuffWarClub extends CBuffTimed {
	private final int disabledAttackIndex;
	private final int enabledAttackIndex;
	private int strikesLeft;
	/** The unit's weapon that the club put aside, and the club, while the buff is on. */
	private CUnitAttack putAside;
	private CUnitAttack club;
	private final CUnitAttackPreDamageListener strikeCounter;

	public CBuffWarClub(final int handleId, final War3ID alias, final int disabledAttackIndex,
			final int enabledAttackIndex, final int maximumAttacks) {
		super(handleId, alias, alias, 0);
		this.disabledAttackIndex = disabledAttackIndex;
		this.enabledAttackIndex = enabledAttackIndex;
		this.strikesLeft = maximumAttacks;
		this.strikeCounter = (simulation, attacker, target, impactLocation, attack, settings, damageResult) -> {
			// Only hits made with this buff's own club count, compared by reference, so the unit's
			// other weapons leave the count alone. With 3 strikes, the third club hit removes the
			// buff.
			if ((attack == this.club) && (--this.strikesLeft <= 0)) {
				attacker.remove(simulation, this);
			}
			return new CUnitAttackEffectListenerStacking();
		};
	}

	/** The club is good for the number of strikes again. */
	public void resetStrikes(final int maximumAttacks) {
		this.strikesLeft = maximumAttacks;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		final CUnitAttack weapon = unit.getUnitType().getWeapon(this.enabledAttackIndex);
		// If the type has no weapon at the enabled index, nothing is changed and club stays null,
		// which onBuffRemove checks for.
		if (weapon == null) {
			return;
		}
		final List<CUnitAttack> attacks = unit.getUnitSpecificAttacks();
		// The unit's weapons stand in the order of their numbers, those turned on.
		final int weaponsOn = unit.getUnitType().getWeaponsOn();
		// disabledAttackIndex is tested as a bit of weaponsOn. Weapon 2 sits at position 1 only
		// when weapon 1's bit is also on; every other case uses position 0. For example, weaponsOn
		// 3 with index 2 gives position 1, and weaponsOn 2 with index 2 gives position 0.
		final int position = (((weaponsOn & 1) != 0) && (this.disabledAttackIndex == 2)) ? 1 : 0;
		if ((this.disabledAttackIndex >= 1) && (position < attacks.size())
				&& ((weaponsOn & this.disabledAttackIndex) != 0)) {
			this.putAside = attacks.remove(position);
		}
		// strikeCounter compares against this object, and onBuffRemove finds it in the list by the
		// same reference.
		this.club = weapon.copy();
		// Math.min keeps the insert in range when the list is empty or shorter than the position.
		attacks.add(Math.min(position, attacks.size()), this.club);
		unit.notifyAttacksChanged();
		unit.addPreDamageListener(CUnitAttackPreDamageListenerPriority.ACCURACY, this.strikeCounter);
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removePreDamageListener(CUnitAttackPreDamageListenerPriority.ACCURACY, this.strikeCounter);
		if (this.club == null) {
			return;
		}
		final List<CUnitAttack> attacks = unit.getUnitSpecificAttacks();
		// The club's position is taken before removal so the weapon that was put aside returns to
		// that spot. If the club is no longer in the list, indexOf gives -1 and max turns it into
		// 0.
		final int position = Math.max(0, attacks.indexOf(this.club));
		attacks.remove(this.club);
		if (this.putAside != null) {
			attacks.add(Math.min(position, attacks.size()), this.putAside);
		}
		this.club = null;
		this.putAside = null;
		unit.notifyAttacksChanged();
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isDispellable() {
		return false;
	}
}
