/*
 * Reads the game's data tables from the viewer's data source and stores them on a War3MapViewer.
 * It also builds lightning models and weather types, and queues unit and UI sounds for loading.
 * All methods are static, and all state they produce lives in the viewer's fields. loadSLKs fills
 * uiSoundsTable, and loadSounds wraps that table in viewer.uiSounds. queueSounds and the preload
 * methods then depend on uiSounds, the simulation and renderUnitTypeData, so loadSLKs must run
 * before loadSounds, and loadSounds before any preload.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.units.StandardObjectData;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.WorldEditStrings;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.lightning.LightningEffectModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.lightning.LightningEffectModelHandler;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.WeatherType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.sound.KeyedSounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Loading, parsing, and preloading methods for {@link War3MapViewer}.
 */
final class MapViewerLoading {

	private MapViewerLoading() {
	}

	/**
	 * Builds one LightningEffectModel per row key of Splats\LightningData.slk and stores it in
	 * lightningTypeToModel under that same key. The shared LightningEffectModelHandler is loaded
	 * before any model is built from it.
	 */
	public static void loadLightningData(final War3MapViewer viewer, final WorldEditStrings worldEditStrings)
			throws IOException {
		viewer.lightningDataTable = new DataTable(worldEditStrings);
		try (InputStream miscDataTxtStream = viewer.dataSource.getResourceAsStream("Splats\\LightningData.slk")) {
			viewer.lightningDataTable.readSLK(miscDataTxtStream);
		}
		viewer.lightningTypeToModel = new HashMap<>();
		final LightningEffectModelHandler lemh = new LightningEffectModelHandler();
		lemh.load(viewer);
		// Each row's colour channels are divided by 255 to get a 0 to 1 range, so R=255 gives 1.0
		// and R=128 gives about 0.502.
		for (final String lightningTypeStr : viewer.lightningDataTable.keySet()) {
			final HashedGameObject row = viewer.lightningDataTable.get(lightningTypeStr);
			final String dir = row.getField("Dir");
			final String file = row.getField("file");
			final float avgSegLen = row.getFieldFloatValue("AvgSegLen");
			final float width = row.getFieldFloatValue("Width");
			final float r = row.getFieldFloatValue("R");
			final float g = row.getFieldFloatValue("G");
			final float b = row.getFieldFloatValue("B");
			final float a = row.getFieldFloatValue("A");
			final float noiseScale = row.getFieldFloatValue("NoiseScale");
			final float texCoordScale = row.getFieldFloatValue("TexCoordScale");
			final float duration = row.getFieldFloatValue("Duration");
			final int version = row.getFieldValue("version");
			final String texturePath = ImageUtils.tableTexturePath(dir, file);
			LightningEffectModel lightningEffectModel = new LightningEffectModel(lemh, viewer, ".lightning",
					viewer.mapPathSolver, "<lightning:" + lightningTypeStr + ">", lightningTypeStr, texturePath,
					avgSegLen, width, new float[] { r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f }, noiseScale,
					texCoordScale, duration, version);
			// Each model's data is loaded right away with both arguments null, so the map holds
			// models that are ready to use.
			lightningEffectModel.loadData(null, null);
			viewer.lightningTypeToModel.put(lightningTypeStr, lightningEffectModel);
		}
	}

	/**
	 * Loads the sound, misc, unit-string and selection-circle tables in a fixed order. Later steps
	 * read rows that earlier steps put into miscData and unitGlobalStrings.
	 */
	public static void loadSLKs(final War3MapViewer viewer, final WorldEditStrings worldEditStrings)
			throws IOException {
		viewer.doodadsAndDestructiblesLoaded = true;
		loadLightningData(viewer, worldEditStrings);
		loadWeatherData(viewer, worldEditStrings);
		viewer.unitsAndItemsLoaded = true;
		viewer.unitAckSoundsTable = new DataTable(worldEditStrings);
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\UnitAckSounds.slk")) {
			viewer.unitAckSoundsTable.readSLK(soundTxtStream);
		}
		// The ack-sound table is passed to DialogueLabels.resolve as soon as it is read, before
		// any other table is loaded.
		DialogueLabels.resolve(viewer.dataSource, viewer.unitAckSoundsTable, worldEditStrings);
		viewer.unitCombatSoundsTable = new DataTable(worldEditStrings);
		try (InputStream soundTxtStream = viewer.dataSource
				.getResourceAsStream("UI\\SoundInfo\\UnitCombatSounds.slk")) {
			viewer.unitCombatSoundsTable.readSLK(soundTxtStream);
		}
		viewer.animSoundsTable = new DataTable(worldEditStrings);
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\AnimSounds.slk")) {
			// AnimSounds.slk is optional: a missing stream leaves animSoundsTable empty instead of
			// being read.
			if (soundTxtStream != null) {
				viewer.animSoundsTable.readSLK(soundTxtStream);
			}
		}
		viewer.miscData = MapViewerLoading.readMiscData(viewer.dataSource, worldEditStrings);
		// If graphicsIndependent() returns the data source itself, the simulation shares the same
		// miscData object. Otherwise the misc files are read a second time from the
		// graphics-independent source.
		viewer.simulationMiscData = viewer.dataSource.graphicsIndependent() == viewer.dataSource ? viewer.miscData
				: MapViewerLoading.readMiscData(viewer.dataSource.graphicsIndependent(), worldEditStrings);
		viewer.misc = viewer.miscData.get("Misc");
		Element defaultFogDataRow = viewer.miscData.get("DefaultZFog");
		// defaultFogSettings is only assigned when a DefaultZFog section exists; otherwise the
		// field keeps its previous value.
		if (defaultFogDataRow != null) {
			viewer.defaultFogSettings = FogSettings.parse(defaultFogDataRow, viewer.getGameData().getGameVersion());
		}
		final HashedGameObject lightMiscDataRow = viewer.miscData.get("Light");
		final Vector3 lightDirection = new Vector3(lightMiscDataRow.getFieldFloatValue("Direction", 0),
				lightMiscDataRow.getFieldFloatValue("Direction", 1), lightMiscDataRow.getFieldFloatValue("Direction", 2));
		// The Light direction is normalised to unit length, so (0, 0, -2) becomes (0, 0, -1).
		lightDirection.nor();
		viewer.lightDirection = lightDirection;
		viewer.unitGlobalStrings = new DataTable(worldEditStrings);
		try (InputStream stream = viewer.dataSource.getResourceAsStream("Units\\UnitGlobalStrings.txt")) {
			viewer.unitGlobalStrings.readTXT(stream, true);
		}
		final HashedGameObject categoriesMiscDataRow = viewer.unitGlobalStrings.get("Categories");
		for (final CUnitClassification classification : CUnitClassification.values()) {
			// Classifications without a locale key keep whatever display name they already had.
			if (classification.getLocaleKey() != null) {
				classification
						.setDisplayName(categoriesMiscDataRow.getField(classification.getLocaleKey()));
			}
		}
		// The list is cleared first, so calling this method again rebuilds the sizes instead of
		// appending to them.
		viewer.selectionCircleSizes.clear();
		final Element unitRollovers = viewer.miscData.get("SelectionCircle");
		final int numSizes = unitRollovers.getFieldValue("NumSizes");
		for (int i = 0; i < numSizes; i++) {
			final String iKey;
			// Keys below 10 get a leading zero, so i=3 reads Size03, Texture03 and
			// TextureDotted03, and i=12 reads Size12.
			if (i < 10) {
				iKey = "0" + i;
			}
			else {
				iKey = Integer.toString(i);
			}
			final float size = unitRollovers.getFieldFloatValue("Size" + iKey);
			final String texture = unitRollovers.getField("Texture" + iKey);
			final String textureDotted = unitRollovers.getField("TextureDotted" + iKey);
			viewer.selectionCircleSizes
					.add(new War3MapViewer.SelectionCircleSize(size, texture, textureDotted));
		}
		viewer.selectionCircleScaleFactor = unitRollovers.getFieldFloatValue("ScaleFactor");
		viewer.imageWalkableZOffset = unitRollovers.getFieldValue("ImageWalkableZOffset");
		viewer.selectionCircleColorFriend = War3MapViewer.parseColor(unitRollovers, "ColorFriend");
		viewer.selectionCircleColorNeutral = War3MapViewer.parseColor(unitRollovers, "ColorNeutral");
		viewer.selectionCircleColorEnemy = War3MapViewer.parseColor(unitRollovers, "ColorEnemy");

		viewer.uiSoundsTable = new DataTable(worldEditStrings);
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\UISounds.slk")) {
			viewer.uiSoundsTable.readSLK(soundTxtStream);
		}
		// Four sound files are read into the one uiSoundsTable, and only AmbientMusic.slk may be
		// absent.
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\AmbienceSounds.slk")) {
			viewer.uiSoundsTable.readSLK(soundTxtStream);
		}
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\AbilitySounds.slk")) {
			viewer.uiSoundsTable.readSLK(soundTxtStream);
		}
		try (InputStream soundTxtStream = viewer.dataSource.getResourceAsStream("UI\\SoundInfo\\AmbientMusic.slk")) {
			if (soundTxtStream != null) {
				viewer.uiSoundsTable.readSLK(soundTxtStream);
			}
		}

	}

	public static void loadSounds(final War3MapViewer viewer) {

		// Requires that loadSLKs has filled uiSoundsTable. Sound files are looked up through
		// viewer.mapMpq.
		viewer.uiSounds = new KeyedSounds(viewer.uiSoundsTable, viewer.mapMpq);
	}

	/**
	 * Fills viewer.weatherTypes from TerrainArt\Weather.slk. When that file is missing, the method
	 * returns early with an empty map instead of failing.
	 */
	public static void loadWeatherData(final War3MapViewer viewer, final WorldEditStrings worldEditStrings)
			throws IOException {
		final DataTable weatherData = new DataTable(worldEditStrings);
		try (InputStream weatherDataStream = viewer.dataSource.getResourceAsStream("TerrainArt\\Weather.slk")) {
			if (weatherDataStream == null) {
				viewer.weatherTypes = new HashMap<>();
				return;
			}
			weatherData.readSLK(weatherDataStream);
		}

		viewer.weatherTypes = new HashMap<>();
		for (final String weatherId : weatherData.keySet()) {
			// Only row keys exactly four characters long become entries, since each key is turned
			// into a War3ID. Any other key is skipped.
			if (weatherId.length() == 4) {
				final WeatherType weatherType = new WeatherType(weatherId, weatherData.get(weatherId));
				viewer.weatherTypes.put(War3ID.fromString(weatherId), weatherType);
			}
		}
	}

	public static DataTable loadWorldEditData(final War3MapViewer viewer, final War3Map map) {
		final StandardObjectData standardObjectData = new StandardObjectData(map);
		// Stores the world-edit table on the viewer and returns the same object.
		return viewer.worldEditData = standardObjectData.getWorldEditData();
	}

	/**
	 * Logs a summary line after sound prefetching. {@code counts} is
	 * {@code [localUnitTypes.size(), madeUnitTypes.size(), otherUnitTypes.size()]} as
	 * produced by {@link #queueSounds(War3MapViewer, Collection, boolean)}.
	 */
	public static void logSoundsPreloaded(final int[] counts, final long timeBeforePreload) {
		final int numLocalUnitTypes = counts[0];
		final int numMadeUnitTypes = counts[1];
		final int numOtherUnitTypes = counts[2];
		final long timeAfterPreload = System.currentTimeMillis();
		final long timeToLoad = timeAfterPreload - timeBeforePreload;
		Log.info("Sounds preloaded for " + numLocalUnitTypes + " unit types of the player, " + numMadeUnitTypes
				+ " they can make and " + numOtherUnitTypes + " others in " + timeToLoad + " ms");
	}

	/**
	 * Reads the five text-tag settings whose field names all start with the given key.
	 * TextVelocity is read as a three-component value.
	 */
	public static TextTagConfig parseTextTagConfig(final Element textTagRow, final String key) {
		final Color textColor = War3MapViewer.parseColor(textTagRow, key + "TextColor");
		final float[] textVelocity = new float[] { textTagRow.getFieldFloatValue(key + "TextVelocity", 0),
				textTagRow.getFieldFloatValue(key + "TextVelocity", 1),
				textTagRow.getFieldFloatValue(key + "TextVelocity", 2) };
		final float textLifetime = textTagRow.getFieldFloatValue(key + "TextLifetime");
		final float textFadeStart = textTagRow.getFieldFloatValue(key + "TextFadeStart");
		final float textHeight = textTagRow.getFieldFloatValue(key + "TextHeight");
		return new TextTagConfig(textColor, textVelocity, textLifetime, textFadeStart, textHeight);
	}

	/**
	 * The elapsed time is logged only after finishLoading(3000L) returns, so the logged time
	 * includes that wait as well as the queueing.
	 */
	public static void preloadSounds(final War3MapViewer viewer, final Collection<String> uiSoundsToPreload) {
		final long timeBeforePreload = System.currentTimeMillis();
		final int[] counts = queueSounds(viewer, uiSoundsToPreload, true);
		Extensions.audio.finishLoading(3000L);
		logSoundsPreloaded(counts, timeBeforePreload);
	}

	/**
	 * Remembers the UI sound list on the viewer and queues sounds without other players' units. It
	 * does not wait for loading and discards the counts.
	 */
	public static void preloadSoundsAtStart(final War3MapViewer viewer,
			final Collection<String> uiSoundsToPreload) {
		viewer.soundsToPreload = uiSoundsToPreload;

		queueSounds(viewer, uiSoundsToPreload, false);
	}

	public static WTS preloadWTS(final War3MapViewer viewer, final War3Map map) {
		try {
			// On success the table is both cached on the viewer and returned.
			viewer.preloadedWTS = Warcraft3MapObjectData.loadWTS(map);
			return viewer.preloadedWTS;
		}
		catch (final IOException exc) {
			// On an IOException the error is shown and null is returned, and viewer.preloadedWTS
			// keeps its previous value.
			ExceptionPopup.display(exc);
		}
		return null;
	}

	/**
	 * Queues the given UI sounds and the soundsets of the local player's unit
	 * types, of the unit types they can make and, when
	 * {@code preloadOthersUnits} is set, of the other units' types.
	 *
	 * @return the number of local unit types, the producible unit types and the
	 *         other unit types
	 */
	public static int[] queueSounds(final War3MapViewer viewer, final Collection<String> uiSoundsToPreload,
			final boolean preloadOthersUnits) {
		// Unit types on the map are split into the local player's and everyone
		// else's; the producible ones are those reachable from the local ones.
		final Set<War3ID> localUnitTypes = new LinkedHashSet<>();
		// The two sets are LinkedHashSets, so each type appears once and is kept in the order the
		// units were found.
		final Set<War3ID> otherUnitsTypes = new LinkedHashSet<>();
		for (final CUnit unit : viewer.simulation.getUnits()) {
			(unit.getPlayerIndex() == viewer.localPlayerIndex ? localUnitTypes : otherUnitsTypes)
					.add(unit.getTypeId());
		}
		// Starts from a copy of the local types so the walk begins at them; removing them
		// afterwards leaves only the types they lead to. For example, if local type A builds B and
		// B trains C, the walk yields {A, B, C}, and removing A leaves {B, C}.
		final Set<War3ID> madeUnitTypes = new LinkedHashSet<>(localUnitTypes);
		addMadeUnitTypes(viewer, madeUnitTypes);
		madeUnitTypes.removeAll(localUnitTypes);
		// A type owned by both the local player and someone else counts only as local.
		otherUnitsTypes.removeAll(localUnitTypes);

		// When other units are excluded, an empty set is passed for prefetching, but the loop
		// below still skips them through its own flag.
		final Set<War3ID> unitsToFetch = preloadOthersUnits ? otherUnitsTypes : Collections.emptySet();
		// Everything is prefetched first, and the preload calls come only after all prefetches
		// have been issued.
		MapViewerPrewarm.prefetchSoundsOf(viewer, localUnitTypes, madeUnitTypes, unitsToFetch);
		for (final String uiSoundLabel : uiSoundsToPreload) {
			viewer.uiSounds.getSound(uiSoundLabel).prefetch();
		}

		// Local types preload their whole soundset, producible types only their ready and what
		// sounds, and other types only their what sound. Types without a soundset are skipped.
		for (final War3ID localUnitCode : localUnitTypes) {
			final UnitSoundset localSoundset = viewer.renderUnitTypeData.getSoundset(localUnitCode);
			if (localSoundset != null) {
				localSoundset.preload();
			}
		}
		for (final War3ID localUnitCode : madeUnitTypes) {
			final UnitSoundset localSoundset = viewer.renderUnitTypeData.getSoundset(localUnitCode);
			if (localSoundset != null) {
				localSoundset.ready.preload();
				localSoundset.what.preload();
			}
		}
		if (preloadOthersUnits) {
			for (final War3ID localUnitCode : otherUnitsTypes) {
				final UnitSoundset localSoundset = viewer.renderUnitTypeData.getSoundset(localUnitCode);
				if (localSoundset != null) {
					localSoundset.what.preload();
				}
			}
		}
		for (final String uiSoundLabel : uiSoundsToPreload) {
			viewer.uiSounds.getSound(uiSoundLabel).preload();
		}
		// The other count is returned even when those types were not preloaded.
		return new int[] { localUnitTypes.size(), madeUnitTypes.size(), otherUnitsTypes.size() };
	}

	/**
	 * Reads five base text files into one table, then war3mapMisc.txt when the data source has it.
	 * Each missing upkeep field in the Misc section then gets a fixed default list.
	 */
	public static DataTable readMiscData(final DataSource dataSource, final WorldEditStrings worldEditStrings)
			throws IOException {
		final DataTable miscDataTable = new DataTable(worldEditStrings);
		final String[] miscDataTxts = { "UI\\MiscData.txt", "Units\\MiscData.txt", "Units\\MiscGame.txt",
				"UI\\MiscUI.txt", "UI\\SoundInfo\\MiscData.txt" };
		for (final String miscDataTxt : miscDataTxts) {
			try (InputStream miscDataTxtStream = dataSource.getResourceAsStream(miscDataTxt)) {
				miscDataTable.readTXT(miscDataTxtStream, true);
			}
		}
		// The map's misc file is read after the base files, and the upkeep defaults come after
		// that. A default is therefore only written when none of the files supplied the field.
		if (dataSource.has("war3mapMisc.txt")) {
			try (InputStream miscDataTxtStream = dataSource.getResourceAsStream("war3mapMisc.txt")) {
				miscDataTable.readTXT(miscDataTxtStream, true);
			}
		}
		// A Misc section must exist here, because its fields are read without a null check.
		HashedGameObject gameplayConstants = miscDataTable.get("Misc");
		if (!gameplayConstants.hasField("UpkeepUsage")) {
			gameplayConstants.setField("UpkeepUsage", "50,80,10000,10000,10000,10000,10000,10000,10000,10000");
		}
		if (!gameplayConstants.hasField("UpkeepGoldTax")) {
			gameplayConstants.setField("UpkeepGoldTax", "0.00,0.30,0.60,0.60,0.60,0.60,0.60,0.60,0.60,0.60");
		}
		if (!gameplayConstants.hasField("UpkeepLumberTax")) {
			gameplayConstants.setField("UpkeepLumberTax", "0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00");
		}
		return miscDataTable;
	}

	/**
	 * Walks the structures built, units trained and upgrade links between unit
	 * types, adding every reachable one to {@code unitCodes}.
	 */
	public static void addMadeUnitTypes(final War3MapViewer viewer, final Set<War3ID> unitCodes) {
		// Breadth-first walk over build, train and upgrade links, and it grows the caller's set in
		// place. A code is queued only when add reports it as new, so cycles such as A upgrading
		// to B and B upgrading to A still end.
		final Queue<War3ID> unitsToVisit = new ArrayDeque<>(unitCodes);
		War3ID currentUnitCode;
		while ((currentUnitCode = unitsToVisit.poll()) != null) {
			final CUnitType currentUnitType = viewer.simulation.getUnitData().getUnitType(currentUnitCode);
			// Codes that have no unit type in the simulation stay in the set, but nothing is
			// walked from them.
			if (currentUnitType == null) {
				continue;
			}
			for (final List<War3ID> relatedCodes : Arrays.asList(currentUnitType.getStructuresBuilt(),
					currentUnitType.getUnitsTrained(), currentUnitType.getUpgradesTo())) {
				for (final War3ID relatedCode : relatedCodes) {
					if (unitCodes.add(relatedCode)) {
						unitsToVisit.add(relatedCode);
					}
				}
			}
		}
	}
}
