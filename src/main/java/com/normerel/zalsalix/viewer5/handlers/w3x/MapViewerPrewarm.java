/*
 * Warms caches ahead of play while a map loads. queue reads the map script once, hands it to
 * MapScriptScans and MapTypeUsage, and adds loader tasks that prefetch sounds, textures, models,
 * simulation types and pathing. Tasks that need scan results are wrapped so the loader retries
 * them until those futures are done. Unit types come from units placed in war3mapUnits.doo, melee
 * starting units of playing races, and raw codes found in the script. Types the script creates are
 * loaded one per task under a memory budget, cheapest learned cost first, and their measured
 * texture costs persist in a small text file in the texture cache folder.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.parsers.jass.ScriptPreload;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.Unit;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.War3MapUnitsDoo;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.handlers.blp.TextureTranscoder;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManagerEntry;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFromLabel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state of its own: every method is static and works on the viewer, the loader and the
 * sets passed in, and the script-creation chain carries its progress in task arguments.
 */
final class MapViewerPrewarm {
	private MapViewerPrewarm() {}

	/** Load costs are compared in whole megabytes. */
	private static final int COST_BUCKET_SHIFT = 20;
	private static final int MAX_PREFETCHED_FILES = 4;
	/** Learned load costs of script-created types, one key and byte count per line. */
	private static final String TYPE_COSTS_FILE = "script-type-costs.lst";
	/**
	 * Caps the lines writeTypeCosts keeps; entries past it in map order are left out of the file.
	 */
	private static final int MAX_TYPE_COSTS = 2000;
	/** Heap estimate charged for each type loaded ahead. */
	private static final long MODEL_HEAP_BYTES = 1_500_000L;
	/** Time spent on one batch of preloaded files before yielding. */
	private static final long PRELOAD_BATCH_NANOS = 8_000_000L;

	/**
	 * Read from the map archive in prepareScriptLabels for more CreateSoundFromLabel labels.
	 */
	private static final String BLIZZARD_SCRIPT = "Scripts\\Blizzard.j";
	/**
	 * Delimits the four-character raw codes that scanQuotedCodes looks for.
	 */
	private static final char QUOTE = '\'';
	/**
	 * Captures the first string argument of the ambient and MIDI sound calls; the capture ends at
	 * the first quote, with no escape handling.
	 */
	static final Pattern SCRIPT_LABEL_SOUND = Pattern
			.compile("(?:SetAmbientDaySound|SetAmbientNightSound|CreateMIDISound)\\s*\\(\\s*\"([^\"]+)\"");
	/**
	 * Captures the file argument of the two sound creation calls; the possessive groups accept
	 * backslash escapes and keep an unterminated string from backtracking.
	 */
	static final Pattern SCRIPT_FILE_SOUND = Pattern
			.compile("\\b(?:CreateSound|CreateSoundFilenameWithLabel)\\s*\\(\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
	/**
	 * Same string form as the sound pattern, but the star lets an empty path match; applied to the
	 * map script and to each preload list file.
	 */
	private static final Pattern SCRIPT_PRELOAD = Pattern
			.compile("\\bPreload\\s*\\(\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
	/**
	 * Captures the list file of each Preloader call; queuePreloads reads every such list that the
	 * data source has.
	 */
	static final Pattern SCRIPT_PRELOADER = Pattern
			.compile("\\bPreloader\\s*\\(\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
	/**
	 * The plus requires a non-empty model path, unlike the Preload patterns.
	 */
	static final Pattern SCRIPT_SKY_MODEL = Pattern
			.compile("\\bSetSkyModel\\s*\\(\\s*\"((?:[^\"\\\\]++|\\\\.)++)\"");
	/**
	 * Takes the first quoted text on the same line as the call whose last four characters read
	 * .mdl or .mdx in any letter case; strings holding a line break are not matched.
	 */
	static final Pattern SCRIPT_EFFECT_MODEL = Pattern
			.compile("\\bAddSpecialEffect\\w*\\s*\\([^\\r\\n]*?\"((?:[^\"\\\\\\r\\n]++|\\\\.)*+)(?<=\\.[mM][dD][lLxX])\"");
	/**
	 * The first argument may hold no comma or parenthesis, so a label passed after a nested call
	 * is not captured.
	 */
	static final Pattern SCRIPT_LABEL_PARAMETERS = Pattern
			.compile("\\bSetSoundParamsFromLabel\\s*\\([^,()]+,\\s*\"((?:[^\"\\\\]++|\\\\.)++)\"");
	/**
	 * Also run over Blizzard.j in prepareScriptLabels.
	 */
	static final Pattern SCRIPT_LABEL_CREATE = Pattern
			.compile("\\bCreateSoundFromLabel\\s*\\(\\s*\"((?:[^\"\\\\]++|\\\\.)++)\"");
	/** Any spelling of a creation native that takes the unit type as its first argument. */
	static final Pattern SCRIPT_UNIT_CREATION = Pattern.compile(
			"\\b(?:CreateUnit\\w*|CreateNUnits\\w*|BlzCreateUnit\\w*|UnitPoolAddUnitType|ReplaceUnit\\w*|CreateCorpse)\\s*\\(");
	/**
	 * Matches any suffix of the item natives, as the unit pattern does.
	 */
	static final Pattern SCRIPT_ITEM_CREATION = Pattern
			.compile("\\b(?:CreateItem\\w*|BlzCreateItem\\w*)\\s*\\(");
	static final Pattern SCRIPT_DESTRUCTABLE_CREATION = Pattern
			.compile("\\b(?:CreateDestructable\\w*|CreateDeadDestructable\\w*|BlzCreateDestructable\\w*)\\s*\\(");
	/** The native alone, so that its arguments can be split at top-level commas. */
	private static final Pattern SCRIPT_DESTRUCTABLE_CALL = Pattern
			.compile("\\b((?:CreateDestructable|CreateDeadDestructable|BlzCreateDestructable)\\w*)\\s*\\(");

	/**
	 * Everything before the first addLoadTask runs at once; the queued tasks run later in the
	 * loader's order, and the scan-bound ones wait for the futures of MapScriptScans.
	 */
	static void queue(War3MapViewer viewer, War3MapW3i w3i, War3MapViewer.MapLoader loader) throws IOException {
		RenderUnitTypeData types = new RenderUnitTypeData(viewer.allObjectData.getUnits(), viewer.mapMpq, viewer,
				viewer.unitAckSoundsTable, viewer.terrain.uberSplatTable);
		// Stored on the viewer before any task is queued, since the sound prefetch lambdas read
		// viewer.renderUnitTypeData when they run.
		viewer.renderUnitTypeData = types;
		viewer.renderUnitTypeDataObjects = viewer.allObjectData;
		types.warmModelLookups();
		String script = readMapScript(viewer);
		MapScriptScans scans = new MapScriptScans(script);
		viewer.typeUsage = new MapTypeUsage(script);
		// A plain substring test, so the words count anywhere in the script, including comments
		// and longer names; it decides whether faceFxLibrary().prepare() is queued at the end.
		viewer.scriptSpeaksLines = script.contains("Transmission") || script.contains("CinematicScene")
				|| script.contains("Dialogue");
		viewer.prefetchFrameTemplates();
		loader.addLoadTask(whenScanned(loader, () -> prefetchAmbientSounds(viewer, scans, loader), scans.ambientLabels), 2.0);
		loader.addLoadTask(() -> prefetchInterfaceTextures(viewer, loader), 10.0);
		loader.addLoadTask(whenScanned(loader, () -> prefetchScriptSounds(viewer, scans, loader), scans.soundFiles), 5.0);
		loader.addLoadTask(whenScanned(loader, () -> prepareScriptLabels(viewer, script, scans), scans.labelParameters, scans.labelCreations));
		loader.addLoadTask(() -> SimulationClassPrewarm.queue(loader), 6.0);
		// placed holds each placed type once in file order; ownTypes and otherTypes split them by
		// whether the owner is the local player.
		Set<War3ID> placed = new LinkedHashSet<>();
		Set<War3ID> ownTypes = new LinkedHashSet<>();
		Set<War3ID> otherTypes = new LinkedHashSet<>();
		if (viewer.dataSource.has("war3mapUnits.doo")) {
			War3MapUnitsDoo dooFile = viewer.mapMpq.readUnits(w3i);
			for (Unit unit : dooFile.getUnits()) {
				// Units whose id equals War3MapViewer.sloc go into none of the sets.
				if (!War3MapViewer.sloc.equals(unit.getId())) {
					placed.add(unit.getId());
					(unit.getPlayer() == viewer.localPlayerIndex ? ownTypes : otherTypes).add(unit.getId());
				}
			}
		}
		// Starting types of melee maps, kept apart from placed types so that only those no placed
		// unit covers get their own model task.
		Set<War3ID> started = new LinkedHashSet<>();
		/* Flag 4: melee map. */
		if (w3i.hasFlag(4)) {
			/* Starting units of every player; those of the local player count as own. */
			addMeleeStartingTypes(viewer, started, -1);
			// A second pass over the local player's slot alone adds its starting types to
			// ownTypes.
			addMeleeStartingTypes(viewer, ownTypes, viewer.localPlayerIndex);
			// Added before started loses the placed types, so otherTypes gets every starting type;
			// the removal below drops the local player's again.
			otherTypes.addAll(started);
		}
		// From here started holds only starting types not placed on the map, so a type that is
		// both is loaded once, through placed.
		started.removeAll(placed);
		otherTypes.removeAll(ownTypes);
		// Both sets are captured by reference and read when the task runs, after the removals
		// above.
		loader.addLoadTask(() -> prefetchUnitSounds(viewer, ownTypes, otherTypes, loader),
				(ownTypes.size() + otherTypes.size()) / 5.0 + 1.0);
		// Null without misc data; load then skips its item fallback and loadItem does nothing.
		RenderItemTypeData items = viewer.miscData == null ? null
				: new RenderItemTypeData(viewer.allObjectData.getItems(), viewer.mapMpq, viewer, viewer.miscData);
		// One model task per type; an id that is neither a render unit type nor an item type loads
		// nothing.
		for (War3ID typeId : placed) {
			loader.addLoadTask(loader.modelTask(() -> load(viewer, types, items, typeId)));
		}
		for (War3ID typeId : started) {
			loader.addLoadTask(loader.modelTask(() -> load(viewer, types, items, typeId)));
		}
		War3MapViewer.LoadMapTask runPreloads = () -> queuePreloads(viewer, w3i, script, scans, loader);
		loader.addLoadTask(whenScanned(loader,
				runPreloads,
				scans.preloaders, scans.preloadedFiles, scans.skyModels, scans.effectModels), 10.0);
		/* Types already loaded above; the script creations skip them. */
		Set<War3ID> known = new LinkedHashSet<>(placed);
		known.addAll(started);
		// Wrapped with loader.settled, unlike the other scan-bound tasks; rawCodes feeds the named
		// types queued after the created ones.
		loader.addLoadTask(settledWhenScanned(loader, () -> queueScriptCreations(viewer, script, scans, known, types, items, loader),
				scans.units, scans.items, scans.destructables, scans.variations, scans.rawCodes), 8.0);
		loader.addLoadTask(loader.modelTask(() -> loadSleepEffect(viewer)));
		// Also waits for rawCodes, since queuePathingData joins it after the simulation slices.
		loader.addLoadTask(whenScanned(loader, () -> queueSimulationTypes(viewer, scans, known, loader), scans.units,
				scans.rawCodes), 4.0);
		if (viewer.scriptSpeaksLines) {
			loader.addLoadTask(() -> viewer.faceFxLibrary().prepare());
		}
	}

	/** Runs the task once the given scans are done; until then it retries later. */
	private static War3MapViewer.LoadMapTask whenScanned(War3MapViewer.MapLoader loader, War3MapViewer.LoadMapTask task,
			CompletableFuture<?>... scans) {
		// Retrying passes this same wrapper back, so every later run checks the futures again and
		// the inner task runs only once all given scans are done.
		return new War3MapViewer.LoadMapTask() {
			@Override
			public void run() throws IOException {
				if (MapScriptScans.isDone(scans)) {
					task.run();
				} else {
					loader.retryLater(this);
				}
			}
		};
	}

	/** Like {@link #whenScanned}, but as a settled task of the loader. */
	private static War3MapViewer.LoadMapTask settledWhenScanned(War3MapViewer.MapLoader loader,
			War3MapViewer.LoadMapTask task, CompletableFuture<?>... scans) {
		// The one-element array lets the lambda name the settled wrapper it belongs to, which is
		// not yet assigned when the lambda is created; retrying the bare lambda would lose the
		// settled wrapping.
		War3MapViewer.LoadMapTask[] self = new War3MapViewer.LoadMapTask[1];
		self[0] = loader.settled(() -> {
			if (MapScriptScans.isDone(scans)) {
				task.run();
			} else {
				loader.retryLater(self[0]);
			}
		});
		return self[0];
	}

	/** Builds the simulation types in slices, not as one task. */
	private static void queueSimulationTypes(War3MapViewer viewer, MapScriptScans scans, Set<War3ID> known,
			War3MapViewer.MapLoader loader) throws IOException {
		// Placed and starting types first, then the scanned unit codes in scan order; the set
		// drops repeats.
		Set<War3ID> typeIds = new LinkedHashSet<>(known);
		typeIds.addAll(scans.units.join());
		// One slice per type; loadSimulationType logs a failing type and the others continue.
		loader.addSlices(typeIds, typeId -> loadSimulationType(viewer.simulation, typeId), () -> {});
		/* Pathing data once the types are built. */
		loader.addLoadTask(() -> queuePathingData(viewer, typeIds, scans, loader));
	}

	/**
	 * Prewarms the pathing of up to four walking types, one per movement type and
	 * collision size.
	 */
	private static void queuePathingData(War3MapViewer viewer, Set<War3ID> typeIds, MapScriptScans scans,
			War3MapViewer.MapLoader loader) throws IOException {
		// Keys are the movement type, a colon and the collision size; sizes.add returns false for
		// a pair already taken, so a second type with the same pair is skipped.
		Set<String> sizes = new LinkedHashSet<>();
		List<CUnitType> walkers = new ArrayList<>();
		for (War3ID typeId : typeIds) {
			CUnitType type = viewer.simulation.getUnitData().getUnitType(typeId);
			// sizes.add runs before the count test, so once four walkers are found the remaining
			// types still record their pairs but are skipped. This loop does not exclude flying
			// types.
			if (type == null || type.getSpeed() <= 0 || type.isBuilding()
					|| !sizes.add(type.getMovementType() + ":" + type.getCollisionSize()) || walkers.size() >= 4) {
				continue;
			}
			walkers.add(type);
		}
		/* Fill up from the ground types the script names by raw code. */
		if (walkers.size() < 4) {
			// The wrapping task already waited for rawCodes, so this join does not block. Types
			// checked in the first loop are skipped; the rest use the lightweight lookup and must
			// not fly.
			for (War3ID typeId : scans.rawCodes.join()) {
				if (typeIds.contains(typeId)) {
					continue;
				}
				CUnitType type = viewer.simulation.getUnitData().getUnitTypeLightweight(typeId);
				if (type == null || type.getSpeed() <= 0 || type.isBuilding()
						|| type.getMovementType() == PathingGrid.MovementType.FLY
						|| !sizes.add(type.getMovementType() + ":" + type.getCollisionSize())) {
					continue;
				}
				walkers.add(type);
				if (walkers.size() >= 4) {
					break;
				}
			}
		}
		// The walkers go to deferPathingParts before their slices are queued.
		if (viewer.playsOpeningSteps()) {
			viewer.deferPathingParts(walkers);
		}
		// One prewarmPathing call per walker, at most four.
		loader.addSlices(walkers, viewer.simulation::prewarmPathing, () -> {});
	}

	/** Every raw code the script writes, quoted or as an integer literal, most frequent first. */
	static List<War3ID> rawCodes(String script) {
		// Both scans add to one map, so a code written both quoted and as a number sums its
		// counts.
		java.util.Map<War3ID, int[]> counts = new java.util.LinkedHashMap<>();
		scanQuotedCodes(script, counts);
		scanIntegerCodes(script, counts);
		return mostOftenFirst(counts);
	}

	/** {@code 'hfoo'}: quote, four word characters, quote. */
	private static void scanQuotedCodes(String script, java.util.Map<War3ID, int[]> counts) {
		int length = script.length();
		// i + 5 < length keeps the closing quote inside the string: in 'hfoo' the quotes sit at i
		// and i + 5.
		for (int i = 0; i + 5 < length; i++) {
			if (script.charAt(i) != QUOTE || script.charAt(i + 5) != QUOTE) {
				continue;
			}
			boolean word = true;
			for (int j = i + 1; j < i + 5; j++) {
				word &= isWordChar(script.charAt(j));
			}
			if (word) {
				counts.computeIfAbsent(War3ID.fromString(script.substring(i + 1, i + 5)), id -> new int[1])[0]++;
				// Jumps to the closing quote; the loop increment then moves past it, so that quote
				// cannot open another match.
				i += 5;
			}
		}
	}

	/**
	 * The integer literal of the same code: nine to ten digits whose value, read
	 * as four bytes, spells a code of word characters.
	 */
	private static void scanIntegerCodes(String script, java.util.Map<War3ID, int[]> counts) {
		int length = script.length();
		for (int i = 0; i < length;) {
			if (!isDigit(script.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			// value is a long and the digit loop stops once it passes four bytes, so a long digit
			// run cannot overflow.
			long value = 0;
			while (i < length && isDigit(script.charAt(i))) {
				value = value * 10 + (script.charAt(i) - '0');
				i++;
				/* Already beyond every four-byte value. */
				if (value > 0xFFFF_FFFFL) {
					// For 50000000001 the loop stops after ten digits at 5,000,000,000; that value
					// is rejected below, and the word skip consumes the final 1 so it is not read
					// as a new number.
					break;
				}
			}
			int digits = i - start;
			/* A code must not continue an identifier or a decimal number. */
			boolean standalone = start == 0 || !(isWordChar(script.charAt(start - 1)) || script.charAt(start - 1) == '.');
			// A code needs nine or ten digits, a value no greater than 0x7A7A7A7A, and no word
			// character or dot on either side.
			if (digits < 9 || digits > 10 || value > 0x7A7A_7A7AL || !standalone
					|| (i < length && (isWordChar(script.charAt(i)) || script.charAt(i) == '.'))) {
				/* Not a code: skip the rest of the word. */
				while (i < length && isWordChar(script.charAt(i))) {
					i++;
				}
				continue;
			}
			// Bytes are taken from the high end: shift 24 gives the first character, then 16, 8
			// and 0 for the last; each must be a word character.
			char[] code = new char[4];
			boolean valid = true;
			for (int j = 0; j < 4; j++) {
				char c = (char) ((value >>> (24 - 8 * j)) & 0xFF);
				code[j] = c;
				valid &= isWordChar(c);
			}
			/* Only codes that begin with a letter count. */
			if (valid && Character.isLetter(code[0])) {
				counts.computeIfAbsent(War3ID.fromString(new String(code)), id -> new int[1])[0]++;
			}
		}
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isWordChar(char c) {
		return c == '_' || isDigit(c) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	/** Loads the caster art of the creep sleep ability. */
	private static void loadSleepEffect(War3MapViewer viewer) {
		try {
			// A missing ability row loads nothing, and any runtime failure is logged without
			// stopping the loader.
			GameObject row = viewer.allObjectData.getAbilities().get(CUnit.CREEP_SLEEP);
			if (row != null) {
				for (String path : row.getFieldAsList("CasterArt")) {
					viewer.loadModelMdx(path);
				}
			}
		} catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	/**
	 * Creates each normal and hero ability of the type once through createAbility; the created
	 * abilities are not kept here.
	 */
	private static void loadSimulationType(CSimulation simulation, War3ID typeId) {
		try {
			CUnitType type = simulation.getUnitData().getUnitType(typeId);
			if (type != null) {
				for (War3ID abilityId : type.getAbilityList()) {
					makeAbility(simulation, abilityId);
				}
				for (War3ID abilityId : type.getHeroAbilityList()) {
					makeAbility(simulation, abilityId);
				}
			}
		} catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	/**
	 * Catches per ability, so one failing ability does not stop the type's remaining ones.
	 */
	private static void makeAbility(CSimulation simulation, War3ID abilityId) {
		try {
			simulation.getAbilityData().createAbility(abilityId, 0);
		} catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	/** Bytes of textures the script creations may load ahead, by device memory tier. */
	static long scriptCreationBudget(long deviceMemoryMb, long maxHeapBytes) {
		// Device memory of zero or less counts as unknown: half the heap, capped at 1 GiB.
		if (deviceMemoryMb <= 0) {
			return Math.min(1024L << 20, maxHeapBytes / 2);
		}
		long fromTier;
		// Example: 5000 MB of device memory gives 32 MiB; with a 512 MiB heap the quarter-heap cap
		// is 128 MiB, so 32 MiB is returned, while a 64 MiB heap would cut it to 16 MiB.
		if (deviceMemoryMb < 4096) {
			fromTier = 16L << 20;
		} else if (deviceMemoryMb < 6144) {
			fromTier = 32L << 20;
		} else if (deviceMemoryMb < 8192) {
			fromTier = 64L << 20;
		} else {
			fromTier = 128L << 20;
		}
		return Math.min(maxHeapBytes / 4, fromTier);
	}

	/** The first raw code on the line of each call, most frequent first. */
	static List<War3ID> createdTypes(Pattern call, String script) {
		// Only the text from the end of the match to the end of its line is searched, so arguments
		// continued on the next line are not seen; each call adds one code at most.
		Map<War3ID, int[]> counts = new LinkedHashMap<>();
		Matcher matcher = call.matcher(script);
		while (matcher.find()) {
			War3ID typeId = firstRawCode(script.substring(matcher.end(), lineEnd(script, matcher.end())));
			if (typeId != null) {
				counts.computeIfAbsent(typeId, id -> new int[1])[0]++;
			}
		}
		return mostOftenFirst(counts);
	}

	/**
	 * Index of the first line break at or after from, or the script length when none follows.
	 */
	private static int lineEnd(String script, int from) {
		int length = script.length();
		for (int i = from; i < length; i++) {
			char c = script.charAt(i);
			if (c == '\n' || c == '\r') {
				return i;
			}
		}
		return script.length();
	}

	/** A quoted code wins over an integer literal. */
	private static War3ID firstRawCode(String text) {
		// Integer codes are scanned only when no quoted code exists; insertion order makes the
		// first key the earliest code of that kind in the text.
		Map<War3ID, int[]> counts = new LinkedHashMap<>();
		scanQuotedCodes(text, counts);
		if (counts.isEmpty()) {
			scanIntegerCodes(text, counts);
		}
		return counts.isEmpty() ? null : counts.keySet().iterator().next();
	}

	/** The literal variations each destructable type is created with. */
	static Map<War3ID, Set<Integer>> createdDestructableVariations(String script) {
		Map<War3ID, Set<Integer>> variations = new LinkedHashMap<>();
		Matcher matcher = SCRIPT_DESTRUCTABLE_CALL.matcher(script);
		while (matcher.find()) {
			int end = lineEnd(script, matcher.end());
			List<String> arguments = splitArguments(script.substring(matcher.end(), end));
			String name = matcher.group(1);
			/* After type, x, y, face and scale; one more with z, two more with pitch and roll. */
			int index = (name.contains("DestructableZ") ? 1 : 0) + 5 + (name.contains("PitchRoll") ? 2 : 0);
			// E.g. CreateDestructableZ gives index 6, and a name holding both DestructableZ and
			// PitchRoll gives 8; calls with too few arguments are skipped.
			if (arguments.size() <= index) {
				continue;
			}
			War3ID typeId = firstRawCode(arguments.get(0));
			if (typeId == null) {
				continue;
			}
			try {
				// A non-literal argument such as a function call throws and is ignored; arguments
				// arrive trimmed from splitArguments, so surrounding spaces do not break parsing.
				int variation = Integer.parseInt(arguments.get(index));
				variations.computeIfAbsent(typeId, id -> new LinkedHashSet<>()).add(variation);
			} catch (NumberFormatException e) {
				/* Not a literal variation. */
			}
		}
		return variations;
	}

	/** The top-level arguments of a call, up to its closing parenthesis. */
	private static List<String> splitArguments(String text) {
		// depth counts parentheses opened inside the call; commas split only at depth zero, and
		// the first unmatched closing parenthesis ends the call. Without one, only the arguments a
		// comma ended are returned.
		List<String> arguments = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Quoted text ends at a double quote or at a line break.
				quoted = c != '"' && c != '\n' && c != '\r';
			} else if (c == '"') {
				quoted = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (depth == 0) {
					arguments.add(text.substring(start, i).trim());
					return arguments;
				}
				depth--;
			} else if (c == ',' && depth == 0) {
				arguments.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		return arguments;
	}

	/**
	 * Same list as rawCodes.
	 */
	static List<War3ID> namedTypes(String script) {
		return rawCodes(script);
	}

	private static List<War3ID> mostOftenFirst(Map<War3ID, int[]> counts) {
		List<Map.Entry<War3ID, int[]>> entries = new ArrayList<>(counts.entrySet());
		// List.sort is stable, so codes with equal counts keep the order in which they were first
		// met, quoted codes before integer-only ones.
		entries.sort((first, second) -> Integer.compare(second.getValue()[0], first.getValue()[0]));
		List<War3ID> types = new ArrayList<>(entries.size());
		for (Map.Entry<War3ID, int[]> entry : entries) {
			types.add(entry.getKey());
		}
		return types;
	}

	/**
	 * Loads the types the script creates ahead of play, cheapest known cost first,
	 * within the memory budget. Types the usage data names go first in slices.
	 */
	private static void queueScriptCreations(War3MapViewer viewer, String script, MapScriptScans scans,
			Set<War3ID> known, RenderUnitTypeData types, RenderItemTypeData items, War3MapViewer.MapLoader loader)
			throws IOException {
		// Budget from device memory and heap size; zero or less skips all script creations.
		long budget = scriptCreationBudget(GraphicsSettings.deviceMemoryMb(), Runtime.getRuntime().maxMemory());
		if (budget <= 0) {
			return;
		}
		List<War3ID> units = new ArrayList<>(scans.units.join());
		// Types already placed or started are dropped; destructables keep their full list.
		units.removeAll(known);
		List<War3ID> itemTypes = new ArrayList<>(scans.items.join());
		itemTypes.removeAll(known);
		List<War3ID> destructables = scans.destructables.join();
		Map<War3ID, Set<Integer>> variations = scans.variations.join();
		List<Candidate> created = new ArrayList<>();
		// Units, destructables and items are interleaved by index so each kind takes turns: unit
		// 0, destructable 0, item 0, unit 1, and so on.
		int count = Math.max(units.size(), Math.max(itemTypes.size(), destructables.size()));
		for (int i = 0; i < count; i++) {
			if (i < units.size()) {
				War3ID typeId = units.get(i);
				// Keys carry a kind letter, so a unit and an item with the same id keep separate
				// costs.
				created.add(new Candidate("u" + typeId, () -> load(viewer, types, null, typeId)));
			}
			if (i < destructables.size()) {
				War3ID typeId = destructables.get(i);
				created.add(new Candidate("d" + typeId, () -> loadDestructable(viewer, typeId, variations.get(typeId))));
			}
			if (i < itemTypes.size()) {
				War3ID typeId = itemTypes.get(i);
				created.add(new Candidate("i" + typeId, () -> loadItem(items, typeId)));
			}
		}
		// made covers created and known unit types; named gets the remaining raw codes that are
		// unit types, in scan order.
		Set<War3ID> made = new LinkedHashSet<>(units);
		made.addAll(known);
		List<Candidate> named = new ArrayList<>();
		for (War3ID typeId : scans.rawCodes.join()) {
			if (!made.contains(typeId) && viewer.allObjectData.getUnits().get(typeId) != null) {
				named.add(new Candidate("u" + typeId, () -> load(viewer, types, null, typeId)));
			}
		}
		// A candidate with no entry in the file keeps -1, which cost() turns into the last place.
		Map<String, Long> seen = readTypeCosts();
		for (Candidate candidate : created) {
			candidate.bytes = seen.getOrDefault(candidate.key, -1L);
		}
		for (Candidate candidate : named) {
			candidate.bytes = seen.getOrDefault(candidate.key, -1L);
		}
		// Stable sorts by megabyte bucket: cheaper types go first, and ties, including all unknown
		// costs, keep the interleaved order.
		created.sort(Comparator.comparingLong(Candidate::cost));
		named.sort(Comparator.comparingLong(Candidate::cost));
		List<Candidate> learned = new ArrayList<>();
		Set<String> learnedKeys = new LinkedHashSet<>();
		// Types the usage data lists load first unless placed or started; their keys keep them out
		// of pending, so none loads twice.
		if (viewer.typeUsage != null) {
			for (War3ID typeId : viewer.typeUsage.typesByTick()) {
				if (!known.contains(typeId) && viewer.allObjectData.getUnits().get(typeId) != null) {
					Candidate candidate = new Candidate("u" + typeId, () -> load(viewer, types, null, typeId));
					candidate.bytes = seen.getOrDefault(candidate.key, -1L);
					learned.add(candidate);
					learnedKeys.add(candidate.key);
				}
			}
		}
		// The usage types get the larger limit: a 32 MiB budget with a 512 MiB heap gives min(256,
		// 192) = 192 MiB.
		long learnedLimit = Math.max(budget, learnedBudget(budget, Runtime.getRuntime().maxMemory()));
		Deque<Candidate> pending = new ArrayDeque<>();
		for (Candidate candidate : created) {
			if (!learnedKeys.contains(candidate.key)) {
				pending.add(candidate);
			}
		}
		for (Candidate candidate : named) {
			if (!learnedKeys.contains(candidate.key)) {
				pending.add(candidate);
			}
		}
		// Texture bytes before any script type loads; growth past this counts against both limits.
		long baseline = viewer.getTextureBytes();
		long started = System.nanoTime();
		int total = pending.size() + learned.size();
		int[] loadedAhead = new int[1];
		// Counts each usage type loaded, so MODEL_HEAP_BYTES is charged for it on top of texture
		// growth.
		Consumer<Candidate> loadAhead = candidate -> {
			candidate.load.run();
			loadedAhead[0]++;
		};
		// E.g. ten usage types with 20 MiB of new textures count as 20 MiB plus 15,000,000 bytes;
		// slices continue while that stays under learnedLimit and the heap has room.
		BooleanSupplier withinBudget = () -> viewer.getTextureBytes() - baseline + loadedAhead[0] * MODEL_HEAP_BYTES
				< learnedLimit && heapHasRoom();
		// loadedAhead[0] is read only when the chain starts, after the usage slices, so their
		// loads count toward the smaller budget; if they already reach it, nothing from pending
		// loads.
		War3MapViewer.LoadMapTask afterLearned = () -> loader.addNextTask(loader.settled(loader.modelTask(
				() -> loadScriptCreations(viewer, pending, budget, baseline, started, loadedAhead[0], total, null, 0L,
						seen, loader))));
		loader.addSlices(learned, loadAhead, withinBudget, afterLearned, pending.size());
	}

	/** Whether less than seven tenths of the maximum heap are in use. */
	private static boolean heapHasRoom() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is totalMemory minus freeMemory; the limit divides before multiplying, so a
		// 1000 MiB maximum gives 700 MiB.
		return runtime.totalMemory() - runtime.freeMemory() < runtime.maxMemory() / 10 * 7;
	}

	static long learnedBudget(long budget, long maxHeapBytes) {
		// Six times the budget, capped at half the heap; queueScriptCreations never lets the limit
		// fall below the budget itself.
		return Math.min(maxHeapBytes / 2, 6 * budget);
	}

	/**
	 * Loads the next pending type while the budget allows, one per task, and
	 * records what the previous one cost.
	 */
	private static void loadScriptCreations(War3MapViewer viewer, Deque<Candidate> pending, long budget, long baseline,
			long started, int loaded, int total, Candidate last, long lastBefore, Map<String, Long> seen,
			War3MapViewer.MapLoader loader) {
		// Each call loads at most one type, then queues the next call with that type and the
		// texture bytes before it, so the next call can measure its cost.
		long now = viewer.getTextureBytes();
		if (last != null) {
			// The previous type's cost is texture growth since its load began; a stored cost is
			// only raised, so a stored 3 MiB stays when 2 MiB is measured.
			long size = now - lastBefore;
			Long previous = seen.get(last.key);
			if (previous == null || size > previous) {
				seen.put(last.key, size);
			}
		}
		// Includes the usage types loaded ahead, each charged MODEL_HEAP_BYTES.
		long used = now - baseline + loaded * MODEL_HEAP_BYTES;
		Candidate next = pending.peek();
		// An unknown cost loads while under budget; a known cost must fit: with 28 MiB used, a 32
		// MiB budget and a 6 MiB type, 34 MiB is over and the chain stops, dropping the rest of
		// pending, including named types behind the created ones.
		if (next != null && used < budget && (next.bytes < 0 || used + next.bytes <= budget) && heapHasRoom()) {
			pending.poll().load.run();
			loader.addNextTask(loader.settled(loader.modelTask(() -> loadScriptCreations(viewer, pending, budget,
					baseline, started, loaded + 1, total, next, now, seen, loader))), pending.size());
			return;
		}
		// Reached once per chain, so the costs are written once, at its end.
		Log.info("Script types loaded ahead: " + loaded + " of " + total + ", " + (used >> COST_BUCKET_SHIFT) + " of "
				+ (budget >> COST_BUCKET_SHIFT) + " MB in " + (System.nanoTime() - started) / 1_000_000L + " ms");
		writeTypeCosts(seen);
	}

	/** The learned load costs by candidate key; empty when there are none. */
	private static Map<String, Long> readTypeCosts() {
		// Each line is a key, a space and a byte count; lines without a space past the first
		// character are skipped. A bad number ends reading but keeps the entries before it.
		java.util.Map<String, Long> costs = new java.util.LinkedHashMap<>();
		try {
			File file = typeCostsFile();
			if (file != null && file.isFile()) {
				for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
					int space = line.indexOf(' ');
					if (space > 0) {
						costs.put(line.substring(0, space), Long.parseLong(line.substring(space + 1).trim()));
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			/* Without the file the costs stay unknown. */
		}
		return costs;
	}

	/**
	 * Nothing is written without a cache folder or without costs.
	 */
	private static void writeTypeCosts(Map<String, Long> costs) {
		try {
			File file = typeCostsFile();
			if (file == null || costs.isEmpty()) {
				return;
			}
			StringBuilder text = new StringBuilder();
			int lines = 0;
			for (java.util.Map.Entry<String, Long> cost : costs.entrySet()) {
				// Keys read from the file come first in the map, so once it is full, newly learned
				// keys are the ones left out.
				if (lines++ < MAX_TYPE_COSTS) {
					text.append(cost.getKey()).append(' ').append(cost.getValue()).append('\n');
				}
			}
			/* Rename cannot leave behind a half-written file. */
			File partial = new File(file.getParentFile(), TYPE_COSTS_FILE + ".tmp");
			Files.write(partial.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			Log.warn("Costs of script types not kept: " + e);
		}
	}

	private static File typeCostsFile() {
		// Without a cache folder no costs are read or kept.
		File folder = TextureTranscoder.cacheFolder();
		return folder == null ? null : new File(folder, TYPE_COSTS_FILE);
	}

	private static void loadItem(RenderItemTypeData items, War3ID typeId) {
		if (items != null) {
			try {
				items.get(typeId);
			} catch (final RuntimeException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Loads a destructable's models, pathing maps and simulation type. Without
	 * known variations only variation zero is loaded.
	 */
	private static void loadDestructable(War3MapViewer viewer, War3ID typeId, Set<Integer> variations) {
		try {
			GameObject row = viewer.allObjectData.getDestructibles().get(typeId);
			if (row != null) {
				if (variations == null) {
					MapViewerDoodads.getDoodadModel(viewer, 0, row);
				} else {
					for (int variation : variations) {
						MapViewerDoodads.getDoodadModel(viewer, variation, row);
					}
				}
				// Portrait, both pathing maps and the simulation destructable type are requested
				// once per type, whatever the variations.
				viewer.loadModelMdx(row.readSLKTag("portraitmodel"));
				viewer.getDestructablePathingPixelMap(row);
				viewer.getDestructablePathingDeathPixelMap(row);
				viewer.simulation.getDestructableData().getUnitType(typeId);
			}
		} catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	private static void prefetchInterfaceTextures(War3MapViewer viewer, War3MapViewer.MapLoader loader)
			throws IOException {
		// Earlier prefetched textures are dropped before the interface list is queued again.
		ImageUtils.dropPrefetched();
		List<String> paths = ImageUtils.readUiTextureList();
		loader.addSlices(paths, path -> ImageUtils.prefetchTexture(viewer.mapMpq, path), () -> {});
	}

	private static String readMapScript(War3MapViewer viewer) {
		// war3map.j at the root wins over Scripts\war3map.j; with neither, the script is empty and
		// every scan finds nothing.
		for (String path : new String[] { "war3map.j", "Scripts\\war3map.j" }) {
			if (viewer.mapMpq.has(path)) {
				return readText(viewer.mapMpq, path);
			}
		}
		return "";
	}

	private static String readText(DataSource dataSource, String path) {
		// Reads the whole resource into memory; any failure is logged and gives the empty string.
		try (InputStream stream = dataSource.getResourceAsStream(path)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
				bytes.write(buffer, 0, read);
			}
			/* JASS files are not necessarily valid UTF-8. */
			return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		} catch (IOException | RuntimeException e) {
			Log.error(e);
			return "";
		}
	}

	/** Resolves the escapes of a JASS string; unknown escapes stay as written. */
	static String unescape(String jassString) {
		// Strings without a backslash are returned as they are.
		if (jassString.indexOf('\\') == -1) {
			return jassString;
		}
		StringBuilder result = new StringBuilder(jassString.length());
		for (int i = 0; i < jassString.length(); i++) {
			char c = jassString.charAt(i);
			// A backslash at the very end is kept.
			if ((c != '\\') || ((i + 1) == jassString.length())) {
				result.append(c);
				continue;
			}
			char escaped = jassString.charAt(++i);
			switch (escaped) {
			case 'n':
				result.append('\n');
				break;
			case 'r':
				result.append('\r');
				break;
			case 't':
				result.append('\t');
				break;
			case 'f':
				result.append('\f');
				break;
			case 'b':
				result.append('\b');
				break;
			case '\\':
			case '"':
				result.append(escaped);
				break;
			// Unknown escapes keep both characters: \q stays \q, while \\ gives one backslash and
			// \" a quote.
			default:
				result.append(c).append(escaped);
				break;
			}
		}
		return result.toString();
	}

	/** Queues the sky models, effect models and preloaded files the script names. */
	private static void queuePreloads(War3MapViewer viewer, War3MapW3i w3i, String script, MapScriptScans scans,
			War3MapViewer.MapLoader loader) {
		Set<String> lists = new LinkedHashSet<>();
		// Melee lists only when the melee flag is set and the script calls MeleeStartingUnits: the
		// shared list plus one per playing race that has a list name.
		if (w3i.hasFlag(4) && script.contains("MeleeStartingUnits")) {
			lists.add("scripts\\SharedMelee.pld");
			for (String race : playingRaces(viewer, -1)) {
				String name = meleeListName(race);
				if (name != null) {
					lists.add("scripts\\" + name + "Melee.pld");
				}
			}
		}
		// Preloader lists from the script follow; each list must exist in the data source, and its
		// Preload calls are read with the same pattern as the script.
		lists.addAll(scans.preloaders.join());
		Set<String> files = new LinkedHashSet<>();
		for (String list : lists) {
			if (viewer.dataSource.has(list)) {
				addPreloadedFiles(files, readText(viewer.dataSource, list));
			}
		}
		files.addAll(scans.preloadedFiles.join());
		for (String path : scans.skyModels.join()) {
			// Sky models load through the map path solver; effect models go through
			// loadEffectModel, which first checks that the file exists.
			loader.addLoadTask(loader.modelTask(() -> MapViewerEffects.loadModelMdx(viewer.dataSource, viewer, path,
					viewer.mapPathSolver, viewer.solverParams)));
		}
		for (String path : scans.effectModels.join()) {
			loader.addLoadTask(loader.modelTask(() -> loadEffectModel(viewer, path)));
		}
		if (!files.isEmpty()) {
			// One deque shared by the chain of loadPreloaded tasks, which drain it.
			Deque<String> names = new ArrayDeque<>(files);
			loader.addLoadTask(loader.modelTask(() -> loadPreloaded(viewer, names, loader)));
		}
	}

	private static void loadEffectModel(War3MapViewer viewer, String path) {
		String mdxPath = War3MapViewer.mdx(path);
		// Either the .mdx form or its .mdl form must exist, otherwise nothing loads.
		if (viewer.dataSource.has(mdxPath) || viewer.dataSource.has(War3MapViewer.mdl(mdxPath))) {
			try {
				MapViewerEffects.loadModelMdx(viewer, path);
			} catch (final RuntimeException e) {
				Log.error(e);
			}
		}
	}

	/** Adds the unescaped path of every Preload call in the script. */
	static void addPreloadedFiles(Set<String> files, String script) {
		Matcher matcher = SCRIPT_PRELOAD.matcher(script);
		while (matcher.find()) {
			files.add(unescape(matcher.group(1)));
		}
	}

	/** Loads the preloaded files in time-boxed batches, one batch per task. */
	private static void loadPreloaded(War3MapViewer viewer, Deque<String> names, War3MapViewer.MapLoader loader) {
		// The do-while loads at least one file per task even when the batch time is used up; the
		// deque must not be empty on entry, which queuePreloads and the requeue below keep.
		long end = System.nanoTime() + PRELOAD_BATCH_NANOS;
		do {
			ScriptPreload.load(viewer, names.poll());
		} while (!names.isEmpty() && System.nanoTime() < end);
		if (!names.isEmpty()) {
			loader.addLoadTask(loader.modelTask(() -> loadPreloaded(viewer, names, loader)));
		}
	}

	private static String meleeListName(String race) {
		// Cases match the lowercased race keys from playingRaces; any other race gives null and no
		// list.
		switch (race) {
		case "human":
			return "Human";
		case "orc":
			return "Orc";
		case "undead":
			return "Undead";
		case "nightelf":
			return "NightElf";
		default:
			return null;
		}
	}

	private static void prefetchAmbientSounds(War3MapViewer viewer, MapScriptScans scans, War3MapViewer.MapLoader loader)
			throws IOException {
		Set<String> labels = new LinkedHashSet<>(scans.ambientLabels.join());
		loader.addSlices(labels, label -> {
			UnitSound sound = viewer.uiSounds.getSound(label);
			// Four or fewer variants: all are prefetched and every duration measured; a count of
			// zero measures nothing.
			if (sound.getSoundCount() <= 4) {
				sound.prefetch();
				/* Measure the durations ahead of play. */
				for (int i = 0; i < sound.getSoundCount(); i++) {
					sound.getDuration(i);
				}
			}
			else if (sound.getSoundCount() > 0) {
				/* Many variants: only the one chosen for the first play. */
				int variant = CSoundFromLabel.variant(0, 0, sound.getSoundCount());
				// The variant comes from CSoundFromLabel.variant with 0, 0 and the count; the
				// duration of variant 0 is measured as well.
				sound.prefetch(variant);
				sound.getDuration(0);
				sound.getDuration(variant);
			}
		}, () -> {});
	}

	private static void prefetchScriptSounds(War3MapViewer viewer, MapScriptScans scans, War3MapViewer.MapLoader loader)
			throws IOException {
		List<String> files = scans.soundFiles.join();
		// Each file name goes through getScriptSoundFile before its prefetch from the map archive.
		loader.addSlices(files, file -> UnitSound.prefetchSound(viewer.mapMpq, viewer.getScriptSoundFile(file)), () -> {});
	}

	/** Builds the sound labels the scripts use and measures their durations. */
	private static void prepareScriptLabels(War3MapViewer viewer, String script, MapScriptScans scans) {
		// An empty script also skips the Blizzard.j labels.
		if (script.isEmpty()) {
			return;
		}
		for (String label : scans.labelParameters.join()) {
			viewer.getSoundLabel(label);
		}
		Set<String> labels = new LinkedHashSet<>(scans.labelCreations.join());
		if (viewer.mapMpq.has(BLIZZARD_SCRIPT)) {
			// CreateSoundFromLabel labels from Blizzard.j in the map archive join those of the map
			// script.
			addMatches(labels, SCRIPT_LABEL_CREATE, readText(viewer.mapMpq, BLIZZARD_SCRIPT));
		}
		for (String label : labels) {
			viewer.uiSounds.getSound(label).getDuration();
		}
	}

	static void addMatches(Set<String> found, Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			found.add(unescape(matcher.group(1)));
		}
	}

	private static void prefetchUnitSounds(War3MapViewer viewer, Set<War3ID> own, Set<War3ID> others,
			War3MapViewer.MapLoader loader) throws IOException {
		// made starts as own so addMadeUnitTypes can add to it, then loses own; a type can end up
		// in both made and others.
		Set<War3ID> made = new LinkedHashSet<>(own);
		MapViewerLoading.addMadeUnitTypes(viewer, made);
		made.removeAll(own);
		others.removeAll(own);
		// Each prefetch runs as its own slice.
		loader.addSlices(soundPrefetches(viewer, own, made, others), Runnable::run, () -> {});
	}

	/** Runs the sound prefetches of the given types at once. */
	static void prefetchSoundsOf(War3MapViewer viewer, Set<War3ID> own, Set<War3ID> made, Set<War3ID> others) {
		for (Runnable prefetch : soundPrefetches(viewer, own, made, others)) {
			prefetch.run();
		}
	}

	/** Own types prefetch their whole soundset, made types ready and what, others only what. */
	private static List<Runnable> soundPrefetches(War3MapViewer viewer, Set<War3ID> own, Set<War3ID> made,
			Set<War3ID> others) {
		// Each runnable looks up the soundset when it runs; a type without one is skipped.
		List<Runnable> prefetches = new ArrayList<>();
		for (War3ID typeId : own) {
			prefetches.add(() -> {
				UnitSoundset soundset = viewer.renderUnitTypeData.getSoundset(typeId);
				if (soundset != null) {
					soundset.prefetch();
				}
			});
		}
		for (War3ID typeId : made) {
			prefetches.add(() -> {
				UnitSoundset soundset = viewer.renderUnitTypeData.getSoundset(typeId);
				if (soundset != null) {
					soundset.ready.prefetch();
					soundset.what.prefetch();
				}
			});
		}
		for (War3ID typeId : others) {
			prefetches.add(() -> {
				UnitSoundset soundset = viewer.renderUnitTypeData.getSoundset(typeId);
				if (soundset != null) {
					soundset.what.prefetch();
				}
			});
		}
		return prefetches;
	}

	/**
	 * Loads a unit type's portrait and uber splat, or the item type of that id
	 * when there is no such unit type.
	 */
	private static void load(War3MapViewer viewer, RenderUnitTypeData types, RenderItemTypeData items, War3ID typeId) {
		try {
			// A render unit type wins; only an id without one falls back to the item data.
			RenderUnitType type = types.get(typeId);
			if (type != null) {
				type.getPortraitModel();
				if (type.getUberSplat() != null) {
					viewer.load(type.getUberSplat(), PathSolver.DEFAULT, null);
				}
			}
			else if (items != null) {
				items.get(typeId);
			}
		}
		catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	/** The races lowercased that stand played by the given slot, or every one at -1. */
	private static Set<String> playingRaces(War3MapViewer viewer, int playerIndex) {
		CSimulation simulation = viewer.simulation;
		Set<String> races = new LinkedHashSet<>();
		// -1 selects every slot in range, any other index only that slot; slots not PLAYING or
		// without a race add nothing.
		for (int i = 0; i < viewer.getGameData().getMaxPlayers() - 4; i++) {
			if (playerIndex != -1 && i != playerIndex) {
				continue;
			}
			CPlayer player = simulation.getPlayer(i);
			if (player.getSlotState() != CPlayerSlotState.PLAYING || player.getRace() == null) {
				continue;
			}
			CRaceManagerEntry entry = viewer.getGameData().getRaceManager().get(player.getRace());
			if (entry != null) {
				// Locale.ROOT keeps the lowercase keys matching the switch cases whatever the
				// default locale.
				races.add(entry.getKey().toLowerCase(Locale.ROOT));
			}
		}
		return races;
	}

	private static void addMeleeStartingTypes(War3MapViewer viewer, Set<War3ID> started, int playerIndex) {
		// Each recognised race adds its fixed starting codes and other races add none; the set
		// drops repeats when players share a race.
		for (String race : playingRaces(viewer, playerIndex)) {
			String[] ids;
			switch (race) {
			case "human":
				ids = new String[] { "htow", "hpea" };
				break;
			case "orc":
				ids = new String[] { "ogre", "opeo" };
				break;
			case "undead":
				ids = new String[] { "unpl", "uaco", "ugol" };
				break;
			case "nightelf":
				ids = new String[] { "etol", "ewsp" };
				break;
			default:
				ids = new String[] {};
				break;
			}
			for (String id : ids) {
				started.add(War3ID.fromString(id));
			}
		}
	}

	/** A type the script creates, with its learned load cost in bytes. */
	static final class Candidate {

		/**
		 * A kind letter and the type id, matching the keys of the cost file.
		 */
		private final String key;
		private final Runnable load;
		/**
		 * -1 until queueScriptCreations fills in a learned cost.
		 */
		private long bytes = -1;

		private Candidate(String key, Runnable load) {
			this.key = key;
			this.load = load;
		}

		/** Megabytes of the measured cost; unknown ones stand last in line. */
		long cost() {
			// E.g. 2,200,000 and 3,000,000 bytes both give bucket 2 and tie, and -1 gives
			// Long.MAX_VALUE.
			return bytes < 0 ? Long.MAX_VALUE : bytes >> COST_BUCKET_SHIFT;
		}
	}
}
