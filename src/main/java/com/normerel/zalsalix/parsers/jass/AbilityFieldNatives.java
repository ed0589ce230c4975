/*
 * Registers JASS natives that get, set, add to and remove from ability fields named by an
 * ability-meta id. Each native takes an ability and a converted field constant, looks the field up
 * in a lazily loaded meta table, and turns the level and element index into a column name and a
 * list position. Reads use a value stored in the ability's script fields when one exists, and
 * otherwise fall back to the ability's object data. Writes store the value as text under that key
 * and then call refill, which pushes the change into the live ability in a way that depends on the
 * ability's kind.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.StandardObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers the BlzGet/BlzSet ability field natives. Written values are kept
 * in the ability's script fields and then reapplied to the live ability.
 */
final class AbilityFieldNatives {
	/**
	 * Stays null until the first meta lookup and is then shared by every registered native. If
	 * loading throws, the map is left empty and non-null, so loading is not retried and every
	 * later lookup returns null.
	 */
	private Map<String, Meta> metaById;
	private final JassProgram program;
	private final War3MapViewer viewer;

	private AbilityFieldNatives(final JassProgram jass, final War3MapViewer viewer) {
		this.program = jass;
		this.viewer = viewer;
	}

	private void add(final String name, final JassFunction executor) {
		this.program.getJassNativeManager().createNative(name, executor);
	}

	/**
	 * Only leveled fields on generic aliased abilities get direct overrides. The id adds the data
	 * digit when data is positive, so only a field "Cost" or "Cool" with data 0 matches. The level
	 * is zero-based here but one-based in the overrides. Mana cost is truncated and clamped:
	 * "-3.7" becomes -3 and then 0, and unparseable text becomes 0.
	 */
	private void applyCostAndCooldown(final AbstractCAbility a, final Meta meta, final int level,
			final String value) {
		if (!(a instanceof AbstractGenericAliasedAbility) || !meta.leveled) {
			return;
		}
		final AbstractGenericAliasedAbility ability = (AbstractGenericAliasedAbility) a;
		final String id = meta.field + (meta.data > 0 ? String.valueOf(meta.data) : "");
		if ("Cost".equals(id)) {
			ability.overrideManaCost(level + 1, Math.max(0, (int) parseFloat(value)));
		}
		else if ("Cool".equals(id)) {
			ability.overrideCooldown(level + 1, parseFloat(value));
		}
	}

	/** The value the game itself established, without consulting the store. */
	private String baseValue(final AbstractCAbility a, final Meta meta, final int level, final int index) {
		// Returns "" both when the alias has no object data and when the field is absent, so
		// callers cannot tell a missing value from an empty one.
		final GameObject object = data(a);
		if (object == null) {
			return "";
		}
		final String value = object.getField(meta.column(level), meta.listIndex(level, index));
		return value == null ? "" : value;
	}

	private GameObject data(final AbstractCAbility a) {
		return this.viewer.getAllObjectData().getAbilities().get(a.getAlias());
	}

	/**
	 * A stored "#list" entry, even an empty one, fully replaces the object-data list. An empty
	 * stored string gives an empty list, not one empty element. The -1 split limit keeps trailing
	 * empties, so "a,,b," yields four tokens. The returned list is always a new, mutable copy that
	 * callers edit and store back.
	 */
	private List<String> elements(final AbstractCAbility a, final Meta meta, final int level) {
		final List<String> out = new ArrayList<>();
		final String stored = a.getScriptField(meta.column(level) + "#list");
		if (stored != null) {
			if (!stored.isEmpty()) {
				for (final String token : stored.split(",", -1)) {
					out.add(token);
				}
			}
		}
		else {
			final GameObject object = data(a);
			final List<String> base = object == null ? null : object.getFieldAsList(meta.column(level));
			if (base != null) {
				out.addAll(base);
			}
		}
		return out;
	}

	/**
	 * A negative levelArg means the native has no level argument, so level 0 is used. A negative
	 * elementArg means the scalar form, with element -1. A non-ability handle, an unknown field
	 * id, a negative level or an index below -1 all return the failure value without touching the
	 * ability.
	 */
	private void field(final String name, final int levelArg, final int elementArg, final Access access,
			final JassValue failure) {
		add(name, (args, globalScope, triggerScope) -> {
			final CAbility raw = object(args, 0);
			final Meta meta = meta(fieldId(args, 1));
			if (!(raw instanceof AbstractCAbility) || meta == null) {
				return failure;
			}

			final int level = levelArg < 0 ? 0 : integer(args, levelArg);
			final int element = elementArg < 0 ? -1 : integer(args, elementArg);
			return level < 0 || element < -1 ? failure : access.run((AbstractCAbility) raw, meta, level, element, args);
		});
	}

	/**
	 * Anything other than a converted constant yields null, which meta maps to null, so the native
	 * fails.
	 */
	private static String fieldId(final List<JassValue> args, final int position) {
		final Object value = object(args, position);
		return value instanceof ConvertedConstant ? new War3ID(((ConvertedConstant) value).getValue()).toString()
				: null;
	}

	private static int integer(final List<JassValue> args, final int position) {
		return args.get(position).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	/**
	 * Booleans are stored as "1" or "0". Each set native returns true once the arguments pass
	 * validation, because write always reports success.
	 */
	private JassValue writeBoolean(final int valueArg, final AbstractCAbility a, final Meta meta, final int level,
			final int element, final List<JassValue> args) {
		return BooleanJassValue
				.of(write(a, meta, level, element, text(args.get(valueArg).visit(BooleanJassValueVisitor.getInstance()))));
	}

	private JassValue writeInteger(final int valueArg, final AbstractCAbility a, final Meta meta, final int level,
			final int element, final List<JassValue> args) {
		return BooleanJassValue.of(write(a, meta, level, element, Integer.toString(integer(args, valueArg))));
	}

	private JassValue writeReal(final int valueArg, final AbstractCAbility a, final Meta meta, final int level,
			final int element, final List<JassValue> args) {
		return BooleanJassValue.of(write(a, meta, level, element, text(args.get(valueArg).visit(RealJassValueVisitor.getInstance()).floatValue())));
	}

	private JassValue writeString(final int valueArg, final AbstractCAbility a, final Meta meta, final int level,
			final int element, final List<JassValue> args) {
		return BooleanJassValue.of(write(a, meta, level, element, mapString(args.get(valueArg).visit(StringJassValueVisitor.getInstance()))));
	}

	/** Resolves trigger-string references through the game UI. */
	private String mapString(final String value) {
		final GameUI gameUI = this.viewer.getGameUI();
		return value == null ? "" : gameUI == null ? value : gameUI.getTrigStr(value);
	}

	private Meta meta(final String id) {
		if (id == null) {
			return null;
		}
		// The table is keyed by meta id, with one Meta per row. Catching the exception and
		// clearing the map drops any rows already added.
		if (this.metaById == null) {
			this.metaById = new HashMap<>();
			try {
				final DataTable table = new StandardObjectData(this.viewer.dataSource).getStandardAbilityMeta();
				for (final String key : table.keySet()) {
					this.metaById.put(key, new Meta(table.get(key)));
				}
			}
			catch (final RuntimeException e) {
				this.metaById.clear();
			}
		}
		return this.metaById.get(id);
	}

	/**
	 * This generic cast is unchecked, so a handle of the wrong type shows up only where it is
	 * used. A null argument slot returns null.
	 */
	private static <T> T object(final List<JassValue> args, final int position) {
		final JassValue value = args.get(position);
		if (value == null) {
			return null;
		}
		return value.visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * An item's holder wins. Otherwise every unit, including newly created ones, is scanned
	 * linearly. Null means no owner was found, and the refill steps that need a unit are then
	 * skipped.
	 */
	private static CUnit owner(final CSimulation simulation, final AbstractCAbility ability) {
		final CItem item = ability.getItem();
		if (item != null && item.getContainedUnit() != null) {
			return item.getContainedUnit();
		}
		for (final CUnit unit : simulation.getUnitsIncludingNew()) {
			if (unit.getAbilities().contains(ability)) {
				return unit;
			}
		}
		return null;
	}

	private static boolean parseBoolean(final String text) {
		final String trimmed = text.trim().toLowerCase(Locale.ROOT);
		// "true", "1" and any nonzero number, such as "2.5", are true. "false" does not parse as a
		// float, so it gives 0 and therefore false.
		return "1".equals(trimmed) || "true".equals(trimmed) || parseFloat(trimmed) != 0;
	}

	/**
	 * Any failure, including null text from the trim call, gives 0 rather than an exception.
	 */
	private static float parseFloat(final String text) {
		try {
			return Float.parseFloat(text.trim());
		}
		catch (final RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Null or non-numeric text returns the fallback.
	 */
	private static int parseInt(final String text, final int fallback) {
		try {
			return Integer.parseInt(text.trim());
		}
		catch (final RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * An element read past the end of the list returns "". A scalar read uses the key
	 * column#index. For example, field "Cost", leveled and not in Profile, at level 2 with meta
	 * index -1 gives "Cost3#0".
	 */
	private String read(final AbstractCAbility a, final Meta meta, final int level, final int element) {
		if (element >= 0) {
			final List<String> list = elements(a, meta, level);
			return element < list.size() ? list.get(element) : "";
		}
		final String local = a.getScriptField(meta.column(level) + '#' + meta.listIndex(level, -1));
		return local != null ? local : baseValue(a, meta, level, -1);
	}

	/** Reapplies the stored fields to the live ability. */
	private void refill(final AbstractCAbility a) {
		if (a instanceof AbilityBuilderAbility) {
			refillBuilder(a);
			return;
		}
		if (a instanceof CAbilitySpell) {
			final GameObject data = data(a);
			if (data != null) {
				final CAbilitySpell spell = (CAbilitySpell) a;
				spell.populate(data, Math.max(1, spell.getLevel()));
			}
			return;
		}
		if (!(a instanceof CLevelingAbility)) {
			return;
		}

		final CSimulation simulation = this.viewer.simulation;
		final CAbilityType type = simulation.getAbilityData().getAbilityType(a.getAlias());
		final CLevelingAbility leveling = (CLevelingAbility) a;
		final int level = leveling.getLevel();
		final CUnit unit = type != null && type.appliesScriptFields() && level >= 1 ? owner(simulation, a) : null;
		if (unit != null) {
			type.setLevel(simulation, unit, leveling, level);
		}
	}

	/**
	 * Level data is replaced even when no owner is found. Spell fields are refreshed only for an
	 * owned ability.
	 */
	private void refillBuilder(final AbstractCAbility a) {
		final CSimulation simulation = this.viewer.simulation;
		final CAbilityType type = simulation.getAbilityData().getAbilityType(a.getAlias());
		if (!(type instanceof CAbilityTypeAbilityBuilder)) {
			return;
		}
		final AbilityBuilderAbility builder = (AbilityBuilderAbility) a;
		builder.setLevelData(((CAbilityTypeAbilityBuilder) type).levelDataFor(a));
		final CUnit unit = owner(simulation, a);
		if (unit != null) {
			builder.refreshSpellFields(simulation, unit);
		}
	}

	/**
	 * A single instance serves every native, so the meta cache is loaded at most once per
	 * registration.
	 */
	public static void register(final JassProgram jass, final War3MapViewer viewer) {
		final AbilityFieldNatives ability = new AbilityFieldNatives(jass, viewer);
		ability.registerPlain();
		ability.registerLevel();
		ability.registerLevelArray();
	}

	/** The name prefix is blank, Level, or LevelArray depending on the extra arguments. */
	private void registerKind(final String kind, final int level, final int element) {
		// fixed is the position of the value argument: 2 for plain, 3 for Level and 4 for
		// LevelArray natives. For example, BlzSetAbilityRealLevelArrayField(ability, field, level,
		// index, value) reads its value from position 4. The default case handles "String" and any
		// other kind. The integer getter truncates the parsed float, so "3.9" reads as 3.
		final String prefix = level < 0 ? "" : element < 0 ? "Level" : "LevelArray";
		final int fixed = 2 + (level < 0 ? 0 : 1) + (element < 0 ? 0 : 1);
		switch (kind) {
		case "Real":
			field("BlzGetAbilityReal" + prefix + "Field", level, element, (a, meta, column, e, values) -> RealJassValue.of(parseFloat(read(a, meta, column, e))), RealJassValue.ZERO);
			field("BlzSetAbilityReal" + prefix + "Field", level, element, (a, meta, column, e, values) -> writeReal(fixed, a, meta, column, e, values), BooleanJassValue.FALSE);
			return;
		case "Integer":
			field("BlzGetAbilityInteger" + prefix + "Field", level, element, (a, meta, column, e, values) -> IntegerJassValue.of((int) parseFloat(read(a, meta, column, e))), IntegerJassValue.ZERO);
			field("BlzSetAbilityInteger" + prefix + "Field", level, element, (a, meta, column, e, values) -> writeInteger(fixed, a, meta, column, e, values), BooleanJassValue.FALSE);
			return;
		case "Boolean":
			field("BlzGetAbilityBoolean" + prefix + "Field", level, element, (a, meta, column, e, values) -> BooleanJassValue.of(parseBoolean(read(a, meta, column, e))), BooleanJassValue.FALSE);
			field("BlzSetAbilityBoolean" + prefix + "Field", level, element, (a, meta, column, e, values) -> writeBoolean(fixed, a, meta, column, e, values), BooleanJassValue.FALSE);
			return;
		default:
			field("BlzGetAbilityString" + prefix + "Field", level, element, (a, meta, column, e, values) -> new StringJassValue(read(a, meta, column, e)), new StringJassValue(""));
			field("BlzSetAbilityString" + prefix + "Field", level, element, (a, meta, column, e, values) -> writeString(fixed, a, meta, column, e, values), BooleanJassValue.FALSE);
		}
	}

	/**
	 * Level natives read the level from argument 2 and have no element argument.
	 */
	private void registerLevel() {
		for (final String kind : new String[] { "Boolean", "Integer", "Real", "String" }) {
			registerKind(kind, 2, -1);
		}
	}

	private void registerLevelArray() {
		for (final String kind : new String[] { "Boolean", "Integer", "Real", "String" }) {
			registerKind(kind, 2, 3);
			final String capitalKind = kind;
			// Add appends the formatted value at position 3 to the level's list. Its element is -1
			// because these natives take no index.
			field("BlzAddAbility" + kind + "LevelArrayField", 2, -1, (a, meta, column, e, args) -> {
				final List<String> list = elements(a, meta, column);
				list.add(valueText(capitalKind, args, 3));
				storeElements(a, meta, column, list);
				return BooleanJassValue.TRUE;
			}, BooleanJassValue.FALSE);
			// Remove deletes the first entry whose text equals the formatted value exactly. The
			// list is stored again only when something was removed.
			field("BlzRemoveAbility" + kind + "LevelArrayField", 2, -1, (a, meta, column, e, args) -> {
				final List<String> list = elements(a, meta, column);
				final boolean removed = list.remove(valueText(capitalKind, args, 3));
				if (removed) {
					storeElements(a, meta, column, list);
				}
				return BooleanJassValue.of(removed);
			}, BooleanJassValue.FALSE);
		}
	}

	private void registerPlain() {
		for (final String kind : new String[] { "Boolean", "Integer", "Real", "String" }) {
			registerKind(kind, -1, -1);
		}
	}

	/**
	 * An empty list is stored as "", which elements reads back as empty rather than falling back
	 * to object data.
	 */
	private void storeElements(final AbstractCAbility a, final Meta meta, final int level, final List<String> list) {
		a.setScriptField(meta.column(level) + "#list", String.join(",", list));
		refill(a);
	}

	private static String text(final boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Formats values the same way the set natives do, so Add and Remove compare and store text
	 * written by writeReal and the other setters consistently.
	 */
	private String valueText(final String kind, final List<JassValue> args, final int position) {
		switch (kind) {
		case "Integer":
			return Integer.toString(integer(args, position));
		case "Real":
			return text(args.get(position).visit(RealJassValueVisitor.getInstance()).floatValue());
		case "Boolean":
			return text(args.get(position).visit(BooleanJassValueVisitor.getInstance()));
		default:
			return mapString(args.get(position).visit(StringJassValueVisitor.getInstance()));
		}
	}

	private boolean write(final AbstractCAbility a, final Meta meta, final int level, final int element,
			final String value) {
		// Pads the list with "" up to the index before setting it. For example, a list of size 1
		// written at element 3 gets three empty entries added, and then index 3 is set.
		if (element >= 0) {
			final List<String> list = elements(a, meta, level);
			while (list.size() <= element) {
				list.add("");
			}
			list.set(element, value);
			storeElements(a, meta, level, list);
			refill(a);
			return true;
		}
		// Scalar writes go to the same column#index key that read checks first.
		a.setScriptField(meta.column(level) + '#' + meta.listIndex(level, -1), value);
		applyCostAndCooldown(a, meta, level, value);
		refill(a);
		return true;
	}

	/**
	 * Float.toString always keeps a decimal point, so 2 becomes "2.0".
	 */
	private static String text(final float value) {
		return Float.toString(value);
	}

	/** A flattened ability-meta row, plus everything the (column,index) layout needs. */
	static final class Meta {
		final String field;
		final String slk;
		final int index;
		final boolean leveled;
		final int data;
		final String type;

		/**
		 * A missing or unparseable index becomes -1, and a missing data value becomes 0. Any
		 * repeat value above 0 marks the field as leveled.
		 */
		public Meta(final Element row) {
			this.field = row.getField("field");
			this.slk = row.getField("slk");
			this.index = parseInt(row.getField("index"), -1);
			this.leveled = parseInt(row.getField("repeat"), 0) > 0;
			this.data = parseInt(row.getField("data"), 0);
			this.type = row.getField("type");
		}

		/** The SLK column this field is kept under at the given level. */
		public String column(final int level) {
			// A positive data value adds a letter, where 1 gives 'A' and 2 gives 'B'. Leveled
			// non-Profile fields add the one-based level. For example, field "Data" with data 2 at
			// level 1 gives "DataB2". Profile fields never get the level suffix, because listIndex
			// carries the level for them instead.
			final StringBuilder out = new StringBuilder(this.field == null ? "" : this.field);
			if (this.data > 0) {
				out.append((char) ('A' + this.data - 1));
			}
			if (this.leveled && !"Profile".equals(this.slk)) {
				out.append(level + 1);
			}
			return out.toString();
		}

		/**
		 * Each type check compares the meta row's type text exactly.
		 */
		public boolean isBoolean() {
			return "bool".equals(this.type);
		}

		public boolean isInteger() {
			return "int".equals(this.type);
		}

		public boolean isReal() {
			return "unreal".equals(this.type);
		}

		/** The array position a value keeps under this column/level. */
		public int listIndex(final int level, final int element) {
			// An explicit element always wins. Leveled Profile fields use the zero-based level as
			// the position. All other fields use the meta index, with -1 clamped to 0.
			if (element >= 0) {
				return element;
			}
			if (this.leveled && "Profile".equals(this.slk)) {
				return level;
			}
			return Math.max(0, this.index);
		}
	}

	/**
	 * Receives a zero-based level, an element of -1 for scalar access, and the full argument list
	 * so value arguments can be read.
	 */
	interface Access {
		JassValue run(AbstractCAbility ability, Meta meta, int level, int element, List<JassValue> args);
	}
}
