/*
 * Keeps a hero's progress and derives the unit's numbers from it. Experience drives the level in
 * setXpQuiet, stripLevels and setHeroLevel. Each level change moves the skill points and the three
 * HeroStatValue bases together, then calls recalculateMaximums, which writes the unit's maximum
 * life, maximum mana and primary-attribute attack bonus. Skills are learned through
 * selectHeroSkill or restoreLearnedSkills, which both add the new ability to learnedHeroAbilities
 * and to the unit; deleteAbility removes it from both.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameplayConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CStoredUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CAbilityData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * What makes a unit a hero: experience and level, skill points, the three attributes, and the
 * hero abilities that it has learned.
 */
public class CAbilityHero extends AbstractCAbility {
	/** The hero's own name, such as its type's names give it. */
	private String properName;
	private static final War3ID HERO = War3ID.fromString("AHer");

	private final HeroStatValue strength;
	private final HeroStatValue agility;
	private final HeroStatValue intelligence;
	/**
	 * Filled here by learn and emptied by deleteAbility; getLearnedSkill looks skills up in it by
	 * alias.
	 */
	private final List<CAbility> learnedHeroAbilities = new ArrayList<>();
	private int xp;
	/**
	 * A hero starts at level 1 with one skill point and 0 experience, and level 1 is also the
	 * floor that stripLevels keeps.
	 */
	private int heroLevel = 1;
	private int skillPoints = 1;

	/**
	 * The hero data is made with the unit and has no handle of its own (0).
	 */
	private boolean awaitingRevive;
	private boolean reviving;

	public CAbilityHero(final CUnitType unitType) {
		super(0, HERO, HERO);
		this.strength = new HeroStatValue(unitType.getStartingStrength(), unitType.getStrengthPerLevel());
		this.agility = new HeroStatValue(unitType.getStartingAgility(), unitType.getAgilityPerLevel());
		this.intelligence = new HeroStatValue(unitType.getStartingIntelligence(),
				unitType.getIntelligencePerLevel());
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// A hero bears one of its type's names, drawn when it comes into the game.
		final List<String> properNames = unit.getUnitType().getProperNames();
		// A name set beforehand, for instance through setProperName, is kept, and a type with no
		// names leaves it null. The draw uses the simulation's seeded random, so the same seed
		// draws the same name.
		if ((this.properName == null) && !properNames.isEmpty()) {
			this.properName = properNames.get(game.getSeededRandom().nextInt(properNames.size()));
		}
		// Run on add so that the maxima include the starting strength and intelligence from the
		// moment the hero is added.
		recalculateMaximums(game, unit);
	}

	/** The hero's own name, one of its type's proper names. */
	public String getProperName() {
		return this.properName;
	}

	public void setProperName(final String properName) {
		this.properName = properName;
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	/** A hero that dies waits to be revived. */
	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		this.awaitingRevive = true;
	}

	/** Whether the hero died and has not been revived since. */
	public boolean isAwaitingRevive() {
		return this.awaitingRevive;
	}

	public void setAwaitingRevive(final boolean awaitingRevive) {
		this.awaitingRevive = awaitingRevive;
	}

	/** Whether the hero stands in a building's queue to be revived. */
	public boolean isReviving() {
		return this.reviving;
	}

	public void setReviving(final boolean reviving) {
		this.reviving = reviving;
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
	 * reaches, up to the maximum hero level, gives a skill point and the per-level attributes, and
	 * runs the hero's level triggers and its player's.
	 */
	public void setXpQuiet(final CSimulation game, final CUnit unit, final int xp) {
		// The experience is stored even when it is below what the current level needs; the loop
		// only ever raises the level, never lowers it.
		this.xp = xp;
		final CGameplayConstants constants = game.getGameplayConstants();
		final int previousLevel = this.heroLevel;
		// Each pass grants one level and one point. If level 2 needs 200 and level 3 needs 500,
		// setting 600 at level 1 gives level 3 and two points. The maximum hero level stops the
		// loop however much experience is given.
		while ((this.heroLevel < constants.getMaxHeroLevel())
				&& (xp >= constants.getNeedHeroXp(this.heroLevel + 1))) {
			this.heroLevel++;
			this.skillPoints++;
		}
		if (this.heroLevel != previousLevel) {
			// Applied once over the whole jump, so the rounding in levelChanged counts all the
			// levels gained together.
			this.strength.levelChanged(previousLevel, this.heroLevel);
			this.agility.levelChanged(previousLevel, this.heroLevel);
			this.intelligence.levelChanged(previousLevel, this.heroLevel);
			recalculateMaximums(game, unit);
			// The level events fire once per level gained, after the attributes and maxima already
			// show the new level.
			for (int level = previousLevel; level < this.heroLevel; level++) {
				CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_HERO_LEVEL,
						JassGameEventsWar3.EVENT_PLAYER_HERO_LEVEL);
			}
		}
	}

	/**
	 * Takes levels from the hero, down to level 1 at most: its experience becomes what the level
	 * needs, and it loses the skill points and attributes of the levels taken. Whether it lost any.
	 */
	public boolean stripLevels(final CSimulation game, final CUnit unit, final int levels) {
		final int previousLevel = this.heroLevel;
		// Asking for more levels than the hero has stops at 1: stripping 10 from level 5 leaves
		// level 1 with 0 experience.
		this.heroLevel = Math.max(1, this.heroLevel - levels);
		if (this.heroLevel == previousLevel) {
			return false;
		}
		this.xp = this.heroLevel == 1 ? 0 : game.getGameplayConstants().getNeedHeroXp(this.heroLevel);
		// Points go down by the levels taken but not below 0: at level 5 with 2 unspent points,
		// stripping 4 leaves 0 points rather than -2.
		this.skillPoints = Math.max(0, this.skillPoints - (previousLevel - this.heroLevel));
		this.strength.levelChanged(previousLevel, this.heroLevel);
		this.agility.levelChanged(previousLevel, this.heroLevel);
		this.intelligence.levelChanged(previousLevel, this.heroLevel);
		recalculateMaximums(game, unit);
		return true;
	}

	/**
	 * Sets the hero's level, up to the maximum hero level: up by the experience that the level needs,
	 * down by taking levels. The effect flag shows the level-up art of a hero that went up.
	 */
	public void setHeroLevel(final CSimulation game, final CUnit unit, final int level, final boolean showEffect) {
		final int previousLevel = this.heroLevel;
		if (level > previousLevel) {
			// Raising goes through setXpQuiet with the experience the target level needs, so a
			// level past the maximum stops at the maximum, and the level events fire.
			setXpQuiet(game, unit, game.getGameplayConstants().getNeedHeroXp(level));
			// The art shows only if the level really rose and a render controller exists, so a
			// simulation without one never spawns it.
			if (showEffect && (this.heroLevel > previousLevel) && (game.getSimulationRenderController() != null)) {
				game.getSimulationRenderController().spawnGainLevelEffect(unit);
			}
		}
		else if (level < previousLevel) {
			stripLevels(game, unit, previousLevel - level);
		}
	}

	/**
	 * Sets an attribute's base as a script does: the living unit's life and its mana go up by as much
	 * as their maxima rise (and stay within them), rather than keeping their share.
	 */
	public void setStrengthBaseRaisingMaximums(final CSimulation game, final CUnit unit, final int strengthBase) {
		setBaseRaisingMaximums(game, unit, this.strength, strengthBase);
	}

	public void setAgilityBaseRaisingMaximums(final CSimulation game, final CUnit unit, final int agilityBase) {
		setBaseRaisingMaximums(game, unit, this.agility, agilityBase);
	}

	public void setIntelligenceBaseRaisingMaximums(final CSimulation game, final CUnit unit,
			final int intelligenceBase) {
		setBaseRaisingMaximums(game, unit, this.intelligence, intelligenceBase);
	}

	private void setBaseRaisingMaximums(final CSimulation game, final CUnit unit, final HeroStatValue stat,
			final int base) {
		final int maximumLife = unit.getMaximumLife();
		final int maximumMana = unit.getMaximumMana();
		final float life = unit.getLife();
		final float mana = unit.getMana();
		stat.base = base;
		recalculateMaximums(game, unit);
		if (!unit.isDead()) {
			// Only a rise is added. With maximum life 500 and life 300, a new maximum of 550 gives
			// 350, while a new maximum of 450 leaves 300; life of 480 with a maximum that drops to
			// 450 is cut to 450. Dead units keep their life, but their mana is adjusted all the
			// same.
			unit.setLife(game,
					Math.min(unit.getMaximumLife(), life + Math.max(0, unit.getMaximumLife() - maximumLife)));
		}
		unit.setMana(Math.min(unit.getMaximumMana(), mana + Math.max(0, unit.getMaximumMana() - maximumMana)));
	}

	public void setStrengthBase(final CSimulation game, final CUnit unit, final int strengthBase) {
		// Unlike the RaisingMaximums setters, current life and mana are left as they are; only the
		// maxima are recomputed.
		this.strength.base = strengthBase;
		recalculateMaximums(game, unit);
	}

	public void setAgilityBase(final CSimulation game, final CUnit unit, final int agilityBase) {
		this.agility.base = agilityBase;
		recalculateMaximums(game, unit);
	}

	public void setIntelligenceBase(final CSimulation game, final CUnit unit, final int intelligenceBase) {
		this.intelligence.base = intelligenceBase;
		recalculateMaximums(game, unit);
	}

	/**
	 * Spends a skill point on a skill of the unit type's hero skill list: the hero gets the skill's
	 * ability at level 1, or the ability it has learned goes up a level. Nothing happens without a
	 * point, for a skill that is not listed or whose type is unknown, past the skill's last level,
	 * or before the hero level that the next skill level needs. The hero's skill triggers and its
	 * player's run for a skill learned.
	 */
	public void selectHeroSkill(final CSimulation game, final CUnit unit, final War3ID skill) {
		// Every check runs before any change, so a refused request spends no point and fires no
		// event.
		if ((this.skillPoints <= 0) || !unit.getUnitType().getHeroAbilityList().contains(skill)) {
			return;
		}
		final CAbilityData abilityData = game.getAbilityData();
		final CAbilityType<?> abilityType = abilityData.getAbilityType(skill);
		if (abilityType == null) {
			return;
		}
		final CLevelingAbility learned = getLearnedSkill(skill);
		// The first learning is level 1, and each later one asks for the learned ability's level
		// plus one, which must not pass the number of levels in the type's level data.
		final int nextLevel = learned == null ? 1 : learned.getLevel() + 1;
		if ((nextLevel > abilityType.getLevelData().size())
				|| (this.heroLevel < getRequiredLevel(game, abilityData.getEditorData(skill.asStringValue()), nextLevel))) {
			return;
		}
		if (learned == null) {
			learn(game, unit, abilityType);
		}
		else {
			abilityType.setLevel(game, unit, learned, nextLevel);
		}
		// The point is spent only after the ability is added or raised; the trigger scope receives
		// the skill and the level just reached.
		this.skillPoints--;
		CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_HERO_SKILL,
				JassGameEventsWar3.EVENT_PLAYER_HERO_SKILL, (eventType, trigger, hero) -> CommonTriggerExecutionScope
						.heroSkillScope(eventType, trigger, hero, skill, nextLevel));
	}

	/**
	 * The hero level that a skill level needs: the skill's reqLevel for its first level, and
	 * levelSkip more for each level after (the game's HeroAbilityLevelSkip where the row has none).
	 */
	private static int getRequiredLevel(final CSimulation game, final GameObject skillData, final int level) {
		final int levelSkip = skillData.getFieldAsInteger("levelSkip", 0);
		// For example, reqLevel 1 and levelSkip 2 make skill level 3 need hero level 1 + 2 × 2 =
		// 5. A levelSkip of 0, or a missing field, falls back to the game's constant.
		return skillData.getFieldAsInteger("reqLevel", 0) + ((level - 1)
				* (levelSkip > 0 ? levelSkip : game.getGameplayConstants().getHeroAbilityLevelSkip()));
	}

	private CLevelingAbility getLearnedSkill(final War3ID skill) {
		for (final CAbility ability : this.learnedHeroAbilities) {
			// The first listed leveling ability whose alias equals the skill id wins; abilities
			// that aren't leveling ones are passed over.
			if ((ability instanceof CLevelingAbility) && ability.getAlias().equals(skill)) {
				return (CLevelingAbility) ability;
			}
		}
		return null;
	}

	/**
	 * Takes the ability from the hero, as a skill it learned too: it may learn it again, with points
	 * that it has or gains (those spent on it are not given back).
	 */
	public void deleteAbility(final CSimulation game, final CUnit unit, final CAbility ability) {
		this.learnedHeroAbilities.remove(ability);
		unit.remove(game, ability);
	}

	private CAbility learn(final CSimulation game, final CUnit unit, final CAbilityType<?> abilityType) {
		final CAbility ability = abilityType.createAbility(game.getHandleIdAllocator().createId());
		this.learnedHeroAbilities.add(ability);
		unit.add(game, ability);
		return ability;
	}

	/**
	 * Gives the hero each stored skill at its stored level: a skill that the hero has not learned
	 * is learned first, and a level past the skill's last gives its last. Skills whose type is
	 * unknown are left out. No skill point is spent.
	 */
	public void restoreLearnedSkills(final CSimulation game, final CUnit unit,
			final List<CStoredUnit.StoredSkill> skills) {
		for (final CStoredUnit.StoredSkill skill : skills) {
			final CAbilityType<?> abilityType = game.getAbilityData().getAbilityType(skill.abilityId);
			if (abilityType == null) {
				continue;
			}
			CLevelingAbility learned = getLearnedSkill(skill.abilityId);
			if (learned == null) {
				final CAbility ability = learn(game, unit, abilityType);
				// An ability that isn't a leveling one stays learned and on the unit, but no level
				// is set for it.
				if (!(ability instanceof CLevelingAbility)) {
					continue;
				}
				learned = (CLevelingAbility) ability;
			}
			// A stored level above the type's count is cut to the last level: a stored 4 for a
			// 3-level skill gives level 3.
			abilityType.setLevel(game, unit, learned, Math.min(skill.level, abilityType.getLevelData().size()));
		}
	}

	/**
	 * Strength adds life and intelligence adds mana to what the unit type gives.
	 */
	private void recalculateMaximums(final CSimulation game, final CUnit unit) {
		final CGameplayConstants constants = game.getGameplayConstants();
		// Only the bases count here, and the product is cut toward zero: type life 100, strength
		// 20 and a bonus of 25 per point give 600.
		unit.setMaximumLife(unit.getUnitType().getMaxLife()
				+ (int) (this.strength.getBase() * constants.getStrHitPointBonus()));
		unit.setMaximumMana(unit.getUnitType().getMaxMana()
				+ (int) (this.intelligence.getBase() * constants.getIntManaBonus()));
		// The attack bonus comes from whichever attribute is primary, times the strength attack
		// bonus constant, and is written to every unit-specific attack.
		final HeroStatValue primary = primaryAttribute(unit.getUnitType().getPrimaryAttribute());
		for (final CUnitAttack attack : unit.getUnitSpecificAttacks()) {
			attack.setPrimaryAttributePermanentDamageBonus((int) (primary.getBase() * constants.getStrAttackBonus()));
		}
	}

	private HeroStatValue primaryAttribute(final CPrimaryAttribute attribute) {
		switch (attribute) {
		case AGILITY:
			return this.agility;
		case INTELLIGENCE:
			return this.intelligence;
		default:
			return this.strength;
		}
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

		/**
		 * The base with the bonuses that last (none yet: nothing in the game gives a hero a lasting
		 * attribute bonus).
		 */
		public int getCurrentBase() {
			return this.base;
		}

		/** The attribute as it stands, with all bonuses (none yet: items' bonuses are not applied). */
		public int getCurrent() {
			return getCurrentBase();
		}

		/**
		 * The gain is the difference of two rounded totals, so the result does not depend on the
		 * path. Going from 2 to 3 at 2.5 a level adds (int) 5.0 - (int) 2.5 = 3, and going back
		 * down subtracts the same 3.
		 */
		private void levelChanged(final int previousLevel, final int level) {
			this.base += (int) (this.perLevel * (level - 1)) - (int) (this.perLevel * (previousLevel - 1));
		}
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
