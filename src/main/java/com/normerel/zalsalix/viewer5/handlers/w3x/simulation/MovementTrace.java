/*
 * Prints a line for each traced unit after each simulation step, but only when that line differs
 * from the one it printed last time. The first call to afterStep runs open, which reads the handle
 * list, the line budget and the output file from system properties. Every later call builds a line
 * for each selected unit with describe and checks it against lastLine. It writes the line with the
 * tick in front and takes one from the budget. Once the budget is used up or a write fails,
 * afterStep stops writing. A shutdown hook closes the file while holding the same class lock.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes the movement state of chosen units to a file after each step: owner,
 * position, facing, behaviour, order and path. A unit only gets a line on the
 * steps on which its line changed.
 *
 * Enabled with {@code -Dzalsalix.trace.move=all} or a comma-separated list of
 * handle ids. The file name comes from {@code zalsalix.trace.move.file} and the
 * line limit from {@code zalsalix.trace.move.max}.
 */
public final class MovementTrace {
	public static final String PROPERTY = "zalsalix.trace.move";
	public static final String FILE_PROPERTY = "zalsalix.trace.move.file";
	public static final String MAX_PROPERTY = "zalsalix.trace.move.max";
	/**
	 * Read once when the class loads, so setting the property later has no effect here.
	 */
	public static final boolean ENABLED = System.getProperty(PROPERTY) != null;

	private static boolean all;
	private static Set<Integer> handles;
	/**
	 * Keyed by handle id and holds the last text built for each unit, even when that text was not
	 * written.
	 */
	private static final Map<Integer, String> lastLine = new HashMap<>();
	/**
	 * The remaining line budget; zero also means that opening or writing the file failed.
	 */
	private static long linesLeft;
	private static BufferedWriter writer;

	private MovementTrace() {
	}

	public static synchronized void afterStep(final CSimulation simulation) {
		if (writer == null) {
			open();
		}
		if (linesLeft <= 0) {
			return;
		}
		final int tick = simulation.getGameTurnTick();
		final StringBuilder line = new StringBuilder();
		try {
			for (final CUnit unit : simulation.getUnits()) {
				if (!all && !handles.contains(unit.getHandleId())) {
					continue;
				}
				line.setLength(0);
				describe(line, simulation, unit);
				final String text = line.toString();
				// Only the steps on which something changed have a line.
				if (text.equals(lastLine.put(unit.getHandleId(), text))) {
					continue;
				}
				writer.write(Integer.toString(tick));
				writer.write(' ');
				writer.write(text);
				writer.write('\n');
				linesLeft--;
				// For example, with a max of 3 the third line is written, then the marker, and
				// every later step returns early at the budget check.
				if (linesLeft <= 0) {
					writer.write("# stopped: line limit\n");
					break;
				}
			}
			// Flushed each step so the file holds every finished step if the process ends without
			// the hook running.
			writer.flush();
		}
		catch (final IOException exception) {
			// Stop tracing once writing fails.
			linesLeft = 0;
		}
	}

	/**
	 * Builds the fields in the same order as the header. A missing behaviour, order or target is
	 * written as "-" so each line keeps the same number of columns.
	 */
	private static void describe(final StringBuilder line, final CSimulation simulation, final CUnit unit) {
		line.append(unit.getHandleId());
		line.append(' ');
		line.append(unit.getTypeId().asStringValue());
		line.append(' ');
		line.append(unit.getPlayerIndex());
		line.append(' ');
		line.append(unit.getX());
		line.append(' ');
		line.append(unit.getY());
		line.append(' ');
		line.append(unit.getFacing());
		line.append(' ');
		final CBehavior behavior = unit.getCurrentBehavior();
		line.append(behavior == null ? "-" : behavior.getClass().getSimpleName());
		line.append(' ');
		final COrder order = unit.getCurrentOrder();
		if (order == null) {
			line.append("- -");
		}
		else {
			line.append(order.getOrderId());
			line.append(' ');
			final AbilityTarget target = order.getTarget(simulation);
			line.append(target != null ? target.getX() + "," + target.getY() : "-");
		}
		line.append(' ');
		if (behavior instanceof CBehaviorMove) {
			line.append(((CBehaviorMove) behavior).traceSummary());
		}
		else {
			line.append('-');
		}
	}

	private static synchronized void open() {
		if (writer != null) {
			return;
		}
		handles = new HashSet<>();
		// The token "all" sets the flag, but numeric tokens are still added to the set; an
		// unparsable token is reported and skipped.
		for (String token : System.getProperty(PROPERTY).split(",")) {
			token = token.trim();
			if (token.equals("all")) {
				all = true;
			}
			else if (!token.isEmpty()) {
				try {
					handles.add(Integer.parseInt(token));
				}
				catch (final NumberFormatException exception) {
					System.err.println("MovementTrace: not a handle: " + token);
				}
			}
		}
		// Long.getLong falls back to 2,000,000 when the property is missing or not a number.
		linesLeft = Long.getLong(MAX_PROPERTY, 2_000_000L);
		try {
			writer = Files.newBufferedWriter(Paths.get(System.getProperty(FILE_PROPERTY, "zalsalix-move-trace.txt")),
					StandardCharsets.UTF_8);
			writer.write("# step handle type owner x y facing behavior order target path\n");
			// The hook captures this writer, not whatever the field holds later.
			final BufferedWriter closing = writer;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> closeWriterQuietly(closing)));
		}
		catch (final IOException exception) {
			System.err.println("MovementTrace: cannot write the trace: " + exception);
			linesLeft = 0;
		}
	}

	private static void closeWriterQuietly(final BufferedWriter closing) {
		// Uses the lock that afterStep holds, so closing cannot happen in the middle of a step's
		// writes.
		synchronized (MovementTrace.class) {
			try {
				closing.close();
			}
			catch (final IOException ignored) {
			}
		}
	}
}
