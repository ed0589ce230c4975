/*
 * Builds a hotkey table from the game's object data: races hold units, units hold cards, and cards
 * hold commands. read first runs the constructor, which loads the standard unit, ability and
 * upgrade data, the two command text tables and the UI skin. It then calls readShared for a race
 * with a null name that holds common commands, and readRace once for each of the four town halls,
 * walking that race's tech tree. Every command goes through add, which drops entries that have no
 * key or sit outside the grid, and skips duplicates. conflicts is static and checks one card
 * against the current CustomKeys bindings.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.units.StandardObjectData;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The complete hotkey table, grouped by race, then by {@link Unit}, then by command {@link Card}.
 */
public final class HotkeyCatalog {
	/**
	 * One bindable button; dataKey, tip and text turn null into an empty string, and x and y are
	 * the grid column and row, with -1 used for the off-grid Unhotkey entries.
	 */
	public static final class Command {
		public final String section;
		public final String field;
		public final String name;
		public final String dataKey;
		public final int x;
		public final int y;
		public final String icon;
		public final String tip;
		public final String text;

		public Command(final String section, final String field, final String name, final String dataKey,
				final int x, final int y, final String icon, final String tip, final String text) {
			this.section = section;
			this.field = field;
			this.name = name;
			this.dataKey = dataKey == null ? "" : dataKey;
			this.x = x;
			this.y = y;
			this.icon = icon;
			this.tip = tip == null ? "" : tip;
			this.text = text == null ? "" : text;
		}

		/**
		 * Section and field joined by a bar, such as "CmdMove|Hotkey"; add and merge compare it
		 * without regard to case to find duplicates, and conflicts returns it.
		 */
		public String id() {
			return section + "|" + field;
		}
	}

	public static final class Card {
		public final String name;
		public final List<Command> commands = new ArrayList<>();

		public Card(final String name) {
			this.name = name;
		}
	}

	public static final class Unit {
		public final String id;
		public final String name;
		public final String icon;
		public final List<Card> cards = new ArrayList<>();

		public Unit(final String id, final String name, final String icon) {
			this.id = id;
			this.name = name;
			this.icon = icon;
		}
	}

	public static final class Race {
		public final String name;
		public final List<Unit> units = new ArrayList<>();

		public Race(final String name) {
			this.name = name;
		}
	}

	/**
	 * HALLS and RACE_NAMES are read in pairs by index in read, so both arrays must keep the same
	 * length and order.
	 */
	private static final String[] HALLS = { "htow", "ogre", "unpl", "etol" };
	private static final String[] RACE_NAMES = { "HUMAN", "ORC", "UNDEAD", "NIGHT_ELF" };

	private final ObjectData units;
	private final ObjectData abilities;
	private final ObjectData upgrades;
	private final DataTable commands;
	private final Map<String, String> words;
	private final Element skin;
	public final List<Race> races = new ArrayList<>();

	/**
	 * Both command text files are read into the one table, CommandFunc first; a file whose stream
	 * is null is skipped rather than failing.
	 */
	private HotkeyCatalog(final DataSource dataSource, final Map<String, String> words) throws IOException {
		this.words = words;
		final StandardObjectData standard = new StandardObjectData(dataSource);
		this.units = standard.getStandardUnits();
		this.abilities = standard.getStandardAbilities();
		this.upgrades = standard.getStandardUpgrades();
		this.commands = new DataTable(StringBundle.EMPTY);
		final String[] txt = { "Units\\CommandFunc.txt", "Units\\CommandStrings.txt" };
		for (final String path : txt) {
			try (final InputStream in = dataSource.getResourceAsStream(path)) {
				if (in != null) {
					this.commands.readTXT(in, true);
				}
			}
		}
		this.skin = GameUI.loadSkin(dataSource, ZalsalixConstants.GAME_VERSION).getSkin();
	}

	private void add(final Card card, final String section, final String field, final String key, final int x,
			final int y, final String icon, final String tip, final String ubertip) {
		// A key is required, and the grid check applies only when x is zero or more, limiting it
		// to columns 0-3 and rows 0-2: x=4, y=0 is dropped, while x=-1, y=-1 (an Unhotkey) is
		// kept.
		if ((key == null) || key.isEmpty() || ((x >= 0) && ((x > 3) || (y < 0) || (y > 2)))) {
			return;
		}
		// The first entry for a section and field wins, so the order in which callers add commands
		// decides which version a card keeps.
		for (final Command command : card.commands) {
			if (command.id().equalsIgnoreCase(section + "|" + field)) {
				return;
			}
		}
		// Before templates are resolved, the "|n" and "|N" markers in the ubertip become real line
		// breaks.
		card.commands
				.add(new Command(section, field, name(tip, section), key, x, y, icon, tip,
						ubertip == null ? "" : resolve(ubertip.replace("|n", "\n").replace("|N", "\n"))));
	}

	private void addAbility(final Card card, final String code, final String field) {
		final GameObject ability = this.abilities.get(code);
		if (ability == null) {
			return;
		}
		// Research hotkeys take their position, art and tips from the Research* fields instead of
		// the plain ones.
		final boolean research = "Researchhotkey".equals(field);
		final String buttonpos = research ? "Researchbuttonpos" : "Buttonpos";
		add(card, code, field, ability.getFieldAsString(field, 0), ability.getFieldAsInteger(buttonpos, 0),
			ability.getFieldAsInteger(buttonpos, 1), icon(ability, research ? "ResearchArt" : "Art"),
			ability.getFieldAsString(research ? "Researchtip" : "Tip", 0),
			ability.getFieldAsString(research ? "Researchubertip" : "Ubertip", 0));
		final String unhotkey = ability.getFieldAsString("Unhotkey", 0);
		// The un-toggle key becomes a second, off-grid entry, but only for normal hotkeys and only
		// when it differs from the main key, since an equal key would add nothing.
		if (!research && !unhotkey.isEmpty()
				&& !unhotkey.equalsIgnoreCase(ability.getFieldAsString(field, 0))) {
			add(card, code, "Unhotkey", unhotkey, -1, -1, icon(ability, "Unart"),
				ability.getFieldAsString("Untip", 0), ability.getFieldAsString("Unubertip", 0));
		}
	}

	private void addCommand(final Card card, final String name) {
		final Element command = command(name);
		if (command == null) {
			return;
		}
		// The command table gives the position as two values of Buttonpos, index 0 for the column
		// and 1 for the row.
		add(card, name, "Hotkey", command.getField("Hotkey"), command.getFieldValue("Buttonpos", 0),
			command.getFieldValue("Buttonpos", 1), icon(command), command.getField("Tip"), command.getField("UberTip"));
	}

	private void addUnit(final Card card, final String code) {
		final GameObject unit = this.units.get(code);
		if (unit == null) {
			return;
		}
		add(card, code, "Hotkey", unit.getFieldAsString("Hotkey", 0), unit.getFieldAsInteger("Buttonpos", 0),
			unit.getFieldAsInteger("Buttonpos", 1), icon(unit, "Art"), unit.getFieldAsString("Tip", 0),
			unit.getFieldAsString("Ubertip", 0));
	}

	/**
	 * Commands are added in this order: trained units, the units the building upgrades into,
	 * researches looked up in the upgrade data, abilities, and finally Rally when something is
	 * trained.
	 */
	private Card buildingCard(final GameObject building) {
		final Card card = new Card(word("card_commands"));
		final List<String> trains = list(building, "Trains");
		for (final String train : trains) {
			addUnit(card, train);
		}
		for (final String research : list(building, "Upgrade")) {
			addUnit(card, research);
		}
		for (final String upgrade : list(building, "Researches")) {
			final GameObject u = this.upgrades.get(upgrade);
			if (u == null) {
				continue;
			}
			add(card, upgrade, "Hotkey", u.getFieldAsString("Hotkey", 0), u.getFieldAsInteger("Buttonpos", 0),
				u.getFieldAsInteger("Buttonpos", 1), icon(u, "Art"), u.getFieldAsString("Tip", 0),
				u.getFieldAsString("Ubertip", 0));
		}
		for (final String ability : list(building, "abilList")) {
			addAbility(card, ability, "Hotkey");
		}
		if (!trains.isEmpty()) {
			addCommand(card, "CmdRally");
		}
		return card;
	}

	private Element command(final String name) {
		return this.commands.get(name);
	}

	/**
	 * Ids of the commands of the card that share a key while sitting at different slots.
	 */
	public static Set<String> conflicts(final Card card, final CustomKeys keys) {
		// Only positioned commands take part; each is grouped under its effective key as
		// CustomKeys shows it, so overrides and defaults are compared the same way.
		final Map<String, List<Command>> byKey = new HashMap<>();
		for (final Command command : card.commands) {
			if (command.x >= 0) {
				byKey.computeIfAbsent(CustomKeys.shown(
					keys.key(command.section, command.field, command.dataKey, command.x, command.y)),
					k -> new ArrayList<>()).add(command);
			}
		}
		final Set<String> conflicts = new LinkedHashSet<>();
		for (final List<Command> group : byKey.values()) {
			final Set<Integer> paged = new LinkedHashSet<>();
			for (final Command command : group) {
				// A slot number is the row times four plus the column: x=1, y=2 gives 9. Two
				// commands on key "A" at slots 0 and 0 are not flagged, but at slots 0 and 9 both
				// ids are.
				paged.add((command.y << 2) + command.x);
			}
			// Commands sharing one slot are alternatives, not a conflict.
			if (paged.size() > 1) {
				for (final Command command : group) {
					conflicts.add(command.id());
				}
			}
		}
		return conflicts;
	}

	private String icon(final Element element) {
		// Command table entries keep their icon in the Art field; a missing entry gives a null
		// icon.
		return element == null ? null : skinPath(element.getField("Art"));
	}

	/**
	 * Splits a comma list of codes, trims them, strips quotes and keeps each 4-character id once,
	 * in order: "hfoo, \"hkni\",hfoo" gives [hfoo, hkni]. Null, empty or "_" gives an empty
	 * immutable list.
	 */
	private static List<String> list(final GameObject unit, final String field) {
		final String value = unit.getField(field);
		if ((value == null) || value.isEmpty() || "_".equals(value)) {
			return Collections.emptyList();
		}
		final List<String> result = new ArrayList<>();
		for (final String code : value.split(",")) {
			final String id = code.trim().replace("\"", "");
			if ((id.length() == 4) && !result.contains(id)) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Cards are paired by position. Source cards beyond the target's count are appended as the
	 * same objects, and a command whose id already exists in the paired card is skipped.
	 */
	private static void merge(final Unit target, final Unit source) {
		for (int i = 0; i < source.cards.size(); i++) {
			final Card card = source.cards.get(i);
			if (i >= target.cards.size()) {
				target.cards.add(card);
				continue;
			}
			final Card existing = target.cards.get(i);
			for (final Command command : card.commands) {
				boolean seen = false;
				for (final Command e : existing.commands) {
					seen |= e.id().equalsIgnoreCase(command.id());
				}
				if (!seen) {
					existing.commands.add(command);
				}
			}
		}
	}

	/**
	 * The plain tip is cut at " - [" and then at " (", each only when found after the first
	 * character: a plain "Train Footman (F)" gives "Train Footman". An empty tip falls back to the
	 * section.
	 */
	public static String name(final String tip, final String fallback) {
		if ((tip == null) || tip.isEmpty()) {
			return fallback;
		}
		String name = GlueText.plain(tip);
		for (final String cut : new String[] { " - [", " (" }) {
			final int index = name.indexOf(cut);
			if (index > 0) {
				name = name.substring(0, index);
			}
		}
		return name.trim();
	}

	private static Unit named(final List<Unit> units, final String name) {
		for (final Unit unit : units) {
			if (unit.name.equals(name)) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Whole values lose their fraction, so "3.0" gives "3". Other values are rounded to two
	 * decimals and lose trailing zeros: "0.50" gives "0.5" and "0.333" gives "0.33". Text that is
	 * not a number is returned unchanged.
	 */
	private static String number(final String value) {
		try {
			final float number = Float.parseFloat(value);
			if (number == Math.rint(number)) {
				return Integer.toString((int) number);
			}
			return String.format(Locale.ROOT, "%.2f", number).replaceAll("0+$", "");
		}
		catch (final NumberFormatException e) {
			return value;
		}
	}

	/**
	 * The shared entry is added first, so races holds it at index 0, followed by the races in
	 * HALLS order.
	 */
	public static HotkeyCatalog read(final DataSource dataSource, final Map<String, String> words) throws IOException {
		final HotkeyCatalog catalog = new HotkeyCatalog(dataSource, words);
		catalog.readShared();
		for (int i = 0; i < HALLS.length; i++) {
			catalog.readRace(RACE_NAMES[i], HALLS[i]);
		}
		return catalog;
	}

	private void readRace(final String raceName, final String hall) {
		final Race race = new Race(raceName);

		// The whole tech tree of the race, walked from its town hall.
		final List<String> order = new ArrayList<>();
		final Set<String> structures = new LinkedHashSet<>();
		final ArrayDeque<String> pending = new ArrayDeque<>();
		// The hall is marked as a structure before the walk starts, because nothing else lists it
		// under Builds or Upgrade.
		pending.add(hall);
		structures.add(hall);
		while (!pending.isEmpty()) {
			final String code = pending.poll();
			// The order check stops codes reached more than once or in cycles, and codes missing
			// from the unit data never enter order.
			if (order.contains(code) || (this.units.get(code) == null)) {
				continue;
			}
			order.add(code);
			final GameObject unit = this.units.get(code);
			for (final String trained : list(unit, "Trains")) {
				pending.add(trained);
			}
			for (final String built : list(unit, "Builds")) {
				// Codes listed under Builds or Upgrade count as structures even if another unit
				// trains them, since structures is a set that is only added to.
				structures.add(built);
				pending.add(built);
			}
			for (final String researched : list(unit, "Upgrade")) {
				structures.add(researched);
				pending.add(researched);
			}
		}

		// Units first, heroes next, buildings last.
		final List<Unit> builders = new ArrayList<>();
		final List<Unit> heroes = new ArrayList<>();
		final List<Unit> troops = new ArrayList<>();
		for (final String code : order) {
			final GameObject unit = this.units.get(code);
			final boolean building = structures.contains(code);
			// An upper-case first letter of the code is what marks a hero here.
			final boolean hero = Character.isUpperCase(code.charAt(0));
			final Unit section = new Unit(code, unitName(unit), icon(unit, "Art"));
			if (building) {
				section.cards.add(buildingCard(unit));
			}
			else {
				unitCards(section, unit, hero);
			}
			// A unit whose first card ends up with no commands is left out of the race.
			if (section.cards.isEmpty() || section.cards.get(0).commands.isEmpty()) {
				continue;
			}
			final List<Unit> bucket = building ? builders : (hero ? heroes : troops);
			// Two codes in the same bucket with the same display name are merged into one entry,
			// which keeps the first code's id and icon.
			final Unit existing = named(bucket, section.name);
			if (existing != null) {
				merge(existing, section);
			}
			else {
				bucket.add(section);
			}
		}
		race.units.addAll(troops);
		race.units.addAll(heroes);
		race.units.addAll(builders);
		this.races.add(race);
	}

	private void readShared() {
		// The shared race has a null name; its units card and siege card both start with BASE,
		// then add Select Skill or Attack Ground.
		final Race race = new Race(null);

		final Unit units = new Unit("units", word("shared_units"), icon(command("CmdMove")));
		final Card commands = new Card(word("card_commands"));
		for (final String command : BASE) {
			addCommand(commands, command);
		}
		addCommand(commands, "CmdSelectSkill");
		units.cards.add(commands);
		final Card siege = new Card(word("card_siege"));
		for (final String command : BASE) {
			addCommand(siege, command);
		}
		addCommand(siege, "CmdAttackGround");
		units.cards.add(siege);
		race.units.add(units);

		final Unit structures = new Unit("structures", word("shared_structures"), icon(command("CmdRally")));
		final Card structuresCommands = new Card(word("card_commands"));
		addCommand(structuresCommands, "CmdRally");
		addCommand(structuresCommands, "CmdCancelTrain");
		structures.cards.add(structuresCommands);
		final Card construction = new Card(word("card_construction"));
		addCommand(construction, "CmdCancelBuild");
		structures.cards.add(construction);
		race.units.add(structures);

		this.races.add(race);
	}

	private static final String[] BASE = { "CmdMove", "CmdStop", "CmdHoldPos", "CmdAttack", "CmdPatrol" };
	/**
	 * Maps build ability codes to the command table entries that unitCards puts on a builder's
	 * command card.
	 */
	private static final Map<String, String> BUILD_COMMANDS = new HashMap<>();
	static {
		BUILD_COMMANDS.put("AHbu", "CmdBuildHuman");
		BUILD_COMMANDS.put("AObu", "CmdBuildOrc");
		BUILD_COMMANDS.put("AUbu", "CmdBuildUndead");
		BUILD_COMMANDS.put("AEbu", "CmdBuildNightElf");
		BUILD_COMMANDS.put("AGbu", "CmdBuild");
	}

	/** Resolves the templates of the tips, such as <code>&lt;AOwk,Dmgd&gt;</code>. */
	private String resolve(final String text) {
		// An unclosed '<' copies the rest verbatim. A tag with a part count other than 2 or 3, or
		// an id found in neither the units nor the abilities, is dropped from the output along
		// with its brackets. Units are searched before abilities.
		final StringBuilder out = new StringBuilder();
		int at = 0;
		while (at < text.length()) {
			final int open = text.indexOf('<', at);
			final int close = open < 0 ? -1 : text.indexOf('>', open);
			if ((open < 0) || (close < 0)) {
				out.append(text, at, text.length());
				break;
			}
			out.append(text, at, open);
			final String[] parts = text.substring(open + 1, close).split(",");
			if ((parts.length == 2) || (parts.length == 3)) {
				GameObject object = this.units.get(parts[0]);
				if (object == null) {
					object = this.abilities.get(parts[0]);
				}
				if (object != null) {
					// The % stands for a 0-1 coefficient and is displayed as a percentage.
					if ((parts.length == 3) && "%".equals(parts[2])) {
						// Truncates instead of rounding, so a coefficient of 0.255 is written as
						// 25.
						out.append((int) (object.readSLKTagFloat(parts[1]) * 100));
					}
					else {
						out.append(number(object.readSLKTag(parts[1])));
					}
				}
			}
			at = close + 1;
		}
		return out.toString();
	}

	private String skinPath(final String path) {
		if ((path == null) || path.isEmpty()) {
			return null;
		}
		// The extension is cut only when the last dot comes after the last backslash: "A\\B.blp"
		// gives "A\\B", but "A.b\\C" stays as it is.
		final String resolved = GameUI.trySkinField(this.skin, path);
		final int dot = resolved.lastIndexOf('.');
		return (dot > resolved.lastIndexOf('\\')) ? resolved.substring(0, dot) : resolved;
	}

	private void unitCards(final Unit section, final GameObject unit, final boolean hero) {
		final Card commands = new Card(word("card_commands"));
		for (final String command : BASE) {
			// Units whose weapsOn is 0 get no Attack command.
			if ("CmdAttack".equals(command) && (unit.getFieldAsInteger("weapsOn", 0) == 0)) {
				continue;
			}
			addCommand(commands, command);
		}
		// A builder gets its own build card.
		Card building = null;
		// Build abilities add their command to the commands card and start a build card. With more
		// than one build ability, the last build card replaces the others.
		for (final String ability : list(unit, "abilList")) {
			final String build = BUILD_COMMANDS.get(ability);
			if (build != null) {
				addCommand(commands, build);
				building = new Card(word("card_build"));
				for (final String builds : list(unit, "Builds")) {
					addUnit(building, builds);
				}
				addCommand(building, "CmdCancel");
			}
			else {
				addAbility(commands, ability, "Hotkey");
			}
		}
		// The commands card is added before the hero steps run; because it is the same object,
		// Select Skill and the hero abilities added below still appear in it.
		section.cards.add(commands);
		if (hero) {
			addCommand(commands, "CmdSelectSkill");
			final Card learn = new Card(word("card_learn"));
			// Each hero ability goes on the commands card with its normal hotkey and on the learn
			// card with its research hotkey. Card order ends up as commands, then learn, then
			// build.
			for (final String ability : list(unit, "heroAbilList")) {
				addAbility(commands, ability, "Hotkey");
				addAbility(learn, ability, "Researchhotkey");
			}
			addCommand(learn, "CmdCancel");
			section.cards.add(learn);
		}
		if (building != null) {
			section.cards.add(building);
		}
	}

	private static String unitName(final GameObject unit) {
		final String name = unit.getFieldAsString("Name", 0);
		// A unit with no Name uses its id as its display name.
		return name.isEmpty() ? unit.getId() : name;
	}

	private String word(final String key) {
		final String value = this.words.get(key);
		// A missing translation shows the key itself, such as "card_build".
		return value != null ? value : key;
	}

	private String icon(final GameObject unit, final String field) {
		return skinPath(unit.getFieldAsString(field, 0));
	}
}
