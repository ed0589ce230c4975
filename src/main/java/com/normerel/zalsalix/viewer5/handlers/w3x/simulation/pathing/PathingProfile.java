/*
 * Collects time and counters for the pathfinding code in static state that all methods share.
 * Callers bracket each pathing update with beginUpdate and endUpdate, switch the timed part with
 * enter, exit or mark, and tie CPU time to a search with setJob. Every switch charges the
 * nanoseconds since `last` to the current part, the current job and the current tick. A change of
 * tick number closes the previous tick into histograms, slice statistics and the worst-tick list,
 * and a lower tick number ends the game with a report and a reset. jobDone folds finished searches
 * into per-type, per-distance and top-cost tables, and report formats all of it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing;

import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Profiler of the unit pathfinding code.
 * <p>
 * Switched on with the system property zalsalix.pathprof. A report goes to the
 * log every 5000 ticks, when a new game starts and at JVM exit; it is also
 * written to a file named after the property value unless that value is empty,
 * "true" or "1".
 */
public final class PathingProfile {
	/**
	 * Any value of the property turns profiling on, even an empty one; report also uses the same
	 * value to pick the output file.
	 */
	public static final boolean ENABLED = System.getProperty("zalsalix.pathprof") != null;
	/** False when zalsalix.pathprof.mode is "coarse". */
	public static final boolean FINE = ENABLED && !"coarse".equals(System.getProperty("zalsalix.pathprof.mode"));

	/**
	 * Bits that callers OR together into the flags passed to jobDone; type() turns each set bit
	 * into a word, so every combination of flags gets its own row in byType.
	 */
	public static final int F_SHORT = 1;
	public static final int F_HUMAN = 2;
	public static final int F_CORNERS = 4;
	public static final int F_MOVED = 8;
	public static final int F_ENCLOSED = 16;
	public static final int F_DETOUR = 32;
	public static final int F_SCRIPTED = 64;
	public static final int F_BLOCKED = 128;

	// Bucket edges of the path time spent in one tick, in ms.
	private static final double[] TICK_EDGES_MS = { 0.1, 0.5, 1, 2, 5, 10, 20, 50, 100 };
	/**
	 * How many of the worst ticks and the costliest jobs are kept for the report.
	 */
	private static final int TOP = 10;
	private static final int PARTS = Part.values().length;
	/**
	 * endUpdate reports once the tick has moved this far past the last report; with a first tick
	 * of 100, the first progress report comes at tick 5100.
	 */
	private static final long REPORT_TICKS = 5000;

	// The part of the code currently timed, the time per part, the counters and
	// the stack of entered parts.
	private static int current;
	/**
	 * Indexed by Part ordinal and summed over the whole game; endGame replaces it.
	 */
	private static long[] partNs = new long[PARTS];
	private static long[] counts = new long[Count.values().length];
	/**
	 * nanoTime at which the current part started being charged; every switch adds now - last and
	 * then moves last to now.
	 */
	private static long last;
	private static int depth;
	/**
	 * enter pushes the interrupted part here and exit pops it, so it holds at most 32 nested
	 * parts; beginUpdate and endUpdate set depth back to 0.
	 */
	private static final int[] stack = new int[32];
	private static int game;
	private static int firstTick;
	private static int lastReportTick;
	/**
	 * Start of the running update; endUpdate adds the whole span from here to tickNs.
	 */
	private static long updateStart;
	/**
	 * Measured cost of one clock call; report multiplies it by clockCalls to estimate how much the
	 * profiler itself adds.
	 */
	private static double clockNanos;
	private static long clockCalls;

	// The ticks of one game: how the path time spreads over them, and which are
	// the worst.
	private static int tick = -1;
	/**
	 * The gap between two consecutive tick starts becomes that tick's wall time in closeTick.
	 */
	private static long tickWallStart;
	private static long tickNs;
	private static long[] tickParts = new long[PARTS];
	/**
	 * Counter values at tick start; closeTick subtracts them from the current counters to get the
	 * iterations and node misses of that tick alone.
	 */
	private static long tickIterations;
	private static long tickMisses;
	/**
	 * One more bin than edges: bin 0 is below the first edge and the last bin is at or above the
	 * last edge.
	 */
	private static final long[] tickHistogramNs = new long[TICK_EDGES_MS.length + 1];
	private static final long[] tickHistogramCount = new long[TICK_EDGES_MS.length + 1];
	private static long pathTicks;
	private static final List<Job> topJobs = new ArrayList<>();
	/**
	 * Each row is tick, path ns, one ns value per Part, iterations and node misses, kept sorted by
	 * path ns from highest to lowest.
	 */
	private static final List<long[]> topTicks = new ArrayList<>();

	/** Timing and result of one path search. */
	public static final class Job {
		/**
		 * Per-part time charged while this job is currentJob, indexed by Part ordinal.
		 */
		private final long[] ns = new long[Part.values().length];
		private int iterations;
		private float distance;
		private String movement = "";
		private float collision;
		private int flags;
		private Outcome outcome;
		private int queuedTick;
		private int endTick;
		private int starts;
		private int updatesWorked;
		private boolean done;

		/**
		 * Adds every part except OUTSIDE and CALLBACK; setJob and endSlice use how much this grows
		 * to size slices, and topJobs is ordered by it.
		 */
		public long cost() {
			long sum = 0;
			for (final Part part : Part.values()) {
				if (part != Part.OUTSIDE && part != Part.CALLBACK) {
					sum += ns[part.ordinal()];
				}
			}
			return sum;
		}

		/**
		 * Builds the grouping key; flags F_SHORT|F_CORNERS (5) with movement M and outcome GOAL
		 * give "short cpu corner M GOAL".
		 */
		private String type() {
			final StringBuilder sb = new StringBuilder((flags & F_SHORT) != 0 ? "short" : "normal");
			sb.append((flags & F_HUMAN) != 0 ? " human" : " cpu");
			sb.append((flags & F_CORNERS) != 0 ? " corner" : " cell");
			if ((flags & F_MOVED) != 0) {
				sb.append(" goal-moved");
			}
			if ((flags & F_ENCLOSED) != 0) {
				sb.append(" enclosed");
			}
			if ((flags & F_DETOUR) != 0) {
				sb.append(" detour");
			}
			if ((flags & F_SCRIPTED) != 0) {
				sb.append(" scripted");
			}
			if ((flags & F_BLOCKED) != 0) {
				sb.append(" goal-blocked");
			}
			sb.append(' ').append(movement);
			sb.append(' ').append(outcome);
			return sb.toString();
		}
	}

	/**
	 * Charges the time so far to the old part and job first, so the switch splits time exactly at
	 * now; then it closes the previous job's slice and opens one for the new job from its present
	 * cost. A null job stops charging time to any job.
	 */
	public static void setJob(final Job job) {
		final long now = now();
		partNs[current] += now - last;
		if (currentJob != null) {
			currentJob.ns[current] += now - last;
		}
		tickParts[current] += now - last;
		last = now;
		endSlice();
		currentJob = job;
		sliceJob = job;
		sliceStartCost = job == null ? 0 : job.cost();
	}

	// The job the CPU time lands on right now; slice of this job since sliceStart.
	private static Job currentJob;
	private static Job sliceJob;
	/**
	 * Cost of sliceJob when its slice began; endSlice records how much it grew.
	 */
	private static long sliceStartCost;
	private static long sliceTotalNs;
	// One entry per slice; cleared after every profiled tick.
	private static final List<Long> slices = new ArrayList<>();
	/**
	 * Worker counts to simulate; makespanNs keeps one total per entry.
	 */
	private static final int[] WORKERS = { 2, 3, 4 };
	private static final long[] makespanNs = new long[WORKERS.length];
	private static long multiSliceTicks;
	/**
	 * Index is the number of slices in a tick, and index 7 also takes every tick with more;
	 * closeTick fills only ticks that have at least one slice.
	 */
	private static long[] sliceCountHistogram = new long[8];
	private static long[] sliceCountNs = new long[8];
	private static final double[] WALL_EDGES_MS = { 5, 10, 20, 50, 100, 300 };
	private static final long[] wallCount = new long[WALL_EDGES_MS.length + 1];
	private static final long[] wallNs = new long[WALL_EDGES_MS.length + 1];
	/**
	 * Path time of the ticks that fell into each wall-time bucket, so the report can show the path
	 * share of short and long steps.
	 */
	private static final long[] wallPathNs = new long[WALL_EDGES_MS.length + 1];
	private static long wallTotal;

	// Searches grouped by distance.
	private static final int[] distanceBuckets = { 0, 256, 512, 1024, 2048, 4096, 8192, Integer.MAX_VALUE };
	/**
	 * Row i takes distances from distanceBuckets[i] up to, but not including, distanceBuckets[i +
	 * 1]; columns are searches, cost, iterations and max cost.
	 */
	private static final long[][] byDistance = new long[distanceBuckets.length][4];

	// Totals per kind of search, so it shows which kind of job eats the time.
	private static final Map<String, long[]> byType = new TreeMap<>();

	// The waiting time in the queue (queued to answered) per job.
	private static final List<Float> waitTicks = new ArrayList<>();

	/**
	 * Sums every part except OUTSIDE, so unlike Job.cost it includes CALLBACK; report uses it as
	 * the game's total path time.
	 */
	private static long totalCounted() {
		long sum = 0;
		for (final Part part : Part.values()) {
			if (part != Part.OUTSIDE) {
				sum += partNs[part.ordinal()];
			}
		}
		return sum;
	}

	private static long jobsAll;

	static {
		// The hook closes the open tick without wall time, since no later tick start exists, and
		// then writes the final report.
		if (ENABLED) {
			// Final report at JVM exit.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				closeTick(-1);
				report("exit");
			}));
		}
	}

	private PathingProfile() {
	}

	/**
	 * Ordinals index partNs, tickParts, Job.ns and the topTicks rows, so the order of constants
	 * sets the array layout.
	 */
	public enum Part {
		/** Time outside of the pathing updates. */
		OUTSIDE,
		/** Per-update bookkeeping around the actual searches. */
		BOOKKEEPING,
		GOAL_NEAREST, GOAL_BESIDE, APPROACH, REACH_AIM, GRAPH_UPDATE, REACH_FILL, OPEN_AROUND,
		ENCLOSED_FILL, SEARCH, TERRAIN_TEST, UNIT_TEST, SLIDE, CROSSES, BUILD_PATH, PARTIAL_PATH,
		/** Not counted in the cost of a job. */
		CALLBACK, CAN_REACH,
	}

	/**
	 * Ordinals index the counts array; there is one slot per constant.
	 */
	public enum Count {
		// what the updates do
		UPDATES, JOBS_QUEUED, JOBS_STARTED, JOBS_FINISHED, JOBS_RESTARTED, PREEMPTIONS,
		// the graph work
		ITERATIONS, NODE_TESTS, NODE_MISSES, OPEN_ADDS,
		GRAPH_REPAIRS, GRAPH_FULL, GRAPH_BUILDS, FILLS, FILL_POINTS,
		// where the search spreads
		ENCLOSED_CALLS, ENCLOSED_OPEN_SKIPS, ENCLOSED_FILL_CELLS,
		// the pauses and cut away progress
		BUDGET_PAUSES, WAIT_OWNER, WAIT_RESERVED, SLIDES,
		CAN_REACH_CALLS, PREEMPT_WASTED_ITERATIONS,
	}

	/**
	 * A tick number below the current one means a new game, which reports and resets first.
	 * Several updates in one tick add to the same tick. When the tick changes, the previous tick
	 * closes with the time since it started: tick 10 starting at 0 ms and tick 11 arriving at 16
	 * ms files 16 ms in the 10..20 wall bucket.
	 */
	public static void beginUpdate(final int tickCount) {
		if (tickCount < tick) {
			endGame();
		}
		if (tick < 0) {
			firstTick = tickCount;
			lastReportTick = tickCount;
			calibrate();
		}
		if (tickCount != tick) {
			final long now = now();
			closeTick(tick >= 0 ? now - tickWallStart : -1);
			tick = tickCount;
			tickWallStart = now;
			tickIterations = counts[Count.ITERATIONS.ordinal()];
			tickMisses = counts[Count.NODE_MISSES.ordinal()];
		}
		counts[Count.UPDATES.ordinal()]++;
		// Clears leftover nesting and starts charging BOOKKEEPING from updateStart, so the gap
		// since the last endUpdate is charged to no part.
		depth = 0;
		updateStart = now();
		last = updateStart;
		current = Part.BOOKKEEPING.ordinal();
		currentJob = null;
	}

	// Measures the cost of one System.nanoTime() call.
	private static void calibrate() {
		final long start = System.nanoTime();
		long sink = 0;
		for (int i = 0; i < 200000; i++) {
			sink += System.nanoTime();
		}
		clockNanos = (System.nanoTime() - start) / 200000.0;
		if (sink == 42) {
			clockNanos += 1; // keeps the loop
		}
	}

	/**
	 * A negative wallNanos skips the wall buckets, which is used when no next tick start exists.
	 * The slices of the tick are spread over 2, 3 and 4 simulated workers, largest first and each
	 * to the least loaded one. With slices 5, 4, 3 and 3 ms on 2 workers the bins go [5,0], [5,4],
	 * [5,7], [8,7], giving a makespan of 8 ms against 15 ms of work, or about x1.88.
	 */
	private static void closeTick(final long wallNanos) {
		if (tick < 0) {
			return;
		}
		if (wallNanos >= 0) {
			wallTotal += wallNanos;
			int bucket = 0;
			while (bucket < WALL_EDGES_MS.length && wallNanos / 1e6 >= WALL_EDGES_MS[bucket]) {
				bucket++;
			}
			wallCount[bucket]++;
			wallNs[bucket] += wallNanos;
			wallPathNs[bucket] += tickNs;
		}
		long sliceSum = 0;
		for (final long slice : slices) {
			sliceSum += slice;
		}
		if (!slices.isEmpty()) {
			sliceTotalNs += sliceSum;
			// Clamps to the last bin, so a tick with 10 slices counts in bin 7.
			final int sliceCount = Math.min(slices.size(), sliceCountHistogram.length - 1);
			sliceCountHistogram[sliceCount]++;
			sliceCountNs[sliceCount] += sliceSum;
			final int count = slices.size();
			final long[] array = new long[count];
			for (int i = 0; i < count; i++) {
				array[i] = slices.get(i);
			}
			Arrays.sort(array);
			// Largest slices first, each to the least loaded worker.
			for (int w = 0; w < WORKERS.length; w++) {
				final int workers = WORKERS[w];
				final long[] bins = new long[workers];
				for (int i = count - 1; i >= 0; i--) {
					int lightest = 0;
					for (int b = 1; b < workers; b++) {
						if (bins[b] < bins[lightest]) {
							lightest = b;
						}
					}
					bins[lightest] += array[i];
				}
				long makespan = 0;
				for (int b = 0; b < workers; b++) {
					makespan = Math.max(makespan, bins[b]);
				}
				makespanNs[w] += makespan;
			}
			if (slices.size() > 1) {
				multiSliceTicks++;
			}
			slices.clear();
		}
		// A tick with 3 ms of path time passes the edges 0.1, 0.5, 1 and 2 and lands in bin 4
		// (2.0..5.0); ticks with no path time stay out of the histogram and out of topTicks.
		final double ms = tickNs / 1e6;
		if (tickNs > 0) {
			pathTicks++;
			int bin = 0;
			while (bin < TICK_EDGES_MS.length && ms >= TICK_EDGES_MS[bin]) {
				bin++;
			}
			tickHistogramNs[bin] += tickNs;
			tickHistogramCount[bin]++;
			final long[] row = new long[PARTS + 4];
			row[0] = tick;
			row[1] = tickNs;
			for (int i = 0; i < PARTS; i++) {
				row[2 + i] = tickParts[i];
			}
			row[2 + PARTS] = counts[Count.ITERATIONS.ordinal()] - tickIterations;
			row[3 + PARTS] = counts[Count.NODE_MISSES.ordinal()] - tickMisses;
			topTicks.add(row);
			// Sorting after each add and trimming the tail keeps only the TOP ticks with the most
			// path time.
			topTicks.sort((a, b) -> Long.compare(b[1], a[1]));
			while (topTicks.size() > TOP) {
				topTicks.remove(topTicks.size() - 1);
			}
		}
		// Resets the per-tick sums for the next tick.
		tickNs = 0;
		Arrays.fill(tickParts, 0L);
	}

	/** Adds one to a counter. */
	public static void count(final Count count) {
		counts[count.ordinal()]++;
	}

	/** Adds an amount to a counter. */
	public static void count(final Count count, final long amount) {
		counts[count.ordinal()] += amount;
	}

	/** Switches the timed part without touching the stack. */
	public static void mark(final Part part) {
		final long now = now();
		partNs[current] += now - last;
		if (currentJob != null) {
			currentJob.ns[current] += now - last;
		}
		tickParts[current] += now - last;
		current = part.ordinal();
		last = now;
	}

	/** Enters a part that is called from code outside the running paths. */
	public static void enterExternal(final Part part) {
		if (current == Part.OUTSIDE.ordinal()) {
			depth = 0;
			last = now();
		}
		enter(part);
	}

	public static void exitExternal() {
		exit();
	}

	/** Enters a part; the previous part goes on the stack. */
	public static void enter(final Part part) {
		final long now = now();
		partNs[current] += now - last;
		if (currentJob != null) {
			currentJob.ns[current] += now - last;
		}
		tickParts[current] += now - last;
		stack[depth++] = current;
		current = part.ordinal();
		last = now;
	}

	/** Leaves the part that is currently running. */
	public static void exit() {
		final long now = now();
		partNs[current] += now - last;
		if (currentJob != null) {
			currentJob.ns[current] += now - last;
		}
		tickParts[current] += now - last;
		current = stack[--depth];
		last = now;
	}

	/**
	 * The queued tick is kept so jobDone can measure the wait up to the end tick.
	 */
	public static Job newJob(final int queuedTick) {
		final Job job = new Job();
		job.queuedTick = queuedTick;
		count(Count.JOBS_QUEUED);
		return job;
	}

	/**
	 * starts counts every start, so the second start and every later one also counts as a restart.
	 */
	public static void jobStarted(final Job job) {
		count(Count.JOBS_STARTED);
		if (job.starts++ > 0) {
			count(Count.JOBS_RESTARTED);
		}
	}

	/** Counts one more update the job was worked in. */
	public static void jobWorked(final Job job) {
		job.updatesWorked++;
	}

	public static void outcome(final Job job, final Outcome outcome) {
		job.outcome = outcome;
	}

	/**
	 * Records the result, sets PARTIAL when no outcome was given, and adds the job's cost to the
	 * type and distance tables. A distance of 700 passes 256 and 512 but not 1024, so it lands in
	 * row 2 (512..1024).
	 */
	public static void jobDone(final Job job, final int endTick, final int iterations, final float distance,
			final String movement, final float collision, final int flags) {
		job.endTick = endTick;
		job.iterations = iterations;
		job.distance = distance;
		job.movement = movement;
		job.collision = collision;
		job.flags = flags;
		job.done = true;
		if (job.outcome == null) {
			job.outcome = Outcome.PARTIAL;
		}
		count(Count.JOBS_FINISHED);
		jobsAll++;
		final long cost = job.cost();
		final long[] entry = byType.computeIfAbsent(job.type(), k -> new long[5]);
		entry[0]++;
		entry[1] += cost;
		entry[2] = Math.max(entry[2], cost);
		entry[3] += iterations;
		// The distance is truncated to whole units before it is summed.
		entry[4] += (long) distance;
		int bucket = 0;
		while (distance >= distanceBuckets[bucket + 1]) {
			bucket++;
		}
		final long[] dist = byDistance[bucket];
		dist[0]++;
		dist[1] += cost;
		dist[2] += iterations;
		dist[3] = Math.max(dist[3], cost);
		waitTicks.add((float) (endTick - job.queuedTick));
		// topJobs is sorted by cost from highest to lowest, so index TOP-1 is the cheapest kept; a
		// job is added only while the list is short or when it costs more than that job.
		if (topJobs.size() < TOP || cost > topJobs.get(TOP - 1).cost()) {
			topJobs.add(job);
			topJobs.sort(Comparator.comparingLong(Job::cost).reversed());
			while (topJobs.size() > TOP) {
				topJobs.remove(topJobs.size() - 1);
			}
		}
	}

	/**
	 * Counts each clock read for the overhead estimate in report.
	 */
	private static long now() {
		clockCalls++;
		return System.nanoTime();
	}

	/** Reports and resets the statistics when a new game starts. */
	private static void endGame() {
		closeTick(-1);
		report("game end");
		game++;
		partNs = new long[PARTS];
		counts = new long[Count.values().length];
		tickParts = new long[PARTS];
		Arrays.fill(tickHistogramNs, 0L);
		Arrays.fill(tickHistogramCount, 0L);
		pathTicks = 0;
		wallTotal = 0;
		sliceTotalNs = 0;
		multiSliceTicks = 0;
		Arrays.fill(makespanNs, 0L);
		Arrays.fill(sliceCountHistogram, 0L);
		Arrays.fill(sliceCountNs, 0L);
		slices.clear();
		sliceJob = null;
		Arrays.fill(wallCount, 0L);
		Arrays.fill(wallNs, 0L);
		Arrays.fill(wallPathNs, 0L);
		topJobs.clear();
		topTicks.clear();
		byType.clear();
		waitTicks.clear();
		for (final long[] dist : byDistance) {
			Arrays.fill(dist, 0L);
		}
		jobsAll = 0;
		clockCalls = 0;
		tick = -1;
		tickNs = 0;
	}

	/**
	 * A slice is how much the job's cost grew while it held the CPU, at least 1 ns, so even a
	 * slice with no measured time is counted.
	 */
	private static void endSlice() {
		if (sliceJob != null) {
			slices.add(Math.max(1, sliceJob.cost() - sliceStartCost));
			sliceJob = null;
		}
	}

	/**
	 * Charges the last part, adds the whole update span to the tick, and leaves the profiler in
	 * OUTSIDE with no job until the next beginUpdate.
	 */
	public static void endUpdate() {
		final long now = now();
		partNs[current] += now - last;
		tickParts[current] += now - last;
		if (currentJob != null) {
			currentJob.ns[current] += now - last;
		}
		endSlice();
		currentJob = null;
		tickNs += now - updateStart;
		current = Part.OUTSIDE.ordinal();
		depth = 0;
		last = now;
		if (tick - lastReportTick >= REPORT_TICKS) {
			lastReportTick = tick;
			report("progress");
		}
	}

	/**
	 * Builds one text block from every table. Shares are taken against totalCounted, and per-tick
	 * averages divide by at least one tick.
	 */
	private static void report(final String reason) {
		final long total = totalCounted();
		final int simulatedTicks = Math.max(1, tick - firstTick + 1);
		final StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
				"PATHPROF game %d (%s) ticks %d..%d, path time %s ms = %.3f ms/tick, ticks with path work %d, clock %.1f ns x %d calls = ~%s ms overhead%n",
				game, reason, firstTick, tick, ms(total), total / 1e6 / simulatedTicks, pathTicks, clockNanos, clockCalls, ms((long) (clockCalls * clockNanos))));
		for (final Part part : Part.values()) {
			if (part != Part.OUTSIDE) {
				sb.append(String.format(Locale.ROOT, "PATHPROF part %-13s %10s ms %5.1f %%%n", part, ms(partNs[part.ordinal()]),
						partNs[part.ordinal()] * 100.0 / Math.max(1, total)));
			}
		}
		final StringBuilder all = new StringBuilder("PATHPROF counts");
		for (final Count count : Count.values()) {
			all.append(' ').append(count).append('=').append(counts[count.ordinal()]);
		}
		sb.append(all);

		sb.append("\nPATHPROF tick histogram (path ms in one tick: ticks, total ms, share)\n");
		long histSum = 0;
		for (final long part : tickHistogramNs) {
			histSum += part;
		}
		for (int bin = 0; bin < tickHistogramNs.length; bin++) {
			final String label = bin == 0 ? String.format(Locale.ROOT, "< %.1f", TICK_EDGES_MS[0])
					: bin == TICK_EDGES_MS.length ? String.format(Locale.ROOT, ">= %.0f", TICK_EDGES_MS[bin - 1])
							: String.format(Locale.ROOT, "%.1f..%.1f", TICK_EDGES_MS[bin - 1], TICK_EDGES_MS[bin]);
			sb.append(String.format(Locale.ROOT, "PATHPROF   %-10s %7d ticks %9s ms %5.1f %%%n", label, tickHistogramCount[bin],
					ms(tickHistogramNs[bin]), tickHistogramNs[bin] * 100.0 / Math.max(1, histSum)));
		}

		sb.append(String.format(Locale.ROOT,
				"PATHPROF simulation steps by length (wall time between pathing updates; steps, wall ms, path ms, path share); all steps: wall %s ms, path share %.1f %%%n",
				ms(wallTotal), total * 100.0 / Math.max(1, wallTotal)));
		for (int bin = 0; bin < wallCount.length; bin++) {
			final String label = bin == 0 ? String.format(Locale.ROOT, "< %.0f", WALL_EDGES_MS[0])
					: bin == WALL_EDGES_MS.length ? String.format(Locale.ROOT, ">= %.0f", WALL_EDGES_MS[bin - 1])
							: String.format(Locale.ROOT, "%.0f..%.0f", WALL_EDGES_MS[bin - 1], WALL_EDGES_MS[bin]);
			sb.append(String.format(Locale.ROOT, "PATHPROF   %-10s %7d steps %9s ms wall %9s ms path %5.1f %%%n", label,
					wallCount[bin], ms(wallNs[bin]), ms(wallPathNs[bin]),
					wallPathNs[bin] * 100.0 / Math.max(1, wallNs[bin])));
		}
		sb.append(String.format(Locale.ROOT,
				"PATHPROF searches worked per tick (a search's work in one tick = one slice): ticks with several slices %d%n",
				multiSliceTicks));
		for (int slicesN = 1; slicesN < sliceCountHistogram.length; slicesN++) {
			if (sliceCountHistogram[slicesN] > 0) {
				sb.append(String.format(Locale.ROOT, "PATHPROF   %d%s slices %7d ticks %9s ms%n", slicesN,
						slicesN == sliceCountHistogram.length - 1 ? "+" : "", sliceCountHistogram[slicesN],
						ms(sliceCountNs[slicesN])));
			}
		}
		for (int w = 0; w < WORKERS.length; w++) {
			sb.append(String.format(Locale.ROOT,
					"PATHPROF ideal %d workers (slices of a tick spread over them, no overhead): %s ms of %s ms -> x%.2f%n",
					WORKERS[w], (Object) ms(makespanNs[w]), (Object) ms(sliceTotalNs),
					(double) sliceTotalNs / Math.max(1, makespanNs[w])));
		}

		sb.append("PATHPROF worst ticks (tick, ms, parts over 5 %)\n");
		for (final long[] row : topTicks) {
			sb.append(String.format(Locale.ROOT,
					"PATHPROF   tick %d %s ms (iterations %d, %.2f us each; node misses %d):", row[0], ms(row[1]),
					row[2 + PARTS], row[1] / 1000.0 / Math.max(1, row[2 + PARTS]), row[3 + PARTS]));
			for (int i = 0; i < PARTS; i++) {
				// Shows a part only when it is over 5 % of the tick's path time, which is what
				// part * 20 > total tests.
				if (i != Part.OUTSIDE.ordinal() && row[2 + i] * 20 > row[1]) {
					sb.append(' ').append(Part.values()[i]).append('=').append(ms(row[2 + i]));
				}
			}
			sb.append('\n');
		}

		sb.append("PATHPROF by search type (count, total ms, max ms, avg iterations, avg distance)\n");
		int typePrinted = 0;
		final List<Map.Entry<String, long[]>> typeEntries = new ArrayList<>(byType.entrySet());
		typeEntries.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
		for (final Map.Entry<String, long[]> entry : typeEntries) {
			final long[] e = entry.getValue();
			sb.append(String.format(Locale.ROOT, "PATHPROF   %-60s %7d %9s %8s %8.0f %8.0f%n", entry.getKey(), e[0],
					ms(e[1]), ms(e[2]), (double) e[3] / e[0], (double) e[4] / e[0]));
			// Lists at most 25 types, those with the highest total cost first.
			if (++typePrinted >= 25) {
				break;
			}
		}

		sb.append("PATHPROF by distance (unit points: searches, total ms, avg iterations, max ms)\n");
		for (int bin = 0; bin < distanceBuckets.length - 1; bin++) {
			final long[] d = byDistance[bin];
			if (d[0] > 0) {
				final int until = distanceBuckets[bin + 1];
				sb.append(String.format(Locale.ROOT, "PATHPROF   %5d..%-10s %7d %9s %8.0f %8s%n", distanceBuckets[bin],
						until == Integer.MAX_VALUE ? "" : Integer.toString(until), d[0], ms(d[1]), (double) d[2] / d[0],
						ms(d[3])));
			}
		}

		if (!waitTicks.isEmpty()) {
			final float[] waits = new float[waitTicks.size()];
			for (int i = 0; i < waits.length; i++) {
				waits[i] = waitTicks.get(i);
			}
			Arrays.sort(waits);
			// Percentiles index the sorted waits directly: with 10 waits, p50 is index 5, and p90
			// and p99 are both index 9.
			sb.append(String.format(Locale.ROOT,
					"PATHPROF queue wait ticks (queued to answered): p50 %.0f p90 %.0f p99 %.0f max %.0f over %d searches%n",
					waits[waits.length / 2], waits[(int) (waits.length * 0.9)],
					waits[Math.min(waits.length - 1, (int) (waits.length * 0.99))], waits[waits.length - 1],
					waits.length));
		}

		sb.append(
				"PATHPROF top searches by cost (ms, type, distance, iterations, starts, updates worked, wait ticks, parts)\n");
		for (final Job job : topJobs) {
			sb.append(String.format(Locale.ROOT,
					"PATHPROF   %s ms | %s | dist %.0f | iter %d | starts %d | updates %d | wait %d | col %.0f |",
					ms(job.cost()), job.type(), (Object) job.distance, job.iterations, job.starts, job.updatesWorked,
					job.endTick - job.queuedTick, (Object) job.collision));
			for (int i = 0; i < PARTS; i++) {
				// Same 5 % rule as for ticks, measured against the job's cost, with CALLBACK left
				// out as cost leaves it out.
				if (i != Part.OUTSIDE.ordinal() && i != Part.CALLBACK.ordinal() && job.ns[i] * 20 > job.cost()) {
					sb.append(' ').append(Part.values()[i]).append('=').append(ms(job.ns[i]));
				}
			}
			sb.append('\n');
		}
		final String text = sb.toString();
		Log.info(text);
		// A property value "prof" in game 0 writes prof.g0.txt; each report in the same game
		// overwrites that file.
		final String fileName = System.getProperty("zalsalix.pathprof");
		if (fileName != null && !fileName.isEmpty() && !"true".equals(fileName) && !"1".equals(fileName)) {
			try {
				Files.write(Paths.get(fileName + ".g" + game + ".txt"),
						text.getBytes(StandardCharsets.UTF_8));
			}
			catch (final IOException e) {
				Log.warn(e);
			}
		}
	}

	/** How a path search ended. */
	public enum Outcome {
		/** The goal was reached. */
		GOAL,
		/** Best path found so far; also set when no outcome was given. */
		PARTIAL,
		STAY,
		/** Start and goal are one point. */
		SAME_POINT,
		APPROACH_CELL,
		AIM_STAY,
	}

	/**
	 * Converts ns to ms with one decimal: 1234567 ns gives "1.2".
	 */
	private static String ms(final long ns) {
		return String.format(Locale.ROOT, "%.1f", ns / 1e6);
	}
}
