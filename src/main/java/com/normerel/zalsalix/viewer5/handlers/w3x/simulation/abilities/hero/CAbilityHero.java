package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.Aliased;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameplayConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CStoredUnit;

/**
 * What makes a unit a hero: experience and level, skill points, the three attributes, and the
 * hero abilities that it has learned.
 */
public class CAbilityHero extends AbstractCAbility {
	private static final War3ID HERO = War3ID.fromString("AHer");

	private final HeroStatValue strength;
	private final HeroStatValue agility;
	private final HeroStatValue intelligence;
	private final List<CAbility> learnedHeroAbilities = new ArrayList<>();
	private int xp;
	private int heroLevel = 1;
	private int skillPoints = 1;

	/**
	 * The hero data is made with the unit and has no handle of its own (0).
	 */
	public CAbilityHero(final CUnitType unitType) {
		super(0, HERO, HERO);
		this.strength = new HeroStatValue(unitType.getStartingStrength(), unitType.getStrengthPerLevel());
		this.agility = new HeroStatValue(unitType.getStartingAgility(), unitType.getAgilityPerLevel());
		this.intelligence = new HeroStatValue(unitType.getStartingIntelligence(),
				unitType.getIntelligencePerLevel());
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		recalculateMaximums(game, unit);
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	public int getXp() {
		return this.xp;
	}

	public int getHeroLevel() {
		return this.heroLevel;
	}

	public int getSkillPoints() {
		return this.skillPoints;
	}

	public void setSkillPoints(final int skillPoints) {
		this.skillPoints = skillPoints;
	}

	public HeroStatValue getStrength() {
		return this.strength;
	}

	public HeroStatValue getAgility() {
		return this.agility;
	}

	public HeroStatValue getIntelligence() {
		return this.intelligence;
	}

	public List<CAbility> getLearnedHeroAbilities() {
		return this.learnedHeroAbilities;
	}

	/**
	 * Sets the experience without the effects of a level-up. Each level that the experience
	 * reaches, up to the maximum hero level, gives a skill point and the per-level attributes.
	 */
	public void setXpQuiet(final CSimulation game, final CUnit unit, final int xp) {
		this.xp = xp;
		final CGameplayConstants constants = game.getGameplayConstants();
		final int previousLevel = this.heroLevel;
		while ((this.heroLevel < constants.getMaxHeroLevel())
				&& (xp >= constants.getNeedHeroXp(this.heroLevel + 1))) {
			this.heroLevel++;
			this.skillPoints++;
		}
		if (this.heroLevel != previousLevel) {
			this.strength.levelChanged(previousLevel, this.heroLevel);
			this.agility.levelChanged(previousLevel, this.heroLevel);
			this.intelligence.levelChanged(previousLevel, this.heroLevel);
			recalculateMaximums(game, unit);
		}
	}

	public void setStrengthBase(final CSimulation game, final CUnit unit, final int strengthBase) {
		this.strength.base = strengthBase;
		recalculateMaximums(game, unit);
	}

	public void setAgilityBase(final CSimulation game, final CUnit unit, final int agilityBase) {
		this.agility.base = agilityBase;
	}

	public void setIntelligenceBase(final CSimulation game, final CUnit unit, final int intelligenceBase) {
		this.intelligence.base = intelligenceBase;
		recalculateMaximums(game, unit);
	}

	/**
	 * Gives each learned hero ability the level that was stored for it. Skills that the hero has
	 * not learned are left out: making the ability of a skill needs the ability data.
	 */
	public void restoreLearnedSkills(final CSimulation game, final CUnit unit,
			final List<CStoredUnit.StoredSkill> skills) {
		for (final CStoredUnit.StoredSkill skill : skills) {
			for (final CAbility ability : this.learnedHeroAbilities) {
				if ((ability instanceof Aliased) && (ability instanceof CLevelingAbility)
						&& ((Aliased) ability).getAlias().equals(skill.abilityId)) {
					((CLevelingAbility) ability).setLevel(game, unit, skill.level);
				}
			}
		}
	}

	/**
	 * Strength adds life and intelligence adds mana to what the unit type gives.
	 */
	private void recalculateMaximums(final CSimulation game, final CUnit unit) {
		final CGameplayConstants constants = game.getGameplayConstants();
		unit.setMaximumLife(unit.getUnitType().getMaxLife()
				+ (int) (this.strength.getBase() * constants.getStrHitPointBonus()));
		unit.setMaximumMana(unit.getUnitType().getMaxMana()
				+ (int) (this.intelligence.getBase() * constants.getIntManaBonus()));
	}

	/**
	 * One attribute of a hero. Its base grows with the hero's level by the per-level gain of the
	 * unit type, rounded down over all levels gained (2.5 a level gives 2, then 5, then 7).
	 */
	public static final class HeroStatValue {
		private final float perLevel;
		private int base;

		private HeroStatValue(final int base, final float perLevel) {
			this.base = base;
			this.perLevel = perLevel;
		}

		public int getBase() {
			return this.base;
		}

		private void levelChanged(final int previousLevel, final int level) {
			this.base += (int) (this.perLevel * (level - 1)) - (int) (this.perLevel * (previousLevel - 1));
		}
	}
}
