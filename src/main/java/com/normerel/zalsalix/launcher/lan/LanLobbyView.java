package com.normerel.zalsalix.launcher.lan;


import com.normerel.zalsalix.launcher.CustomGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.zalsalix.lan.protocol.LanData.MapInfo;
import net.zalsalix.lan.protocol.LanData.ObserverInfo;
import net.zalsalix.lan.protocol.LanData.Options;
import net.zalsalix.lan.protocol.LanData.SlotInfo;
import net.zalsalix.lan.protocol.LanMessages.LobbyState;
import net.zalsalix.lan.protocol.LanProtocol;

/**
 * What one frame of the lobby needs, distilled from a host snapshot and this
 * device's own participant id.
 */
public final class LanLobbyView
{
	/**
	 * Row kinds for the view. These differ from the slot kinds in snapshots, where 2 is human, 3
	 * computer, 1 closed, 4 hidden and any other kind open.
	 */
	public static final int PLAYER = 0;
	public static final int COMPUTER = 1;
	public static final int OPEN = 2;
	public static final int CLOSED = 3;

	public boolean canWatch;
	/** True when this device hosts and every human is ready. */
	public boolean canStart()
	{
		// The host always counts as ready, so a lone host can start: 1 of 1 ready.
		return iAmHost && humans > 0 && readyHumans == humans;
	}
	public int humans;
	public boolean iAmHost;
	public Row mine;
	public Options options = new Options();
	/**
	 * 255 stands for no owner, so iAmHost needs an id other than 255.
	 */
	public int ownerId = 255;
	public MapInfo map = new MapInfo();
	public int readyHumans;
	/** This device's own participant id, or 255. */
	public int myId = 255;
	public HostAction hostAction()
	{
		// A host that cannot start yet offers to take back its own ready.
		return canStart() ? HostAction.START : (mine != null && mine.ready ? HostAction.NOT_READY : HostAction.WAIT);
	}
	public boolean syncWarning;
	public int computers;

	public int myRole = 0;

	public final List<Row> rows = new ArrayList<>();
	public final List<Watcher> watchers = new ArrayList<>();

	public String mapLabel()
	{
		// Falls back to the map name when the title is empty.
		return map.title.isEmpty() ? map.name : map.title;
	}

	public String title()
	{
		return LanText.lobbyTitle(options.gameName, mapLabel());
	}

	/**
	 * Sends a slot change for your own row or, as host, for a computer's; a
	 * colour taken by another row falls back to the row's current colour.
	 */
	public void choose(final LanLauncherModel model, final Row row, final int race, final int team, final int color,
		final int handicap)
	{
		// The colour is wrapped into the palette. With 12 colours, -1 checks index 11. On a clash
		// it retries with the row's own colour, which then equals row.color, so it recurses at
		// most once.
		if (color != row.color && takenColors(row.slot)[Math.floorMod(color, CustomGame.PLAYER_COLORS.length)])
		{
			choose(model, row, race, team, row.color, handicap);
			return;
		}
		// Rows that are neither yours nor a computer under your hosting send nothing.
		if (row.you)
		{
			model.slotRequest(row.slot, race, team, color, handicap);
		}
		else if (row.kind == COMPUTER && iAmHost)
		{
			model.hostSetup(row.slot, race, team, color, handicap);
		}
	}

	/** Colours used by player and computer rows other than {@code slot}. */
	public boolean[] takenColors(final int slot)
	{
		final int length = CustomGame.PLAYER_COLORS.length;
		final boolean[] taken = new boolean[length];
		for (final Row row : this.rows)
		{
			// Open and closed rows hold no colour.
			if (row.slot != slot && (row.kind == PLAYER || row.kind == COMPUTER))
			{
				taken[Math.floorMod(row.color, length)] = true;
			}
		}
		return taken;
	}

	/** Name of a player or observer by participant id, or null. */
	public String nameOf(final int participantId)
	{
		// Players are searched before observers; the first match wins.
		for (final Row row : this.rows)
		{
			if (row.kind == PLAYER && row.participantId == participantId)
			{
				return row.name;
			}
		}
		for (final Watcher watcher : this.watchers)
		{
			if (watcher.participantId == participantId)
			{
				return watcher.name;
			}
		}
		return null;
	}
	/** Who inherits host when the host leaves. */
	public String nextHostName()
	{
		// The lowest key wins; on a tie the earlier row or observer is kept. Null when no one is
		// eligible.
		String bestName = null;
		int bestKey = Integer.MAX_VALUE;
		for (final Row row : this.rows)
		{
			// Skips non-player rows and the host row.
			if (row.kind != PLAYER || row.host)
			{
				continue;
			}
			final int key = LanProtocol.hostKey(0, row.slot, row.participantId);
			if (key < bestKey)
			{
				bestKey = key;
				bestName = row.name;
			}
		}
		for (final Watcher watcher : this.watchers)
		{
			if (watcher.participantId == this.ownerId)
			{
				continue;
			}
			// Observers pass their role and 255 for the slot, where players pass 0 and their slot
			// index.
			final int key = LanProtocol.hostKey(watcher.role, 255, watcher.participantId);
			if (key < bestKey)
			{
				bestKey = key;
				bestName = watcher.name;
			}
		}
		return bestName;
	}
	public String readyText()
	{
		return LanText.readyCount(this.readyHumans, this.humans);
	}
	public static LanLobbyView of(final LobbyState state, final int myParticipantId,
		final Map<Integer, Integer> mapProgress, final int myProgress)
	{
		return of(state, myParticipantId, mapProgress, myProgress, false);
	}

	public static LanLobbyView of(final LobbyState state, final int myParticipantId,
		final Map<Integer, Integer> mapProgress, final int myProgress, final boolean highDpi)
	{
		final LanLobbyView view = new LanLobbyView();
		final Options options = state.options;
		final TreeMap<Integer, String> portraits = state.portraits;
		final List<SlotInfo> slots = state.slots;
		view.options = options;
		view.map = state.map;
		view.syncWarning = state.syncWarning;
		view.ownerId = state.ownerId;
		view.myId = myParticipantId;
		view.iAmHost = myParticipantId != 255 && state.ownerId == myParticipantId;
		view.canWatch = options.observers != 0;

		// Slots of kind 4 are not shown; teams are clamped to the shown slot count.
		int playerRows = 0;
		for (final SlotInfo slot : slots)
		{
			if (slot.kind != 4)
			{
				playerRows++;
			}
		}
		for (final SlotInfo slot : slots)
		{
			if (slot.kind == 4)
			{
				continue;
			}
			final Row row = new Row();
			row.slot = slot.index;
			row.race = slot.race;
			row.team = Math.min(slot.team, Math.max(0, playerRows - 1));
			row.color = slot.color;
			row.handicap = slot.handicap;

			// The default label comes before case 1, but every case ends in break, so there is no
			// fall-through.
			switch (slot.kind)
			{
			case 2:
				row.kind = PLAYER;
				row.participantId = slot.participantId;
				row.name = slot.name;
				row.host = slot.participantId == state.ownerId;
				row.you = slot.participantId == myParticipantId;
				// The host always counts as ready.
				row.ready = slot.ready || row.host;
				row.pingMs = slot.pingMs;
				row.keyboardAndMouse = slot.controlScheme == 1;
				row.portrait = portrait(state, slot.participantId, highDpi);
				row.portraitFile = LanPortraitId.file(portraits.get(slot.participantId), highDpi);
				row.editable = row.you;
				row.kickable = view.iAmHost && !row.you;
				view.humans++;
				if (row.ready)
				{
					view.readyHumans++;
				}
				if (row.you)
				{
					view.mine = row;
					// A negative myProgress leaves the percentage at -1, meaning unknown.
					if (myProgress >= 0)
					{
						row.mapPercent = myProgress;
					}
				}
				else if (mapProgress != null && mapProgress.containsKey(slot.participantId))
				{
					row.mapPercent = mapProgress.get(slot.participantId);
					row.mapSending = true;
				}
				break;
			case 3:
				row.kind = COMPUTER;
				row.name = LanText.computer(slot.computerLevel);
				row.computerLevel = slot.computerLevel;
				// Only the host may edit a computer row or open its menu.
				row.editable = row.hostMenu = view.iAmHost;
				view.computers++;
				break;
			default:
				row.kind = OPEN;
				row.name = LanText.slotOpen();
				row.hostMenu = view.iAmHost;
				break;
			case 1:
				row.kind = CLOSED;
				row.name = LanText.slotClosed();
				row.hostMenu = view.iAmHost;
				break;
			}
			view.rows.add(row);
		}

		for (final ObserverInfo observer : state.observers)
		{
			final Watcher watcher = new Watcher();
			watcher.participantId = observer.participantId;
			watcher.name = observer.name;
			watcher.role = observer.role;
			watcher.you = observer.participantId == myParticipantId;
			watcher.keyboardAndMouse = observer.controlScheme == 1;
			watcher.pingMs = observer.pingMs;
			watcher.portrait = portrait(state, observer.participantId, highDpi);
			watcher.portraitFile = LanPortraitId.file(portraits.get(observer.participantId), highDpi);
			watcher.kickable = view.iAmHost && !watcher.you;
			view.watchers.add(watcher);
			if (watcher.you)
			{
				// myRole stays 0 unless this device is among the observers.
				view.myRole = observer.role;
			}
		}
		return view;
	}

	private static int portrait(final LobbyState state, final int participantId, final boolean highDpi)
	{
		return LanPortraitId.decode(state.portraits.get(participantId), highDpi);
	}

	/**
	 * One table row: a player, a computer, an open or a closed slot, with the
	 * values the host last accepted.
	 */
	public static final class Row
	{
		public boolean editable;
		public boolean host;
		public boolean hostMenu;
		public boolean keyboardAndMouse;
		public boolean kickable;
		public boolean mapSending;
		public boolean ready;
		public boolean you;
		public int color;
		public int computerLevel;
		/** {@link #PLAYER}, {@link #COMPUTER}, {@link #OPEN} or {@link #CLOSED}. */
		public int kind;
		/** Map transfer progress, or -1 when unknown. */
		public int mapPercent = -1;
		/**
		 * Stays 255 on computer, open and closed rows.
		 */
		public int participantId = LanProtocol.NO_PARTICIPANT;
		public int pingMs;
		public int portrait = -1;
		public int race;
		/** The slot index the host gave this row. */
		public int slot;
		public int team;
		public int handicap = 100;
		public String portraitFile;
		public String name = "";
	}

	/**
	 * An observer in the lobby.
	 */
	public static final class Watcher
	{
		public boolean keyboardAndMouse;
		public boolean kickable;
		public int pingMs;
		public int participantId;
		public int role;
		public boolean you;
		public int portrait = -1;
		public String portraitFile;
		public String name = "";
	}

	public enum HostAction
	{
		WAIT, START, NOT_READY
	}
}
