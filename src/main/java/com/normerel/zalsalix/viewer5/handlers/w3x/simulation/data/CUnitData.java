/*
 * Caches unit types read from the unit table. On first lookup a type also gets a building's
 * pathing image and its upgrade-class map, but only if the asset loader and upgrade data were set
 * beforehand; types cached earlier keep lacking them. The class also makes units, adding hero,
 * move, attack, listed, upgrade and rally abilities in a fixed order. It applies or removes a
 * player's upgrade effects, walks chains of upgraded-from types, and picks random creeps or
 * buildings from sorted ids.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Predicate;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.MdxAssetLoader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityGenericDoNothing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityReviveHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.upgrade.CAbilityUpgrade;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.upgrade.CUpgradeEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

/**
 * The unit types of a game, read from the unit table when first asked for, and the making of new
 * units with the abilities that their types give.
 */
public class CUnitData {
	/**
	 * Ability code that create treats as the inventory: an ability row whose code field equals it
	 * becomes a CAbilityInventory instead of being made through the simulation's ability data.
	 */
	private static final War3ID INVENTORY = War3ID.fromString("AInv");
	/** The alarm of the town halls, which warns a player when they are attacked; scripts may not add it. */
	public static final War3ID ALARM_ABILITY_ID = War3ID.fromString("Aalr");

	private final ObjectData unitData;
	private final ObjectData abilityData;
	/**
	 * Filled only by getUnitType; each cached type keeps whatever loader and upgrade data were set
	 * when it was first built.
	 */
	private final Map<War3ID, CUnitType> unitTypes = new HashMap<>();
	/** Loads the pathing images of building types; null in a game without a map's data. */
	private MdxAssetLoader assetLoader;
	/** The upgrades, whose classes the types take; null before the game sets them. */
	private CUpgradeData upgradeData;

	public CUnitData(final ObjectData unitData, final ObjectData abilityData) {
		this.unitData = unitData;
		this.abilityData = abilityData;
	}

	/**
	 * The unit takes on the effects of the player's researched levels of the upgrades that its type
	 * uses, as the upgrade data gives them.
	 */
	public void applyPlayerUpgradesToUnit(final CSimulation simulation, final int playerIndex,
			final CUnitType unitType, final CUnit unit) {
		changePlayerUpgrades(simulation, playerIndex, unitType, unit, true);
	}

	/** The unit lets go of the effects of the player's upgrades, as it leaves the player. */
	public void unapplyPlayerUpgradesToUnit(final CSimulation simulation, final int playerIndex,
			final CUnitType unitType, final CUnit unit) {
		changePlayerUpgrades(simulation, playerIndex, unitType, unit, false);
	}

	/**
	 * Shared by apply and unapply, so both walk the same upgrades and effects in the same order.
	 * Each effect gets the level that the player's getTechtreeUnlocked returns for its upgrade.
	 * Upgrade ids that the simulation's upgrade data lacks are skipped; this uses the simulation's
	 * upgrade data, not this class's field.
	 */
	private static void changePlayerUpgrades(final CSimulation simulation, final int playerIndex,
			final CUnitType unitType, final CUnit unit, final boolean apply) {
		final CPlayer player = simulation.getPlayer(playerIndex);
		for (final War3ID upgradeId : unitType.getUpgradesUsed()) {
			final CUpgradeType upgradeType = simulation.getUpgradeData().getType(upgradeId);
			if (upgradeType != null) {
				final int level = player.getTechtreeUnlocked(upgradeId);
				for (final CUpgradeEffect effect : upgradeType.getEffects()) {
					if (apply) {
						effect.apply(simulation, unit, level);
					}
					else {
						effect.unapply(simulation, unit, level);
					}
				}
			}
		}
	}

	/** The upgrade data, whose upgrades' classes the types know their upgrades by. */
	public void setUpgradeData(final CUpgradeData upgradeData) {
		// Only types looked up after this call get their upgrade-class map filled, so it has to be
		// set before the first lookups.
		this.upgradeData = upgradeData;
	}

	/** What reads the building types' pathing images (their pathTex), from now on. */
	public void setAssetLoader(final MdxAssetLoader assetLoader) {
		// Only building types first looked up after this call get a pathing image; types already
		// cached keep none.
		this.assetLoader = assetLoader;
	}

	/** The type of a unit id, as {@link #getUnitType} gives it; null when the table has no row for it. */
	public CUnitType getUnitTypeLightweight(final War3ID typeId) {
		return getUnitType(typeId);
	}

	/**
	 * The type of a unit id, or null when the table has no row for it. A building type has the
	 * pathing image of its pathTex, read by the asset loader.
	 */
	public CUnitType getUnitType(final War3ID typeId) {
		CUnitType unitType = this.unitTypes.get(typeId);
		if (unitType == null) {
			final GameObject row = this.unitData.get(typeId.asStringValue());
			if (row == null) {
				return null;
			}
			unitType = new CUnitType(typeId, row);
			// Pathing is read only for buildings and only when a loader is set; the texture path
			// is the row's first pathTex value.
			if ((this.assetLoader != null) && unitType.isBuilding()) {
				unitType.setBuildingPathingPixelMap(
						this.assetLoader.loadPathingTexture(row.getFieldAsString("pathTex", 0)));
			}
			if (this.upgradeData != null) {
				// Maps each upgrade's class to the first used upgrade id that has it. Because of
				// putIfAbsent, two used upgrades of the same class leave the class mapped to the
				// one listed first. Upgrades unknown to the data, or without a class, are skipped.
				for (final War3ID upgradeId : unitType.getUpgradesUsed()) {
					final CUpgradeType upgrade = this.upgradeData.getType(upgradeId);
					if ((upgrade != null) && (upgrade.getUpgradeClass() != null)) {
						unitType.getUpgradeClassToType().putIfAbsent(upgrade.getUpgradeClass(), upgradeId);
					}
				}
			}
			// Cached only after both enrichments, so later lookups return the type exactly as the
			// setters allowed it to be built.
			this.unitTypes.put(typeId, unitType);
		}
		return unitType;
	}

	/**
	 * The types that turn into the type by upgrades, directly or through others (a keep's town
	 * hall), nearest first.
	 */
	public List<War3ID> getUpgradedFromTypeIds(final War3ID typeId) {
		// Walks backwards one link per pass. Each pass scans all types for the first one whose
		// upgradesTo holds the current id, records it and continues from it; the walk ends when a
		// pass finds none. For example, with A upgrading to B and B to C, asking for C gives [B,
		// A]. Skipping ids already found, and typeId itself, makes a cycle end instead of looping.
		// Each pass builds the full type list, which caches every type in the table.
		final List<War3ID> upgradedFrom = new ArrayList<>();
		War3ID current = typeId;
		while (current != null) {
			War3ID previous = null;
			for (final CUnitType unitType : getAllUnitTypesLightweight()) {
				if (unitType.getUpgradesTo().contains(current) && !upgradedFrom.contains(unitType.getTypeId())
						&& !unitType.getTypeId().equals(typeId)) {
					previous = unitType.getTypeId();
					upgradedFrom.add(previous);
					break;
				}
			}
			current = previous;
		}
		return upgradedFrom;
	}

	/**
	 * A random creep type (of the race "creeps", no building) of the level, -1 for any; null when
	 * there is none. The types are taken in the order of their ids, so that every player's game
	 * picks the same.
	 */
	public War3ID chooseRandomCreep(final int level, final Random random) {
		// Tests raw rows, not cached types, so picking builds no types. The race compares without
		// regard to case, and any negative level matches every level.
		return chooseRandom(random, (row) -> "creeps".equalsIgnoreCase(row.getFieldAsString("race", 0))
				&& !row.getFieldAsBoolean("isbldg", 0) && ((level < 0) || (row.getFieldAsInteger("level", 0) == level)));
	}

	/** A random building type that is valid as a random neutral building ("nbrandom"); null for none. */
	public War3ID chooseRandomNPBuilding(final Random random) {
		return chooseRandom(random,
				(row) -> row.getFieldAsBoolean("isbldg", 0) && row.getFieldAsBoolean("nbrandom", 0));
	}

	private War3ID chooseRandom(final Random random, final Predicate<GameObject> filter) {
		final List<War3ID> candidates = new ArrayList<>();
		// Sorted ids give a fixed candidate order, so the same Random state picks the same id in
		// every game; an empty list returns null without drawing from the Random.
		for (final String id : new TreeSet<>(this.unitData.keySet())) {
			final GameObject row = this.unitData.get(id);
			if ((row != null) && filter.test(row)) {
				candidates.add(War3ID.fromString(id));
			}
		}
		return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
	}

	/**
	 * The unit type that the scripts name by its legacy name (the row's "name", such as
	 * "footman"), whatever its case; null when no row has it.
	 */
	public CUnitType getUnitTypeByJassLegacyName(final String jassLegacyName) {
		// Scans ids in sorted order and returns the first match, so when two rows share a legacy
		// name, the one with the smaller id wins.
		for (final String id : new TreeSet<>(this.unitData.keySet())) {
			final GameObject row = this.unitData.get(id);
			if ((row != null) && jassLegacyName.equalsIgnoreCase(row.getLegacyName())) {
				return getUnitType(War3ID.fromString(id));
			}
		}
		return null;
	}

	/** The type of each row of the unit table, in the table's order. */
	public List<CUnitType> getAllUnitTypesLightweight() {
		final List<CUnitType> allUnitTypes = new ArrayList<>();
		// Uses the table's own key order, unsorted, and builds and caches every type along the
		// way, which also loads building pathing images when a loader is set.
		for (final String id : this.unitData.keySet()) {
			final CUnitType unitType = getUnitType(War3ID.fromString(id));
			if (unitType != null) {
				allUnitTypes.add(unitType);
			}
		}
		return allUnitTypes;
	}

	/**
	 * A new unit of the type for the player, or null when the type is unknown. A unit that can
	 * move gets the move ability, one with weapons the attack ability; a hero type gets its hero
	 * data; the first ability of the unit's list whose code is AInv gives the inventory,
	 * with as many slots as its DataA1 field says and the techs it requires, and the other abilities of the list are made
	 * from the ability data, or held as do-nothing abilities where no definition is registered for their code. A building
	 * that trains or revives gets a rally point, one that turns into other types the upgrade ability.
	 */
	public CUnit create(final CSimulation simulation, final int playerIndex, final War3ID typeId, final float x,
			final float y, final float facing) {
		final CUnitType unitType = getUnitType(typeId);
		if (unitType == null) {
			return null;
		}
		// Abilities are added in this order: hero, move, attack, the type's list, upgrade, then
		// rally. The rally check at the end depends on queue and revive abilities from the list
		// having been added already.
		final CUnit unit = new CUnit(typeId, x, y, facing, playerIndex, unitType);
		if (unitType.isHero()) {
			unit.add(simulation, new CAbilityHero(unitType));
		}
		// Move and attack come from the behaviors the unit has right after construction, not from
		// the type's ability list.
		if (unit.getMoveBehavior() != null) {
			unit.add(simulation, new CAbilityMove(simulation.getHandleIdAllocator().createId()));
		}
		if (unit.getAttackBehavior() != null) {
			unit.add(simulation, new CAbilityAttack(simulation.getHandleIdAllocator().createId()));
		}
		for (final War3ID abilityId : unitType.getAbilityList()) {
			final GameObject ability = this.abilityData.get(abilityId.asStringValue());
			// An ability id with no row in the ability data is never treated as inventory and goes
			// to the else branch.
			if ((ability != null) && INVENTORY.equals(War3ID.fromFieldValue(ability.getFieldAsString("code", 0)))) {
				// An inventory entry met while the unit already has inventory data is skipped, and
				// no handle id is allocated for it.
				if (unit.getInventoryData() == null) {
					final List<War3ID> requirements = new ArrayList<>();
					// Blank requirement entries are dropped, and the rest are trimmed before being
					// turned into ids.
					for (final String requirement : ability.getFieldAsList("Requires")) {
						if (!requirement.isBlank()) {
							requirements.add(War3ID.fromString(requirement.trim()));
						}
					}
					// The slot count is the first value of DataA1.
					unit.add(simulation, new CAbilityInventory(simulation.getHandleIdAllocator().createId(),
							ability.getFieldAsInteger("DataA1", 0), requirements));
				}
			}
			else {
				// The handle id is taken before creating the ability so the do-nothing fallback
				// can reuse it. When the ability row itself is missing, the fallback's code is the
				// ability id.
				final int handleId = simulation.getHandleIdAllocator().createId();
				final CAbility made = simulation.getAbilityData().createAbility(abilityId, handleId);
				// An ability whose code has no definition is held all the same, doing nothing, at its code.
				unit.add(simulation, (made != null) ? made
						: new CAbilityGenericDoNothing(handleId, (ability == null) ? abilityId
								: War3ID.fromFieldValue(ability.getFieldAsString("code", 0)), abilityId));
			}
		}
		// A type that upgrades into other types gets one upgrade ability holding its whole
		// upgradesTo list.
		if (!unitType.getUpgradesTo().isEmpty()) {
			unit.add(simulation, new CAbilityUpgrade(simulation.getHandleIdAllocator().createId(),
					unitType.getUpgradesTo()));
		}
		// A building that makes units or revives heroes has a rally point for them.
		if (((unit.getFirstAbilityOfType(CAbilityQueue.class) != null)
				|| (unit.getFirstAbilityOfType(CAbilityReviveHero.class) != null))
				&& (unit.getFirstAbilityOfType(CAbilityRally.class) == null)) {
			// Added only when no rally came from the ability list, so this method never gives a
			// unit a second rally.
			unit.add(simulation, new CAbilityRally(simulation.getHandleIdAllocator().createId()));
		}
		return unit;
	}

	/** Where the type's missiles start, sideways of the unit; 0 for a type the table lacks. */
	public float getProjectileLaunchX(final War3ID typeId) {
		return launch(typeId, "launchX");
	}

	/** Where the type's missiles start, ahead of the unit. */
	public float getProjectileLaunchY(final War3ID typeId) {
		return launch(typeId, "launchY");
	}

	/** How high over the unit the type's missiles start. */
	public float getProjectileLaunchZ(final War3ID typeId) {
		return launch(typeId, "launchZ");
	}

	/**
	 * Reads the raw row on every call rather than the cached type; an id the table lacks gives 0
	 * for every launch offset.
	 */
	private float launch(final War3ID typeId, final String field) {
		final GameObject row = this.unitData.get(typeId.asStringValue());
		return row == null ? 0 : row.getFieldAsFloat(field, 0);
	}
}
