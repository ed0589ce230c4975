/*
 * Checks the colours AllyColorFilter gives an owner by its relation to the viewing player.
 * Alliances are set one way only, from player 0 to player 1 and to the creeps, who are taken as
 * MAX_PLAYERS - 4.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;

public class AllyColorFilterTest {
	@Test
	public void ownersAreColouredByTheirRelationToTheViewingPlayer() {
		final DataTable empty = new DataTable(null);
		final CSimulation game = new CSimulation(empty, empty, empty, new Element("Misc", empty));
		final int creeps = ZalsalixConstants.MAX_PLAYERS - 4;
		game.getPlayer(0).setAlliance(1, CAllianceType.PASSIVE, true);
		game.getPlayer(0).setAlliance(creeps, CAllianceType.PASSIVE, true);
		final AllyColorFilter filter = new AllyColorFilter(null);
		// In its first state the filter gives no minimap colour.
		assertNull(filter.minimapColor(game, 0, 1));

		filter.setState(2);
		final int[] fromPlayer0 = new int[4];
		final int[] fromPlayer1 = new int[4];
		final int[] owners = { 0, 1, creeps, 2 };
		for (int i = 0; i < owners.length; i++) {
			fromPlayer0[i] = filter.worldColor(game, 0, owners[i], 7);
			fromPlayer1[i] = filter.worldColor(game, 1, owners[i], 7);
		}
		// From player 0: itself gets 1, its ally player 1 gets 2, the creeps 12 and unallied
		// player 2 gets 0. From player 1, player 0 gets 0 because player 1 never allied it; the
		// creeps get 12 from both viewers.
		assertArrayEquals(new int[] { 1, 2, 12, 0 }, fromPlayer0);
		assertArrayEquals(new int[] { 0, 1, 12, 0 }, fromPlayer1);
	}
}
