package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * One step of an ability made by the ability builder. Its lists of actions run in order (see
 * {@link ABActionGuard}); the steps of one cast share its local store.
 */
public interface ABAction {
	/**
	 * @param localStore the values of the ability and of this cast, by name
	 * @param castId     which cast of the ability this is
	 */
	void runAction(CSimulation game, CUnit caster, Map<String, Object> localStore, int castId);
}
