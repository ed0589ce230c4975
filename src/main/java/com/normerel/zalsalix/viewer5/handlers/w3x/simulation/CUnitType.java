/*
 * Turns one unit table row into fixed values, all read in the constructor and then only handed
 * out; only the building pathing image, through its setter, and the upgrade class map, through the
 * map its getter returns, change later. Lists of ids skip entries that parse to NONE, and names of
 * kinds (defense type, race, movement type, target types, classifications) are matched ignoring
 * case, falling back to a default or being dropped when unknown. Weapons are built by number from
 * their type strings, and only those whose bit is set in weaponsOn enter the attack list. Lists
 * are returned as held, not copied, so a caller that changes one changes the type itself.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CUpgradeClass;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDefenseType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CRegenType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CPrimaryAttribute;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileBounce;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileLine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttackMissileSplash;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitRace;

/**
 * The data of one unit type, read from its row of the unit table.
 */
public class CUnitType {
	private final War3ID typeId;
	/**
	 * Set from the id's first letter in the constructor, not from a field of the row.
	 */
	private final boolean hero;
	private final int maxLife;
	private final int maxMana;
	/**
	 * Mana at creation, apart from the maximum.
	 */
	private final int manaInitial;
	private final int startingStrength;
	private final int startingAgility;
	private final int startingIntelligence;
	/**
	 * A float, so the table may give a fraction of a point per level.
	 */
	private final float strengthPerLevel;
	private final float agilityPerLevel;
	private final float intelligencePerLevel;
	/**
	 * From abilList in the row's order, without entries that parse to NONE.
	 */
	private final List<War3ID> abilityList;
	private final List<War3ID> heroAbilityList;
	private final CPrimaryAttribute primaryAttribute;
	/** What a shop of the type sells, and the seconds a sold one takes to come back. */
	private final List<War3ID> itemsSold;
	/** The names that a hero of the type may bear. */
	private final List<String> properNames;
	private final List<War3ID> unitsSold;
	private final int stockReplenishInterval;
	private final List<War3ID> structuresBuilt;
	private final List<War3ID> unitsTrained;
	private final List<War3ID> researchesAvailable;
	/** The upgrades that change units of the type. */
	private final List<War3ID> upgradesUsed;
	/** Whether the corpse of a unit of the type can be raised, and whether it decays. */
	private final boolean raisable;
	private final boolean decays;
	private final List<War3ID> upgradesTo;
	private final int speed;
	private final float collisionSize;
	private final float defense;
	private final CDefenseType defenseType;
	/** How far a unit of the type looks for enemies to attack on its own. */
	private final float defaultAcquisitionRange;
	/** How near an enemy may be for the type's weapons to strike it (a siege weapon's); 0: any. */
	private final float minimumAttackRange;
	/** The sound that a weapon makes on a unit of the type (Flesh, Metal...). */
	private final String armorType;
	private final boolean canFlee;
	private final CUnitRace race;
	private final float defaultFlyingHeight;
	private final PathingGrid.MovementType movementType;
	/**
	 * Only weapons whose bit is set in weaponsOn, the first before the second; a weapon that is
	 * off stays out of it but is kept in weapons.
	 */
	private final List<CUnitAttack> attacks = new ArrayList<>();
	/** The weapons turned on (bit 1 the first, bit 2 the second). */
	private final int weaponsOn;
	/** By number (1, 2): the type's weapons, on or off; null where it has none. */
	private final CUnitAttack[] weapons = new CUnitAttack[3];
	/**
	 * Empty when targType is missing or names no known target type.
	 */
	private final EnumSet<CTargetType> targetedAs;
	/**
	 * Matched by constant name, not by locale key.
	 */
	private final EnumSet<CUnitClassification> classifications;
	/**
	 * True for any nonzero isbldg.
	 */
	private final boolean building;
	private final int level;
	private final int goldCost;
	private final int lumberCost;
	private final int foodUsed;
	private final int foodMade;
	private final int buildTime;
	private final int goldRepairCost;
	private final int lumberRepairCost;
	private final float repairTime;
	private final boolean canBeBuiltOnThem;
	private final boolean canBuildOnMe;
	private final float sightRadiusDay;
	/** How high over the unit missiles hit it. */
	private final float impactZ;
	/**
	 * Equal to day sight when nsight is empty; an nsight of 0 gives 0.
	 */
	private final float sightRadiusNight;
	/** The name that scripts give the type, such as footman. */
	private final String legacyName;
	/** The name that the interface shows. */
	private final String name;
	/** The rank of the type in a selection: the subgroups of higher priority come first. */
	private final int priority;
	/** The gold and lumber that killing a unit of the type awards: a base plus dice of some sides. */
	private final int goldBountyAwardedBase;
	private final int goldBountyAwardedDice;
	private final int goldBountyAwardedSides;
	private final int lumberBountyAwardedBase;
	private final int lumberBountyAwardedDice;
	private final int lumberBountyAwardedSides;
	/** Life and mana that a unit of the type regains each second; when it regains its life. */
	private final float lifeRegen;
	private final float manaRegen;
	private final CRegenType regenType;
	/** How fast a unit of the type turns, and how its model turns between facings. */
	private final float turnRate;
	private final int orientationInterpolation;
	/** The seconds that a unit of the type takes to die, and the points of a cast it swings at. */
	private final float deathTime;
	private final float castPoint;
	private final float castBackswingPoint;
	/** Whether a unit of the type sees over obstacles, and a neutral building of it shows on the minimap. */
	private final boolean extendedLineOfSight;
	private final boolean neutralBuildingShowMinimapIcon;
	/** Of the upgrades that the type uses, the one of each class that raises a stat of its units. */
	private final Map<CUpgradeClass, War3ID> upgradeClassToType = new EnumMap<>(CUpgradeClass.class);
	/** What the player must have before making one: types and upgrades, each with a count or level. */
	private final List<CUnitTypeRequirement> requirements;
	/** Of a hero type: by tier, what the player must have before making a further hero. */
	private final List<List<CUnitTypeRequirement>> requirementTiers = new ArrayList<>();
	/**
	 * The image of the ground a building of the type covers; null, as the unit table holds only the
	 * path of that image, which the table alone cannot read: a building then covers its collision
	 * square.
	 */
	private ArgbImage buildingPathingPixelMap;

	/**
	 * Each field is read once from the row; only the weapon loop depends on an earlier read, that
	 * of weaponsOn.
	 */
	public CUnitType(final War3ID typeId, final GameObject row) {
		this.typeId = typeId;
		// Hero type ids start with a capital letter, as in Hpal; other units use small letters.
		this.hero = Character.isUpperCase(typeId.asStringValue().charAt(0));
		this.maxLife = row.getFieldAsInteger("HP", 0);
		this.maxMana = row.getFieldAsInteger("manaN", 0);
		this.manaInitial = row.getFieldAsInteger("mana0", 0);
		this.startingStrength = row.getFieldAsInteger("STR", 0);
		this.startingAgility = row.getFieldAsInteger("AGI", 0);
		this.startingIntelligence = row.getFieldAsInteger("INT", 0);
		this.strengthPerLevel = row.getFieldAsFloat("STRplus", 0);
		this.agilityPerLevel = row.getFieldAsFloat("AGIplus", 0);
		this.intelligencePerLevel = row.getFieldAsFloat("INTplus", 0);
		this.abilityList = ids(row, "abilList");
		this.heroAbilityList = ids(row, "heroAbilList");
		this.itemsSold = ids(row, "Sellitems");
		// Kept as the row's list of strings, not parsed as ids.
		this.properNames = row.getFieldAsList("Propernames");
		this.unitsSold = ids(row, "Sellunits");
		this.stockReplenishInterval = row.getFieldAsInteger("stockRegen", 0);
		final String primary = row.getFieldAsString("Primary", 0);
		// INT or AGI, ignoring case, choose intelligence or agility; anything else, even an empty
		// or missing value, gives strength: "agi" gives agility, "" gives strength.
		this.primaryAttribute = "INT".equalsIgnoreCase(primary) ? CPrimaryAttribute.INTELLIGENCE
				: "AGI".equalsIgnoreCase(primary) ? CPrimaryAttribute.AGILITY : CPrimaryAttribute.STRENGTH;
		this.structuresBuilt = ids(row, "Builds");
		this.unitsTrained = ids(row, "Trains");
		this.researchesAvailable = ids(row, "Researches");
		this.upgradesUsed = ids(row, "upgrades");
		this.raisable = row.getFieldAsBoolean("canRaise", 0);
		this.decays = row.getFieldAsBoolean("canDecay", 0);
		this.upgradesTo = ids(row, "Upgrade");
		this.speed = row.getFieldAsInteger("spd", 0);
		this.collisionSize = row.getFieldAsFloat("collision", 0);
		this.defense = row.getFieldAsFloat("def", 0);
		// A null or unknown name gives NORMAL.
		this.defenseType = defenseType(row.getFieldAsString("defType", 0));
		this.defaultAcquisitionRange = row.getFieldAsFloat("acquire", 0);
		this.minimumAttackRange = row.getFieldAsFloat("minRange", 0);
		this.armorType = row.getFieldAsString("armor", 0);
		this.canFlee = row.getFieldAsBoolean("canFlee", 0);
		// A null or unknown name gives OTHER.
		this.race = race(row.getFieldAsString("race", 0));
		this.defaultFlyingHeight = row.getFieldAsFloat("moveHeight", 0);
		// An empty value gives DISABLED, an unknown one FOOT.
		this.movementType = movementType(row.getFieldAsString("movetp", 0));
		this.targetedAs = targetTypes(row.getFieldAsString("targType", 0));
		this.classifications = classifications(row.getFieldAsString("type", 0));
		this.building = row.getFieldAsInteger("isbldg", 0) != 0;
		this.level = row.getFieldAsInteger("level", 0);
		this.goldCost = row.getFieldAsInteger("goldcost", 0);
		this.lumberCost = row.getFieldAsInteger("lumbercost", 0);
		this.foodUsed = row.getFieldAsInteger("fused", 0);
		this.foodMade = row.getFieldAsInteger("fmade", 0);
		this.buildTime = row.getFieldAsInteger("bldtm", 0);
		this.goldRepairCost = row.getFieldAsInteger("goldRep", 0);
		this.lumberRepairCost = row.getFieldAsInteger("lumberRep", 0);
		this.repairTime = row.getFieldAsFloat("reptm", 0);
		// Nonzero means true, here and in the next field.
		this.canBeBuiltOnThem = row.getFieldAsInteger("isBuildOn", 0) != 0;
		this.canBuildOnMe = row.getFieldAsInteger("canBuildOn", 0) != 0;
		this.sightRadiusDay = row.getFieldAsFloat("sight", 0);
		this.impactZ = row.getFieldAsFloat("impactZ", 0);
		this.sightRadiusNight = row.getField("nsight").isEmpty() ? this.sightRadiusDay
				: row.getFieldAsFloat("nsight", 0);
		this.legacyName = row.getLegacyName();
		this.name = row.getName();
		this.priority = row.getFieldAsInteger("prio", 0);
		this.goldBountyAwardedBase = row.getFieldAsInteger("bountyplus", 0);
		this.goldBountyAwardedDice = row.getFieldAsInteger("bountydice", 0);
		this.goldBountyAwardedSides = row.getFieldAsInteger("bountysides", 0);
		this.lumberBountyAwardedBase = row.getFieldAsInteger("lumberbountyplus", 0);
		this.lumberBountyAwardedDice = row.getFieldAsInteger("lumberbountydice", 0);
		this.lumberBountyAwardedSides = row.getFieldAsInteger("lumberbountysides", 0);
		this.lifeRegen = row.getFieldAsFloat("regenHP", 0);
		this.manaRegen = row.getFieldAsFloat("regenMana", 0);
		this.regenType = CRegenType.parseRegenType(row.getField("regenType"));
		this.turnRate = row.getFieldAsFloat("turnRate", 0);
		this.orientationInterpolation = row.getFieldAsInteger("orientInterp", 0);
		this.deathTime = row.getFieldAsFloat("death", 0);
		this.castPoint = row.getFieldAsFloat("castpt", 0);
		this.castBackswingPoint = row.getFieldAsFloat("castbsw", 0);
		this.extendedLineOfSight = row.getFieldAsBoolean("fatLOS", 0);
		this.neutralBuildingShowMinimapIcon = row.getFieldAsBoolean("nbmmIcon", 0);
		// Requires is paired by position with Requiresamount: two ids with the amounts "2" give
		// the first at 2 and the second at 1.
		this.requirements = requirements(row, "Requires", row.getFieldAsList("Requiresamount"));
		// Tiers read Requires1 to Requires9 with no amounts, so every tier requirement counts 1.
		for (int tier = 1; tier <= 9; tier++) {
			this.requirementTiers.add(requirements(row, "Requires" + tier, List.of()));
		}
		// Bit 1 turns on the first weapon, bit 2 the second; a weapon that is off but has a type waits
		// for something to turn it on (a war club).
		this.weaponsOn = row.getFieldAsInteger("weapsOn", 0);
		// The weapon number doubles as its bit, as 1 and 2 are the bit values 1 and 2: weapsOn 3
		// turns both on, 2 only the second, 0 none.
		for (int index = 1; index <= 2; index++) {
			// A weapon is built when it is on or has a type; one that is on with an empty type
			// falls to the default case and is instant.
			if (((this.weaponsOn & index) != 0) || !row.getFieldAsString("weapTp" + index, 0).isEmpty()) {
				// Weapons of the types normal and instant strike at once; the others shoot a missile,
				// which splashes (artillery too), bounces or spills on in a line (artillery line too).
				final String weaponType = row.getFieldAsString("weapTp" + index, 0).toLowerCase(Locale.US);
				switch (weaponType) {
				case "msplash":
				case "artillery":
					this.weapons[index] = new CUnitAttackMissileSplash(row, index);
					break;
				case "mbounce":
					this.weapons[index] = new CUnitAttackMissileBounce(row, index);
					break;
				case "mline":
				case "aline":
					this.weapons[index] = new CUnitAttackMissileLine(row, index);
					break;
				case "missile":
					this.weapons[index] = new CUnitAttackMissile(row, index);
					break;
				default:
					this.weapons[index] = new CUnitAttackInstant(row, index);
				}
				// Off weapons are kept in weapons, where getWeapon finds them, but are not added
				// to attacks.
				if ((this.weaponsOn & index) != 0) {
					this.attacks.add(this.weapons[index]);
				}
			}
		}
	}

	/** The target types named in a comma separated list, such as "ground,structure". */
	private static EnumSet<CTargetType> targetTypes(final String value) {
		// Splits on commas, trims and upper-cases each part, and keeps only parts equal to a
		// constant's name; a null value gives an empty set, and a repeated name is kept once.
		final EnumSet<CTargetType> types = EnumSet.noneOf(CTargetType.class);
		if (value != null) {
			for (final String name : value.split(",")) {
				final String trimmed = name.trim().toUpperCase(Locale.US);
				for (final CTargetType type : CTargetType.values()) {
					if (type.name().equals(trimmed)) {
						types.add(type);
					}
				}
			}
		}
		return types;
	}

	/** The classifications named in a comma separated list, such as "mechanical,townhall". */
	private static EnumSet<CUnitClassification> classifications(final String value) {
		// Same scheme as targetTypes, comparing the constant's name: "townhall" matches TOWNHALL
		// rather than its locale key TownHall, and "walkable" matches WALKABLE though it has no
		// key.
		final EnumSet<CUnitClassification> classifications = EnumSet.noneOf(CUnitClassification.class);
		if (value != null) {
			for (final String name : value.split(",")) {
				final String trimmed = name.trim().toUpperCase(Locale.US);
				for (final CUnitClassification classification : CUnitClassification.values()) {
					if (classification.name().equals(trimmed)) {
						classifications.add(classification);
					}
				}
			}
		}
		return classifications;
	}

	private static PathingGrid.MovementType movementType(final String value) {
		// Null or empty gives DISABLED; the switch below ignores case.
		if ((value == null) || value.isEmpty()) {
			return PathingGrid.MovementType.DISABLED;
		}
		switch (value.toLowerCase(Locale.US)) {
		case "horse":
			return PathingGrid.MovementType.HORSE;
		case "fly":
			return PathingGrid.MovementType.FLY;
		case "hover":
			return PathingGrid.MovementType.HOVER;
		case "amph":
			return PathingGrid.MovementType.AMPHIBIOUS;
		// Any other value, foot among them, gives FOOT.
		default:
			return PathingGrid.MovementType.FOOT;
		}
	}

	/**
	 * The types named in the field, each needed once, or as many times as the amount at its place
	 * in the amounts says (the level of an upgrade).
	 */
	private static List<CUnitTypeRequirement> requirements(final GameObject row, final String field,
			final List<String> amounts) {
		final List<CUnitTypeRequirement> requirements = new ArrayList<>();
		final List<War3ID> ids = ids(row, field);
		for (int i = 0; i < ids.size(); i++) {
			int amount = 1;
			if (i < amounts.size()) {
				try {
					// Below 1 becomes 1 and a value that is not a number becomes 1: "3" gives 3,
					// "0" gives 1, "x" gives 1. Amounts past the ids are ignored, and ids past the
					// amounts count 1.
					amount = Math.max(1, Integer.parseInt(amounts.get(i).trim()));
				}
				catch (final NumberFormatException e) {
					amount = 1;
				}
			}
			requirements.add(new CUnitTypeRequirement(ids.get(i), amount));
		}
		return requirements;
	}

	private static List<War3ID> ids(final GameObject row, final String field) {
		final List<War3ID> ids = new ArrayList<>();
		for (final String value : row.getFieldAsList(field)) {
			// A value that parses to NONE is skipped, so NONE never appears in the list.
			final War3ID id = War3ID.fromFieldValue(value);
			if (!War3ID.NONE.equals(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	/** What the unit counts as when others pick targets: ground, air, structure... */
	public EnumSet<CTargetType> getTargetedAs() {
		return this.targetedAs;
	}

	public EnumSet<CUnitClassification> getClassifications() {
		return this.classifications;
	}

	public boolean isBuilding() {
		return this.building;
	}

	public float getMinimumAttackRange() {
		return this.minimumAttackRange;
	}

	public String getArmorType() {
		return this.armorType;
	}

	/** Whether a unit of the type runs from an attacker that it cannot fight. */
	public boolean isCanFlee() {
		return this.canFlee;
	}

	/** The race of the type's row; OTHER for one that the table does not name. */
	public CUnitRace getRace() {
		return this.race;
	}

	private static CUnitRace race(final String name) {
		// Compares ignoring case; equalsIgnoreCase with null is false, so a null name gives OTHER.
		for (final CUnitRace race : CUnitRace.values()) {
			if (race.name().equalsIgnoreCase(name)) {
				return race;
			}
		}
		return CUnitRace.OTHER;
	}

	public int getLevel() {
		return this.level;
	}

	public int getGoldCost() {
		return this.goldCost;
	}

	public int getLumberCost() {
		return this.lumberCost;
	}

	public int getFoodUsed() {
		return this.foodUsed;
	}

	/** The food that a unit of the type makes for its player (a farm's). */
	public int getFoodMade() {
		return this.foodMade;
	}

	/** Seconds that building or training one takes. */
	public int getBuildTime() {
		return this.buildTime;
	}

	/** What the player must have before making a unit of the type. */
	public List<CUnitTypeRequirement> getRequirements() {
		return this.requirements;
	}

	/**
	 * Of a hero type: what the player who has the number of heroes must have before making one
	 * more; nothing more for the first hero.
	 */
	public List<CUnitTypeRequirement> getRequirementsTier(final int tier) {
		// Tier 0, negatives and tiers past nine give an empty list instead of failing; tier 1
		// reads Requires1.
		if ((tier < 1) || (tier > this.requirementTiers.size())) {
			return List.of();
		}
		return this.requirementTiers.get(tier - 1);
	}

	/** The image of the ground a building of the type covers, one pixel for each pathing cell; or null. */
	public ArgbImage getBuildingPathingPixelMap() {
		return this.buildingPathingPixelMap;
	}

	/**
	 * Sets the pathing image, which stays null until this is called.
	 */
	public void setBuildingPathingPixelMap(final ArgbImage buildingPathingPixelMap) {
		this.buildingPathingPixelMap = buildingPathingPixelMap;
	}

	/** What repairing the unit from no life to full costs, in gold. */
	public int getGoldRepairCost() {
		return this.goldRepairCost;
	}

	public int getLumberRepairCost() {
		return this.lumberRepairCost;
	}

	/** How long repairing the unit from no life to full takes, in seconds. */
	public float getRepairTime() {
		return this.repairTime;
	}

	/** Whether the structure is built on top of another one (a mine over a gold mine). */
	public boolean isCanBeBuiltOnThem() {
		return this.canBeBuiltOnThem;
	}

	/** Whether structures of that kind may be built on top of this one. */
	public boolean isCanBuildOnMe() {
		return this.canBuildOnMe;
	}

	/** How far the unit sees by day. */
	public float getSightRadiusDay() {
		return this.sightRadiusDay;
	}

	/**
	 * Day sight when the row's nsight is empty.
	 */
	public float getSightRadiusNight() {
		return this.sightRadiusNight;
	}

	public String getLegacyName() {
		return this.legacyName;
	}

	/**
	 * Fixed in the constructor by the id's first letter: an id that starts with a capital is a
	 * hero whatever the row holds.
	 */
	public boolean isHero() {
		return this.hero;
	}

	public int getMaxLife() {
		return this.maxLife;
	}

	public int getMaxMana() {
		return this.maxMana;
	}

	public int getManaInitial() {
		return this.manaInitial;
	}

	public int getStartingStrength() {
		return this.startingStrength;
	}

	public int getStartingAgility() {
		return this.startingAgility;
	}

	public int getStartingIntelligence() {
		return this.startingIntelligence;
	}

	public float getStrengthPerLevel() {
		return this.strengthPerLevel;
	}

	public float getAgilityPerLevel() {
		return this.agilityPerLevel;
	}

	public float getIntelligencePerLevel() {
		return this.intelligencePerLevel;
	}

	public int getSpeed() {
		return this.speed;
	}

	public float getCollisionSize() {
		return this.collisionSize;
	}

	public float getDefense() {
		return this.defense;
	}

	public CDefenseType getDefenseType() {
		return this.defenseType;
	}

	/** The defense type named in the unit data (small, medium, ..., fort, ...); normal if none. */
	private static CDefenseType defenseType(final String name) {
		// Scans CDefenseType.VALUES the same way; a null name matches nothing.
		for (final CDefenseType type : CDefenseType.VALUES) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return CDefenseType.NORMAL;
	}

	public float getDefaultAcquisitionRange() {
		return this.defaultAcquisitionRange;
	}

	/** The height above the ground that units of the type move at. */
	public float getDefaultFlyingHeight() {
		return this.defaultFlyingHeight;
	}

	public PathingGrid.MovementType getMovementType() {
		return this.movementType;
	}

	/** The weapons that the type has turned on. */
	public int getWeaponsOn() {
		// The raw bits: 1 the first weapon, 2 the second, 3 both.
		return this.weaponsOn;
	}

	/** The weapon of the number (1 or 2), on or off; null when the type has none. */
	public CUnitAttack getWeapon(final int index) {
		// Numbers below 1 or from 3 up give null, as does a number whose weapon the row did not
		// build.
		return ((index < 1) || (index >= this.weapons.length)) ? null : this.weapons[index];
	}

	public List<CUnitAttack> getAttacks() {
		// The live list, not a copy: changing it changes the type's attacks.
		return this.attacks;
	}

	public List<War3ID> getAbilityList() {
		return this.abilityList;
	}

	/**
	 * The skills that a hero of the type can learn.
	 */
	/** The structures that a worker of the type builds. */
	public List<War3ID> getStructuresBuilt() {
		return this.structuresBuilt;
	}

	/** The units that a building of the type trains. */
	public List<War3ID> getUnitsTrained() {
		return this.unitsTrained;
	}

	/** The researches that a building of the type offers. */
	public List<War3ID> getResearchesAvailable() {
		return this.researchesAvailable;
	}

	public boolean isRaisable() {
		return this.raisable;
	}

	public boolean isDecays() {
		return this.decays;
	}

	/** The upgrades that change units of the type. */
	public List<War3ID> getUpgradesUsed() {
		return this.upgradesUsed;
	}

	/** The types that a building of the type can turn into. */
	public List<War3ID> getUpgradesTo() {
		return this.upgradesTo;
	}

	public List<War3ID> getHeroAbilityList() {
		return this.heroAbilityList;
	}

	public List<String> getProperNames() {
		return this.properNames;
	}

	public List<War3ID> getItemsSold() {
		return this.itemsSold;
	}

	public List<War3ID> getUnitsSold() {
		return this.unitsSold;
	}

	public int getStockReplenishInterval() {
		return this.stockReplenishInterval;
	}

	/** The attribute that raises a hero's attack damage ("Primary": STR, INT or AGI). */
	public CPrimaryAttribute getPrimaryAttribute() {
		return this.primaryAttribute;
	}

	public String getName() {
		return this.name;
	}

	public int getPriority() {
		return this.priority;
	}

	/**
	 * Read with the dice and sides by the death code, which rolls the base plus that many dice of
	 * that many sides.
	 */
	public int getGoldBountyAwardedBase() {
		return this.goldBountyAwardedBase;
	}

	public int getGoldBountyAwardedDice() {
		return this.goldBountyAwardedDice;
	}

	public int getGoldBountyAwardedSides() {
		return this.goldBountyAwardedSides;
	}

	public int getLumberBountyAwardedBase() {
		return this.lumberBountyAwardedBase;
	}

	public int getLumberBountyAwardedDice() {
		return this.lumberBountyAwardedDice;
	}

	public int getLumberBountyAwardedSides() {
		return this.lumberBountyAwardedSides;
	}

	public float getLifeRegen() {
		return this.lifeRegen;
	}

	public float getManaRegen() {
		return this.manaRegen;
	}

	public CRegenType getRegenType() {
		return this.regenType;
	}

	public float getTurnRate() {
		return this.turnRate;
	}

	public int getOrientationInterpolation() {
		return this.orientationInterpolation;
	}

	public float getDeathTime() {
		return this.deathTime;
	}

	public float getCastPoint() {
		return this.castPoint;
	}

	public float getCastBackswingPoint() {
		return this.castBackswingPoint;
	}

	public boolean isExtendedLineOfSight() {
		return this.extendedLineOfSight;
	}

	public boolean isNeutralBuildingShowMinimapIcon() {
		return this.neutralBuildingShowMinimapIcon;
	}

	/** Of the upgrades that the type uses, the one of each class; CUnitData fills it from the upgrade data. */
	public Map<CUpgradeClass, War3ID> getUpgradeClassToType() {
		// The held map, so what is put into it through here stays with the type.
		return this.upgradeClassToType;
	}

	public float getImpactZ() {
		return this.impactZ;
	}
}
