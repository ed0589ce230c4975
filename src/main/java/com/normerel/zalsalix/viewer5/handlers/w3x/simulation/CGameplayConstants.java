/*
 * Reads every rule once, in the constructor, from one GameObject, and keeps each in a final field
 * that a getter hands out. Most fields take index 0 of their field. The list fields become arrays
 * through ints and floats, and the damage ratio table and the hero experience table are built last
 * from several fields each. A few methods compute from the stored values: the revival cost and
 * time rules scale a base value and then clamp it by optional caps, and getUpkeepLevel counts how
 * many upkeep thresholds a food count exceeds. The experience table needs maxHeroLevel, so
 * maxHeroLevel is read before the table is built.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.List;
import java.util.Locale;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;

/**
 * The game-wide rules of the [Misc] section of the misc data: what heroes gain from their
 * attributes, how much experience each hero level needs, and the shares of the cost that a
 * cancelled construction, training, upgrade or research gives back.
 */
public class CGameplayConstants {
	/** The facing, in degrees, that buildings and items that the game makes take. */
	private final float buildingAngle;
	/**
	 * Read from StrHitPointBonus, and intManaBonus from IntManaBonus; heroes use these per
	 * attribute point.
	 */
	private final float strHitPointBonus;
	private final float intManaBonus;
	/** The life and mana that each point of a hero's strength and intelligence regains a second. */
	private final float strRegenBonus;
	private final float intRegenBonus;
	private final float strAttackBonus;
	private final int maxHeroLevel;
	/**
	 * Indexed by the hero level itself, so its length is maxHeroLevel + 1. Entries 0 and 1 stay 0
	 * because filling starts at level 2; for example, a maximum of 10 gives length 11 and fills
	 * indexes 2 to 10.
	 */
	private final int[] needHeroXp;
	private final int heroAbilityLevelSkip;
	private final float constructionRefundRate;
	private final float trainRefundRate;
	private final float upgradeRefundRate;
	private final float researchRefundRate;
	private final float reviveRefundRate;
	/**
	 * True for any nonzero integer in the RelativeUpgradeCost field, whether it is 1, 2 or -1.
	 */
	private final boolean relativeUpgradeCosts;
	/**
	 * The gold factors and cap, then the lumber ones, are fed to reviveCost. A factor or cap of
	 * zero or below leaves that bound off.
	 */
	private final float reviveBaseFactor;
	private final float reviveLevelFactor;
	private final float reviveMaxFactor;
	private final int heroMaxReviveCostGold;
	private final float reviveBaseLumberFactor;
	private final float reviveLumberLevelFactor;
	private final float reviveMaxLumberFactor;
	private final int heroMaxReviveCostLumber;
	/**
	 * The time factors and cap are used by getHeroReviveTime, where a maximum of zero or below
	 * likewise sets no bound.
	 */
	private final float reviveTimeFactor;
	private final float reviveMaxTimeFactor;
	private final float heroMaxReviveTime;
	/**
	 * Read from ReviveManaFactor and ReviveManaStart.
	 */
	private final float heroReviveManaFactor;
	private final float heroReviveManaStart;
	private final float defenseArmor;
	/** Per attack type, per defense type: the share of the damage that is dealt. */
	private final float[][] damageRatios = new float[CAttackType.VALUES.length][CDefenseType.VALUES.length];
	private final boolean magicImmuneResistsDamage;
	private final boolean invulnerableSummonsTakeDispelDamage;
	private final float agiDefenseBonus;
	/** The food used from which each upkeep level starts, and its taxes on gold and lumber. */
	private final int[] upkeepUsage;
	private final float[] upkeepGoldTax;
	private final float[] upkeepLumberTax;
	/** How far a hurt unit's call for help reaches: a user's units, the creeps', a computer's. */
	private final float callForHelp;
	private final float creepCallForHelp;
	private final float aiCallForHelp;
	/** How far a unit fights away from its post, in all and before it may be sent back, and when. */
	private final float guardDistance;
	private final float maxGuardDistance;
	private final float guardReturnTime;
	/** How near a unit must come to what it walks up to. */
	private final float closeEnoughRange;
	/** Whether a cancelled construction or upgrade gives back less for the damage it took. */
	private final boolean constructionDamageRefundPenalty;
	private final boolean upgradeDamageRefundPenalty;

	public CGameplayConstants(final GameObject misc) {
		this.strHitPointBonus = misc.getFieldAsFloat("StrHitPointBonus", 0);
		this.buildingAngle = misc.getFieldAsFloat("BuildingAngle", 0);
		this.intManaBonus = misc.getFieldAsFloat("IntManaBonus", 0);
		this.strRegenBonus = misc.getFieldAsFloat("StrRegenBonus", 0);
		this.intRegenBonus = misc.getFieldAsFloat("IntRegenBonus", 0);
		this.strAttackBonus = misc.getFieldAsFloat("StrAttackBonus", 0);
		this.maxHeroLevel = misc.getFieldAsInteger("MaxHeroLevel", 0);
		this.heroAbilityLevelSkip = misc.getFieldAsInteger("HeroAbilityLevelSkip", 0);
		this.constructionRefundRate = misc.getFieldAsFloat("ConstructionRefundRate", 0);
		this.trainRefundRate = misc.getFieldAsFloat("TrainRefundRate", 0);
		this.upgradeRefundRate = misc.getFieldAsFloat("UpgradeRefundRate", 0);
		this.researchRefundRate = misc.getFieldAsFloat("ResearchRefundRate", 0);
		this.reviveRefundRate = misc.getFieldAsFloat("ReviveRefundRate", 0);
		// Read as an integer, so that any nonzero value counts as true.
		this.relativeUpgradeCosts = misc.getFieldAsInteger("RelativeUpgradeCost", 0) != 0;
		this.reviveBaseFactor = misc.getFieldAsFloat("ReviveBaseFactor", 0);
		this.reviveLevelFactor = misc.getFieldAsFloat("ReviveLevelFactor", 0);
		this.reviveMaxFactor = misc.getFieldAsFloat("ReviveMaxFactor", 0);
		this.heroMaxReviveCostGold = misc.getFieldAsInteger("HeroMaxReviveCostGold", 0);
		this.reviveBaseLumberFactor = misc.getFieldAsFloat("ReviveBaseLumberFactor", 0);
		this.reviveLumberLevelFactor = misc.getFieldAsFloat("ReviveLumberLevelFactor", 0);
		this.reviveMaxLumberFactor = misc.getFieldAsFloat("ReviveMaxLumberFactor", 0);
		this.heroMaxReviveCostLumber = misc.getFieldAsInteger("HeroMaxReviveCostLumber", 0);
		this.reviveTimeFactor = misc.getFieldAsFloat("ReviveTimeFactor", 0);
		this.reviveMaxTimeFactor = misc.getFieldAsFloat("ReviveMaxTimeFactor", 0);
		this.heroMaxReviveTime = misc.getFieldAsFloat("HeroMaxReviveTime", 0);
		this.heroReviveManaFactor = misc.getFieldAsFloat("ReviveManaFactor", 0);
		this.heroReviveManaStart = misc.getFieldAsFloat("ReviveManaStart", 0);
		this.defenseArmor = misc.getFieldAsFloat("DefenseArmor", 0);
		this.magicImmuneResistsDamage = misc.getFieldAsBoolean("MagicImmuneResistsDamage", 0);
		this.invulnerableSummonsTakeDispelDamage = misc.getFieldAsBoolean("InvulnerableSummonsTakeDispelDamage", 0);
		this.agiDefenseBonus = misc.getFieldAsFloat("AgiDefenseBonus", 0);
		this.upkeepUsage = ints(misc, "UpkeepUsage");
		this.upkeepGoldTax = floats(misc, "UpkeepGoldTax");
		this.upkeepLumberTax = floats(misc, "UpkeepLumberTax");
		this.callForHelp = misc.getFieldAsFloat("CallForHelp", 0);
		this.creepCallForHelp = misc.getFieldAsFloat("CreepCallForHelp", 0);
		this.aiCallForHelp = misc.getFieldAsFloat("AICallForHelp", 0);
		this.guardDistance = misc.getFieldAsFloat("GuardDistance", 0);
		this.maxGuardDistance = misc.getFieldAsFloat("MaxGuardDistance", 0);
		this.guardReturnTime = misc.getFieldAsFloat("GuardReturnTime", 0);
		this.closeEnoughRange = misc.getFieldAsFloat("CloseEnoughRange", 0);
		this.constructionDamageRefundPenalty = misc.getFieldAsBoolean("ConstructionDamageRefundPenalty", 0);
		this.upgradeDamageRefundPenalty = misc.getFieldAsBoolean("UpgradeDamageRefundPenalty", 0);
		// DamageBonusNormal, DamageBonusPierce, ... list the ratio for each defense type in its
		// order; an attack type or defense type with none listed deals full damage.
		for (final CAttackType attackType : CAttackType.VALUES) {
			// Keeps the constant name's first character and lower-cases the rest, so a constant
			// named NORMAL gives DamageBonusNormal. Locale.US keeps the lowering free of locale
			// rules such as the Turkish dotless i.
			final String field = "DamageBonus" + attackType.name().charAt(0)
					+ attackType.name().substring(1).toLowerCase(Locale.US);
			// The list size limits which defense ordinals read a listed value. With an empty list,
			// every ratio of this attack type is 1.
			final int listed = misc.getFieldAsList(field).size();
			for (final CDefenseType defenseType : CDefenseType.VALUES) {
				// For example, with 3 values listed, defense ordinals 0 to 2 take them in order
				// and ordinal 3 onward gets 1.0.
				this.damageRatios[attackType.ordinal()][defenseType.ordinal()] = defenseType.ordinal() < listed
						? misc.getFieldAsFloat(field, defenseType.ordinal())
						: 1.0f;
			}
		}
		// NeedHeroXP lists the totals for levels 2, 3 and so on; past its end, each level needs
		// the previous total times A, plus the level times B, plus C.
		final List<String> listed = misc.getFieldAsList("NeedHeroXP");
		final float formulaA = misc.getFieldAsFloat("NeedHeroXPFormulaA", 0);
		final float formulaB = misc.getFieldAsFloat("NeedHeroXPFormulaB", 0);
		final float formulaC = misc.getFieldAsFloat("NeedHeroXPFormulaC", 0);
		// Math.max keeps a negative maxHeroLevel from making a negative array size. For example,
		// -5 gives an empty array, and the loop below then runs zero times.
		this.needHeroXp = new int[Math.max(0, this.maxHeroLevel + 1)];
		// Levels run upward because a level filled by the formula reads the level before it.
		for (int level = 2; level <= this.maxHeroLevel; level++) {
			// Level 2 takes the list's first value, level 3 its second, and so on.
			final int index = level - 2;
			if (index < listed.size()) {
				this.needHeroXp[level] = misc.getFieldAsInteger("NeedHeroXP", index);
			}
			else {
				// With an empty list, level 2 reads needHeroXp[1], which is 0. For example, a
				// previous total of 1000 with A 1, B 100 and C 0 gives 1000 + 500 + 0 = 1500 at
				// level 5. The cast truncates toward zero, and a float beyond the int range
				// becomes Integer.MAX_VALUE under Java's cast rule.
				this.needHeroXp[level] = (int) ((this.needHeroXp[level - 1] * formulaA) + (level * formulaB)
						+ formulaC);
			}
		}
	}

	public float getCallForHelp() {
		return this.callForHelp;
	}

	public float getCreepCallForHelp() {
		return this.creepCallForHelp;
	}

	public float getAICallForHelp() {
		return this.aiCallForHelp;
	}

	public float getGuardDistance() {
		return this.guardDistance;
	}

	public float getMaxGuardDistance() {
		return this.maxGuardDistance;
	}

	public float getGuardReturnTime() {
		return this.guardReturnTime;
	}

	public float getCloseEnoughRange() {
		return this.closeEnoughRange;
	}

	public boolean isConstructionDamageRefundPenalty() {
		return this.constructionDamageRefundPenalty;
	}

	public boolean isUpgradeDamageRefundPenalty() {
		return this.upgradeDamageRefundPenalty;
	}

	public float getStrHitPointBonus() {
		return this.strHitPointBonus;
	}

	public float getIntManaBonus() {
		return this.intManaBonus;
	}

	public float getStrRegenBonus() {
		return this.strRegenBonus;
	}

	public float getIntRegenBonus() {
		return this.intRegenBonus;
	}

	/** The attack damage that each point of a hero's primary attribute adds. */
	public float getStrAttackBonus() {
		return this.strAttackBonus;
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
		// Indexes the table directly, so levels 0 and 1 return 0. A level below 0 or above
		// maxHeroLevel throws ArrayIndexOutOfBoundsException.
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

	/**
	 * Whether upgrading a building into another type costs only the difference of their costs,
	 * rather than the whole cost of the new type.
	 */
	public boolean isRelativeUpgradeCosts() {
		return this.relativeUpgradeCosts;
	}

	/** The share of its cost that a research taken out of a production queue gives back. */
	public float getResearchRefundRate() {
		return this.researchRefundRate;
	}

	/** The share of a hero's revival cost that taking it out of a production queue gives back. */
	public float getReviveRefundRate() {
		return this.reviveRefundRate;
	}

	/**
	 * The gold that reviving a hero of the level costs: its cost times the base factor plus the level
	 * factor for each level past the first, at most its cost times the maximum factor and at most
	 * the maximum cost (a factor or cost of 0 sets no bound).
	 */
	public int getHeroReviveGoldCost(final int goldCost, final int heroLevel) {
		return reviveCost(goldCost, heroLevel, this.reviveBaseFactor, this.reviveLevelFactor, this.reviveMaxFactor,
				this.heroMaxReviveCostGold);
	}

	/** The lumber that reviving a hero of the level costs, by the same rule as the gold. */
	public int getHeroReviveLumberCost(final int lumberCost, final int heroLevel) {
		return reviveCost(lumberCost, heroLevel, this.reviveBaseLumberFactor, this.reviveLumberLevelFactor,
				this.reviveMaxLumberFactor, this.heroMaxReviveCostLumber);
	}

	/**
	 * Math.max makes hero levels of 1 and below pay only the base factor. Each bound applies only
	 * when it is positive, and the result is truncated toward zero. For example, cost 425 with
	 * base 0.4, level factor 0.1 and hero level 3 gives 425 × 0.6 = 255; a max factor of 0.5 then
	 * caps it at 212.5, which returns 212.
	 */
	private static int reviveCost(final int cost, final int heroLevel, final float baseFactor,
			final float levelFactor, final float maxFactor, final int maxCost) {
		float revive = cost * (baseFactor + (levelFactor * Math.max(0, heroLevel - 1)));
		if (maxFactor > 0) {
			revive = Math.min(revive, cost * maxFactor);
		}
		if (maxCost > 0) {
			revive = Math.min(revive, maxCost);
		}
		return (int) revive;
	}

	/**
	 * The seconds that reviving a hero of the level takes: its build time times the level and the
	 * time factor, at most its build time times the maximum factor and at most the maximum time.
	 */
	public float getHeroReviveTime(final int buildTime, final int heroLevel) {
		// Unlike the cost, the time scales with the whole level, not the levels past the first.
		// For example, build time 60 at level 2 with factor 0.65 gives 78 seconds, and a max
		// factor of 2 caps at 120, so that cap does not bind. The result stays a float, with no
		// truncation.
		float time = buildTime * heroLevel * this.reviveTimeFactor;
		if (this.reviveMaxTimeFactor > 0) {
			time = Math.min(time, buildTime * this.reviveMaxTimeFactor);
		}
		if (this.heroMaxReviveTime > 0) {
			time = Math.min(time, this.heroMaxReviveTime);
		}
		return time;
	}

	/** The share of its maximum mana that a revived hero comes back with. */
	public float getHeroReviveManaFactor() {
		return this.heroReviveManaFactor;
	}

	/** How much each point of armor counts in the damage reduction. */
	public float getDefenseArmor() {
		return this.defenseArmor;
	}

	/** The share of damage of the attack type that a unit of the defense type takes. */
	public float getDamageRatioAgainst(final CAttackType attackType, final CDefenseType defenseType) {
		return this.damageRatios[attackType.ordinal()][defenseType.ordinal()];
	}

	/** Whether magic immunity stops magic damage, and ethereal units physical damage. */
	public boolean isMagicImmuneResistsDamage() {
		return this.magicImmuneResistsDamage;
	}

	/** Whether invulnerable summons still take the damage of a dispel. */
	public boolean isInvulnerableSummonsTakeDispelDamage() {
		return this.invulnerableSummonsTakeDispelDamage;
	}

	public float getHeroReviveManaStart() {
		return this.heroReviveManaStart;
	}

	/** The armor that each point of agility gives a hero. */
	public float getAgiDefenseBonus() {
		return this.agiDefenseBonus;
	}

	/** The food used from which each upkeep level starts. */
	public int[] getUpkeepUsage() {
		// This getter and the two below return the arrays themselves, so a change made through one
		// of them affects every later reader, getUpkeepLevel included.
		return this.upkeepUsage;
	}

	/** The share of mined gold that each upkeep level takes. */
	public float[] getUpkeepGoldTax() {
		return this.upkeepGoldTax;
	}

	/** The share of harvested lumber that each upkeep level takes. */
	public float[] getUpkeepLumberTax() {
		return this.upkeepLumberTax;
	}

	/** The upkeep level of a player using that much food: how many of the levels' starts it passed. */
	public int getUpkeepLevel(final int foodUsed) {
		// Stops at the first threshold the food count does not exceed, so the thresholds must
		// ascend. For example, thresholds 50 and 80 give level 0 for 50 food, level 1 for 51 to 80
		// and level 2 above 80. With no thresholds the level is always 0.
		int level = 0;
		while ((level < this.upkeepUsage.length) && (foodUsed > this.upkeepUsage[level])) {
			level++;
		}
		return level;
	}

	/**
	 * Reads each entry of a list field by its index, making an array as long as the list; a list
	 * with no entries gives an empty array.
	 */
	private static int[] ints(final GameObject misc, final String field) {
		final int count = misc.getFieldAsList(field).size();
		final int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = misc.getFieldAsInteger(field, i);
		}
		return values;
	}

	/**
	 * Same as ints, but reads each entry as a float.
	 */
	private static float[] floats(final GameObject misc, final String field) {
		final int count = misc.getFieldAsList(field).size();
		final float[] values = new float[count];
		for (int i = 0; i < count; i++) {
			values[i] = misc.getFieldAsFloat(field, i);
		}
		return values;
	}

	public float getBuildingAngle() {
		return this.buildingAngle;
	}
}
