package com.normerel.interpreter.ast.util;

import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.execution.instruction.BeginFunctionInstruction;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Profiles script functions and natives, per JassThread, keeping self and
 * inclusive time apart. The report is written to the file named by the
 * "zalsalix.jassprofile" system property, on shutdown and optionally every
 * "zalsalix.jassprofile.interval" seconds. Calls taking at least
 * "zalsalix.jassprofile.slow" milliseconds are listed individually.
 *
 * <p>A call to a function that already occurs further up the same stack is
 * counted as recursive: its self time is kept, but it adds no inclusive time
 * of its own, since its enclosing frame already contains it.
 */
public final class JassProfiler {
	/**
	 * The profiler is on whenever this property is set, whatever its value. When it is off,
	 * INSTANCE is null, and every entry point except dump dereferences it unchecked, so callers
	 * must test ENABLED first.
	 */
	public static final boolean ENABLED = System.getProperty("zalsalix.jassprofile") != null;
	private static final JassProfiler INSTANCE = ENABLED ? new JassProfiler() : null;

	private static final int MAX_SLOW_LINES = 5000;

	/**
	 * Totals for one function or native name. Functions and natives live in separate maps, so a
	 * name can appear in both tables.
	 */
	private static final class Node {
		private final String name;
		private final boolean isNative;
		private long calls;
		private long selfNanos;
		private long inclusiveNanos;
		private long maxInclusiveNanos;

		private Node(final String name, final boolean isNative) {
			this.name = name;
			this.isNative = isNative;
		}
	}

	private static final class Entry {
		private final Node node;
		private final JassStackFrame frame;
		private final List<JassValue> arguments;
		private final boolean recursive;
		/**
		 * Taken at construction, so the reported wall time also covers stretches when the thread
		 * was suspended between slices and other entries were being charged.
		 */
		private final long startNanos = System.nanoTime();
		private long selfNanos;
		private long childNanos;
		private long heaviestChildNanos;
		private String heaviestChild;

		private Entry(final Node node, final JassStackFrame frame, final List<JassValue> arguments,
				final boolean recursive) {
			this.node = node;
			this.frame = frame;
			this.arguments = arguments;
			this.recursive = recursive;
		}
	}

	public static final class ThreadState {
		/**
		 * The entry that was on top when the current slice started; it receives
		 * the time of entries popped off the bottom of this thread's stack.
		 */
		private Entry sliceParent;
		private final ArrayList<Entry> stack = new ArrayList<>();
	}

	private final Map<String, Node> functions = new HashMap<>();
	private final Map<String, Node> natives = new HashMap<>();
	/**
	 * Threads are keyed by identity. A thread has state only from sliceStart until a slice ends
	 * with its stack empty.
	 */
	private final Map<JassThread, ThreadState> states = new IdentityHashMap<>();
	private final List<String> slowLines = new ArrayList<>();
	private final String fileName = System.getProperty("zalsalix.jassprofile");

	/**
	 * Given in milliseconds; the default 20 gives 20_000_000 ns. A value of 0 turns the slow-call
	 * list off.
	 */
	private final long slowNanos = Long.getLong("zalsalix.jassprofile.slow", 20L) * 1_000_000L;
	/**
	 * Given in seconds, so 30 gives 30_000_000_000 ns. The default 0 turns periodic dumps off and
	 * leaves only the shutdown dump.
	 */
	private final long intervalNanos = Long.getLong("zalsalix.jassprofile.interval", 0L) * 1_000_000_000L;
	private long nextDump;

	private final long startNanos;
	/**
	 * The entry currently being charged for elapsed time, or null.
	 */
	private Entry top;
	private long last;
	private long tick;
	private long slowCount;

	private JassProfiler() {
		this.startNanos = System.nanoTime();
		this.nextDump = this.startNanos + this.intervalNanos;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> JassProfiler.dump(), "jass-profile-dump"));
	}

	/**
	 * Must run before top changes: the time since the last call belongs to the entry that was on
	 * top until now.
	 */
	private void charge(final long now) {
		if (this.top != null) {
			this.top.selfNanos += now - this.last;
		}
		this.last = now;
	}

	private static String describe(final Entry entry) {
		if ((entry.arguments == null) || entry.arguments.isEmpty()) {
			return "";
		}
		final StringBuilder builder = new StringBuilder("  args (");
		for (int i = 0; i < entry.arguments.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			final JassValue value = entry.arguments.get(i);
			if (value instanceof IntegerJassValue) {
				final int code = ((IntegerJassValue) value).getValue();
				// An integer whose four bytes all look printable is shown as a quoted rawcode,
				// otherwise as a decimal number.
				builder.append(isRawcode(code) ? ("'" + rawcode(code) + "'") : Integer.toString(code));
			}
			else if (value instanceof StringJassValue) {
				builder.append('"').append(value).append('"');
			}
			else {
				builder.append(value);
			}
		}
		return builder.append(')').toString();
	}

	public static void dump() {
		if (!ENABLED) {
			return;
		}
		final JassProfiler profiler = INSTANCE;
		final StringBuilder builder = new StringBuilder();
		try {
			// Elapsed time is measured from when the profiler was constructed.
			builder.append(String.format(Locale.ROOT,
					"JASS profile, %.1f s since the first script run, tick %d%n",
					(System.nanoTime() - profiler.startNanos) / 1_000_000_000., profiler.tick));
			table(builder, "Script functions by self time", profiler.functions, true);
			table(builder, "Script functions by inclusive time", profiler.functions, false);
			table(builder, "Natives by self time", profiler.natives, true);
			table(builder, "Natives by inclusive time", profiler.natives, false);
			builder.append(String.format(Locale.ROOT, "%nSlow calls (>= %d ms; children come before their caller)%n",
					profiler.slowNanos / 1_000_000L));
			for (final String line : profiler.slowLines) {
				builder.append(line).append('\n');
			}
			if (profiler.slowCount >= MAX_SLOW_LINES) {
				builder.append("(list full)\n");
			}
		}
		catch (final RuntimeException e) {
			// Write whatever was gathered, marked as incomplete.
			builder.append("(incomplete: ").append(e).append(")\n");
		}
		// Each dump replaces the file, so it always holds the totals so far.
		try (PrintWriter writer = new PrintWriter(
				Files.newBufferedWriter(Paths.get(profiler.fileName), StandardCharsets.UTF_8))) {
			writer.print(builder);
		}
		catch (final IOException e) {
			Log.warn("JASS profile not written: " + e);
		}
	}

	public static void enterFunction(final JassThread thread, final BeginFunctionInstruction instruction) {
		final JassProfiler profiler = INSTANCE;
		final ThreadState state = profiler.states.get(thread);
		if (state == null) {
			// Only threads inside a profiled slice are tracked.
			return;
		}
		profiler.push(state, profiler.node(profiler.functions, instruction.getName(), false),
				thread.stackFrame, null);
	}

	public static void enterNative(final JassThread thread, final String name, final List<JassValue> arguments) {
		final JassProfiler profiler = INSTANCE;
		final ThreadState state = profiler.states.get(thread);
		if (state == null) {
			return;
		}
		profiler.push(state, profiler.node(profiler.natives, name, true), null, arguments);
	}

	public static void exitFunction(final JassThread thread, final JassStackFrame frame) {
		final JassProfiler profiler = INSTANCE;
		final ThreadState state = profiler.states.get(thread);
		// Only the innermost entry can be closed, and only by the exit of the very frame it was
		// pushed with. Any other exit is ignored.
		if ((state != null) && !state.stack.isEmpty() && (state.stack.get(state.stack.size() - 1).frame == frame)) {
			profiler.popEntry(state, System.nanoTime());
		}
	}

	public static void exitNative(final JassThread thread) {
		final JassProfiler profiler = INSTANCE;
		final ThreadState state = profiler.states.get(thread);
		// Ignored unless the innermost entry is a native, so an unmatched exit cannot close a
		// script function.
		if ((state != null) && !state.stack.isEmpty() && state.stack.get(state.stack.size() - 1).node.isNative) {
			profiler.popEntry(state, System.nanoTime());
		}
	}

	private static boolean isRawcode(final int code) {
		// Each byte must lie in '0'..'z'. Negative codes always fail, because their top byte is
		// 0x80 or more.
		for (int shift = 0; shift < 32; shift += 8) {
			final int c = (code >> shift) & 0xFF;
			if ((c < '0') || (c > 'z')) {
				return false;
			}
		}
		return true;
	}

	private Node node(final Map<String, Node> map, final String name, final boolean isNative) {
		Node node = map.get(name);
		if (node == null) {
			node = new Node(name, isNative);
			map.put(name, node);
		}
		return node;
	}

	private void popEntry(final ThreadState state, final long now) {
		// The time the frame spent still running belongs to it; after it is gone
		// the current top -- its caller's entry, or the slice parent when it was
		// the bottom of the stack -- owns whatever comes next.
		charge(now);
		final ArrayList<Entry> stack = state.stack;
		final Entry entry = stack.remove(stack.size() - 1);

		// Time spent in this entry's callees was already charged to them.
		final long inclusive = entry.selfNanos + entry.childNanos;
		final Node node = entry.node;
		node.selfNanos += entry.selfNanos;
		if (!entry.recursive) {
			// A recursive entry sits beneath an earlier entry of the same function --
			// counting it would count the same stretch of time twice over.
			node.inclusiveNanos += inclusive;
		}
		// The maximum also counts recursive entries.
		if (inclusive > node.maxInclusiveNanos) {
			node.maxInclusiveNanos = inclusive;
		}

		// The bottom entry of a slice reports to the entry that was running when the slice
		// started, possibly one from another thread.
		final Entry parent = stack.isEmpty() ? state.sliceParent : stack.get(stack.size() - 1);
		if (parent != null) {
			parent.childNanos += inclusive;
			if (inclusive > parent.heaviestChildNanos) {
				parent.heaviestChildNanos = inclusive;
				parent.heaviestChild = node.name;
			}
		}
		this.top = parent;

		// Once MAX_SLOW_LINES calls are listed, later slow calls are dropped; dump then marks the
		// list as full.
		if ((this.slowNanos > 0) && (inclusive >= this.slowNanos) && (this.slowCount < MAX_SLOW_LINES)) {
			this.slowCount++;
			// Record the slow call with its heaviest child and its arguments.
			this.slowLines.add(String.format(Locale.ROOT,
					"tick %d  %s %s  incl %.1f ms  self %.1f ms  wall %.1f ms  depth %d  heaviest child %s %.1f ms%s",
					this.tick, node.isNative ? "native" : "func  ", node.name, inclusive / 1_000_000.,
					entry.selfNanos / 1_000_000., (now - entry.startNanos) / 1_000_000., stack.size(),
					entry.heaviestChild, entry.heaviestChildNanos / 1_000_000., describe(entry)));
		}
	}

	private void push(final ThreadState state, final Node node, final JassStackFrame frame,
			final List<JassValue> arguments) {
		charge(System.nanoTime());
		boolean recursive = false;
		// Scans the whole stack, so recursion is found at any depth, at a cost linear in the
		// depth.
		for (final Entry existing : state.stack) {
			if (existing.node == node) {
				recursive = true;
				break;
			}
		}
		final Entry entry = new Entry(node, frame, arguments, recursive);
		node.calls++;
		state.stack.add(entry);
		this.top = entry;
	}

	private static String rawcode(final int code) {
		final char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			// The most significant byte becomes the first character.
			chars[i] = (char) ((code >> (8 * (3 - i))) & 0xFF);
		}
		return new String(chars);
	}

	public static void setTick(final int tick) {
		final JassProfiler profiler = INSTANCE;
		profiler.tick = tick;
		if ((profiler.intervalNanos > 0) && (System.nanoTime() >= profiler.nextDump)) {
			// The schedule restarts from now rather than from the missed deadline, so a late tick
			// causes one dump, not a burst of catch-up dumps.
			profiler.nextDump = System.nanoTime() + profiler.intervalNanos;
			dump();
		}
	}

	public static void sliceEnd(final JassThread thread, final boolean fullyPumped) {
		final JassProfiler profiler = INSTANCE;
		final ThreadState state = profiler.states.get(thread);
		if (state == null) {
			return;
		}
		final long now = System.nanoTime();
		// Charging here makes the charge inside each popEntry below add nothing, since it uses the
		// same time.
		profiler.charge(now);
		// A finished or halted thread closes all of its open frames.
		if (fullyPumped || thread.isHalted()) {
			while (!state.stack.isEmpty()) {
				profiler.popEntry(state, now);
			}
		}
		// A suspended thread keeps its open entries, which sliceStart resumes. Charging returns to
		// whatever ran before the slice.
		profiler.top = state.sliceParent;
		state.sliceParent = null;
		if (state.stack.isEmpty()) {
			// A thread with no open frames needs no state.
			profiler.states.remove(thread);
		}
	}

	public static void sliceStart(final JassThread thread) {
		final JassProfiler profiler = INSTANCE;
		profiler.charge(System.nanoTime());
		final ThreadState state = profiler.states.computeIfAbsent(thread, t -> new ThreadState());
		// Remember what was running so it can be restored when the slice ends, and
		// resume charging the thread's own innermost open frame.
		state.sliceParent = profiler.top;
		final ArrayList<Entry> stack = state.stack;
		if (!stack.isEmpty()) {
			profiler.top = stack.get(stack.size() - 1);
		}
	}

	private static void table(final StringBuilder builder, final String title, final Map<String, Node> map,
			final boolean bySelf) {
		final ArrayList<Node> nodes = new ArrayList<>(map.values());
		// Sorts in descending order, largest time first.
		nodes.sort((a, b) -> Long.compare(bySelf ? b.selfNanos : b.inclusiveNanos,
				bySelf ? a.selfNanos : a.inclusiveNanos));
		builder.append(String.format(Locale.ROOT, "%n%s%n%10s %10s %10s %10s %10s  %s%n",
				title, "calls", "self ms", "incl ms", "max ms", "self us/c", "name"));
		int rows = 0;
		for (final Node node : nodes) {
			// Only the top 60 rows are printed.
			if (rows++ >= 60) {
				break;
			}
			builder.append(String.format(Locale.ROOT, "%10d %10.1f %10.1f %10.1f %10.1f  %s%n",
					node.calls, node.selfNanos / 1_000_000., node.inclusiveNanos / 1_000_000.,
					node.maxInclusiveNanos / 1_000_000., (node.selfNanos / 1000.) / Math.max(1L, node.calls),
					node.name));
		}
	}
}
