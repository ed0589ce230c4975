/*
 * Turns rows of the object tables into the button and art objects that the interface draws. The
 * constructor reads both command files into one table. After that, each getter builds its object
 * from a row the first time an id is asked for and keeps it, so later calls return the same
 * changeable object, and changes made through it show wherever it is used. A missing row yields
 * null, which computeIfAbsent does not store, so such ids are looked up again each time. Most
 * buttons come from icon, which reads art, place, tips and hotkey at one level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The icons, places on the command card, hotkeys and tooltips of abilities, buffs, units, items,
 * researches and the common orders (move, attack, stop...), read from the game's ability, unit,
 * item and upgrade tables and its command tables, Units\CommandFunc.txt and CommandStrings.txt.
 * What is read is kept, so the natives may change it for the game.
 */
public class AbilityDataUI {
	/** The hotkey of a button that the Escape key takes, as the tables write it. */
	private static final int ESCAPE_CODE = 512;
	/**
	 * Read in this order into the one command table; a file that the data source lacks is skipped.
	 */
	private static final String[] COMMAND_FILES = { "Units\\CommandFunc.txt", "Units\\CommandStrings.txt" };

	private final ObjectData unitData;
	private final ObjectData abilityData;
	private final ObjectData itemData;
	private final ObjectData upgradeData;
	private final DataTable commandData;
	private final GameUI gameUI;
	private final boolean gridLayout;
	private final Map<War3ID, AbilityUI> abilityUIs = new HashMap<>();
	private final Map<War3ID, BuffUI> buffUIs = new HashMap<>();
	private final Map<War3ID, IconUI> unitUIs = new HashMap<>();
	private final Map<War3ID, ItemUI> itemUIs = new HashMap<>();
	private final Map<War3ID, List<IconUI>> upgradeUIs = new HashMap<>();
	private final Map<String, IconUI> commandUIs = new HashMap<>();

	/**
	 * @param gridLayout whether the buttons take the keys of their place on the card (QWER, ASDF,
	 *                   ZXCV) where they have no hotkey of their own
	 */
	public AbilityDataUI(final DataSource dataSource, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final ObjectData upgradeData, final GameUI gameUI, final boolean gridLayout) {
		this.unitData = unitData;
		this.abilityData = abilityData;
		this.itemData = itemData;
		this.upgradeData = upgradeData;
		this.gameUI = gameUI;
		this.gridLayout = gridLayout;
		this.commandData = new DataTable(null);
		try {
			for (final String file : COMMAND_FILES) {
				if (dataSource.has(file)) {
					try (InputStream stream = dataSource.getResourceAsStream(file)) {
						this.commandData.readTXT(stream, true);
					}
				}
			}
		}
		catch (final IOException exc) {
			// A read failure is rethrown unchecked, so the constructor fails and no half-filled
			// object is handed out.
			throw new UncheckedIOException(exc);
		}
	}

	public boolean isGridLayout() {
		return this.gridLayout;
	}

	/** The ability of that id (its alias) as the interface shows it; null when the tables lack it. */
	public AbilityUI getUI(final War3ID abilityId) {
		return this.abilityUIs.computeIfAbsent(abilityId, id -> {
			final GameObject row = this.abilityData.get(id.asStringValue());
			if (row == null) {
				return null;
			}
			// There is at least one level, so a row with 0 or no levels still gets one button of
			// each kind; e.g. levels 3 gives three on and three off buttons.
			final int levels = Math.max(1, row.getFieldValue("levels"));
			final List<IconUI> onIcons = new ArrayList<>();
			final List<IconUI> offIcons = new ArrayList<>();
			for (int level = 0; level < levels; level++) {
				onIcons.add(icon(row, "Art", "Buttonpos", "Tip", "Ubertip", "Hotkey", level));
				// Without Unart, the off button is the very same object as the on one, so a change
				// to either shows on both.
				offIcons.add(row.getField("Unart").isEmpty() ? onIcons.get(level)
						: icon(row, "Unart", "Unbuttonpos", "Untip", "Unubertip", "Unhotkey", level));
			}
			final IconUI learnIcon = icon(row, "Researchart", "Researchbuttonpos", "Researchtip", "Researchubertip",
					"Researchhotkey", 0);
			return new AbilityUI(onIcons, offIcons, learnIcon, art(row, "Casterart", "Casterattach"),
					art(row, "Targetart", "Targetattach"), missileArt(row), row.getField("Effectsound"),
					row.getField("Effectsoundlooped"));
		});
	}

	/** The buff of that id as its bar shows it; null when the tables lack it. */
	public BuffUI getBuffUI(final War3ID buffId) {
		return this.buffUIs.computeIfAbsent(buffId, id -> {
			final GameObject row = this.abilityData.get(id.asStringValue());
			// A buff uses the Buff art and tips, but the row's common Buttonpos and Hotkey.
			return row == null ? null
					: new BuffUI(icon(row, "Buffart", "Buttonpos", "Bufftip", "Buffubertip", "Hotkey", 0),
							row.getField("Effectsound"), row.getField("Effectsoundlooped"));
		});
	}

	/** The button that trains or builds a unit type, and its icon; null when the tables lack it. */
	public IconUI getUnitUI(final War3ID unitId) {
		return this.unitUIs.computeIfAbsent(unitId, id -> {
			final GameObject row = this.unitData.get(id.asStringValue());
			if (row == null) {
				return null;
			}
			// Unit buttons read their fields without a level and add the revive and awaken tips;
			// Buttonpos gives x at index 0 and y at index 1.
			return new UnitIconUI(texture(row.getField("Art")), disabledTexture(row.getField("Art")),
					row.getFieldValue("Buttonpos", 0), row.getFieldValue("Buttonpos", 1), row.getField("Tip"),
					row.getField("Ubertip"), hotkey(row.getField("Hotkey")), row.getField("Revivetip"),
					row.getField("Awakentip"));
		});
	}

	/** An item type as its inventory slot shows it; null when the tables lack it. */
	public ItemUI getItemUI(final War3ID itemId) {
		return this.itemUIs.computeIfAbsent(itemId, id -> {
			final GameObject row = this.itemData.get(id.asStringValue());
			return row == null ? null
					: new ItemUI(icon(row, "Art", "Buttonpos", "Tip", "Ubertip", "Hotkey", 0), row.getName(),
							row.getField("Description"), row.getField("Art"));
		});
	}

	/** The button of a research at a level (from 0); null when the tables lack it. */
	public IconUI getUpgradeUI(final War3ID upgradeId, final int level) {
		final List<IconUI> levels = this.upgradeUIs.computeIfAbsent(upgradeId, id -> {
			final GameObject row = this.upgradeData.get(id.asStringValue());
			if (row == null) {
				return null;
			}
			final List<IconUI> icons = new ArrayList<>();
			// One button per research level, at least one; e.g. maxlevel 3 gives icons for levels
			// 0, 1 and 2.
			for (int i = 0; i < Math.max(1, row.getFieldValue("maxlevel")); i++) {
				icons.add(icon(row, "Art", "Buttonpos", "Tip", "Ubertip", "Hotkey", i));
			}
			return icons;
		});
		// The level is clamped into the list: with three icons, level 5 gives the last one and
		// level -1 the first.
		return levels == null ? null : levels.get(Math.max(0, Math.min(level, levels.size() - 1)));
	}

	/**
	 * A common order's button, by its section of the command tables (CmdMove, CmdAttack, CmdStop,
	 * CmdHoldPos, CmdPatrol, CmdCancel, CmdRally, CmdBuild...); null when the tables lack it.
	 */
	public IconUI getCommandUI(final String command) {
		// The cache key is lower-cased, so names that differ only in case share one entry, while
		// the table itself is asked with the name as first given.
		return this.commandUIs.computeIfAbsent(command.toLowerCase(Locale.ROOT), key -> {
			final GameObject row = this.commandData.get(command);
			return row == null ? null : icon(row, "Art", "Buttonpos", "Tip", "Ubertip", "Hotkey", 0);
		});
	}

	/** Shows another icon on a button; its disabled form follows. */
	public void setIconPath(final IconUI iconUI, final String path) {
		// Changes the shared object in place, so every holder of it sees the new icon.
		iconUI.setIcons(texture(path), disabledTexture(path));
	}

	private IconUI icon(final GameObject row, final String art, final String buttonPos, final String tip,
			final String uberTip, final String hotkey, final int level) {
		// Art, tips and hotkey are read at the level, but the place on the card is the same for
		// every level.
		final String path = row.getField(art, level);
		return new IconUI(texture(path), disabledTexture(path), row.getFieldValue(buttonPos, 0),
				row.getFieldValue(buttonPos, 1), row.getField(tip, level), row.getField(uberTip, level),
				hotkey(row.getField(hotkey, level)));
	}

	private static List<EffectAttachmentUI> art(final GameObject row, final String art, final String attach) {
		final List<EffectAttachmentUI> models = new ArrayList<>();
		// Every model gets the whole attachment list, and empty entries of the art list are
		// skipped; e.g. three art entries with an empty middle one give two models.
		final List<String> attachments = row.getFieldAsList(attach);
		for (final String path : row.getFieldAsList(art)) {
			if (!path.isEmpty()) {
				models.add(new EffectAttachmentUI(path, attachments));
			}
		}
		return models;
	}

	/** The missiles of the row's Missileart, each flying in the row's Missilearc. */
	private static List<EffectAttachmentUIMissile> missileArt(final GameObject row) {
		final List<EffectAttachmentUIMissile> missiles = new ArrayList<>();
		for (final String path : row.getFieldAsList("Missileart")) {
			if (!path.isEmpty()) {
				// Missiles get no attachment points, and all of them share the row's one arc.
				missiles.add(new EffectAttachmentUIMissile(path, List.of(), row.getFieldFloatValue("Missilearc")));
			}
		}
		return missiles;
	}

	private IconTexture texture(final String path) {
		return new IconTexture(this.gameUI, path);
	}

	/** The disabled icon of an icon: its file in CommandButtonsDisabled, named with DIS before it. */
	private IconTexture disabledTexture(final String path) {
		// The folder ends at the last slash of either kind, but only a folder ending in
		// "commandbuttons\" (in any case) is renamed. E.g. "X\CommandButtons\BTNFoo.blp" becomes
		// "X\CommandButtonsDisabled\DISBTNFoo.blp", and any other path is used as it is.
		final int slash = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
		final String folder = slash < 0 ? "" : path.substring(0, slash + 1);
		final String disabled = folder.toLowerCase(Locale.ROOT).endsWith("commandbuttons\\")
				? folder.substring(0, folder.length() - 1) + "Disabled\\DIS" + path.substring(slash + 1)
				: path;
		return new IconTexture(this.gameUI, disabled);
	}

	/** A hotkey as the tables write it: a letter, or a key code (512 for Escape). */
	static char hotkey(final String text) {
		final String key = text.trim();
		if (key.isEmpty()) {
			return '\0';
		}
		// Only a run of two or more digits is a key code. So "7" stays the key '7', while "512"
		// becomes character 27, the Escape key. An empty or blank text gave '\0' above.
		if ((key.length() > 1) && key.chars().allMatch(Character::isDigit)) {
			final int code = Integer.parseInt(key);
			return code == ESCAPE_CODE ? (char) 27 : (char) code;
		}
		return key.charAt(0);
	}
}
