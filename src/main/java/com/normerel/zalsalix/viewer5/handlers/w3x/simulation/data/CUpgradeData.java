/*
 * Caches upgrade types built from the upgrade table by id, and lists the table's ids in its own
 * key order. getType builds a type only once for each id it finds. An id without a row returns
 * null and is not cached.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;

/**
 * The upgrade (research) types of a game, read from the upgrade table when first asked for.
 */
public class CUpgradeData {
	private final ObjectData upgradeData;
	private final Map<War3ID, CUpgradeType> upgradeTypes = new HashMap<>();

	public CUpgradeData(final ObjectData upgradeData) {
		this.upgradeData = upgradeData;
	}

	/** The ids of all the upgrades of the table, in its order. */
	public List<War3ID> getTypeIds() {
		final List<War3ID> typeIds = new ArrayList<>();
		// Lists ids straight from the table's keys without building types, so it includes ids that
		// getType has not cached yet.
		for (final String id : this.upgradeData.keySet()) {
			typeIds.add(War3ID.fromString(id));
		}
		return typeIds;
	}

	/** The type of an upgrade id, or null when the table has no row for it. */
	public CUpgradeType getType(final War3ID typeId) {
		CUpgradeType type = this.upgradeTypes.get(typeId);
		if (type == null) {
			final GameObject row = this.upgradeData.get(typeId.asStringValue());
			if (row == null) {
				return null;
			}
			type = new CUpgradeType(typeId, row);
			this.upgradeTypes.put(typeId, type);
		}
		return type;
	}
}
