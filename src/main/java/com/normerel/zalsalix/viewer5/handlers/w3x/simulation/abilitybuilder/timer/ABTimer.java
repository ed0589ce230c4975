/*
 * Base timer that runs one cast's action list through ABActionGuard each time it fires. It keeps
 * the caster, the cast id and the cast's local store, so every run sees what earlier runs put into
 * the store. The timeout and whether it repeats are set by subclasses or by the caller, not here.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABActionGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A timer of an ability made by the ability builder: when it fires, it runs the ability's actions
 * for the cast that started it, each time it fires when it repeats. An action that fails is
 * reported and ends that run (see {@link ABActionGuard}).
 */
public class ABTimer extends CTimer {
	private final String abilityId;
	private final CUnit caster;
	/**
	 * The cast's store itself, held by reference and shared with the cast's other pieces.
	 */
	private final Map<String, Object> localStore;
	private final List<ABAction> actions;
	private final int castId;

	/**
	 * @param abilityId the ability that the actions belong to, named when one fails
	 */
	public ABTimer(final String abilityId, final CUnit caster, final Map<String, Object> localStore,
			final List<ABAction> actions, final int castId) {
		this.abilityId = abilityId;
		this.caster = caster;
		this.localStore = localStore;
		this.actions = actions;
		this.castId = castId;
	}

	public CUnit getCaster() {
		return this.caster;
	}

	/** Runs the actions once, for the cast that started the timer. */
	protected void runActions(final CSimulation game) {
		ABActionGuard.runAll(this.abilityId, this.actions, game, this.caster, this.localStore, this.castId);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		runActions(simulation);
	}
}
