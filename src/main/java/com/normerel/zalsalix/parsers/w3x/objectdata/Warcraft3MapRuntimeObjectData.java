/*
 * Builds the game's six object tables once from a data source and hands them out. When the source
 * is a War3Map, each table is read through the map first, then the game's data. All reading
 * happens in the constructor, so any failure shows there, and the getters return the same table
 * objects on every call.
 */
package com.normerel.zalsalix.parsers.w3x.objectdata;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.StandardObjectData;

/**
 * The object data of a game in play: the game's tables of units, items, abilities, upgrades,
 * destructables and doodads, read through the map's data source, so that tables the map brings
 * stand in place of the game's.
 */
public final class Warcraft3MapRuntimeObjectData {
	private final DataTable units;
	private final DataTable items;
	private final DataTable abilities;
	private final DataTable upgrades;
	private final DataTable destructibles;
	private final DataTable doodads;

	public Warcraft3MapRuntimeObjectData(final DataSource dataSource) {
		// One StandardObjectData serves all six reads and is not kept.
		final StandardObjectData standard = new StandardObjectData(dataSource);
		this.units = standard.getStandardUnits();
		this.items = standard.getStandardItems();
		this.abilities = standard.getStandardAbilities();
		this.upgrades = standard.getStandardUpgrades();
		this.destructibles = standard.getStandardDestructables();
		this.doodads = standard.getStandardDoodads();
	}

	public DataTable getUnits() {
		return this.units;
	}

	public DataTable getItems() {
		return this.items;
	}

	public DataTable getAbilities() {
		return this.abilities;
	}

	public DataTable getUpgrades() {
		return this.upgrades;
	}

	public DataTable getDestructibles() {
		return this.destructibles;
	}

	public DataTable getDoodads() {
		return this.doodads;
	}
}
