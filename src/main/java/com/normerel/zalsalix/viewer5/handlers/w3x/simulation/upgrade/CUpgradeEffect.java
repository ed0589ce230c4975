/*
 * apply adds getAmount(level) to the unit's stat, and unapply takes the same amount away, both
 * through one switch on the code. Life, mana and the weapons' numbers move by the amount rounded
 * to a whole number, and armor by the exact amount. Example: base 100 and mod 50 give 100 at level
 * 1 and 200 at level 3.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.upgrade;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

/**
 * One effect of an upgrade on the units that use it, as its row gives it (effectN, baseN, modN): at
 * level L the unit's stat rises by base + mod × (L - 1), nothing at level 0. The stats: most life
 * (rhpx), most mana (rmnx), armor (rarm), the weapons' damage (ratx), their dice (ratd) and range
 * (ratr); an effect of another code does nothing here.
 */
public final class CUpgradeEffect {
	private final String code;
	private final float base;
	private final float mod;

	public CUpgradeEffect(final String code, final float base, final float mod) {
		this.code = code;
		this.base = base;
		this.mod = mod;
	}

	/** How much the stat rises at the level. */
	public float getAmount(final int level) {
		// Level 0 or below gives 0, so applying the upgrade at such a level changes nothing.
		return (level <= 0) ? 0 : (this.base + (this.mod * (level - 1)));
	}

	/** The unit takes on the level's rise. */
	public void apply(final CSimulation game, final CUnit unit, final int level) {
		change(unit, getAmount(level));
	}

	/** The unit gives back the level's rise. */
	public void unapply(final CSimulation game, final CUnit unit, final int level) {
		change(unit, -getAmount(level));
	}

	private void change(final CUnit unit, final float amount) {
		// Rounded once for the integer stats, so 12.4 adds 12.
		final int whole = Math.round(amount);
		switch (this.code) {
		case "rhpx":
			unit.setMaximumLife(unit.getMaximumLife() + whole);
			break;
		case "rmnx":
			unit.setMaximumMana(unit.getMaximumMana() + whole);
			break;
		case "rarm":
			// Armor keeps fractions, so it takes the float amount.
			unit.setDefense(unit.getDefense() + amount);
			break;
		case "ratx":
		case "ratd":
		case "ratr":
			// Each current attack of the unit moves by the same amount; the code picks which of
			// its numbers moves.
			for (final CUnitAttack attack : unit.getCurrentAttacks()) {
				if ("ratx".equals(this.code)) {
					attack.setDamageBase(attack.getDamageBase() + whole);
				}
				else if ("ratd".equals(this.code)) {
					attack.setDamageDice(attack.getDamageDice() + whole);
				}
				else {
					attack.setRange(attack.getRange() + whole);
				}
			}
			break;
		default:
			break;
		}
	}
}
