package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One slot of a game setup. The string form is
 * {@code player:type:race:team:color;...}; race, team and color take
 * {@code -1} when absent or negative.
 */
public final class LauncherSlot {

	/**
	 * Marks a race, team or color that the setup leaves to the map.
	 */
	public static final int MAP_VALUE = -1;

	public final int player;
	public final String type;
	public final int race;
	public final int team;
	public final int color;

	public LauncherSlot(final int player, final String type, final int race, final int team, final int color) {
		this.player = player;
		this.type = type;
		this.race = race;
		this.team = team;
		this.color = color;
	}

	/** The first slot of type USER, or null. */
	public static LauncherSlot firstUser(final String slotString) {
		for (final LauncherSlot slot : parse(slotString)) {
			if (slot.isUser()) {
				return slot;
			}
		}
		return null;
	}

	private static int number(final String[] fields, final int index) {
		if (fields.length <= index) {
			return MAP_VALUE;
		}
		// A non-number throws NumberFormatException, and parse then drops the whole slot. For
		// example, "2:USER:x" is skipped.
		final int value = Integer.parseInt(fields[index].trim());
		// Every negative collapses to -1, so "-5" is stored as -1.
		return (value < 0) ? MAP_VALUE : value;
	}

	/** The last slot bound to a player, or null when none was given. */
	public static LauncherSlot of(final List<LauncherSlot> slots, final int player) {
		// Later entries win, so a player listed twice keeps its last slot.
		LauncherSlot found = null;
		for (final LauncherSlot slot : slots) {
			if (slot.player == player) {
				found = slot;
			}
		}
		return found;
	}

	/** The map value when the setup left the value absent (negative). */
	public static int orMap(final int value, final int mapValue) {
		return (value < 0) ? mapValue : value;
	}

	/** All slots of a setup; null yields an empty list, malformed parts are skipped. */
	public static List<LauncherSlot> parse(final String slotString) {
		if (slotString == null) {
			return Collections.emptyList();
		}
		final List<LauncherSlot> slots = new ArrayList<>();
		for (final String part : slotString.split(";")) {
			final String[] fields = part.trim().split(":");
			// Parts without a type are skipped, such as "3", "3: " or the empty part after a
			// trailing ';'.
			if ((fields.length < 2) || fields[1].trim().isEmpty()) {
				continue;
			}
			try {
				slots.add(new LauncherSlot(Integer.parseInt(fields[0].trim()), fields[1].trim(), number(fields, 2),
						number(fields, 3), number(fields, 4)));
			}
			catch (final NumberFormatException ignore) {
				// A broken slot is skipped; the others are kept.
			}
		}
		return slots;
	}

	/** The string form of this slot. */
	public StringBuilder appendTo(final StringBuilder builder) {
		// Absent values are written as -1, so parse reads back the same slot, for example
		// "0:USER:-1:-1:-1;".
		return builder.append(this.player).append(':').append(this.type).append(':').append(this.race).append(':')
				.append(this.team).append(':').append(this.color).append(';');
	}

	public boolean isUser() {
		return "USER".equals(this.type);
	}

}
