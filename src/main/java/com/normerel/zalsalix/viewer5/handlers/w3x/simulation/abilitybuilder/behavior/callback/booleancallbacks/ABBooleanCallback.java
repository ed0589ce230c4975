/*
 * Subclasses compute the answer on each call from the game, caster, local store and cast id, so it
 * may differ between casts and between calls.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.callback.booleancallbacks;

import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * A yes or no that an ability made by the ability builder works out when it runs, from the cast
 * and its local store.
 */
public abstract class ABBooleanCallback {
	public abstract Boolean callback(CSimulation game, CUnit caster, Map<String, Object> localStore, int castId);
}
