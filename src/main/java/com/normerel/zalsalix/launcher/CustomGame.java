package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.launcher.GameCatalog.MapDetails;
import com.normerel.zalsalix.launcher.GameCatalog.Slot;

import java.util.Arrays;
import java.util.List;

/**
 * Slot, team, colour and option state of the custom game screen.
 */
public final class CustomGame
{
	/** Slot type tokens, indexed by slot type. */
	public static final String[][] SLOT_TYPES = {
			{ "OPEN", "OPEN" },
			{ "CLOSED", "CLOSED" },
			{ "COMPUTER_NEWBIE", "COMPUTER_NEWBIE" },
			{ "COMPUTER_NORMAL", "COMPUTER_NORMAL" },
			{ "COMPUTER_INSANE", "COMPUTER_INSANE" } };

	public static final int SLOT_OPEN = 0;
	/**
	 * The negative types are never used as SLOT_TYPES indexes: request skips hidden slots and
	 * writes the local player as "USER".
	 */
	public static final int SLOT_HIDDEN = -2;
	/** The local player. */
	public static final int SLOT_YOU = -1;
	public static final int SLOT_COMPUTER_NEWBIE = 2;
	public static final int SLOT_COMPUTER_NORMAL = 3;
	public static final int SLOT_COMPUTER_INSANE = 4;

	/** Map slot type of a player slot. */
	private static final int MAP_PLAYER = 1;
	/** Map slot type of a computer slot. */
	private static final int MAP_COMPUTER = 2;

	public static final String[][] RACES = { { "RANDOM" }, { "HUMAN" }, { "ORC" }, { "UNDEAD" }, { "NIGHT_ELF" } };

	/** Names of the advanced game options. */
	public static final String[] OPTION_NAMES = { "lockTeams", "teamsTogether", "sharedControl", "randomRaces",
			"randomHero" };
	/**
	 * Index of "teamsTogether" in OPTION_NAMES; the two must stay in step.
	 */
	public static final int OPTION_TEAMS_TOGETHER = 1;
	/** The options offered to the user; teams-together is always sent. */
	public static final int[] OPTION_SHOWN = { 0, 2, 3, 4 };

	public static final String[][] COLOR_NAMES = { { "COLOR_RED" }, { "COLOR_BLUE" }, { "COLOR_TEAL" },
			{ "COLOR_PURPLE" }, { "COLOR_YELLOW" }, { "COLOR_ORANGE" }, { "COLOR_GREEN" }, { "COLOR_PINK" },
			{ "COLOR_GRAY" }, { "COLOR_LIGHT_BLUE" }, { "COLOR_DARK_GREEN" }, { "COLOR_BROWN" }, { "COLOR_MAROON" },
			{ "COLOR_NAVY" }, { "COLOR_TURQUOISE" }, { "COLOR_VIOLET" }, { "COLOR_WHEAT" }, { "COLOR_PEACH" },
			{ "COLOR_MINT" }, { "COLOR_LAVENDER" }, { "COLOR_COAL" }, { "COLOR_SNOW" }, { "COLOR_EMERALD" },
			{ "COLOR_PEANUT" } };

	/**
	 * ARGB values in the same order as COLOR_NAMES; both lists have 24 entries.
	 */
	public static final int[] PLAYER_COLORS = { 0xFFFF0303, 0xFF0042FF, 0xFF1CE6B9, 0xFF540081, 0xFFFFFC00, 0xFFFE8A0E,
			0xFF20C000, 0xFFE55BB0, 0xFF959697, 0xFF7EBFF1, 0xFF106246, 0xFF4E2A04, 0xFF9B0000, 0xFF0000C3, 0xFF00EAFF,
			0xFFBE00FE, 0xFFEBCD87, 0xFFF8A48B, 0xFFBFFF80, 0xFFDCB9EB, 0xFF504F55, 0xFFEBF0FF, 0xFF00781E, 0xFFA46F33 };

	public int[] slotTypes = {};
	public int[] slotRaces = {};
	public int[] slotTeams = {};
	public int[] slotColors = {};
	public boolean[] advanced;

	public CustomGame()
	{
		advanced = new boolean[OPTION_NAMES.length];
	}

	/** Parses a comma separated option list; null means only the first option. */
	public static boolean[] advancedOptions(final String text)
	{
		// An empty text splits to one empty name, so no option is on.
		final List<String> names = Arrays.asList((text == null ? OPTION_NAMES[0] : text).split(","));
		final boolean[] options = new boolean[OPTION_NAMES.length];
		for (int b = 0; b < OPTION_NAMES.length; b++)
		{
			options[b] = names.contains(OPTION_NAMES[b]);
		}
		return options;
	}

	/**
	 * A team number from the map's own forces when it has them, one team per
	 * slot otherwise.
	 */
	public static int defaultTeam(final MapDetails map, final int slot)
	{
		final Slot mapSlot = map.slots.get(slot);
		// A force outside the map's list falls back to one team per slot.
		if (map.customForces && mapSlot.force >= 0 && mapSlot.force < map.forces.size())
		{
			return mapSlot.force;
		}
		return slot;
	}

	private int firstUserSlot(final MapDetails map)
	{
		for (int slot = 0; slot < map.slots.size(); slot++)
		{
			if (map.slots.get(slot).type == MAP_PLAYER)
			{
				return slot;
			}
		}
		// With no player slot this is -1, which request never matches against a slot index.
		return -1;
	}

	/** True when the map has fixed settings and its own forces. */
	public static boolean fixedSlots(final MapDetails map)
	{
		return map.fixedSettings && map.customForces;
	}

	/** The colour when free, otherwise the first one nobody holds. */
	public static int freeColor(final boolean[] taken, final int current)
	{
		// current must lie within 0..taken.length - 1.
		if (!taken[current])
		{
			return current;
		}
		for (int color = 0; color < taken.length; color++)
		{
			if (!taken[color])
			{
				return color;
			}
		}
		// When every colour is held, the current one is kept even though another slot shares it.
		return current;
	}

	/** Fixed maps only let player slots without a set race choose one. */
	public static boolean raceEditable(final MapDetails map, final int slot)
	{
		if (!fixedSlots(map))
		{
			return true;
		}
		final Slot mapSlot = map.slots.get(slot);
		return mapSlot.type == MAP_PLAYER && mapSlot.race == 0;
	}

	/** Settings key for the saved slot state of a map. */
	public static String slotsKey(final String map)
	{
		return "customSlots:" + map;
	}

	/** Fixed maps keep their computer slots as they are. */
	public static boolean typeEditable(final MapDetails map, final int slot)
	{
		return !fixedSlots(map) || map.slots.get(slot).type != MAP_COMPUTER;
	}

	public boolean canTake(final MapDetails map, final int slot)
	{
		return map.slots.get(slot).type == MAP_PLAYER && slotTypes[slot] != SLOT_YOU && slotTypes[slot] != SLOT_HIDDEN;
	}

	/**
	 * The first player slot is the local player and the first computer slot a
	 * normal computer; later computer slots stay open unless the map fixes its
	 * settings.
	 */
	public void chooseSlots(final MapDetails map)
	{
		final int n = map.slots.size();
		slotTypes = new int[n];
		slotRaces = new int[n];
		slotTeams = new int[n];
		slotColors = new int[n];
		// A team or colour of -1 means none chosen; colorOf then uses the slot id, and request
		// sends -1 as is.
		Arrays.fill(slotTeams, -1);
		Arrays.fill(slotColors, -1);
		boolean playerSeen = false;
		boolean computerSeen = false;
		for (int i = 0; i < n; i++)
		{
			final Slot slot = map.slots.get(i);
			// A race outside RACES falls back to 0.
			slotRaces[i] = slot.race >= 0 && slot.race < RACES.length ? slot.race : 0;
			if (slot.type == MAP_PLAYER)
			{
				slotTypes[i] = playerSeen ? SLOT_OPEN : SLOT_YOU;
				playerSeen = true;
			}
			else if (slot.type == MAP_COMPUTER)
			{
				// With fixed settings every computer slot stays a computer; otherwise only the
				// first one does.
				slotTypes[i] = computerSeen && !map.fixedSettings ? SLOT_OPEN : SLOT_COMPUTER_NORMAL;
				computerSeen = true;
			}
			else
			{
				slotTypes[i] = SLOT_HIDDEN;
			}
		}
		// Without computer slots, the first open player slot gets a computer.
		if (!computerSeen && !fixedSlots(map))
		{
			for (int i = 0; i < n; i++)
			{
				if (map.slots.get(i).type == MAP_PLAYER && slotTypes[i] == SLOT_OPEN)
				{
					slotTypes[i] = SLOT_COMPUTER_NORMAL;
					break;
				}
			}
		}
		// Colours are settled only after all types are set, because takenColors reads every other
		// occupied slot.
		for (int i = 0; i < n; i++)
		{
			resolveColor(map, i);
		}
	}

	/** The slot's chosen colour, or the default one from its id otherwise. */
	public int colorOf(final MapDetails map, final int slot)
	{
		if (slotColors[slot] >= 0)
		{
			return slotColors[slot];
		}
		// With no chosen colour the id picks one, e.g. id 25 gives 25 % 24 = 1.
		return Math.abs(map.slots.get(slot).id) % PLAYER_COLORS.length;
	}

	/** A slot that will play: the local player or a computer. */
	public boolean occupied(final int slot)
	{
		// Relies on the computer types being the highest values, so open and closed slots do not
		// count.
		return slotTypes[slot] == SLOT_YOU || slotTypes[slot] >= SLOT_COMPUTER_NEWBIE;
	}

	/** The local player's race, 0 when no slot is the local player. */
	public int playerRace()
	{
		int race = 0;
		for (int slot = 0; slot < slotTypes.length; slot++)
		{
			if (slotTypes[slot] == SLOT_YOU)
			{
				// If several slots were the local player, the last one wins.
				race = slotRaces[slot];
			}
		}
		return race;
	}

	/**
	 * The launch request for the current slots and options.
	 */
	public LaunchRequest request(final MapDetails map)
	{
		final StringBuilder slots = new StringBuilder();
		final boolean fixed = fixedSlots(map);
		final int heroSlot = firstUserSlot(map);
		for (int i = 0; i < map.slots.size(); i++)
		{
			if (slotTypes[i] == SLOT_HIDDEN)
			{
				continue;
			}
			if (fixed)
			{
				// Only a race the user may choose is sent; -1 keeps the map's.
				int race = raceEditable(map, i) && slotRaces[i] > 0 ? slotRaces[i] : -1;
				if (slotTypes[i] == SLOT_YOU)
				{
					// The first user slot is the default seat; it is only sent with a race.
					if (race != -1 || i != heroSlot)
					{
						new LauncherSlot(map.slots.get(i).id, "USER", race, -1, -1).appendTo(slots);
					}
				}
				else if (i == heroSlot && slotTypes[i] == SLOT_OPEN)
				{
					// The default seat left open has to be sent explicitly.
					new LauncherSlot(map.slots.get(i).id, SLOT_TYPES[SLOT_OPEN][0], -1, -1, -1).appendTo(slots);
				}
				else if (typeEditable(map, i) && slotTypes[i] != SLOT_OPEN)
				{
					new LauncherSlot(map.slots.get(i).id, SLOT_TYPES[slotTypes[i]][0], race, -1, -1).appendTo(slots);
				}
			}
			else
			{
				final String type = slotTypes[i] == SLOT_YOU ? "USER" : SLOT_TYPES[slotTypes[i]][0];
				new LauncherSlot(map.slots.get(i).id, type, slotRaces[i], slotTeams[i], slotColors[i]).appendTo(slots);
			}
		}
		final StringBuilder options = new StringBuilder();
		for (int b = 0; b < OPTION_NAMES.length; b++)
		{
			// Teams-together is sent whether or not the user chose it.
			if (advanced[b] || b == OPTION_TEAMS_TOGETHER)
			{
				options.append(options.length() > 0 ? "," : "").append(OPTION_NAMES[b]);
			}
		}
		final LaunchRequest request = new LaunchRequest();
		request.mapFile = map.path;
		request.customMap = map.path;
		request.slots = slots.toString();
		request.options = options.toString();
		return request;
	}

	/** Move a colour off another player. True when anything changed. */
	public boolean resolveColor(final MapDetails map, final int slot)
	{
		// Fixed maps keep their own colours, and slots that will not play claim none.
		if (fixedSlots(map) || !occupied(slot))
		{
			return false;
		}
		final int color = colorOf(map, slot);
		final int free = freeColor(takenColors(map, slot), color);
		if (free != color)
		{
			slotColors[slot] = free;
			return true;
		}
		return false;
	}

	/**
	 * Put back a saved slot state. False, with nothing changed, if the state
	 * does not fit the map.
	 */
	public boolean restoreSlots(final MapDetails map, final String state)
	{
		// The slot count comes from the current slotTypes, so chooseSlots must already have run
		// for this map.
		final int n = slotTypes.length;
		if (state == null || fixedSlots(map))
		{
			return false;
		}
		final String[] parts = state.split(";");
		if (parts.length != n)
		{
			return false;
		}
		final int[] types = new int[n];
		final int[] races = new int[n];
		final int[] teams = new int[n];
		final int[] colors = new int[n];
		int mover = 0;
		for (int i = 0; i < n; i++)
		{
			final String[] fields = parts[i].split(",");
			if (fields.length != 4)
			{
				return false;
			}
			try
			{
				types[i] = Integer.parseInt(fields[0]);
				races[i] = Integer.parseInt(fields[1]);
				teams[i] = Integer.parseInt(fields[2]);
				colors[i] = Integer.parseInt(fields[3]);
			}
			catch (final NumberFormatException broken)
			{
				return false;
			}
			// The saved state has to hide exactly the slots this map hides.
			final boolean wasHidden = slotTypes[i] == SLOT_HIDDEN;
			final boolean wasPlayer = map.slots.get(i).type == MAP_PLAYER;
			// Equality operators bind left to right, so this reads (types[i] == SLOT_HIDDEN) !=
			// wasHidden: a hidden flag that differs from the current map fails, as does any type
			// outside -2..4.
			if (types[i] == SLOT_HIDDEN != wasHidden || types[i] < SLOT_HIDDEN || types[i] > SLOT_COMPUTER_INSANE)
			{
				return false;
			}
			// Teams share the colour bound of 24, and -1 is allowed for both, meaning nothing was
			// chosen.
			if (races[i] < 0 || races[i] >= RACES.length || teams[i] < -1 || teams[i] >= PLAYER_COLORS.length
					|| colors[i] < -1 || colors[i] >= PLAYER_COLORS.length || types[i] == SLOT_YOU && !wasPlayer)
			{
				return false;
			}
			if (types[i] == SLOT_YOU)
			{
				mover++;
			}
		}
		// Exactly one slot may be the local player.
		if (mover != 1)
		{
			return false;
		}
		// The arrays are only swapped in after every entry passed, so a rejected state leaves all
		// fields untouched.
		slotTypes = types;
		slotRaces = races;
		slotTeams = teams;
		slotColors = colors;
		for (int i = 0; i < n; i++)
		{
			// Saved colours may now collide; resolving in slot order lets the earlier slot keep
			// its colour and moves the later one.
			resolveColor(map, i);
		}
		return true;
	}

	/**
	 * Returns the new options text for the caller to store.
	 */
	public String setOption(final int index, final boolean on)
	{
		// Unlike request, this text holds only the chosen options, in the form advancedOptions
		// reads back.
		advanced[index] = on;
		final StringBuilder options = new StringBuilder();
		for (int b = 0; b < OPTION_NAMES.length; b++)
		{
			if (advanced[b])
			{
				options.append(options.length() > 0 ? "," : "").append(OPTION_NAMES[b]);
			}
		}
		return options.toString();
	}

	/** Sets a slot's type and settles its colour; true when the colour changed. */
	public boolean setType(final MapDetails map, final int slot, final int type)
	{
		slotTypes[slot] = type;
		return resolveColor(map, slot);
	}

	/** The slots as type,race,team,color entries separated by semicolons. */
	public String slotsState()
	{
		// For example "-1,1,0,-1;0,0,-1,-1", the form restoreSlots parses.
		final StringBuilder state = new StringBuilder();
		for (int i = 0; i < slotTypes.length; i++)
		{
			state.append(i > 0 ? ";" : "").append(slotTypes[i]).append(',').append(slotRaces[i]).append(',')
					.append(slotTeams[i]).append(',').append(slotColors[i]);
		}
		return state.toString();
	}

	/**
	 * Moves the local player to the slot, opening the old one and carrying the
	 * race along where both slots allow it.
	 */
	public void take(final MapDetails map, final int slot)
	{
		// Every slot marked as the local player is opened, so afterwards exactly one remains.
		for (int i = 0; i < slotTypes.length; i++)
		{
			if (slotTypes[i] == SLOT_YOU)
			{
				// The race moves only when both slots allow a choice; otherwise the target keeps
				// its own race.
				if (raceEditable(map, i) && raceEditable(map, slot))
				{
					slotRaces[slot] = slotRaces[i];
				}
				slotTypes[i] = SLOT_OPEN;
			}
		}
		// Set after the loop, which would otherwise open the target if it was already the local
		// player.
		slotTypes[slot] = SLOT_YOU;
		resolveColor(map, slot);
	}

	/** Colours held by the other occupied slots. */
	public boolean[] takenColors(final MapDetails map, final int except)
	{
		final boolean[] taken = new boolean[PLAYER_COLORS.length];
		for (int i = 0; i < slotTypes.length; i++)
		{
			if (i != except && occupied(i))
			{
				taken[colorOf(map, i)] = true;
			}
		}
		return taken;
	}
}
