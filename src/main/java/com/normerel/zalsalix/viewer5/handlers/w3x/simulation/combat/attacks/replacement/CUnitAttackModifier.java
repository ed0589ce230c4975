/*
 * Declares the hooks a modifier offers at the two moments, each a check paired with an apply, plus
 * the priority that orders them. Every apply receives the run's shared CUnitPriorityLoopData.
 * Through it a modifier can leave out the rest of its priority level or end the run after that
 * level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

/**
 * Registered on a unit, changes the settings of the unit's attacks (such as the projectile art),
 * once before the attack is launched and once when it is made. Modifiers apply in the order of
 * their priority, lowest first; a negative priority never applies.
 */
public interface CUnitAttackModifier {
	/**
	 * Takes the target, attack and settings, so one modifier may rank differently from one attack
	 * to the next.
	 */
	int getPriority(CSimulation game, CUnit unit, AbilityTarget target, CUnitAttack attack,
			CUnitAttackSettings settings);

	boolean checkPreLaunchApplication(CSimulation game, CUnit unit, AbilityTarget target, CUnitAttack attack,
			CUnitAttackSettings settings);

	void applyPreLaunchModification(CSimulation game, CUnit unit, AbilityTarget target, CUnitAttack attack,
			CUnitAttackSettings settings, CUnitPriorityLoopData loopData);

	boolean checkApplication(CSimulation game, CUnit unit, AbilityTarget target, CUnitAttack attack,
			CUnitAttackSettings settings);

	void applyModification(CSimulation game, CUnit unit, AbilityTarget target, CUnitAttack attack,
			CUnitAttackSettings settings, CUnitPriorityLoopData loopData);
}
