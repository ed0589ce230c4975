/*
 * Channels a drain between the caster and a unit target. If the target's owner does not share
 * spells with the caster's owner, each interval takes mana and spell damage from the target and
 * gives them to the caster; otherwise it moves the caster's mana, and optionally life, to the
 * target. doEffect sets the end and first-drain ticks, attaches art buffs, a lightning beam and a
 * loop sound, and for enemies starts the CBuffDrainBonus that banks overflow. doChannelTick
 * repeats until it returns false, then doChannelEnd tears everything down and lets the bonus
 * decay. populateData must run first, since it fills every rate, the interval and the buff ids.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.bloodmage;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSpellArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;

public class CAbilitySiphonMana extends CAbilityTargetSpellBase {
	private static final int BONUS_BUFF_OFFSET = 6;
	/**
	 * Kind values index buffIds together with the offsets and are also passed to
	 * createAbilityLightning, so they must stay 0, 1 and 2.
	 */
	private static final int KIND_BOTH = 0;
	private static final int KIND_LIFE = 1;
	private static final int KIND_MANA = 2;
	private static final int TARGET_BUFF_OFFSET = 3;

	/**
	 * Three groups of three ids indexed by offset plus kind: 0–2 caster art, 3–5 target art, 6–8
	 * bonus buff; a mana-only enemy drain, for example, reads 2, 5 and 8.
	 */
	private final War3ID[] buffIds = new War3ID[9];
	private float lifeDrainedPerSecond;
	private float manaDrainedPerSecond;

	private float interval;

	private float lifeTransferredPerSecond;
	private float manaTransferredPerSecond;
	private float bonusLifeFactor;
	private float bonusLifeDecay;
	private float bonusManaFactor;
	private float bonusManaDecay;
	private float breakDistance;

	/**
	 * Both are absolute game-turn ticks compared against getGameTurnTick.
	 */
	private int channelEndTick;
	private int nextDrainTick;
	private SimulationRenderComponentLightning beam;
	private SimulationRenderComponent loopSound;
	private CBuffSpellArt casterBuff;
	private CBuffSpellArt targetBuff;
	/**
	 * Remembers which unit got targetBuff so removeBuffs can strip it after the target changes.
	 */
	private CUnit buffedTarget;
	private CBuffDrainBonus bonus;

	public CAbilitySiphonMana(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	/**
	 * Returns null when the id is null or NONE, so every stored buff reference may be null and
	 * callers check before removing.
	 */
	private static CBuffSpellArt addArtBuff(final CSimulation game, final CUnit unit, final War3ID buffId,
			final boolean friendly) {
		if ((buffId == null) || War3ID.NONE.equals(buffId)) {
			return null;
		}
		final CBuffSpellArt buff = new CBuffSpellArt(game.getHandleIdAllocator().createId(), buffId, friendly, true);
		unit.add(game, buff);
		return buff;
	}

	/**
	 * If neither rate is positive this still yields KIND_MANA; a life rate of 5 with mana 0 gives
	 * KIND_LIFE.
	 */
	private int drainKind() {
		final boolean life = this.lifeDrainedPerSecond > 0;
		final boolean mana = this.manaDrainedPerSecond > 0;
		if (life) {
			return mana ? KIND_BOTH : KIND_LIFE;
		}
		return KIND_MANA;
	}

	/**
	 * Only a caster already at full life banks the amount, and only while the bonus buff is
	 * present. Otherwise life is capped, so at 95/100 a gain of 10 reaches 100 and the 5 surplus
	 * is not banked.
	 */
	private void giveLife(final CSimulation game, final CUnit caster, final float amount) {
		if (caster.getLife() >= caster.getMaximumLife()) {
			if (hasBonus(caster)) {
				this.bonus.addLife(caster, amount);
			}
		}
		else {
			caster.setLife(game, Math.min(caster.getMaximumLife(), caster.getLife() + amount));
		}
	}

	private void giveMana(final CUnit caster, final float amount) {
		if (caster.getMana() >= caster.getMaximumMana()) {
			if (hasBonus(caster)) {
				this.bonus.addMana(caster, amount);
			}
		}
		else {
			caster.setMana(Math.min(caster.getMaximumMana(), caster.getMana() + amount));
		}
	}

	/**
	 * The bonus buff removes itself once spent, so a stale reference is checked against the
	 * caster's abilities.
	 */
	private boolean hasBonus(final CUnit caster) {
		return (this.bonus != null) && caster.getAbilities().contains(this.bonus);
	}

	private static boolean isFriendly(final CSimulation game, final CUnit caster, final CUnit target) {
		return game.getPlayer(caster.getPlayerIndex()).hasAlliance(target.getPlayerIndex(),
				CAllianceType.SHARED_SPELLS);
	}

	/**
	 * With no life transfer only mana counts, with no mana transfer only life counts, otherwise
	 * both must be full; with both rates zero it falls back to mana.
	 */
	private boolean isFullForTransfer(final CUnit target) {
		final boolean manaFull = target.getMana() >= target.getMaximumMana();
		if (this.lifeTransferredPerSecond <= 0) {
			return manaFull;
		}
		final boolean lifeFull = target.getLife() >= target.getMaximumLife();
		if (this.manaTransferredPerSecond <= 0) {
			return lifeFull;
		}
		return lifeFull && manaFull;
	}

	private void removeBeam() {
		if (this.beam != null) {
			this.beam.remove();
			this.beam = null;
		}
		if (this.loopSound != null) {
			this.loopSound.remove();
			this.loopSound = null;
		}
	}

	private void removeBuffs(final CSimulation game, final CUnit caster) {
		if ((this.casterBuff != null) && caster.getAbilities().contains(this.casterBuff)) {
			caster.remove(game, this.casterBuff);
		}
		if ((this.targetBuff != null) && (this.buffedTarget != null)
				&& this.buffedTarget.getAbilities().contains(this.targetBuff)) {
			this.buffedTarget.remove(game, this.targetBuff);
		}
		this.casterBuff = null;
		this.targetBuff = null;
		this.buffedTarget = null;
	}

	/**
	 * An existing bonus still on the caster is reused and its caps and decays are reset; a new one
	 * is created only when a bonus buff id exists for this kind. The factor for a resource not
	 * being drained is passed as zero, so nothing of it is banked.
	 */
	private void startBonus(final CSimulation game, final CUnit caster, final int kind) {
		final boolean giveLifeBonus = (kind != KIND_MANA) && (this.bonusLifeFactor > 0);
		final boolean giveManaBonus = (kind != KIND_LIFE) && (this.bonusManaFactor > 0);
		if (!giveLifeBonus && !giveManaBonus) {
			return;
		}
		if ((this.bonus == null) || !caster.getAbilities().contains(this.bonus)) {
			final War3ID bonusBuffId = this.buffIds[BONUS_BUFF_OFFSET + kind];
			if ((bonusBuffId == null) || War3ID.NONE.equals(bonusBuffId)) {
				return;
			}
			this.bonus = new CBuffDrainBonus(game.getHandleIdAllocator().createId(), bonusBuffId);
			caster.add(game, this.bonus);
		}
		this.bonus.startChannel(giveLifeBonus ? this.bonusLifeFactor : 0, this.bonusLifeDecay,
				giveManaBonus ? this.bonusManaFactor : 0, this.bonusManaDecay);
	}

	private static int ticks(final float seconds) {
		return CTimer.ceilSteps(seconds);
	}

	private int transferKind() {
		final boolean life = this.lifeTransferredPerSecond > 0;
		final boolean mana = this.manaTransferredPerSecond > 0;
		if (life) {
			return mana ? KIND_BOTH : KIND_LIFE;
		}
		return KIND_MANA;
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit caster, final AbilityTarget target,
			final boolean interrupted) {
		removeBeam();
		removeBuffs(game, caster);
		// The bonus may already have removed itself, so endChannel runs only while it is still
		// attached.
		if ((this.bonus != null) && caster.getAbilities().contains(this.bonus)) {
			this.bonus.endChannel(game, caster);
		}
	}

	@Override
	public boolean doChannelTick(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// Returning false stops the channel, here when either unit is dead or the target is not a
		// unit.
		if ((targetUnit == null) || targetUnit.isDead() || caster.isDead()) {
			return false;
		}
		final int currentTick = game.getGameTurnTick();
		if (currentTick >= this.nextDrainTick) {
			// The next drain is scheduled from the current tick: at tick 100, if the interval
			// converts to 20 ticks, the next drain happens at 120.
			this.nextDrainTick = currentTick + ticks(this.interval);
			if (isFriendly(game, caster, targetUnit)) {
				// Friendly transfer: move the caster's mana (and life, if configured) to the ally,
				// capped at their maximums. Channel ends once the target can't absorb anything
				// more.
				final float manaMove = Math.min(caster.getMana(), this.manaTransferredPerSecond * this.interval);
				caster.setMana(caster.getMana() - manaMove);
				// Mana beyond the ally's maximum is lost, yet the caster still pays the full
				// manaMove.
				targetUnit.setMana(Math.min(targetUnit.getMaximumMana(), targetUnit.getMana() + manaMove));
				if (this.lifeTransferredPerSecond > 0) {
					// Keeps the caster at 1 life or more: at life 30 with a per-interval amount of
					// 50 it moves 29, and at life 1 it moves nothing.
					final float lifeMove = Math.min(caster.getLife() - 1, this.lifeTransferredPerSecond * this.interval);
					if (lifeMove > 0) {
						caster.setLife(game, caster.getLife() - lifeMove);
						targetUnit.setLife(game,
								Math.min(targetUnit.getMaximumLife(), targetUnit.getLife() + lifeMove));
					}
				}
				if (isFullForTransfer(targetUnit)) {
					return false;
				}
			}
			else {
				// Capped at what the target holds: 4 mana against a per-interval amount of 10
				// drains 4.
				final float manaDrained = Math.min(targetUnit.getMana(), this.manaDrainedPerSecond * this.interval);
				if (manaDrained > 0) {
					targetUnit.setMana(targetUnit.getMana() - manaDrained);
					giveMana(caster, manaDrained);
				}
				if (this.lifeDrainedPerSecond > 0) {
					final float lifeBefore = targetUnit.getLife();
					targetUnit.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
							CDamageType.UNIVERSAL, null, this.lifeDrainedPerSecond * this.interval);
					// The gain is measured from the actual life change, so reductions and overkill
					// count correctly: 3 life hit for 10 gives 3.
					final float lifeLost = lifeBefore - Math.max(0, targetUnit.getLife());
					if (lifeLost > 0) {
						giveLife(game, caster, lifeLost);
					}
				}
			}
			// Range is checked only on drain ticks, and an Area of zero or less disables the
			// break.
			if ((this.breakDistance > 0) && (caster.distance(targetUnit) > this.breakDistance)) {
				return false;
			}
		}
		// Between drain ticks the channel continues until the end tick computed in doEffect.
		return currentTick < this.channelEndTick;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit == null) {
			return false;
		}
		final int currentTick = game.getGameTurnTick();
		this.channelEndTick = currentTick + ticks(getDurationForTarget(targetUnit));
		// The first drain comes one interval after the cast, not at once.
		this.nextDrainTick = currentTick + ticks(this.interval);

		final boolean friendly = isFriendly(game, caster, targetUnit);
		final int kind = friendly ? transferKind() : drainKind();

		// Clears buffs left by a previous cast before new ones are stored over the old references.
		removeBuffs(game, caster);
		this.casterBuff = addArtBuff(game, caster, this.buffIds[kind], true);
		// The target's art buff is flagged friendly only for shared-spells allies, while the
		// caster's is always friendly.
		this.targetBuff = addArtBuff(game, targetUnit, this.buffIds[TARGET_BUFF_OFFSET + kind], friendly);
		this.buffedTarget = targetUnit;

		// Draining from an enemy banks any overflow past the caster's maximums in the bonus buff.
		if (!friendly) {
			// Only enemy drains bank overflow; friendly transfers give the caster nothing to bank.
			startBonus(game, caster, kind);
		}

		// Drops any beam and sound from an earlier cast before the fields are replaced.
		removeBeam();
		this.beam = game.createAbilityLightning(caster, getAlias(), kind, targetUnit, -1.0f);
		this.loopSound = game.unitLoopSoundEffectEvent(caster, getAlias());
		return true;
	}

	@Override
	public int getBaseOrderId() {
		return 852487;
	}

	@Override
	public void innerCheckCanTargetSpell(final CSimulation simulation, final CUnit caster, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// A full ally is refused with "UnitManaMaxed" even when the fullness test was about life
		// alone.
		if ((targetUnit != null) && isFriendly(simulation, caster, targetUnit) && isFullForTransfer(targetUnit)) {
			receiver.targetCheckFailed("UnitManaMaxed");
			return;
		}
		super.innerCheckCanTargetSpell(simulation, caster, orderId, target, receiver);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.lifeDrainedPerSecond = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.manaDrainedPerSecond = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);

		// A zero or tiny DataC is raised to 0.1 seconds, which keeps the drain interval from
		// collapsing.
		this.interval = Math.max(0.1f, worldEditorAbility.getFieldAsFloat("DataC" + level, 0));

		this.lifeTransferredPerSecond = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.manaTransferredPerSecond = worldEditorAbility.getFieldAsFloat("DataE" + level, 0);
		// Bonus pool caps (as fractions of the maximums) and decay rates.
		this.bonusLifeFactor = worldEditorAbility.getFieldAsFloat("DataF" + level, 0);
		this.bonusLifeDecay = worldEditorAbility.getFieldAsFloat("DataG" + level, 0);
		this.bonusManaFactor = worldEditorAbility.getFieldAsFloat("DataH" + level, 0);
		this.bonusManaDecay = worldEditorAbility.getFieldAsFloat("DataI" + level, 0);
		// The Area field is read as the break distance.
		this.breakDistance = worldEditorAbility.getFieldAsFloat("Area" + level, 0);

		// Each of the nine slots is filled from the buff list position of the same index.
		for (int i = 0; i < this.buffIds.length; i++) {
			this.buffIds[i] = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, i);
		}
	}
}
