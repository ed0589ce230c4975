/*
 * Maps each object met while a game is saved to one treatment: dropped, kept in place, replaced by
 * a saved form, given an external name, or walked as usual. At load, the names are turned back
 * into objects. The constructor names the long-lived engine objects, players, data tables, AIs,
 * and the scopes' types, globals and functions up front. Script instructions, code values, sounds,
 * game objects, object types and static final constants are named on demand in externalName.
 * Script positions are written as a function segment key plus an offset, and are recorded in the
 * position recorder as they are met. resolveExternal reverses every naming scheme, looking first
 * in the same name table the constructor filled.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.badlogic.gdx.audio.Sound;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.instruction.JassInstruction;
import com.normerel.interpreter.ast.execution.instruction.PushLiteralInstruction;
import com.normerel.interpreter.ast.function.UserJassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.zalsalix.parsers.jass.JassAIEnvironment;
import com.normerel.zalsalix.parsers.jass.ai.AIController;
import com.normerel.zalsalix.parsers.lua.LuaEnvironment;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWeatherEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.SpellEffectModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The war3-aware {@link SavedObjectGraph.Rules}: which objects are dropped, named, kept in place or
 * replaced when a game is saved, and how the names are resolved again when it is loaded.
 */
final class SavedGameRules implements SavedObjectGraph.Rules {
	private final War3MapViewer viewer;
	private final CSimulation simulation;
	/**
	 * Script scopes in index order; index s becomes the "s<s>:" prefix of script names and matches
	 * programs.get(s).
	 */
	private final List<GlobalScope> scopes;

	/**
	 * Script dialog classes are not dropped, apart from the button click handler class below.
	 */
	private static final String SCRIPT_DIALOG_PREFIX = "com.normerel.zalsalix.viewer5"
			+ ".handlers.w3x.ui.dialog.CScriptDialog";
	/**
	 * The one script dialog class that still falls under the dropped prefixes.
	 */
	private static final String SCRIPT_DIALOG_BUTTON_CLICK = "com.normerel.zalsalix.viewer5"
			+ ".handlers.w3x.ui.dialog.CScriptDialogButton$1";
	/**
	 * Matched with startsWith, so an entry without a trailing dot also covers longer names, as
	 * "...viewer5.Model" covers "...viewer5.ModelInstance".
	 */
	private static final String[] DROPPED_PREFIXES = {
			"com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.",
			"com.normerel.zalsalix.viewer5.handlers.w3x.ui.",
			"com.normerel.zalsalix.viewer5.handlers.mdx.",
			"com.normerel.zalsalix.parsers.fdf.",
			"com.normerel.zalsalix.parsers.mdlx.",
			"com.normerel.zalsalix.units.",
			"com.normerel.zalsalix.viewer5.gl.",
			"com.normerel.zalsalix.parsers.jass.ai.DummyOnly",
			"com.badlogic.gdx.graphics.",
			"com.badlogic.gdx.audio.",
			"com.badlogic.gdx.utils.viewport.",
			"com.badlogic.gdx.backends.",
			"org.lwjgl.",
			"com.normerel.zalsalix.viewer5.Scene",
			"com.normerel.zalsalix.viewer5.ModelInstance",
			"com.normerel.zalsalix.viewer5.Model",
			"com.normerel.zalsalix.audio",
			"com.normerel.zalsalix.datasources.", };

	/**
	 * Per-class cache for isDropped; the answer depends only on the class, so all instances of
	 * these rules share it, and a race only stores the same answer twice.
	 */
	private static final Map<Class<?>, Boolean> DROPPED_CLASSES = new ConcurrentHashMap<>();
	/**
	 * Keyed by identity so effects that share one model still share one SavedEffectModel after
	 * replacement.
	 */
	private final Map<SpellEffectModel, SavedEffectModel> effectModels = new IdentityHashMap<>();
	/**
	 * Per-class caches for isNameable and, below, isReplaceable, filled the same way as
	 * DROPPED_CLASSES.
	 */
	private static final Map<Class<?>, Boolean> NAMEABLE_CLASSES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Boolean> REPLACEABLE_CLASSES = new ConcurrentHashMap<>();
	/**
	 * Object to name by identity, so equal but distinct objects are kept apart; the first name
	 * given to an object wins.
	 */
	private final Map<Object, String> externalNames = new IdentityHashMap<>();
	/**
	 * Name to object, read first by resolveExternal; rebuilt script objects are added here at load
	 * so a repeated name yields the same object.
	 */
	private final Map<String, Object> externalObjects = new HashMap<>();
	private final List<SavedScriptPositions.Program> programs;
	/**
	 * How often each "class.field -> class" was dropped, sorted by that key.
	 */
	private final Map<String, Integer> droppedReport = new TreeMap<>();
	/**
	 * The classes already reported by {@link #inPlaceFieldsMissing}, so each is reported once.
	 */
	private final Set<Class<?>> inPlaceMissingReported = new HashSet<>();
	/**
	 * Classes already walked by scanStaticFinals, so each class's statics are read once per
	 * instance of these rules.
	 */
	private final Set<Class<?>> scannedClasses = new HashSet<>();
	/**
	 * Fed by functionName and replace while the graph is walked; read through getPositions.
	 */
	private final SavedScriptPositions.Recorder positions;
	/**
	 * Null until the first call to literalCodes.
	 */
	private Map<Object, Integer> literalCodes;

	/**
	 * Because name keeps an object's first name, order matters here: if scope.getTypes() holds the
	 * JassType.INTEGER object itself, it keeps its "s0:t:..." name and the later "t:integer" call
	 * changes nothing.
	 */
	public SavedGameRules(final War3MapViewer viewer, final List<GlobalScope> scopes,
			final List<JassAIEnvironment> ais) {
		this.viewer = viewer;
		this.simulation = viewer.simulation;
		this.scopes = scopes;
		programs = new ArrayList<>();
		name(viewer, "viewer");
		name(viewer.getScriptEnvironment(), "scriptEnvironment");
		name(viewer.mapMpq, "mapMpq");
		// A viewer that shows no world yet has no scene.
		name(viewer.worldScene == null ? null : viewer.worldScene.audioContext, "audio:world");
		name(viewer.getUiAudioContext(), "audio:ui");
		name(simulation, "simulation");
		final LuaEnvironment luaEnvironment = SavedGame.luaEnvironmentOf(viewer);
		if (luaEnvironment != null) {
			name(luaEnvironment, "luaEnvironment");
		}
		name(simulation.getPathingGrid(), "pathing");
		name(simulation.getSimulationRenderController(), "renderController");
		name(simulation.getQuestLog(), "questLog");
		// Players 0 up to getMaxPlayers() - 1 each get a player and a fog name, e.g. "player:0"
		// and "fog:0".
		for (int i = 0; i < simulation.getGameData().getMaxPlayers(); i++) {
			name(simulation.getPlayer(i), "player:" + i);
			name(simulation.getPlayer(i).getFogOfWar(), "fog:" + i);
		}
		name(simulation.getUnitData(), "unitData");
		name(simulation.getAbilityData(), "abilityData");
		name(simulation.getItemData(), "itemData");
		name(simulation.getDestructableData(), "destructableData");
		name(simulation.getUpgradeData(), "upgradeData");
		name(simulation.getGameplayConstants(), "gameplayConstants");
		// AI names use list positions, so "ai:1" resolves to whatever second environment was
		// passed to the rules doing the load.
		for (int i = 0; i < ais.size(); i++) {
			name(ais.get(i), "ai:" + i);
			name(ais.get(i).getProgram(), "aiprogram:" + i);
			name(ais.get(i).getController(), "aicontroller:" + i);
		}
		for (int s = 0; s < scopes.size(); s++) {
			final GlobalScope scope = scopes.get(s);
			final String sig = "s" + s + ":";
			name(scope, sig + "scope");
			for (final Map.Entry<String, JassType> entry : scope.getTypes().entrySet()) {
				name(entry.getValue(), sig + "t:" + entry.getKey());
			}
			// Named inside the scope loop; after the first scope these calls do nothing.
			name(JassType.INTEGER, "t:integer");
			name(JassType.REAL, "t:real");
			name(JassType.STRING, "t:string");
			name(JassType.BOOLEAN, "t:boolean");
			name(JassType.CODE, "t:code");
			name(JassType.NOTHING, "t:nothing");
			// The global variables are named by their name rather than their index.
			for (final Map.Entry<String, Integer> entry : scope.getGlobalIds().entrySet()) {
				name(scope.getAssignableGlobalById(entry.getValue()), sig + "gn:" + entry.getKey());
			}
			// Added per scope so that programs.get(s) lines up with scopes.get(s).
			programs.add(new SavedScriptPositions.Program(scope));
			for (final Map.Entry<String, UserJassFunction> entry : scope.getFunctionDefinitions().entrySet()) {
				name(entry.getValue(), sig + "f:" + entry.getKey());
			}
		}
		// The recorder takes the whole program list, so it is made only after every scope is
		// processed.
		this.positions = new SavedScriptPositions.Recorder(programs);
	}

	/**
	 * A script position by name: the key of the segment it is in, and the instruction's distance
	 * from the segment's start. {@code kind} tells a function instruction from a {@code code} value.
	 * The position is also recorded in {@link #positions}.
	 */
	private String functionName(final int programIndex, final String kind, final int target) {
		final SavedScriptPositions.Program program = programs.get(programIndex);
		final int segment = program.segmentAt(target);
		// A target outside every segment falls back to a raw index, e.g. "s0:i:57", which
		// resolveScriptName reads back through getInstructions().get(57); this case is not
		// recorded.
		if (segment < 0) {
			return "s" + programIndex + ":i:" + target;
		}
		// Worked: target 120 in a segment starting at 100 with key K gives offset 20 and, for kind
		// "fi:", "s0:fi:K@20".
		final int offset = target - program.start(segment);
		positions.function(programIndex, segment, offset);
		return "s" + programIndex + ":" + kind + program.key(segment) + "@" + offset;
	}

	/**
	 * The first matching check decides: CTimerDialog subtypes are kept, then script dialog classes
	 * other than the button click class, then the prefix list; anything else is kept.
	 * "...CScriptDialogButton$1" skips the second check and is dropped by the "...w3x.ui." prefix.
	 */
	public static boolean isDroppedClass(final Class<?> clazz) {
		if (CTimerDialog.class.isAssignableFrom(clazz)) {
			return false;
		}
		final String name = clazz.getName();
		if (name.startsWith(SCRIPT_DIALOG_PREFIX) && !name.startsWith(SCRIPT_DIALOG_BUTTON_CLICK)) {
			return false;
		}
		for (final String prefix : DROPPED_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Subclasses count too; only these classes can get an on-demand name in externalName beyond
	 * the fixed table.
	 */
	public static boolean isNameable(final Class<?> clazz) {
		Boolean nameable = NAMEABLE_CLASSES.get(clazz);
		if (nameable == null) {
			nameable = JassInstruction.class.isAssignableFrom(clazz) || CodeJassValue.class.isAssignableFrom(clazz)
					|| UnitSound.class.isAssignableFrom(clazz) || Sound.class.isAssignableFrom(clazz)
					|| GameObject.class.isAssignableFrom(clazz) || CUnitType.class.isAssignableFrom(clazz)
					|| CItemType.class.isAssignableFrom(clazz) || CDestructableType.class.isAssignableFrom(clazz)
					|| CUpgradeType.class.isAssignableFrom(clazz);
			NAMEABLE_CLASSES.put(clazz, nameable);
		}
		return nameable;
	}

	/**
	 * Subclasses count too; any other class passes through replace unchanged.
	 */
	public static boolean isReplaceable(final Class<?> clazz) {
		Boolean replaceable = REPLACEABLE_CLASSES.get(clazz);
		if (replaceable == null) {
			replaceable = JassThread.class.isAssignableFrom(clazz) || CodeJassValue.class.isAssignableFrom(clazz)
					|| RenderSpellEffect.class.isAssignableFrom(clazz) || SpellEffectModel.class.isAssignableFrom(clazz)
					|| RenderLightningEffect.class.isAssignableFrom(clazz)
					|| RenderWeatherEffect.class.isAssignableFrom(clazz)
					|| RenderUbersplat.class.isAssignableFrom(clazz) || SavedEffect.class.isAssignableFrom(clazz)
					|| SavedEffectModel.class.isAssignableFrom(clazz) || SavedLightning.class.isAssignableFrom(clazz)
					|| SavedWeather.class.isAssignableFrom(clazz) || SavedUbersplat.class.isAssignableFrom(clazz)
					|| SimulationRenderComponent.class.isAssignableFrom(clazz);
			REPLACEABLE_CLASSES.put(clazz, replaceable);
		}
		return replaceable;
	}

	/**
	 * Every {@code code} literal in the scripts, by identity, mapped to the index of the scope it
	 * is in.
	 */
	private Map<Object, Integer> literalCodes() {
		if (this.literalCodes == null) {
			final Map<Object, Integer> codes = new IdentityHashMap<>();
			// Cached before the scan, so later calls reuse this map.
			this.literalCodes = codes;
			try {
				// The literal is held in PushLiteralInstruction's "value" field, read
				// reflectively.
				final java.lang.reflect.Field valueField = PushLiteralInstruction.class.getDeclaredField("value");
				valueField.setAccessible(true);
				for (int s = 0; s < scopes.size(); s++) {
					for (final JassInstruction instruction : scopes.get(s).getInstructions()) {
						if (instruction instanceof PushLiteralInstruction) {
							final Object value = valueField.get(instruction);
							// Only the exact class InstructionCodeJassValue counts; a value object
							// found in several scopes keeps the first scope's index.
							if (value != null && value.getClass() == InstructionCodeJassValue.class
									&& !codes.containsKey(value)) {
								codes.put(value, s);
							}
						}
					}
				}
			}
			catch (final ReflectiveOperationException e) {
				// A missing or unreadable field becomes an unchecked failure, not an empty map.
				throw new IllegalStateException(e);
			}
		}
		return this.literalCodes;
	}

	/**
	 * Null is skipped. The reverse entry is overwritten, so a name given to two objects maps back
	 * to the later one.
	 */
	private void name(final Object object, final String name) {
		if ((object != null) && !externalNames.containsKey(object)) {
			externalNames.put(object, name);
			externalObjects.put(name, object);
		}
	}

	/**
	 * Handles "s<n>:<part>" with n a scope index, e.g. "s2:fi:K@5" uses scope 2 and part "fi:K@5";
	 * null for parts it does not know lets resolveExternal try other forms.
	 */
	private Object resolveScriptName(final String named) {
		final int colon = named.indexOf(':');
		final int s = Integer.parseInt(named.substring(1, colon));
		final GlobalScope scope = scopes.get(s);
		final String part = named.substring(colon + 1);
		if (part.startsWith("i:")) {
			return scope.getInstructions().get(Integer.parseInt(part.substring(2)));
		}
		if (part.startsWith("g:")) {
			return scope.getIndexedGlobals().get(Integer.parseInt(part.substring(2)));
		}
		if (part.startsWith("gn:")) {
			// A global the current scripts lack: warn and hand back a fresh integer global instead.
			com.normerel.zalsalix.util.Log
					.warn("Saved game: the scripts no longer have the global " + part.substring(3));
			// Not cached, so each resolution of such a name makes a new object.
			return new GlobalScopeAssignable(part.substring(3), JassType.INTEGER, false);
		}
		final boolean codeOf = part.startsWith("code:");
		if (codeOf || part.startsWith("fi:")) {
			// The first colon ends "code" or "fi", and the split is at the last '@', so a key
			// holding ':' or '@' still parses.
			final String rest = part.substring(part.indexOf(':') + 1);
			final int at = rest.lastIndexOf('@');
			final SavedScriptPositions.Program program = programs.get(s);
			final Integer segment = program.segmentOf(rest.substring(0, at));
			if (segment != null) {
				// The offset is re-added to that segment's start in the loaded program: "K@20"
				// with K starting at 300 gives target 320.
				final int target = program.start(segment) + Integer.parseInt(rest.substring(at + 1));
				final Object value = codeOf ? new InstructionCodeJassValue(target) : program.instructionAt(target);
				// Cached so later occurrences of this name give the same object.
				externalObjects.put(named, value);
				return value;
			}
			throw new IllegalStateException("The loaded game has no script function " + rest);
		}
		return null;
	}

	/**
	 * Names the non-primitive {@code static final} objects of a class and of its outer, enclosing,
	 * super and interface classes, so that they resolve to the same constants when loaded. Classes
	 * of the Java runtime are walked, but their fields are not named.
	 */
	private void scanStaticFinals(final Class<?> clazz) {
		// add returns false for a class already walked, which also ends recursion.
		if (!scannedClasses.add(clazz)) {
			return;
		}
		final String cn = clazz.getName();
		final int dollars = cn.indexOf("$$");
		if (dollars > 0) {
			// A synthetic lambda class ({@code Outer$$Lambda}): walk its outer class as well.
			try {
				scanStaticFinals(Class.forName(cn.substring(0, dollars), false, clazz.getClassLoader()));
			}
			catch (ClassNotFoundException | LinkageError ignored) {
				// If the outer class cannot be loaded, the lambda class is not walked at all.
				return;
			}
		}
		// Related classes are walked before this class's fields, so a constant reachable from
		// several classes keeps the name from the one walked first.
		if (clazz.getEnclosingClass() != null) {
			scanStaticFinals(clazz.getEnclosingClass());
		}
		if (clazz.getSuperclass() != null) {
			scanStaticFinals(clazz.getSuperclass());
		}
		for (final Class<?> iface : clazz.getInterfaces()) {
			scanStaticFinals(iface);
		}
		if (cn.startsWith("java.")) {
			return;
		}
		for (final Field field : clazz.getDeclaredFields()) {
			final int mods = field.getModifiers();
			if (!Modifier.isStatic(mods) || !Modifier.isFinal(mods)) {
				continue;
			}
			if (field.getType().isPrimitive() || field.getType().isEnum()) {
				continue;
			}
			if ((field.getType() == String.class)) {
				continue;
			}
			try {
				field.setAccessible(true);
				final Object value = field.get(null);
				if (value == null) {
					continue;
				}
				// Catches values of these kinds held in fields declared wider, such as an Integer
				// in an Object field.
				if (value instanceof String || value instanceof Number || value instanceof Enum) {
					continue;
				}
				// Example form "static:<class>#<field>"; resolveExternal splits at the '#'.
				name(value, "static:" + clazz.getName() + "#" + field.getName());
			}
			catch (final IllegalAccessException | RuntimeException | LinkageError ignored) {
				// An unreadable field is left unnamed.
			}
		}
	}

	private String scriptName(final Object object) {
		if (object instanceof JassInstruction) {
			final JassInstruction instruction = (JassInstruction) object;
			// Programs are searched in order; the first that contains the instruction names it,
			// and none gives null.
			for (int s = 0; s < programs.size(); s++) {
				final int target = programs.get(s).indexOf(instruction);
				if (target >= 0) {
					return functionName(s, "fi:", target);
				}
			}
			return null;
		}
		// Other code value classes return null, which replace then records as inline code.
		if ((object.getClass() == InstructionCodeJassValue.class)) {
			final Integer scope = literalCodes().get(object);
			final Integer target = ((InstructionCodeJassValue) object).getUserFunctionInstructionPtr();
			// The value must be a script literal and have a non-negative pointer.
			if ((scope != null) && (target != null) && (target >= 0)) {
				return functionName(scope, "code:", target);
			}
		}
		return null;
	}

	@Override
	public String externalName(final Object object) {
		// Runs before the lookup so that the class's own constants are named and the object may be
		// found as one of them.
		scanStaticFinals(object.getClass());
		final String named = externalNames.get(object);
		if (named != null) {
			return named;
		}
		if (!isNameable(object.getClass())) {
			return null;
		}
		if ((object instanceof JassInstruction) || (object instanceof CodeJassValue)) {
			return scriptName(object);
		}
		if (object instanceof UnitSound) {
			final String key = viewer.getUiSounds().keyOf((UnitSound) object);
			return (key == null) ? null : ("uisound:" + key);
		}
		if (object instanceof Sound) {
			final String key = viewer.getFileSoundName((Sound) object);
			return (key == null) ? null : ("filesound:" + key);
		}
		if (object instanceof GameObject) {
			// Named only when it is the very instance ability data returns for its id; a copy with
			// the same id gets null.
			final String id = ((GameObject) object).getId();
			return (simulation.getAbilityData().getEditorData(id) == object) ? ("abilitydata:" + id) : null;
		}
		if (object instanceof CUnitType) {
			// The id's integer value is written in decimal and parsed back with Integer.parseInt
			// in resolveExternal.
			return "ut:" + ((CUnitType) object).getTypeId().getValue();
		}
		if (object instanceof CItemType) {
			return "it:" + ((CItemType) object).getTypeId().getValue();
		}
		if (object instanceof CDestructableType) {
			return "dt:" + ((CDestructableType) object).getTypeId().getValue();
		}
		if (object instanceof CUpgradeType) {
			return "gt:" + ((CUpgradeType) object).getTypeId().getValue();
		}
		return null;
	}

	/**
	 * How often each field value was dropped, keyed by "class.field -> class".
	 */
	public Map<String, Integer> getDroppedReport() {
		return droppedReport;
	}

	/** The recorded script positions. */
	public SavedScriptPositions.Table getPositions() {
		return positions.table();
	}

	/** The scripts, one program per scope. */
	public List<SavedScriptPositions.Program> getPrograms() {
		return programs;
	}

	/** The script scopes. */
	public List<GlobalScope> getScopes() {
		return scopes;
	}

	/** The viewer these rules were made for. */
	public War3MapViewer getViewer() {
		return viewer;
	}

	/**
	 * The listed fields keep the values already in the running object, as the warning says.
	 */
	@Override
	public void inPlaceFieldsMissing(final Object object, final java.util.Set<String> fields) {
		// A script variable missing its "uninitialized" flag is marked as set.
		if ((object instanceof GlobalScopeAssignable) && fields.contains("uninitialized")) {
			((GlobalScopeAssignable) object).markSet();
			// Returning here keeps script variables out of the warning.
			return;
		}
		// Any other class is warned about once.
		if (inPlaceMissingReported.add(object.getClass())) {
			com.normerel.zalsalix.util.Log
					.warn("Saved game: " + object.getClass().getName() + " keeps the new game's " + fields);
		}
	}

	/**
	 * Decided by class alone, so every instance of a class is treated the same.
	 */
	@Override
	public boolean isDropped(final Object object) {
		final Class<?> clazz = object.getClass();
		Boolean dropped = DROPPED_CLASSES.get(clazz);
		if (dropped == null) {
			dropped = isDroppedClass(clazz);
			DROPPED_CLASSES.put(clazz, dropped);
		}
		return dropped;
	}

	/**
	 * The simulation, its pathing grid and its quest log match by identity; the rest by type, so
	 * every script variable, player, fog, AI object and destructable counts.
	 */
	@Override
	public boolean isInPlace(final Object object) {
		return (object == simulation) || (object == simulation.getPathingGrid())
				|| (object == simulation.getQuestLog()) || (object instanceof GlobalScopeAssignable)
				|| (object instanceof JassAIEnvironment) || (object instanceof AIController)
				|| (object instanceof CPlayer) || (object instanceof CPlayerFogOfWar)
				|| (object instanceof CDestructable);
	}

	/**
	 * Names a destructable by its index.
	 */
	public void nameDestructable(final CDestructable destructable, final int index) {
		// A destructable already named keeps its earlier name.
		name(destructable, "dest:" + index);
	}

	@Override
	public Object replace(final Object object) {
		if (!isReplaceable(object.getClass())) {
			return object;
		}
		if (object instanceof JassThread) {
			// Threads stay as they are; only their script position is recorded.
			positions.thread((JassThread) object);
			return object;
		}
		// A named code value passes every later check and is returned unchanged.
		if ((object instanceof CodeJassValue) && (externalName(object) == null)) {
			// An unnamed code value is recorded as inline code.
			positions.inlineCode((CodeJassValue) object);
			return object;
		}
		if (object instanceof RenderSpellEffect) {
			final RenderSpellEffect effect = (RenderSpellEffect) object;
			// An effect without a model name is kept as it is.
			return (effect.getModelName() != null) ? SavedEffect.of(effect) : object;
		}
		// Saved forms may be passed back in; they are returned unchanged below.
		if (object instanceof SpellEffectModel) {
			// One saved model per effect model.
			return effectModels.computeIfAbsent((SpellEffectModel) object, SavedEffectModel::new);
		}
		if (object instanceof RenderLightningEffect) {
			return SavedLightning.of((RenderLightningEffect) object);
		}
		if (object instanceof RenderWeatherEffect) {
			return SavedWeather.of((RenderWeatherEffect) object);
		}
		if (object instanceof RenderUbersplat) {
			return SavedUbersplat.of((RenderUbersplat) object);
		}
		if ((object instanceof SavedEffect) || (object instanceof SavedEffectModel) || (object instanceof SavedLightning)
				|| (object instanceof SavedWeather) || (object instanceof SavedUbersplat)) {
			// Already replaced.
			return object;
		}
		if (object instanceof SimulationRenderComponent) {
			// Render components are saved as stubs.
			if (object instanceof SimulationRenderComponentLightning) {
				return SavedRenderStubs.LIGHTNING;
			}
			if (object instanceof SimulationRenderComponentModel) {
				return SavedRenderStubs.MODEL;
			}
			return SavedRenderStubs.COMPONENT;
		}
		return object;
	}

	@Override
	public void reportDropped(final Class<?> owner, final String field, final Object value) {
		// Keys look like "Owner.field -> ValueClass"; two drops with the same key give a count of
		// 2. The value must not be null.
		droppedReport.merge(owner.getName() + "." + field + " -> " + value.getClass().getName(), 1, Integer::sum);
	}

	@Override
	public Object resolveExternal(final String name) {
		// Fixed names and already rebuilt script objects.
		Object object = externalObjects.get(name);
		if (object != null) {
			return object;
		}
		// Requires 's' and a digit, so names like "static:..." or "simulation" skip this branch.
		if ((name.length() > 1) && (name.charAt(0) == 's') && Character.isDigit(name.charAt(1))) {
			object = resolveScriptName(name);
			if (object != null) {
				return object;
			}
		}
		if (name.startsWith("static:")) {
			final int dot = name.indexOf('#');
			try {
				// The class is loaded with initialization before its field is read; the field name
				// follows the '#'.
				final Class<?> clazz = Class.forName(name.substring(7, dot), true, SavedGameRules.class.getClassLoader());
				final java.lang.reflect.Field field = clazz.getDeclaredField(name.substring(dot + 1));
				field.setAccessible(true);
				return field.get(null);
			}
			catch (final ReflectiveOperationException e) {
				throw new IllegalStateException("This engine has no " + name, e);
			}
		}
		// The substring lengths 12, 8 and 10 equal the lengths of these three prefixes.
		if (name.startsWith("abilitydata:")) {
			return simulation.getAbilityData().getEditorData(name.substring(12));
		}
		if (name.startsWith("uisound:")) {
			return viewer.getUiSounds().getSound(name.substring(8));
		}
		if (name.startsWith("filesound:")) {
			return viewer.getRestoredFileSound(name.substring(10));
		}
		// Type names carry a decimal integer after the colon; a prefix not in the switch falls
		// through to the exception below.
		final int colon = name.indexOf(':');
		if (colon > 0) {
			final War3ID id = new War3ID(Integer.parseInt(name.substring(colon + 1)));
			switch (name.substring(0, colon)) {
				case "ut":
					return simulation.getUnitData().getUnitType(id);
				case "it":
					return simulation.getItemData().getItemType(id);
				case "dt":
					return simulation.getDestructableData().getUnitType(id);
				case "gt":
					return simulation.getUpgradeData().getType(id);
			}
		}
		// Reached by any name no scheme above resolves.
		throw new IllegalStateException("The loaded game has nothing called " + name);
	}
}
