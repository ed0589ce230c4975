/*
 * A timed buff (positive, dispellable, magic) that, while active, raises each of the unit's
 * unit-specific attacks by a share of that attack's base damage. The amount given to each attack
 * is recorded, so removal takes back exactly what was added.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

import java.util.HashMap;
import java.util.Map;

public class CBuffCleansingFire extends CBuffTimed {
	private final float damageBonus;
	// bonus added to each attack, so the same amount is taken back on removal
	private final Map<CUnitAttack, Integer> applied = new HashMap<>();

	public CBuffCleansingFire(final int handleId, final War3ID alias, final float duration,
			final float damageBonus) {
		super(handleId, alias, alias, duration);
		this.damageBonus = damageBonus;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		for (final CUnitAttack attack : unit.getUnitSpecificAttacks()) {
			// The bonus is rounded per attack: base damage 10 with damageBonus 0.25 gives
			// Math.round(2.5) = 3. It is stacked on any temporary bonus already set.
			final int bonus = Math.round(attack.getDamageBase() * damageBonus);
			applied.put(attack, bonus);
			attack.setTemporaryDamageBonus(attack.getTemporaryDamageBonus() + bonus);
		}
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		for (final CUnitAttack attack : unit.getUnitSpecificAttacks()) {
			// Attacks missing from the map, such as ones gained after the buff was added, have 0
			// subtracted, so removal never takes away more than this buff added.
			final Integer bonus = applied.remove(attack);
			attack.setTemporaryDamageBonus(attack.getTemporaryDamageBonus() - (bonus == null ? 0 : bonus));
		}
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return true;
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
