/*
 * Each turn, a held-in-place attack gets its own out-of-range rule, and otherwise the base class
 * handles validity, range and walking. Within range, between swings (damagePointTick at -1) the
 * behavior waits for the unit's cooldown end tick. If the weapon has gone, it switches to the
 * unit's first weapon. It then faces the target and schedules the strike and the next cooldown. At
 * the strike tick, damage is rolled and launched, and a dead target ends the attack through
 * finish.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Attacks a target with one weapon until the target dies: walks into range, then swings, strikes
 * at the weapon's damage point and waits out its cooldown before the next swing. The cooldown
 * belongs to the unit, so a new attack behavior cannot swing again sooner.
 */
public class CBehaviorAttack extends CAbstractRangedBehavior {
	private int highlightOrderId;
	private CUnitAttack unitAttack;
	private boolean disableMove;
	private CBehaviorAttackListener attackListener;
	/** Turn at which the current swing strikes, or -1 between swings. */
	private int damagePointTick = -1;
	/** Set for an answer to an attacker, which goes on where the fog hides it. */
	private boolean throughFog;

	public CBehaviorAttack(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnitAttack unitAttack,
			final AbilityTarget target, final boolean disableMove, final CBehaviorAttackListener attackListener) {
		this.highlightOrderId = highlightOrderId;
		this.unitAttack = unitAttack;
		this.disableMove = disableMove;
		this.attackListener = attackListener;
		// Clearing a pending swing here means a reused behavior never strikes with a swing begun
		// on an earlier target.
		this.damagePointTick = -1;
		this.throughFog = false;
		return innerReset(target);
	}

	public void setThroughFog(final boolean throughFog) {
		this.throughFog = throughFog;
	}

	/**
	 * An attack that the unit took up by itself swings no sooner than the next step; the behavior
	 * given, the attack's reset, is handed back.
	 */
	public CBehavior delayFirstSwing(final CSimulation game, final CBehavior behavior) {
		// With the cooldown end at 100 and the turn at 120, the end becomes max(100, 121) = 121,
		// so update waits this turn because 120 < 121. An end already at 130 stays at 130.
		this.unit.setAttackCooldownEndTick(
				Math.max(this.unit.getAttackCooldownEndTick(), game.getGameTurnTick() + 1));
		return behavior;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Range follows the current weapon, which can change when the swing starts.
		return this.unit.canReach(this.target, this.unitAttack.getRange());
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// Only a held attack whose target is alive and out of reach takes this path. Every other
		// case goes through the base class.
		if (this.disableMove && checkTargetStillValid(game) && !isWithinRange(game)) {
			// Held in place: a swing under way still strikes, then a target out of reach ends the attack.
			return (this.damagePointTick < 0) ? finish(game) : update(game, true);
		}
		return super.update(game);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final int tick = game.getGameTurnTick();
		if (this.damagePointTick < 0) {
			// Waiting on the cooldown returns this without moving, so the unit holds its place.
			if (tick < this.unit.getAttackCooldownEndTick()) {
				return this;
			}
			if (!this.unit.getCurrentAttacks().contains(this.unitAttack)) {
				// The unit's weapons changed (a war club taken up or put down): the next swing is
				// with its first weapon now, as an attack order takes it.
				if (this.unit.getCurrentAttacks().isEmpty()) {
					return finish(game);
				}
				this.unitAttack = this.unit.getCurrentAttacks().get(0);
				// isWithinRange now uses the new weapon's range. If that weapon cannot reach, the
				// next turn's base update walks the unit in before any swing.
				if (!isWithinRange(game)) {
					return this;
				}
			}
			final float dx = this.target.getX() - this.unit.getX();
			final float dy = this.target.getY() - this.unit.getY();
			// Facing is in degrees from atan2: a target straight along +y (dx 0, dy > 0) gives 90.
			this.unit.setFacing((float) StrictMath.toDegrees(StrictMath.atan2(dy, dx)));
			// The strike tick is counted from the start of the swing. If wholeSteps gives 0, the
			// check below strikes on this same turn, since it tests >=.
			this.damagePointTick = tick + CTimer.wholeSteps(this.unitAttack.getAnimationDamagePoint());
			// The cooldown starts with the swing, not with the strike, and is divided by the speed
			// multiplier, so a multiplier of 2 halves it. Taking at least 1 step keeps a new swing
			// from starting on the same turn.
			this.unit.setAttackCooldownEndTick(tick + Math.max(1, CTimer.wholeSteps(
					this.unitAttack.getCooldownTime() / this.unit.getAttackSpeedMultiplier())));
		}
		if (tick >= this.damagePointTick) {
			// Clearing the tick first means the next turn goes back to the cooldown check, not
			// another strike.
			this.damagePointTick = -1;
			final int damage = this.unitAttack.roll(game.getSeededRandom());
			// The whole-number roll is scaled by the unit's damage-dealt factor, and the listener
			// goes with the launch.
			this.unitAttack.launch(game, this.unit, this.target, damage * this.unit.getDamageDealtFactor(),
					this.attackListener);
			// The check right after the strike lets a killing blow end the attack on the same
			// turn, with onFinish called.
			if (!checkTargetStillValid(game)) {
				return finish(game);
			}
		}
		return this;
	}

	private CBehavior finish(final CSimulation game) {
		// The listener is told before the next order is polled.
		this.attackListener.onFinish(game);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// A target that is not a CWidget always counts as valid, so such an attack never ends
		// through a death check.
		return !(this.target instanceof CWidget) || !((CWidget) this.target).isDead();
	}

	/**
	 * The swing under way does not strike, and its cooldown does not hold the next one back; between
	 * swings nothing changes.
	 */
	public void interruptSwing(final CSimulation game) {
		if (this.damagePointTick >= 0) {
			this.damagePointTick = -1;
			// Setting the cooldown end to the current turn lets a new swing begin on this very
			// turn, since update only waits while the turn is below the end.
			this.unit.setAttackCooldownEndTick(game.getGameTurnTick());
		}
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Unlike interruptSwing, ending leaves the unit's cooldown in place, so the next attack
		// behavior still waits it out.
		this.damagePointTick = -1;
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.ATTACK;
	}
}
