/*
 * Caches item types built from the item table and picks random item ids from it. The shorter
 * chooseRandomItem overloads pass fixed defaults into the seven-argument form. That form walks
 * every table id in sorted order through getItemType, so one pick also fills the cache for the
 * whole table. create wraps a looked-up type into a new item at a position and returns null for an
 * unknown id.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTypeJass;

/**
 * The item types of a game, read from the item table when first asked for.
 */
public class CItemData {
	private final ObjectData itemData;
	private final Map<War3ID, CItemType> itemTypes = new HashMap<>();

	public CItemData(final ObjectData itemData) {
		this.itemData = itemData;
	}

	/**
	 * The type of an item id, or null when the table has no row for it.
	 */
	public CItemType getItemType(final War3ID typeId) {
		// A row that is found is wrapped once and kept; an id without a row returns null each time
		// and is not cached.
		CItemType itemType = this.itemTypes.get(typeId);
		if (itemType == null) {
			final GameObject row = this.itemData.get(typeId.asStringValue());
			if (row == null) {
				return null;
			}
			itemType = new CItemType(row);
			this.itemTypes.put(typeId, itemType);
		}
		return itemType;
	}

	/**
	 * A random item type of the level (-1 for any) among those that the random picks may choose;
	 * null when there is none.
	 */
	public War3ID chooseRandomItem(final int level, final Random random) {
		return chooseRandomItem(CItemTypeJass.ANY, level, random);
	}

	/** The same, among the item types of the class (ANY for all). */
	public War3ID chooseRandomItem(final CItemTypeJass itemClass, final int level, final Random random) {
		// Sets equipment type and tag to ANY, takes types marked as random choices, and leaves the
		// other types out.
		return chooseRandomItem(itemClass, level, CEquipmentType.ANY, CItemTag.ANY, true, false, random);
	}

	/**
	 * A random item type of the class, level, equipment type and tag (ANY, or -1 for the level,
	 * matches all), among those the random picks may choose when asked for, and the others when
	 * asked for; null when there is none. The types are taken in the order of their ids, so that
	 * every player's game picks the same.
	 */
	public War3ID chooseRandomItem(final CItemTypeJass itemClass, final int level, final CEquipmentType equipmentType,
			final CItemTag itemTag, final boolean includeRandomChoices, final boolean includeOthers,
			final Random random) {
		final List<War3ID> candidates = new ArrayList<>();
		// Sorting the keys into a TreeSet fixes the candidate order, whatever the table's own key
		// order is, so the same Random state picks the same id. For example, candidates [a, b, c]
		// with nextInt(3) returning 1 give b.
		for (final String id : new TreeSet<>(this.itemData.keySet())) {
			final CItemType itemType = getItemType(War3ID.fromString(id));
			// A null class matches all, as ANY does. The last test takes a type marked as a random
			// choice only when includeRandomChoices is set, and any other type only when
			// includeOthers is set.
			if ((itemType != null) && ((itemClass == null) || (itemClass == CItemTypeJass.ANY)
					|| (itemType.getItemClass() == itemClass)) && ((level < 0) || (itemType.getLevel() == level))
					&& ((equipmentType == CEquipmentType.ANY) || (itemType.getEquipmentType() == equipmentType))
					&& ((itemTag == CItemTag.ANY) || (itemType.getItemTag() == itemTag))
					&& (itemType.isIncludeAsRandomChoice() ? includeRandomChoices : includeOthers)) {
				candidates.add(itemType.getTypeId());
			}
		}
		// An empty list returns null before nextInt is called, so nextInt only ever gets a
		// positive size and the Random is not drawn from when nothing matches.
		return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
	}

	/**
	 * A new item of the type at x, y, or null when the type is unknown.
	 */
	public CItem create(final War3ID typeId, final float x, final float y) {
		final CItemType itemType = getItemType(typeId);
		if (itemType == null) {
			return null;
		}
		return new CItem(typeId, x, y, itemType);
	}
}
