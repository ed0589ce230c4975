package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered record of the encoded player commands a game has applied, each
 * with the game turn tick and the player it belongs to.
 */
public final class CPlayerCommandLog {
	/**
	 * One recorded command, with the game turn tick it was recorded on and the
	 * index of the player who issued it.
	 */
	public static final class Entry {
		private final int gameTurnTick;
		private final int playerIndex;
		private final byte[] command;

		public Entry(final int gameTurnTick, final int playerIndex, final byte[] command) {
			this.gameTurnTick = gameTurnTick;
			this.playerIndex = playerIndex;
			// The array is kept as given, so the caller must not change it afterwards. Only
			// getCommand hands out a copy.
			this.command = command;
		}

		/**
		 * Issues this command through the given listener.
		 */
		public void applyTo(final CPlayerUnitOrderListener execution) {
			CPlayerCommandCodec.decode(command, execution);
		}

		/**
		 * Returns a copy of the encoded command.
		 */
		public byte[] getCommand() {
			return command.clone();
		}

		public int getGameTurnTick() {
			return gameTurnTick;
		}

		public int getPlayerIndex() {
			return playerIndex;
		}

		/**
		 * Returns whether the command counts as a player action.
		 */
		public boolean isAction() {
			// An empty command counts as no action.
			if (command.length == 0) {
				return false;
			}
			// Only the first type byte is looked at. An entry holding several commands is classed
			// by its first one.
			switch (command[0]) {
			case CPlayerCommandCodec.TARGET_ORDER:
			case CPlayerCommandCodec.POINT_ORDER:
			case CPlayerCommandCodec.GROUP_POINT_ORDER:
			case CPlayerCommandCodec.DROP_ITEM_AT_POINT_ORDER:
			case CPlayerCommandCodec.DROP_ITEM_AT_TARGET_ORDER:
			case CPlayerCommandCodec.IMMEDIATE_ORDER:
			case CPlayerCommandCodec.CANCEL_TRAINING:
			case CPlayerCommandCodec.GUI_PLAYER_EVENT:
			case CPlayerCommandCodec.SELECT_UNITS:
			case CPlayerCommandCodec.CLICK_DIALOG_BUTTON:
			case CPlayerCommandCodec.SET_ALLIANCE:
			case CPlayerCommandCodec.TRANSFER_RESOURCES:
			case CPlayerCommandCodec.MINIMAP_SIGNAL:
				return true;
			default:
				return false;
			}
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	public void add(final int gameTurnTick, final int playerIndex, final byte[] command) {
		entries.add(new Entry(gameTurnTick, playerIndex, command));
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Returns how many action commands the given player has recorded.
	 */
	public int countActions(final int playerIndex) {
		int count = 0;
		for (final Entry entry : entries) {
			// Both conditions must hold, so other players' entries and non-action commands are not
			// counted.
			if ((entry.playerIndex == playerIndex) && entry.isAction()) {
				count++;
			}
		}
		return count;
	}

	public List<Entry> getEntries() {
		// This is a read-only view of the live list, so it reflects later add and clear calls.
		return Collections.unmodifiableList(entries);
	}

	public int size() {
		return entries.size();
	}
}
