/*
 * Runs a fixed set of pattern and helper scans over one map script on a private background thread,
 * and exposes each result as a future. The constructor submits all thirteen scans to a
 * single-thread executor in field order, so they run strictly one after another and finish in that
 * order. Callers poll the futures with isDone or wait on them. Each scan passes the script to a
 * pattern or helper from MapViewerPrewarm. Some collect capture group 1 of every match into a
 * list, others fill an insertion-ordered set, and the rest return the helper's result directly.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.War3ID;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans of a map script, started at construction and run one after another on a single
 * background daemon thread.
 */
final class MapScriptScans {
	/**
	 * Each future completes, normally or with its scan's exception, only after every future
	 * declared above it has completed, because all tasks share one thread and run in submission
	 * order.
	 */
	final CompletableFuture<List<String>> ambientLabels;
	final CompletableFuture<List<String>> soundFiles;
	final CompletableFuture<List<String>> labelParameters;
	final CompletableFuture<Set<String>> labelCreations;
	final CompletableFuture<List<String>> preloaders;
	final CompletableFuture<Set<String>> preloadedFiles;
	final CompletableFuture<List<String>> skyModels;
	final CompletableFuture<Set<String>> effectModels;
	final CompletableFuture<List<War3ID>> units;
	final CompletableFuture<List<War3ID>> items;
	final CompletableFuture<List<War3ID>> destructables;
	final CompletableFuture<Map<War3ID, Set<Integer>>> variations;
	final CompletableFuture<List<War3ID>> rawCodes;

	public MapScriptScans(final String script) {
		// A daemon thread does not keep the JVM from exiting while scans remain, and its priority
		// is one step below normal.
		final ExecutorService scans = Executors.newSingleThreadExecutor(runnable -> {
			final Thread thread = new Thread(runnable, "script-scan");
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			return thread;
		});
		// supplyAsync catches a scan's exception and completes only that future exceptionally; the
		// thread then moves on to the next queued scan.
		this.ambientLabels = CompletableFuture.supplyAsync(() -> scanAmbientLabels(script), scans);
		this.soundFiles = CompletableFuture.supplyAsync(() -> scanSoundFiles(script), scans);
		this.labelParameters = CompletableFuture.supplyAsync(() -> scanLabelParameters(script), scans);
		this.labelCreations = CompletableFuture.supplyAsync(() -> scanLabelCreations(script), scans);
		this.preloaders = CompletableFuture.supplyAsync(() -> scanPreloaders(script), scans);
		this.preloadedFiles = CompletableFuture.supplyAsync(() -> scanPreloadedFiles(script), scans);
		this.skyModels = CompletableFuture.supplyAsync(() -> scanSkyModels(script), scans);
		this.effectModels = CompletableFuture.supplyAsync(() -> scanEffectModels(script), scans);
		this.units = CompletableFuture.supplyAsync(() -> scanUnits(script), scans);
		this.items = CompletableFuture.supplyAsync(() -> scanItems(script), scans);
		this.destructables = CompletableFuture.supplyAsync(() -> scanDestructables(script), scans);
		this.variations = CompletableFuture.supplyAsync(() -> scanVariations(script), scans);
		this.rawCodes = CompletableFuture.supplyAsync(() -> scanRawCodes(script), scans);
		// shutdown refuses new tasks but still runs the thirteen already queued, and the thread
		// ends once the queue is empty, so no reference to the executor needs to be kept.
		scans.shutdown();
	}

	/**
	 * Collects group 1 of every match, optionally unescaped.
	 */
	private static List<String> groups(final Pattern pattern, final String script, final boolean unescape) {
		final ArrayList<String> values = new ArrayList<>();
		final Matcher matcher = pattern.matcher(script);
		while (matcher.find()) {
			// group(1) throws if the pattern has no capturing group, which fails only that scan's
			// future; repeated matches are kept in the order they occur.
			String value = matcher.group(1);
			if (unescape) {
				value = MapViewerPrewarm.unescape(value);
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Returns false at the first unfinished future. A future that finished with an exception
	 * counts as done, and a call with no futures returns true.
	 */
	public static boolean isDone(final CompletableFuture<?>... futures) {
		for (final CompletableFuture<?> future : futures) {
			if (!future.isDone()) {
				return false;
			}
		}
		return true;
	}

	private static List<String> scanAmbientLabels(final String script) {
		return groups(MapViewerPrewarm.SCRIPT_LABEL_SOUND, script, false);
	}

	private static List<String> scanSoundFiles(final String script) {
		return groups(MapViewerPrewarm.SCRIPT_FILE_SOUND, script, true);
	}

	private static List<String> scanLabelParameters(final String script) {
		return groups(MapViewerPrewarm.SCRIPT_LABEL_PARAMETERS, script, true);
	}

	private static Set<String> scanLabelCreations(final String script) {
		// The LinkedHashSet drops repeated matches and keeps the order in which each value was
		// first added.
		final Set<String> payloads = new LinkedHashSet<>();
		MapViewerPrewarm.addMatches(payloads, MapViewerPrewarm.SCRIPT_LABEL_CREATE, script);
		return payloads;
	}

	private static List<String> scanPreloaders(final String script) {
		return groups(MapViewerPrewarm.SCRIPT_PRELOADER, script, true);
	}

	private static Set<String> scanPreloadedFiles(final String script) {
		final Set<String> files = new LinkedHashSet<>();
		MapViewerPrewarm.addPreloadedFiles(files, script);
		return files;
	}

	private static List<String> scanSkyModels(final String script) {
		return groups(MapViewerPrewarm.SCRIPT_SKY_MODEL, script, true);
	}

	private static Set<String> scanEffectModels(final String script) {
		final Set<String> files = new LinkedHashSet<>();
		MapViewerPrewarm.addMatches(files, MapViewerPrewarm.SCRIPT_EFFECT_MODEL, script);
		return files;
	}

	private static List<War3ID> scanUnits(final String script) {
		return MapViewerPrewarm.createdTypes(MapViewerPrewarm.SCRIPT_UNIT_CREATION, script);
	}

	private static List<War3ID> scanItems(final String script) {
		return MapViewerPrewarm.createdTypes(MapViewerPrewarm.SCRIPT_ITEM_CREATION, script);
	}

	private static List<War3ID> scanDestructables(final String script) {
		return MapViewerPrewarm.createdTypes(MapViewerPrewarm.SCRIPT_DESTRUCTABLE_CREATION, script);
	}

	private static Map<War3ID, Set<Integer>> scanVariations(final String script) {
		return MapViewerPrewarm.createdDestructableVariations(script);
	}

	private static List<War3ID> scanRawCodes(final String script) {
		return MapViewerPrewarm.rawCodes(script);
	}
}
