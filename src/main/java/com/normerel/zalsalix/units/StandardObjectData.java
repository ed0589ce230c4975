/*
 * Builds DataTables of the game's standard objects from a DataSource. Each public getter names its
 * SLK tables and .txt files, and read loads every one the source has into a single table. It reads
 * the SLKs first, then the .txt files. The WorldEditStrings handed to each table are built on the
 * first read and shared by every later table. txts builds the per-race .txt paths as one Func and
 * one Strings file per race prefix.
 */
package com.normerel.zalsalix.units;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.WorldEditStrings;

/**
 * The game's own object data, read from its tables: each getter merges the SLK tables and the
 * .txt files of one kind of object by id. Files the data lacks are skipped.
 */
public class StandardObjectData {
	/**
	 * Race prefixes for txts: each kind's Func and Strings files are looked for once per entry
	 * here.
	 */
	private static final String[] RACES = { "Campaign", "Human", "Neutral", "NightElf", "Orc", "Undead" };

	private final DataSource dataSource;
	/**
	 * Null until strings() first builds it from the data source.
	 */
	private WorldEditStrings worldEditStrings;

	public StandardObjectData(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	private WorldEditStrings strings() {
		// Built once and reused. A build that throws leaves the field null, so the next call tries
		// again.
		if (this.worldEditStrings == null) {
			try {
				this.worldEditStrings = new WorldEditStrings(this.dataSource);
			}
			catch (final IOException exc) {
				// Wrapped unchecked so that the getters need not declare IOException.
				throw new UncheckedIOException(exc);
			}
		}
		return this.worldEditStrings;
	}

	private DataTable read(final String[] slks, final String[] txts) {
		final DataTable table = new DataTable(strings());
		try {
			// SLK tables are read before the .txt files, and a path the source lacks is skipped
			// rather than failing.
			for (final String slk : slks) {
				if (this.dataSource.has(slk)) {
					try (InputStream stream = this.dataSource.getResourceAsStream(slk)) {
						table.readSLK(stream);
					}
				}
			}
			for (final String txt : txts) {
				if (this.dataSource.has(txt)) {
					try (InputStream stream = this.dataSource.getResourceAsStream(txt)) {
						table.readTXT(stream, true);
					}
				}
			}
		}
		catch (final IOException exc) {
			// Any read failure aborts the whole table, so no partly filled table is returned.
			throw new UncheckedIOException(exc);
		}
		return table;
	}

	/** Units\{race}{kind}Func.txt and Units\{race}{kind}Strings.txt of every race, with {@code extra} races. */
	private static String[] txts(final String kind, final String... extra) {
		// Two paths per prefix: the six RACES plus two extras give (6 + 2) * 2 = 16 paths.
		final String[] paths = new String[(RACES.length + extra.length) * 2];
		int at = 0;
		// RACES first, then the extra prefixes in the order given, so the extras' files are read
		// into the table last.
		for (final String[] races : new String[][] { RACES, extra }) {
			for (final String race : races) {
				// For example, race "Human" and kind "Unit" give Units\HumanUnitFunc.txt and
				// Units\HumanUnitStrings.txt.
				paths[at++] = "Units\\" + race + kind + "Func.txt";
				paths[at++] = "Units\\" + race + kind + "Strings.txt";
			}
		}
		return paths;
	}

	public DataTable getStandardUnits() {
		return read(new String[] { "Units\\UnitData.slk", "Units\\UnitBalance.slk", "Units\\UnitUI.slk",
				"Units\\UnitWeapons.slk", "Units\\UnitAbilities.slk" }, txts("Unit"));
	}

	public DataTable getStandardAbilities() {
		// Besides the six races, the Common and Item prefixes add paths such as
		// Units\CommonAbilityFunc.txt and Units\ItemAbilityStrings.txt.
		return read(new String[] { "Units\\AbilityData.slk" }, txts("Ability", "Common", "Item"));
	}

	public DataTable getStandardUpgrades() {
		return read(new String[] { "Units\\UpgradeData.slk" }, txts("Upgrade"));
	}

	public DataTable getStandardItems() {
		return read(new String[] { "Units\\ItemData.slk" }, new String[] { "Units\\ItemFunc.txt",
				"Units\\ItemStrings.txt" });
	}

	public DataTable getStandardDestructables() {
		return read(new String[] { "Units\\DestructableData.slk" }, new String[] { "Units\\DestructableSkin.txt" });
	}

	public DataTable getStandardDoodads() {
		return read(new String[] { "Doodads\\Doodads.slk" }, new String[] { "Doodads\\DoodadSkins.txt" });
	}

	/** The fields that object editor data can change on abilities, by field id. */
	public DataTable getStandardAbilityMeta() {
		// Only the SLK: with an empty .txt list, read's second loop does nothing.
		return read(new String[] { "Units\\AbilityMetaData.slk" }, new String[0]);
	}

	/** The world editor's settings, such as the tilesets' names. */
	public DataTable getWorldEditData() {
		// No SLK, so the table comes from this one .txt file alone.
		return read(new String[0], new String[] { "UI\\WorldEditData.txt" });
	}
}
