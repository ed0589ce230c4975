package com.normerel.zalsalix.parsers.jass.ai;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameReplays;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.IntFunction;

/**
 * A ring of what happened in one controller: the orders it gave, the scripts it
 * ran and their errors, and the captain's state, each stamped with the tick it
 * happened on.
 */
public final class AITrace {
	/**
	 * How many entries the ring holds.
	 */
	public static final int CAPACITY = 2048;

	/**
	 * Kinds 1 to 8 and the flag bits 1, 2, 4 and 8 are separate sets. Kinds are stored in a byte.
	 */
	public static final int CAPTAIN_COMMAND = 5;
	public static final int CAPTAIN_STATE = 6;
	public static final int COMBAT = 7;
	/**
	 * Where the file goes, in the folder the game writes its own recordings to.
	 */
	public static final String FILE_NAME = "AiTrace.txt";
	public static final int FLAG_HERO = 1;
	public static final int FLAG_POINT = 4;
	public static final int FLAG_QUEUED = 2;
	public static final int FLAG_UNIT = 8;
	public static final int HERO_SKILL = 8;
	public static final int ORDER = 4;
	public static final int SCRIPT_ERROR = 3;
	public static final int SCRIPT_START = 1;
	public static final int SCRIPT_STOP = 2;

	/**
	 * The handle the file is written to.
	 */
	public static FileHandle file() {
		return GameReplays.folder().child(FILE_NAME);
	}

	/**
	 * Deletes the file if it exists.
	 */
	public static void forget() {
		final FileHandle file = file();
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Appends the order entry in the given slot.
	 */
	private void formatOrder(final int slot, final StringBuilder out) {
		final String orderName = OrderIdUtils.getStringFromOrderId(orders[slot]);
		final int flagBits = flags[slot];
		out.append((flagBits & FLAG_HERO) != 0 ? "hero-order" : "order");
		out.append(" unit=").append(units[slot]);
		out.append(" type=").append(new War3ID(types[slot]).asStringValue());
		// Orders without a known name are printed by their number.
		out.append(" order=").append(orderName != null ? orderName : Integer.toString(orders[slot]));
		if ((flagBits & FLAG_UNIT) != 0) {
			out.append(" target-unit=").append(targets[slot]);
		}
		if ((flagBits & FLAG_POINT) != 0) {
			// Locale.ROOT keeps the decimal form the same on every machine. %.0f rounds to whole
			// units.
			out.append(String.format(Locale.ROOT, " x=%.0f y=%.0f", xs[slot], ys[slot]));
		}
		if ((flagBits & FLAG_QUEUED) != 0) {
			out.append(" queued");
		}
	}

	/**
	 * Every controller's trace in one block of text, or null when there was none.
	 */
	public static String report(final int tick, final int playerCount,
			final IntFunction<AITrace> traceOf) {
		StringBuilder out = null;
		for (int i = 0; i < playerCount; i++) {
			final AITrace trace = traceOf.apply(i);
			if (trace == null) {
				continue;
			}
			// The header is written only once some trace exists, so null means no player had one.
			if (out == null) {
				out = new StringBuilder(16 * 1024);
				out.append("AI trace at tick ").append(tick).append("\n");
			}
			trace.format(i, out);
		}
		return out == null ? null : out.toString();
	}

	private int next;
	private int count;
	private long recorded;

	private final int[] ticks = new int[CAPACITY];
	private final byte[] kinds = new byte[CAPACITY];
	private final int[] units = new int[CAPACITY];
	private final int[] types = new int[CAPACITY];
	private final int[] orders = new int[CAPACITY];
	private final int[] targets = new int[CAPACITY];
	private final float[] xs = new float[CAPACITY];
	private final float[] ys = new float[CAPACITY];
	private final int[] flags = new int[CAPACITY];

	private final String[] texts = new String[CAPACITY];

	private int errors;
	/**
	 * Whether the captain's state was recorded yet, so an unchanged state is not
	 * recorded again.
	 */
	private boolean stateKnown;

	private int lastAttackSize;
	private int lastDefenseSize;
	private int lastFlags;
	/**
	 * The last recorded combat state of the attack captain, -1 when none yet.
	 */
	private int lastAttackCombat = -1;

	private int lastDefenseCombat = -1;

	public AITrace() {
	}

	/**
	 * A command the captain gave, with its point and target.
	 */
	public void captainCommand(final int tick, final String decision, final float x, final float y,
			final int unitHandleId) {
		final int slot = slot(tick, CAPTAIN_COMMAND);
		this.texts[slot] = decision;
		this.xs[slot] = x;
		this.ys[slot] = y;
		this.units[slot] = unitHandleId;
	}

	/**
	 * The captain's state, recorded only when it changes.
	 */
	public void captainState(final int tick, final int attackUrge, final int defenseUrge, final int goalBits,
			final float goalX, final float goalY) {
		// Only the urges and goal bits are compared, so a goal that moves while the bits stay the
		// same is not recorded.
		if (this.stateKnown && (attackUrge == this.lastAttackSize) && (defenseUrge == this.lastDefenseSize)
				&& (goalBits == this.lastFlags)) {
			return;
		}
		this.stateKnown = true;
		this.lastAttackSize = attackUrge;
		this.lastDefenseSize = defenseUrge;
		this.lastFlags = goalBits;
		final int slot = slot(tick, CAPTAIN_STATE);
		this.units[slot] = attackUrge;
		this.types[slot] = defenseUrge;
		// Bit 1 means a goal is set, bit 2 retreating, and bit 4 at home, as format reads them.
		// The goal point is printed only with bit 1.
		this.orders[slot] = goalBits;
		this.xs[slot] = goalX;
		this.ys[slot] = goalY;
	}

	/**
	 * Whether the attack or defense captain is in combat, recorded only when it
	 * changes.
	 */
	public void combat(final int tick, final boolean attack, final boolean inCombat) {
		// The -1 start matches neither 0 nor 1, so the first call for each captain is always
		// recorded.
		if ((inCombat ? 1 : 0) == (attack ? this.lastAttackCombat : this.lastDefenseCombat)) {
			return;
		}
		if (attack) {
			this.lastAttackCombat = inCombat ? 1 : 0;
		} else {
			this.lastDefenseCombat = inCombat ? 1 : 0;
		}
		final int slot = slot(tick, COMBAT);
		this.units[slot] = attack ? 1 : 0;
		this.types[slot] = inCombat ? 1 : 0;
	}

	/**
	 * A script error. Only the first twenty are recorded.
	 */
	public void error(final int tick, final Exception e) {
		// Every error is counted for the header, but only the first twenty take a slot.
		this.errors++;
		if (this.errors <= 20) {
			final int slot = slot(tick, SCRIPT_ERROR);
			this.units[slot] = this.errors;
			this.texts[slot] = e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	/**
	 * The trace in the order it happened, oldest first.
	 */
	public void format(final int playerIndex, final StringBuilder out) {
		out.append("player ").append(playerIndex).append(": ").append(this.count).append(" entries held, ")
				.append(this.recorded).append(" recorded, ").append(this.errors).append(" script errors\n");
		// This is the oldest slot. With next 5 and count 5 it is 0; when full with next 2, it is
		// slot 2, the oldest survivor.
		final int first = (this.next - this.count + CAPACITY) % CAPACITY;
		for (int i = 0; i < this.count; i++) {
			final int slot = (first + i) % CAPACITY;
			out.append("tick=").append(this.ticks[slot]).append(" p=").append(playerIndex).append(' ');
			switch (this.kinds[slot]) {
			case SCRIPT_START:
				out.append("script-start ").append(this.texts[slot]);
				break;
			case SCRIPT_STOP:
				out.append("script-stop ").append(this.texts[slot]);
				break;
			case SCRIPT_ERROR:
				out.append("script-error #").append(this.units[slot]).append(' ').append(this.texts[slot]);
				break;
			case ORDER:
				formatOrder(slot, out);
				break;
			case CAPTAIN_COMMAND:
				out.append("captain-command ").append(this.texts[slot]);
				// NaN marks a command without a point.
				if (!Float.isNaN(this.xs[slot])) {
					out.append(String.format(Locale.ROOT, " x=%.0f y=%.0f", this.xs[slot], this.ys[slot]));
				}
				// 0 marks a command without a target.
				if (this.units[slot] != 0) {
					out.append(" target=").append(this.units[slot]);
				}
				break;
			case COMBAT:
				out.append(this.units[slot] == 1 ? "captain-in-combat attack=" : "captain-in-combat defense=")
						.append(this.types[slot] == 1);
				break;
			case CAPTAIN_STATE:
				out.append("captain-state attack=").append(this.units[slot]).append(" defense=")
						.append(this.types[slot]).append(" goal=").append((this.orders[slot] & 1) != 0)
						.append(" retreating=").append((this.orders[slot] & 2) != 0).append(" home=")
						.append((this.orders[slot] & 4) != 0);
				if ((this.orders[slot] & 1) != 0) {
					out.append(String.format(Locale.ROOT, " goal-x=%.0f goal-y=%.0f", this.xs[slot], this.ys[slot]));
				}
				break;
			case HERO_SKILL:
				out.append("hero-skill hero=").append(this.units[slot]).append(" skill=")
						.append(new War3ID(this.types[slot]).asStringValue()).append(" learned=")
						.append(this.orders[slot] == 1);
				break;
			default:
				out.append("unknown");
				break;
			}
			out.append('\n');
		}
	}

	/**
	 * A hero learning a skill.
	 */
	public void heroSkill(final int tick, final int unitHandleId, final int abilityId,
			final boolean leveledUp) {
		final int slot = slot(tick, HERO_SKILL);
		this.units[slot] = unitHandleId;
		this.types[slot] = abilityId;
		this.orders[slot] = leveledUp ? 1 : 0;
	}

	/**
	 * Every order that left the controller, to a point or to a unit.
	 */
	public void order(final int tick, final int unitHandleId, final int typeId, final int orderId,
			final int flagBits, final int targetHandleId, final float x, final float y) {
		final int slot = slot(tick, ORDER);
		this.units[slot] = unitHandleId;
		this.types[slot] = typeId;
		this.orders[slot] = orderId;
		this.flags[slot] = flagBits;
		this.xs[slot] = x;
		this.ys[slot] = y;
		this.targets[slot] = targetHandleId;
	}

	/**
	 * How many entries were ever recorded, including those that dropped off the
	 * ring.
	 */
	public long recorded() {
		return this.recorded;
	}

	/**
	 * A named script started or stopped, with what it was given.
	 */
	public void script(final int tick, final int kind, final String name, final String data) {
		final int slot = slot(tick, kind);
		this.texts[slot] = name + " " + data;
	}

	/**
	 * How many entries are on the ring.
	 */
	public int size() {
		return this.count;
	}

	/**
	 * This claims the next ring slot, overwriting the oldest once full. count stops at CAPACITY,
	 * but recorded keeps counting. For example, after 2050 entries count is 2048, recorded is 2050
	 * and next is 2.
	 */
	private int slot(final int tick, final int kind) {
		final int slot = this.next;
		this.next = (this.next + 1) % CAPACITY;
		if (this.count < CAPACITY) {
			this.count++;
		}
		this.recorded++;
		this.ticks[slot] = tick;
		this.kinds[slot] = (byte) kind;
		// Clears text left by an older entry in this slot.
		this.texts[slot] = null;
		// Only the text is cleared here. Every writer must set each field that format reads for
		// its kind, or values from an older entry would be printed.
		return slot;
	}

	/**
	 * Every AI player's trace in the simulation in one block of text.
	 */
	public static String report(final CSimulation game) {
		return report(game.getGameTurnTick(), game.getGameData().getMaxPlayers(), index -> {
			final CPlayer player = game.getPlayer(index);
			// Players without an AI script give no trace.
			return player == null || player.getAiScript() == null ? null
					: player.getAiScript().getController().trace();
		});
	}

	/**
	 * The same block, written over the given file.
	 */
	public static boolean write(final CSimulation game, final FileHandle file) throws IOException {
		return write(report(game), file);
	}

	/**
	 * Overwrites the file with the text, creating the folder first.
	 */
	public static boolean write(final String report, final FileHandle file) throws IOException {
		if (report == null) {
			return false;
		}
		file.parent().mkdirs();
		// false overwrites the file instead of appending.
		try (OutputStream out = file.write(false)) {
			out.write(report.getBytes(StandardCharsets.UTF_8));
		} catch (final RuntimeException e) {
			throw new IOException("The AI trace could not be written to " + file.path(), e);
		}
		return true;
	}
}
