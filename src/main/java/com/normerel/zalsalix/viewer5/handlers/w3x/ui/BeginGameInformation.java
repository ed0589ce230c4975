/*
 * Holds what a game start needs, filled before the game begins: the map lookup, the local player's
 * slot, and whichever source of turns applies. The sources are the host fields, a LAN start, a
 * replay, or none of these for a game played alone. The class has no logic, so readers choose the
 * source by which fields are set.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookup;

/**
 * What a game that is about to start is: its map, the local player's slot, and how its turns come:
 * from a game host, a LAN game, a replay, or the local player alone.
 */
public class BeginGameInformation {
	public CurrentNetGameMapLookup gameMapLookup;
	public int localPlayerIndex;
	/** Set once the map's load has begun. */
	public boolean loadingStarted;
	/** The game host's address and port, the session it admitted the player to and its slots' map slots; null address for no host. */
	public byte[] hostInetAddress;
	public int hostUdpPort;
	public long sessionToken;
	/**
	 * Indexed by the host's slot number, giving the map slot that host slot plays.
	 */
	public int[] serverSlotToMapSlot;
	/** The LAN game that starts, or null. */
	public LanGameStart lan;
	/** The replay that plays, its file, the tick it hastens to and whether it plays although it does not match. */
	public CReplay replay;
	public FileHandle replayFile;
	public int replayStartTick;
	public boolean replayForced;
}
