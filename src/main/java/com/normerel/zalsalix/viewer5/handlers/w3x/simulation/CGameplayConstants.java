package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.List;

import com.normerel.zalsalix.units.GameObject;

/**
 * The game-wide rules of the [Misc] section of the misc data: what heroes gain from their
 * attributes, how much experience each hero level needs, and the shares of the cost that a
 * cancelled construction, training, upgrade or research gives back.
 */
public class CGameplayConstants {
	private final float strHitPointBonus;
	private final float intManaBonus;
	private final int maxHeroLevel;
	private final int[] needHeroXp;
	private final int heroAbilityLevelSkip;
	private final float constructionRefundRate;
	private final float trainRefundRate;
	private final float upgradeRefundRate;
	private final float researchRefundRate;

	public CGameplayConstants(final GameObject misc) {
		this.strHitPointBonus = misc.getFieldAsFloat("StrHitPointBonus", 0);
		this.intManaBonus = misc.getFieldAsFloat("IntManaBonus", 0);
		this.maxHeroLevel = misc.getFieldAsInteger("MaxHeroLevel", 0);
		this.heroAbilityLevelSkip = misc.getFieldAsInteger("HeroAbilityLevelSkip", 0);
		this.constructionRefundRate = misc.getFieldAsFloat("ConstructionRefundRate", 0);
		this.trainRefundRate = misc.getFieldAsFloat("TrainRefundRate", 0);
		this.upgradeRefundRate = misc.getFieldAsFloat("UpgradeRefundRate", 0);
		this.researchRefundRate = misc.getFieldAsFloat("ResearchRefundRate", 0);
		// NeedHeroXP lists the totals for levels 2, 3 and so on; past its end, each level needs
		// the previous total times A, plus the level times B, plus C.
		final List<String> listed = misc.getFieldAsList("NeedHeroXP");
		final float formulaA = misc.getFieldAsFloat("NeedHeroXPFormulaA", 0);
		final float formulaB = misc.getFieldAsFloat("NeedHeroXPFormulaB", 0);
		final float formulaC = misc.getFieldAsFloat("NeedHeroXPFormulaC", 0);
		this.needHeroXp = new int[Math.max(0, this.maxHeroLevel + 1)];
		for (int level = 2; level <= this.maxHeroLevel; level++) {
			final int index = level - 2;
			if (index < listed.size()) {
				this.needHeroXp[level] = misc.getFieldAsInteger("NeedHeroXP", index);
			}
			else {
				this.needHeroXp[level] = (int) ((this.needHeroXp[level - 1] * formulaA) + (level * formulaB)
						+ formulaC);
			}
		}
	}

	public float getStrHitPointBonus() {
		return this.strHitPointBonus;
	}

	public float getIntManaBonus() {
		return this.intManaBonus;
	}

	public int getMaxHeroLevel() {
		return this.maxHeroLevel;
	}

	/**
	 * How many hero levels lie between two levels of a hero skill, where the skill's row does not
	 * say.
	 */
	public int getHeroAbilityLevelSkip() {
		return this.heroAbilityLevelSkip;
	}

	/**
	 * The total experience that a hero needs to reach the level, from 2 to the maximum hero level.
	 */
	public int getNeedHeroXp(final int level) {
		return this.needHeroXp[level];
	}

	/** The share of its cost that a structure cancelled while it is built gives back. */
	public float getConstructionRefundRate() {
		return this.constructionRefundRate;
	}

	/** The share of its cost that a unit taken out of a production queue gives back. */
	public float getTrainRefundRate() {
		return this.trainRefundRate;
	}

	/** The share of its cost that a cancelled upgrade of a building gives back. */
	public float getUpgradeRefundRate() {
		return this.upgradeRefundRate;
	}

	/** The share of its cost that a research taken out of a production queue gives back. */
	public float getResearchRefundRate() {
		return this.researchRefundRate;
	}
}
