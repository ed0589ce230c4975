/*
 * A timed buff that stuns the unit and makes it invulnerable. It also raises the unit by up to
 * LIFT_HEIGHT above its starting fly height and spins its facing each tick, with a whirlwind
 * effect and a looping sound. onBuffAdd applies the state buffs, records the base height and
 * spawns the effects. onTick advances the lift and spin before the timed base tick. onBuffRemove
 * undoes each of these and restores the recorded height.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

/**
 * The cyclone lifts and spins the target for its duration; the unit is stunned
 * and invulnerable until the buff ends.
 */
public class CBuffCyclone extends CBuffTimed {
	/**
	 * Each buff has its own instances, so removal takes off exactly what this buff added.
	 */
	private final StateModBuff stunBuff = new StateModBuff(StateModBuffType.STUN, 1L);
	private final StateModBuff invulnerableBuff = new StateModBuff(StateModBuffType.INVULNERABLE, 1L);

	private final boolean dispellable;
	private SimulationRenderComponentModel whirlwind;
	private SimulationRenderComponent sound;
	private float baseFlyHeight;
	private float lift;

	public CBuffCyclone(final int handleId, final War3ID alias, final float duration, final boolean dispellable) {
		super(handleId, alias, alias, duration);
		this.dispellable = dispellable;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addStateModBuff(this.stunBuff);
		unit.computeUnitState(game, StateModBuffType.STUN);
		unit.addStateModBuff(this.invulnerableBuff);
		unit.computeUnitState(game, StateModBuffType.INVULNERABLE);

		// Recorded before any lift so removal can restore it.
		this.baseFlyHeight = unit.getFlyHeight();
		this.lift = 0;

		// Spawned at the unit's position when the buff starts; this class does not move it
		// afterwards.
		this.whirlwind = game.spawnSpellEffectOnPoint(unit.getX(), unit.getY(), unit.getFacing(), getAlias(),
				CEffectType.EFFECT, 0);
		this.sound = game.unitLoopSoundEffectEvent(unit, getAlias());
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeStateModBuff(this.stunBuff);
		unit.computeUnitState(game, StateModBuffType.STUN);
		unit.removeStateModBuff(this.invulnerableBuff);
		unit.computeUnitState(game, StateModBuffType.INVULNERABLE);

		// Restores the recorded height rather than subtracting the lift, so any other height
		// change made during the buff is dropped.
		unit.setFlyHeight(this.baseFlyHeight);

		if (this.whirlwind != null) {
			this.whirlwind.remove();
			this.whirlwind = null;
		}
		if (this.sound != null) {
			this.sound.remove();
			this.sound = null;
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		if (this.lift < LIFT_HEIGHT) {
			// The per-tick step assumes 20 ticks per second: 200 / (0.5 * 20) = 20 units, so full
			// height is reached after 10 ticks. Math.min keeps the last step from overshooting.
			this.lift = Math.min(LIFT_HEIGHT, this.lift + (LIFT_HEIGHT / (LIFT_TIME * 20)));
			unit.setFlyHeight(this.baseFlyHeight + this.lift);
		}
		// 540 / 20 = 27 degrees per tick; the facing keeps growing and is never wrapped into a
		// range here.
		unit.setFacing(unit.getFacing() + (SPIN_DEGREES_PER_SECOND / 20));
		super.onTick(game, unit);
	}

	@Override
	public boolean isDispellable() {
		return this.dispellable;
	}

	@Override
	public boolean isMagic() {
		return true;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	private static final float LIFT_HEIGHT = 200;
	private static final float LIFT_TIME = 0.5f;
	private static final float SPIN_DEGREES_PER_SECOND = 540;
}
