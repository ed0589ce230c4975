/*
 * Builds a multiboard with the name, gold, lumber and food of each player that grants the viewing
 * player shared advanced control, one row per such player in player-index order. update() takes
 * the script's latest board and returns either that board or this one. The team board shows when
 * the set of sharing players changes to a nonempty set, and hides when the script passes a
 * different non-null board. Cell writes are gathered without notifying, and the board is told of
 * the changes once at the end.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.List;

/**
 * Dynamic team resources display
 */
final class MeleeUITeamResources {
	/**
	 * The name column is wider, and the gold, lumber and food columns share the smaller width.
	 */
	private static final float NAME_WIDTH = .1f;
	private static final float RESOURCE_WIDTH = .0505f;

	private static final int NAME_COLUMN = 0;
	private static final int GOLD_COLUMN = 1;
	private static final int LUMBER_COLUMN = 2;
	private static final int FOOD_COLUMN = 3;
	private static final int COLUMN_COUNT = 4;

	/**
	 * Colors are packed with alpha in the low byte, matching nameColor(), which shifts the RGB
	 * value left by eight and ORs in 0xff.
	 */
	private static final int TITLE_COLOR = 0xf0f010ff;
	private static final int VALUE_COLOR = 0xffffffff;
	/**
	 * Indexed by upkeep level; foodColor() clamps any level above 2 to the last entry.
	 */
	private static final int[] UPKEEP_COLORS = {0xff00ff, 0xffff00ff, 0xff0000ff};

	private static int foodColor(final CSimulation simulation, final CPlayer player) {
		final int upkeepLevel = simulation.getGameplayConstants().getUpkeepLevel(player.getFoodUsed());
		// For example, an upkeep level of 4 uses index min(4, 2) = 2.
		return UPKEEP_COLORS[Math.min(upkeepLevel, UPKEEP_COLORS.length - 1)];
	}

	private static int nameColor(final CPlayer player) {
		// The player's hex color text is parsed as base 16 and given full alpha, so a string such
		// as "ff0000" becomes 0xff0000ff.
		return (Integer.parseInt(MeleeChat.playerTextHex(player.getColor()), 16) << 8) | 0xff;
	}

	private final CMultiboard board;
	// Last board passed in from the script
	private CMultiboard lastScriptBoard;
	private boolean shown;
	// using long as a truncated infinite bitset
	// (supports up to 64 displayed players)
	// rows are in display order
	private long sharingPlayers;
	/**
	 * Number of rows currently laid out on the board; it is zero until the board is first shown,
	 * so the first shown update always builds the cells.
	 */
	private int rowCount;
	/**
	 * Icon path for each column, filled once on the first shown update; the name column's entry is
	 * null.
	 */
	private String[] icons;
	private final MeleeUI ui;

	public MeleeUITeamResources(final MeleeUI ui) {
		this.ui = ui;
		this.board = new CMultiboard();
		board.setTitleColor(TITLE_COLOR);
		board.setDisplayed(true);
		// icons are set later
	}

	/**
	 * Writes the cell only if the text or color differs, and reports whether it did, so update()
	 * can issue a single itemChanged().
	 */
	private boolean set(final int row, final int column, final String value, final int valueColor) {
		final CMultiboard.Item item = board.getItem(row, column);
		if (!value.equals(item.value) || item.valueColor != valueColor) {
			// Don't trigger listeners here so that the update can happen from one call
			item.value = value;
			item.valueColor = valueColor;
			return true;
		}
		return false;
	}

	private static boolean sharesResources(final CPlayer player, final int indexX,
			final int indexViewingPlayer) {
		// A player never shares with itself, and a negative index means no viewing player
		if (indexX == indexViewingPlayer || indexViewingPlayer < 0) {
			return false;
		}

		// Sharing is read from player indexX's alliance setting toward the viewer, not the other
		// way round.
		return player.hasAlliance(indexViewingPlayer, CAllianceType.SHARED_ADVANCED_CONTROL);
	}

	private static String skinFile(final GameUI rootFrame, final String key) {
		return rootFrame.hasSkinField(key) ? rootFrame.getSkinField(key) : "";
	}

	public boolean isBoard(final CMultiboard board) {
		return board == this.board;
	}

	/**
	 * Updates and returns the board to display
	 *
	 * @param lastScriptBoard the most recent board set by the script, {@code null}
	 *     if none
	 */
	public CMultiboard update(final CMultiboard lastScriptBoard) {
		final War3MapViewer mapViewer = ui.war3MapViewer;
		final CSimulation simulation = mapViewer.simulation;
		final int viewingPlayer = mapViewer.getViewingPlayerIndex();
		final List<CPlayer> players = simulation.getPlayers();
		long nowSharingPlayers = 0;
		int playersShared = 0;
		// The first pass only collects the set and count of sharing players, which decide
		// visibility and row count before any cell is written.
		for (int i = 0; i < players.size(); i++) {
			if (sharesResources(players.get(i), i, viewingPlayer)) {
				// Bit i mod 64 marks player i.
				nowSharingPlayers |= 1L << (i & 63);
				playersShared++;
			}
		}

		// Order matters: a new script board hides the team board first, and a sharing change below
		// can show it again in the same call.
		if (lastScriptBoard != this.lastScriptBoard) {
			this.lastScriptBoard = lastScriptBoard;
			if (lastScriptBoard != null) {
				// A new script board hides this until the sharing players change
				shown = false;
			}
		}
		if (nowSharingPlayers != sharingPlayers) {
			sharingPlayers = nowSharingPlayers;
			shown = playersShared > 0;
		}

		// Hands back the script's board, possibly null, when the team board is hidden or nobody
		// shares.
		if (!shown || playersShared == 0) {
			return lastScriptBoard;
		}

		// A missing skin field falls back to an empty path, and the title comes from the decorated
		// TEAM_RESOURCES string.
		if (icons == null) {
			final GameUI rootFrame = ui.rootFrame;
			final String nameIcon = null;
			final String goldIcon = skinFile(rootFrame, "GoldIcon");
			final String lumberIcon = skinFile(rootFrame, "LumberIcon");
			final String supplyIcon = skinFile(rootFrame, "SupplyIcon");
			icons = new String[]{nameIcon, goldIcon, lumberIcon, supplyIcon};
			board.setTitle(rootFrame.getTemplates().getDecoratedString("TEAM_RESOURCES"));
		}

		// The cell layout is rebuilt only when the row count changes. The loop below walks the
		// players in the same order as the first pass, so row indexes line up.
		if (playersShared != rowCount) {
			rowCount = playersShared;
			board.setColumnCount(COLUMN_COUNT);
			board.setRowCount(playersShared);
			for (int row = 0; row < playersShared; row++) {
				for (int col = 0; col < COLUMN_COUNT; col++) {
					CMultiboard.Item item = board.getItem(row, col);
					item.width = col == NAME_COLUMN ? NAME_WIDTH : RESOURCE_WIDTH;
					item.showIcon = col != NAME_COLUMN;
					String icon = icons[col];
					if (icon == null) {
						icon = "";
					}
					item.icon = icon;
					item.valueColor = VALUE_COLOR;
				}
			}
		}

		boolean changed = false;
		int rowIndex = 0;
		for (int i = 0; i < players.size(); i++) {
			final CPlayer player = players.get(i);
			if (sharesResources(player, i, viewingPlayer)) {
				// The non-short-circuit | makes every set() run, even after one has already
				// reported a change.
				changed |= set(rowIndex, NAME_COLUMN, player.getName(), nameColor(player))
						| set(rowIndex, GOLD_COLUMN, Integer.toString(player.getGold()), VALUE_COLOR)
						| set(rowIndex, LUMBER_COLUMN, Integer.toString(player.getLumber()), VALUE_COLOR);
				final int foodCapShown = player.getFoodCapShown();
				// Food shows only the used count when the shown cap is 0, and otherwise used/cap;
				// for example, 12 used with a cap of 30 gives "12/30".
				changed |= set(rowIndex, FOOD_COLUMN, foodCapShown == 0 ? Integer.toString(player.getFoodUsed())
						: (player.getFoodUsed() + "/" + foodCapShown), foodColor(simulation, player));
				rowIndex++;
			}
		}

		// One notification covers every cell written in this call.
		if (changed) {
			board.itemChanged();
		}

		return board;
	}

}
