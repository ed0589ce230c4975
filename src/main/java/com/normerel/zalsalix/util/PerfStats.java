package com.normerel.zalsalix.util;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.parsers.fdf.FontGeneratorHolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Frame timing, simulation, path search, GC and memory statistics. They are collected only
 * while {@link #ENABLED} is set, either by the {@value #SWITCH_FILE} system property or by a
 * local file of that name, and written to the log as one report line every few seconds.
 */
public final class PerfStats {
	/**
	 * The name of the switch file and of the system property that turn the statistics on.
	 */
	public static final String SWITCH_FILE = "zalsalix.perf";

	/**
	 * Loads and setup parts taking at least this long are logged on their own.
	 */
	private static final long SLOW_LOAD_NANOS = 20_000_000L;

	/**
	 * This can also be set later by the word "finish" in the switch file.
	 */
	private static boolean finish = System.getProperty("zalsalix.perf.finish") != null;

	/**
	 * How often the report lines are written out.
	 */
	private static final long REPORT_NANOS = 5_000_000_000L;

	/**
	 * Frames taking at least this long are logged right away with their breakdown.
	 */
	private static final long SPIKE_NANOS = Long.getLong("zalsalix.perf.spike", 50) * 1_000_000L;

	/**
	 * This is not final: setSwitch and checkSwitchFile change it at run time.
	 */
	public static boolean ENABLED = System.getProperty(SWITCH_FILE) != null;

	public static boolean isSwitchedOn(File switchDirectory) {
		return new File(switchDirectory, SWITCH_FILE).isFile();
	}

	/**
	 * Creates or deletes the switch file in the given directory and switches the statistics
	 * accordingly; the system property keeps them on either way.
	 */
	public static synchronized void setSwitch(File switchDirectory, boolean switchedOn) {
		File file = new File(switchDirectory, SWITCH_FILE);
		try {
			if (switchedOn) {
				if (!file.exists()) {
					switchDirectory.mkdirs();
					Files.write(file.toPath(), new byte[0]);
				}
			}
			else {
				Files.deleteIfExists(file.toPath());
			}
		}
		catch (IOException e) {
			Log.warn("The performance log switch could not be changed: " + e);
			// On failure, neither ENABLED nor the checked flag changes.
			return;
		}
		// The system property keeps the statistics on even when the file is deleted.
		ENABLED = switchedOn || System.getProperty(SWITCH_FILE) != null;
		// Marked as checked so that a later checkSwitchFile call does not read the local file and
		// override this choice.
		checkedLocalFile = true;
	}

	/**
	 * Looks for the local {@link #SWITCH_FILE} once; its contents may also ask for the finish.
	 */
	public static void checkSwitchFile() {
		if (!checkedLocalFile) {
			// Only the first call looks for the file. If Gdx.files is still null then, the file is
			// not read for the rest of the run.
			checkedLocalFile = true;
			if (Gdx.files != null && Gdx.files.local(SWITCH_FILE).exists()) {
				ENABLED = true;
				try {
					// The contents can only turn the finish on; finishWanted also requires the
					// statistics to be on.
					finish |= Gdx.files.local(SWITCH_FILE).readString().contains("finish");
				}
				catch (RuntimeException e) {
					// the switch stays on even if the contents can't be read
				}
			}
		}
	}

	/**
	 * Writes the setup timings of a new screen and the loading screen frame times, and moves
	 * the report window past the time spent switching games.
	 */
	public static void showDone(long switchStart, long[] setupTiming, int setupFrames,
			long longestFrame) {
		checkSwitchFile();
		if (ENABLED) {
			long now = System.nanoTime();
			long total = 0;
			for (long timing : setupTiming) {
				total += timing;
			}
			// setupTiming needs at least seven entries, in the order of the labels below.
			System.err.println("Screen setup: total " + (total / 1_000_000L) + " ms in "
					+ setupFrames + " frames, longest "
					+ (longestFrame / 1_000_000L) + " ms (interface build "
					+ (setupTiming[0] / 1_000_000L) + " ms, interface main "
					+ (setupTiming[1] / 1_000_000L) + " ms, after interface "
					+ (setupTiming[2] / 1_000_000L) + " ms, script load "
					+ (setupTiming[3] / 1_000_000L) + " ms, script start or save load "
					+ (setupTiming[4] / 1_000_000L) + " ms, sound preload "
					+ (setupTiming[5] / 1_000_000L) + " ms, opening steps "
					+ (setupTiming[6] / 1_000_000L) + " ms), switch " + ((now - switchStart) / 1_000_000L)
					+ " ms");
			if (lastLoadingFrame != 0) {
				// The time from the last loading frame up to now also counts as a loading frame
				// gap.
				worstLoadingFrame = Math.max(worstLoadingFrame, (now - lastLoadingFrame));
			}
			System.err.println("Loading screen: " + loadingFrames + " frames, " + slowLoadingFrames
					+ " of them over 100 ms, longest " + (worstLoadingFrame / 1_000_000L) + " ms");
			if (frameStart != 0) {
				// If no render end was recorded, the gap is measured from the start of the last
				// frame.
				long gap = now - (lastRenderEnd != 0 ? lastRenderEnd : frameStart);
				System.err.println("Game change: " + (gap / 1_000_000L) + " ms from the last frame of the game before"
						+ ", longest loading screen frame " + (worstLoadingFrame / 1_000_000L)
						+ " ms, screen setup " + (total / 1_000_000L) + " ms in " + setupFrames
						+ " frames");
				// The game change is not counted as a frame, so the report window skips it
				// and the next frame starts fresh.
				if (reportStart != 0) {
					// Moving the window start forward by the gap keeps the time spent switching
					// games out of the fps and per-second rates of the next report.
					reportStart += gap;
				}
				// With frameStart at 0 the next frameStart call does not close a frame, so the
				// loading time is not counted as one frame; it also resets firstFrame, so spike
				// times restart from the new game.
				frameStart = 0;
				lastRenderEnd = 0;
			}
		}
		// The loading screen counters are reset even while the statistics are off, so each screen
		// switch starts from zero.
		lastLoadingFrame = 0;
		worstLoadingFrame = 0;
		loadingFrames = 0;
		slowLoadingFrames = 0;
	}

	private static boolean probedRuntime;
	private static Method statMethod;
	private static Method cpuMethod;
	private static Object cpuTarget;
	private static boolean checkedLocalFile;

	public enum Section {
		TERRAIN_UPDATE,
		SCENE_UPDATE,
		WIDGETS,
		SIMULATION,
		SHADOWS,
		GROUND,
		CLIFFS,
		OPAQUE,
		SPLATS,
		WATER,
		TRANSLUCENT,
		INTERFACE,
		MELEE_UI,
		FRAME_END,
		GPU_WAIT,
		LIMITER,

		/**
		 * The time from the end of a render to the start of the next frame.
		 */
		SWAP
	}

	public enum Micro {
		INSTANCE_UPDATE,
		INSTANCE_SORT,
		BONE_PACK,
		EMITTER_UPDATE,
		OPAQUE_MODELS,
		TRANSLUCENT_MODELS,
		TRANSLUCENT_EMITTERS,
		NODE_UPDATE,
		BATCH_UPDATE,
		EMITTER_STAGING,
		EMITTER_UPLOAD,
		EMITTER_DRAW
	}

	public enum Count {
		VISIBLE_INSTANCES,
		EMITTER_GROUPS,
		EMITTER_GROUPS_DRAWN,
		MODEL_GROUPS,
		MODEL_GROUPS_SKIPPED,
		BATCH_DRAWS,
		NODES,
		NODES_RECALCULATED,
		INSTANCES_UPDATED,
		EMITTER_PARTICLES,
		EMITTERS_DRAWN,
		UI_SCENES,
		UI_INSTANCES
	}

	public enum Step {
		UNITS,
		PROJECTILES,
		PATHING,
		TIMERS,
		JASS,
		AI,
		FOG,
		POST,
		TAIL,
		TURN,
		SAVES
	}

	/**
	 * The arrays are indexed by enum ordinal, so a new constant gets a slot without further
	 * changes. Its lowercase name becomes its key in the report.
	 */
	private static final long[] TOTALS = new long[Section.values().length];
	private static final long[] STEP_TOTALS = new long[Step.values().length];
	private static final long[] MICROS = new long[Micro.values().length];
	private static final long[] COUNTS = new long[Count.values().length];

	/**
	 * The index in {@link #FRAME_SECTIONS} where the steps begin after the sections.
	 */
	private static final int SECTION_COUNT = Section.values().length;
	/**
	 * The sections and steps of the current frame, copied to {@link #WORST_SECTIONS} for the
	 * worst frame of a report.
	 */
	private static final long[] FRAME_SECTIONS = new long[SECTION_COUNT + Step.values().length];
	/**
	 * This has the same layout as FRAME_SECTIONS: the sections first, then the steps from
	 * SECTION_COUNT on.
	 */
	private static final long[] WORST_SECTIONS = new long[FRAME_SECTIONS.length];

	private static long frameStart;
	private static long sectionStart;
	private static long stepStart;
	private static long reportStart;
	private static long cpuStart;
	private static long simulationSteps;
	private static long pathJobs;
	private static long pathIterations;
	private static long pathDiscarded;
	private static long pathDiscardedIterations;
	private static long pathDiscardedNanos;
	private static long textureBytes;

	private static long simCpuTotal;
	private static long simCpuStart;
	private static long simCpuFrame;

	private static long lastRenderEnd;

	private static long worstFrame;

	private static long frameTotal;
	private static long frames;

	private static long firstFrame;
	private static long simGapTotal;

	private static long gcCountAtFrame;
	private static long gcBlockingAtFrame;
	private static long gcCountAtReport;
	private static long gcTimeAtReport;
	private static long gcBlockingAtReport;
	private static long allocatedAtReport;
	private static long frameGcCount;
	private static long frameGcBlockingNanos;
	private static int evictedTextures;
	private static int evictedModels;

	private static int frameLoads;
	private static long frameLoadNanos;
	private static long frameTextureNanos;
	private static long slowestLoadNanos;
	private static long frameDrawCalls;
	private static long drawCalls;
	private static long drawCallsWorst;

	private static long interfaceDraws;
	private static long cpuTotal;
	private static String slowestLoad;

	/**
	 * Set by {@link #beginFrame} so that the following {@link #frameStart} call is skipped.
	 */
	private static boolean frameBegun;

	/**
	 * The CPU time of the current thread, or 0 where it can't be read.
	 */
	private static long cpuNanos() {
		probe();
		try {
			return cpuMethod == null ? 0 : (long) cpuMethod.invoke(cpuTarget);
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			return 0;
		}
	}

	private static long simulationGap(long[] sections) {
		long steps = 0;
		for (Step step : Step.values()) {
			// FOG is not subtracted, so its time stays in the gap. Example: SIMULATION 12 ms and
			// the other steps 9 ms in total give a gap of 3 ms.
			if (step != Step.FOG) {
				steps += sections[SECTION_COUNT + step.ordinal()];
			}
		}
		return sections[Section.SIMULATION.ordinal()] - steps;
	}

	/**
	 * Histograms of the frame times in whole milliseconds, the last bucket collecting
	 * everything longer; one per report window and one for the whole run.
	 */
	private static final int[] WINDOW_HISTOGRAM = new int[1_001];
	private static final int[] RUN_HISTOGRAM = new int[1_001];

	private static long lastLoadingFrame;

	private static int loadingFrames;
	private static int slowLoadingFrames;
	private static long worstLoadingFrame;

	private PerfStats() {
	}

	/**
	 * Unlike end, this neither reads the clock nor moves the section start.
	 */
	private static void addSection(Section section, long nanos) {
		TOTALS[section.ordinal()] += nanos;
		FRAME_SECTIONS[section.ordinal()] += nanos;
	}

	public static void addStep(Step step, long nanos) {
		STEP_TOTALS[step.ordinal()] += nanos;
		FRAME_SECTIONS[SECTION_COUNT + step.ordinal()] += nanos;
	}

	/**
	 * Starts the frame now; the next {@link #frameStart} call is then skipped.
	 */
	public static void beginFrame() {
		frameStart();
		// The flag is set only while the statistics are on, so a disabled run never leaves the
		// next frameStart call skipped.
		frameBegun = ENABLED;
	}

	public static void cascOpened(long beginning, long ready, long pathListReady, int pathCount, boolean listedCasc) {
		if (ENABLED) {
			System.err.println("CASC open: total " + ((pathListReady - beginning) / 1_000_000L) + " ms, storage "
					+ ((ready - beginning) / 1_000_000L) + " ms, waiting for path list "
					+ ((pathListReady - ready) / 1_000_000L) + " ms (" + pathCount + " paths, "
					+ (listedCasc ? "read from disk" : "read from the storage")
					+ ")");
		}
	}

	public static void count(Count count, int amount) {
		if (ENABLED) {
			COUNTS[count.ordinal()] += amount;
		}
	}

	public static void draw() {
		if (ENABLED) {
			frameDrawCalls++;
		}
	}

	/**
	 * Ends a section of the frame that started at the last mark or section end.
	 */
	public static void end(Section section) {
		if (ENABLED) {
			long now = System.nanoTime();
			// Each section runs from the previous section end or mark, so sections must be ended
			// in the order they run.
			TOTALS[section.ordinal()] += (now - sectionStart);
			FRAME_SECTIONS[section.ordinal()] += (now - sectionStart);
			sectionStart = now;
			if (section == Section.WIDGETS) {
				// The simulation CPU time runs from the end of WIDGETS to the end of SIMULATION.
				// It is only right when WIDGETS is ended just before SIMULATION in the same frame.
				simCpuStart = cpuNanos();
			}
			else if (section == Section.SIMULATION) {
				simCpuFrame = cpuNanos() - simCpuStart;
				simCpuTotal += simCpuFrame;
			}
		}
	}

	public static boolean finishWanted() {
		return ENABLED && finish;
	}

	/**
	 * Closes the statistics of the previous frame, starts the next one and writes a report
	 * when its time has come.
	 */
	public static void frameStart() {
		checkSwitchFile();
		if (ENABLED) {
			if (frameBegun) {
				frameBegun = false;
				return;
			}
			long now = System.nanoTime();
			if (lastRenderEnd != 0) {
				// The time between the last render end and now is added to the frame that is about
				// to be closed, before its sections are copied or cleared.
				addSection(Section.SWAP, now - lastRenderEnd);
				lastRenderEnd = 0;
			}
			long cpu = cpuNanos();
			long gcCount = runtimeStat("art.gc.gc-count");
			// The runtime gives the blocking time in milliseconds; it is scaled to nanoseconds
			// here for the per-frame spike line. The report reads the same statistic unscaled, in
			// milliseconds.
			long gcBlocking = runtimeStat("art.gc.blocking-gc-time") * 1_000_000L;
			if (frameStart != 0) {
				long frameTime = now - frameStart;
				cpuTotal += cpu - cpuStart;
				// This must run before FRAME_SECTIONS is cleared below, and so must the copy of
				// the worst frame.
				simGapTotal += simulationGap(FRAME_SECTIONS);
				frameGcCount = gcCount - gcCountAtFrame;
				frameGcBlockingNanos = gcBlocking - gcBlockingAtFrame;
				drawCalls += frameDrawCalls;
				if (frameDrawCalls > drawCallsWorst) {
					drawCallsWorst = frameDrawCalls;
				}
				frameTotal += frameTime;
				if (frameTime > worstFrame) {
					worstFrame = frameTime;
					System.arraycopy(FRAME_SECTIONS, 0, WORST_SECTIONS, 0, FRAME_SECTIONS.length);
				}
				frames++;
				// Frames go into whole-millisecond buckets, clamped to the last one. Example: 16.7
				// ms goes into bucket 16, and 2.5 s goes into bucket 1000.
				long bucket = frameTime / 1_000_000L;
				WINDOW_HISTOGRAM[(int) Math.min(WINDOW_HISTOGRAM.length - 1, bucket)]++;
				RUN_HISTOGRAM[(int) Math.min(WINDOW_HISTOGRAM.length - 1, bucket)]++;
				if (frameTime >= SPIKE_NANOS) {
					spike(now, frameTime);
				}
			}
			else {
				// The first frame has no previous frame to close. Its time becomes the origin of
				// the "at" seconds in spike lines.
				firstFrame = now;
			}
			Arrays.fill(FRAME_SECTIONS, 0);
			frameDrawCalls = 0;
			simCpuFrame = 0;
			cpuStart = cpu;
			gcCountAtFrame = gcCount;
			gcBlockingAtFrame = gcBlocking;
			frameLoads = 0;
			frameLoadNanos = 0;
			frameTextureNanos = 0;
			slowestLoadNanos = 0;
			slowestLoad = null;
			if (reportStart == 0) {
				reportStart = now;
			}
			// The report resets the window counters, so it runs after this frame's numbers have
			// been added and before the new frame starts.
			if (now - reportStart >= REPORT_NANOS) {
				report(now);
			}
			// The first section of the new frame is measured from here unless mark is called
			// first.
			frameStart = now;
			sectionStart = now;
		}
	}

	public static void interfaceDraws(int draws) {
		interfaceDraws += draws;
	}

	/**
	 * Records a loaded file; .blp and .dds files count as textures.
	 */
	public static void loaded(String fileName, long nanos) {
		// Loads are counted whether or not the statistics are on; only frameStart clears these
		// counters.
		frameLoads++;
		int dot = fileName.lastIndexOf('.');
		// The comparison ignores case and covers the four characters starting at the last dot, so
		// "a.BLP" counts as a texture.
		if (dot != -1 && (fileName.regionMatches(true, dot, ".blp", 0, 4)
				|| fileName.regionMatches(true, dot, ".dds", 0, 4))) {
			frameTextureNanos += nanos;
		}
		else {
			frameLoadNanos += nanos;
		}
		if (nanos >= SLOW_LOAD_NANOS) {
			Gdx.app.log("PERF", String.format(Locale.ROOT, "slow load %.1fms %s", nanos / 1e6, fileName));
		}
		if (nanos > slowestLoadNanos) {
			slowestLoadNanos = nanos;
			slowestLoad = fileName;
		}
	}

	/**
	 * Records a frame of the loading screen, counting the gaps over 100 ms as slow.
	 */
	public static void loadingFrame() {
		if (ENABLED) {
			long now = System.nanoTime();
			if (lastLoadingFrame != 0) {
				worstLoadingFrame = Math.max(worstLoadingFrame, (now - lastLoadingFrame));
				if (now - lastLoadingFrame > 100_000_000L) {
					slowLoadingFrames++;
				}
			}
			lastLoadingFrame = now;
			loadingFrames++;
		}
	}

	public static void mark() {
		if (ENABLED) {
			sectionStart = System.nanoTime();
		}
	}

	public static void micro(Micro micro, long microStart) {
		if (ENABLED) {
			MICROS[micro.ordinal()] += System.nanoTime() - microStart;
		}
	}

	public static long microStart() {
		// When the statistics are off, the value is 0 and micro ignores it.
		return ENABLED ? System.nanoTime() : 0;
	}

	public static void openingStepsDone(int screens, long nanos) {
		if (ENABLED) {
			System.err.println("Opening steps: " + screens + " steps and the sounds of their units in "
					+ (nanos / 1_000_000L) + " ms");
		}
	}

	/**
	 * The number of frames in the buckets from the given one on.
	 */
	private static long over(int[] histogram, int firstBucket) {
		long over = 0;
		for (int i = firstBucket; i < histogram.length; i++) {
			over += histogram[i];
		}
		return over;
	}

	public static void pathDiscarded(long iterations, long nanos) {
		pathDiscarded++;
		pathDiscardedIterations += iterations;
		pathDiscardedNanos += nanos;
		String message = String.format(Locale.ROOT, "path search discarded iterations=%d ms=%.3f", iterations,
				nanos / 1e6);
		// Without an application, the message goes to standard output instead.
		if (Gdx.app != null) {
			Gdx.app.log("PERF", message);
		}
		else {
			System.out.println("PERF " + message);
		}
	}

	public static void pathIteration() {
		pathIterations++;
	}

	public static void pathJob() {
		pathJobs++;
	}

	/**
	 * The frame time in milliseconds that the given share of the frames does not exceed.
	 */
	private static int percentile(int[] histogram, long total, double percentile) {
		// The target is the rank ceil(total * share), and the result is the upper bound of the
		// bucket that reaches it. Example: 200 frames at 0.99 give rank 198, and a 16 ms bucket
		// gives 17. With no frames the result is 1.
		long remaining = (long) Math.ceil(total * percentile);
		long sum = 0;
		for (int i = 0; i < histogram.length; i++) {
			sum += histogram[i];
			if (sum >= remaining) {
				return i + 1;
			}
		}
		return histogram.length;
	}

	/**
	 * Looks up the thread CPU time and runtime statistics of Android, or the thread CPU time
	 * of the Java management API elsewhere.
	 */
	private static boolean probe() {
		if (!probedRuntime) {
			probedRuntime = true;
			try {
				// On Android both methods are static, so cpuTarget stays null when they are
				// invoked.
				Class<?> debug = Class.forName("android.os.Debug");
				cpuMethod = debug.getMethod("threadCpuTimeNanos");
				statMethod = debug.getMethod("getRuntimeStat", String.class);
			}
			catch (ReflectiveOperationException | LinkageError e) {
				// Not on Android
				try {
					Class<?> managementFactory = Class.forName("java.lang.management.ManagementFactory");
					cpuTarget = managementFactory.getMethod("getThreadMXBean").invoke(null);
					cpuMethod = Class.forName("java.lang.management.ThreadMXBean")
							.getMethod("getCurrentThreadCpuTime");
				}
				catch (ReflectiveOperationException | LinkageError | RuntimeException notEither) {
					// Off Android, statMethod stays null, so every runtime statistic, and with it
					// the GC and allocation columns, reads 0.
					cpuMethod = null;
				}
			}
		}
		return true;
	}

	public static void renderEnd() {
		if (ENABLED) {
			lastRenderEnd = System.nanoTime();
		}
	}

	/**
	 * Writes the report line of the window since the last report and resets its counters.
	 */
	private static void report(long now) {
		double seconds = (now - reportStart) / 1e9;
		Locale root = Locale.ROOT;
		String summary = String.format(root,
				"fps=%.1f avg=%.1fms worst=%.1fms steps/s=%.1f paths/s=%.1f iterations/s=%.0f", frames / seconds,
				frames == 0 ? 0 : frameTotal / 1e6 / frames, worstFrame / 1e6, simulationSteps / seconds,
				pathJobs / seconds, pathIterations / seconds);
		StringBuilder line = new StringBuilder(summary);
		// A double, so that the per-frame averages below are not truncated by integer division.
		double fpsFrames = frames;
		line.append(String.format(root,
				" ui_draws=%.0f draws=%.0f worst_draws=%d cpu=%.2f sim_cpu=%.2f p50=%dms",
				frames == 0 ? 0 : interfaceDraws / fpsFrames, frames == 0 ? 0 : drawCalls / fpsFrames,
				drawCallsWorst, frames == 0 ? 0 : cpuTotal / 1e6 / fpsFrames,
				frames == 0 ? 0 : simCpuTotal / 1e6 / fpsFrames, percentile(WINDOW_HISTOGRAM, frames, 0.5)));
		if (pathDiscarded > 0) {
			line.append(String.format(root, " path_discarded=%d discarded_iterations=%d discarded_ms=%.1f",
					pathDiscarded, pathDiscardedIterations, pathDiscardedNanos / 1e6));
		}
		// The GC and allocation values are deltas since the last report. The first report shows
		// the totals since the runtime started.
		long gcCount = runtimeStat("art.gc.gc-count");
		long gcTime = runtimeStat("art.gc.gc-time");
		long gcBlocking = runtimeStat("art.gc.blocking-gc-time");
		long allocated = runtimeStat("art.gc.bytes-allocated");
		line.append(String.format(root, " gc_n=%d gc_ms=%d gc_block_ms=%d alloc_mb_s=%.1f", gcCount - gcCountAtReport,
				gcTime - gcTimeAtReport, gcBlocking - gcBlockingAtReport,
				(allocated - allocatedAtReport) / (1024.0 * 1024.0) / seconds));
		if (Gdx.app != null) {
			double mib = 1024.0 * 1024.0;
			line.append(String.format(root,
					" java_heap_mb=%.0f native_heap_mb=%.0f",
					Gdx.app.getJavaHeap() / mib, Gdx.app.getNativeHeap() / mib));
		}
		line.append(String.format(root, " texture_mb=%.0f evicted=%d models_evicted=%d",
				textureBytes / (1024.0 * 1024.0), evictedTextures, evictedModels));
		if (GlMemory.ON) {
			line.append(' ').append(GlMemory.summary());
			if (Gdx.app != null) {
				Gdx.app.log("GLMEM", GlMemory.owners());
				Gdx.app.log("GLMEM", GlMemory.shape());
				Gdx.app.log("GLMEM", FontGeneratorHolder.report());
			}
		}
		gcCountAtReport = gcCount;
		gcTimeAtReport = gcTime;
		gcBlockingAtReport = gcBlocking;
		allocatedAtReport = allocated;
		// The run histogram is never cleared, so its sum is the number of frames in the whole run.
		long runFrames = 0;
		for (long count : RUN_HISTOGRAM) {
			runFrames += count;
		}
		line.append(" p99=" + percentile(WINDOW_HISTOGRAM, frames, 0.99) + "ms over33=" + over(WINDOW_HISTOGRAM, 33)
				+ " over50=" + over(WINDOW_HISTOGRAM, 50) + " | run p99=" + percentile(RUN_HISTOGRAM, runFrames, 0.99)
				+ "ms p999=" + percentile(RUN_HISTOGRAM, runFrames, 0.999) + "ms over33=" + over(RUN_HISTOGRAM, 33)
				+ " over50=" + over(RUN_HISTOGRAM, 50) + " over100=" + over(RUN_HISTOGRAM, 100));
		// The window histogram is cleared only after the percentiles and counts above have read
		// it.
		Arrays.fill(WINDOW_HISTOGRAM, 0);
		for (Section section : Section.values()) {
			long total = TOTALS[section.ordinal()];
			double ms = frames == 0 ? 0 : total / 1e6 / frames;
			line.append(' ').append(section.name().toLowerCase(Locale.ROOT)).append('=')
					.append(String.format(Locale.ROOT, "%.2f", ms));
			TOTALS[section.ordinal()] = 0;
		}
		line.append(String.format(Locale.ROOT, " sim_gap=%.2f", frames == 0 ? 0 : simGapTotal / 1e6 / frames));
		simGapTotal = 0;
		line.append(" | micro:");
		for (Micro micro : Micro.values()) {
			line.append(' ').append(micro.name().toLowerCase(Locale.ROOT)).append('=')
					.append(String.format(Locale.ROOT, "%.2f", frames == 0 ? 0 : MICROS[micro.ordinal()] / 1e6 / frames));
			MICROS[micro.ordinal()] = 0;
		}
		line.append(" | count:");
		for (Count count : Count.values()) {
			line.append(' ').append(count.name().toLowerCase(Locale.ROOT)).append('=')
					.append(String.format(Locale.ROOT, "%.1f", frames == 0 ? 0 : COUNTS[count.ordinal()] / (double) frames));
			COUNTS[count.ordinal()] = 0;
		}
		line.append(" |");
		for (Step step : Step.values()) {
			long total = STEP_TOTALS[step.ordinal()];
			double ms = frames == 0 ? 0 : total / 1e6 / frames;
			line.append(' ').append(step.name().toLowerCase(Locale.ROOT)).append('=')
					.append(String.format(Locale.ROOT, "%.2f", ms));
			STEP_TOTALS[step.ordinal()] = 0;
		}
		// The breakdown of the worst frame of the window, parts under 2 ms left out.
		line.append(" | worst:");
		long sections = 0;
		Section[] sectionArray = Section.values();
		Step[] stepArray = Step.values();
		for (int i = 0; i < sectionArray.length; i++) {
			sections += WORST_SECTIONS[i];
		}
		// Only sections are summed, because the steps run inside SIMULATION. "other" is the part
		// of the worst frame that no section covered.
		line.append(String.format(Locale.ROOT, " other=%.1f simgap=%.1f", (worstFrame - sections) / 1e6,
				simulationGap(WORST_SECTIONS) / 1e6));
		for (int i = 0; i < WORST_SECTIONS.length; i++) {
			if (WORST_SECTIONS[i] >= 2_000_000L) {
				String name = i < sectionArray.length ? sectionArray[i].name() : stepArray[i - sectionArray.length].name();
				line.append(' ').append(name.toLowerCase(Locale.ROOT)).append('=')
						.append(String.format(Locale.ROOT, "%.1f", WORST_SECTIONS[i] / 1e6));
			}
		}
		Gdx.app.log("PERF", line.toString());
		frames = 0;
		frameTotal = 0;
		worstFrame = 0;
		simulationSteps = 0;
		pathJobs = 0;
		pathIterations = 0;
		pathDiscarded = 0;
		pathDiscardedIterations = 0;
		pathDiscardedNanos = 0;
		interfaceDraws = 0;
		drawCalls = 0;
		drawCallsWorst = 0;
		cpuTotal = 0;
		simCpuTotal = 0;
		reportStart = now;
	}

	/**
	 * An Android runtime statistic, or 0 where it can't be read.
	 */
	private static long runtimeStat(String name) {
		probe();
		try {
			// The statistic comes back as a string; a value that does not parse as a number also
			// gives 0.
			return statMethod == null ? 0 : Long.parseLong((String) statMethod.invoke(null, name));
		}
		catch (ReflectiveOperationException | RuntimeException e) {
			return 0;
		}
	}

	public static void setupPart(String part, long beginning) {
		if (ENABLED) {
			System.err.println("Setup part: " + part + " " + ((System.nanoTime() - beginning) / 1_000_000L) + " ms");
		}
	}

	public static void simulationStep() {
		simulationSteps++;
	}

	/**
	 * Writes the setup part only if it took at least {@link #SLOW_LOAD_NANOS}.
	 */
	public static void slowSetupPart(String part, long beginning) {
		checkSwitchFile();
		// The elapsed time is measured again inside setupPart, so the logged value can be slightly
		// larger.
		if (ENABLED && System.nanoTime() - beginning >= SLOW_LOAD_NANOS) {
			setupPart(part, beginning);
		}
	}

	/**
	 * Logs a slow frame with its breakdown, parts under 1 ms left out.
	 */
	private static void spike(long now, long frameTime) {
		// "at" is measured in seconds from the first frame of the current game.
		StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "SPIKE at=%.1fs frame=%.1fms",
				(now - firstFrame) / 1e9, frameTime / 1e6));
		long sections = 0;
		Section[] sectionArray = Section.values();
		Step[] stepArray = Step.values();
		for (int i = 0; i < sectionArray.length; i++) {
			sections += FRAME_SECTIONS[i];
		}
		// Steps are left out of this sum because they run inside SIMULATION.
		line.append(String.format(Locale.ROOT, " other=%.1f", (frameTime - sections) / 1e6));
		for (int i = 0; i < FRAME_SECTIONS.length; i++) {
			if (FRAME_SECTIONS[i] >= 1_000_000L) {
				String name = i < sectionArray.length ? sectionArray[i].name() : stepArray[i - sectionArray.length].name();
				line.append(' ').append(name.toLowerCase(Locale.ROOT)).append('=')
						.append(String.format(Locale.ROOT, "%.1f", FRAME_SECTIONS[i] / 1e6));
			}
		}
		line.append(String.format(Locale.ROOT, " simgap=%.1f simcpu=%.1f draws=%d", simulationGap(FRAME_SECTIONS) / 1e6,
				simCpuFrame / 1e6, frameDrawCalls));
		if (frameGcCount > 0) {
			line.append(String.format(Locale.ROOT, " gc=%d gcblock=%.1f", frameGcCount, frameGcBlockingNanos / 1e6));
		}
		if (frameLoads > 0) {
			line.append(String.format(Locale.ROOT, " loads=%d files=%.1fms textures=%.1fms slowest=%.1fms %s",
					frameLoads, frameLoadNanos / 1e6, frameTextureNanos / 1e6, slowestLoadNanos / 1e6, slowestLoad));
		}
		Gdx.app.log("PERF", line.toString());
	}

	/**
	 * Ends a simulation step that started at the last step mark or step end.
	 */
	public static void stepEnd(Step step) {
		if (ENABLED) {
			long now = System.nanoTime();
			STEP_TOTALS[step.ordinal()] += (now - stepStart);
			FRAME_SECTIONS[SECTION_COUNT + step.ordinal()] += (now - stepStart);
			stepStart = now;
		}
	}

	public static void stepMark() {
		if (ENABLED) {
			stepStart = System.nanoTime();
		}
	}

	/**
	 * These values replace the previous ones rather than add to them, so the report shows the
	 * latest figures.
	 */
	public static void textures(long totalBytes, int texturesEvicted, int modelsEvicted) {
		textureBytes = totalBytes;
		evictedTextures = texturesEvicted;
		evictedModels = modelsEvicted;
	}
}
