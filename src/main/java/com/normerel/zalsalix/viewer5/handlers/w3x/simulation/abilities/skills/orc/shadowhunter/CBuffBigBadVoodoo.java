/*
 * Buff for the voodoo channel: when built as protecting, it adds an invulnerable state mod on add
 * and takes it off on remove. Either kind can be told to linger, after which its own onTick
 * removes it from the unit once the linger end tick is reached.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.shadowhunter;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.buff.CPausedTickingBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

/**
 * Buff used by {@link CAbilityBigBadVoodoo}. A protecting instance makes the
 * unit invulnerable. Once lingering starts, the buff removes itself after a
 * short delay.
 */
public class CBuffBigBadVoodoo extends CBuffTimed implements CPausedTickingBuff {
	private static final int LINGER_TICKS = CTimer.wholeSteps(0.80000001192092896);
	/**
	 * Zero means not lingering; startLinger sets it and stopLinger resets it.
	 */
	private int lingerEndTick;
	private final StateModBuff invulnerableBuff;

	public CBuffBigBadVoodoo(final int handleId, final War3ID alias, final boolean protecting) {
		super(handleId, alias, alias, 0);
		// Null for the caster's buff, so add and remove leave invulnerability untouched.
		this.invulnerableBuff = protecting ? new StateModBuff(StateModBuffType.INVULNERABLE, 1) : null;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		if (this.invulnerableBuff != null) {
			unit.addStateModBuff(this.invulnerableBuff);
			// The state is recomputed right after the change so the unit's invulnerability follows
			// the buff at once.
			unit.computeUnitState(game, StateModBuffType.INVULNERABLE);
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		if ((this.lingerEndTick != 0) && (game.getGameTurnTick() >= this.lingerEndTick)) {
			unit.remove(game, this);
		}
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		if (this.invulnerableBuff != null) {
			unit.removeStateModBuff(this.invulnerableBuff);
			unit.computeUnitState(game, StateModBuffType.INVULNERABLE);
		}
	}

	@Override
	public boolean isDispellable() {
		return false;
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	public void startLinger(final CSimulation game) {
		// Only the first call sets the end: a linger started at tick 100 and called again at tick
		// 105 still ends at 100 plus LINGER_TICKS.
		if (this.lingerEndTick == 0) {
			this.lingerEndTick = game.getGameTurnTick() + LINGER_TICKS;
		}
	}

	public void stopLinger() {
		this.lingerEndTick = 0;
	}
}
