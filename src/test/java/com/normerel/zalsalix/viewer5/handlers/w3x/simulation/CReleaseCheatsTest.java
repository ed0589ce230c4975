/*
 * Sends cheat codes for a game with one playing user and checks what each one changes: resources,
 * god mode toggling on and off, an upgrade level stopped at the table's maximum, build speed, and
 * a time of day that stays frozen. Then a second user joins and cheats are ignored. Effects stay
 * on the player and simulation, so each step builds on the state left by the one before.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CReleaseCheats.Result;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

public class CReleaseCheatsTest {
	@Test
	public void aLonePlayersCheatsChangeTheGameAndASecondPlayerStopsThem() {
		final DataTable upgrades = new DataTable(null);
		final Element armor = new Element("Rhar", upgrades);
		// A maximum level of 2 is the cap that the three sharpandshiny calls run into.
		armor.setField("maxlevel", "2");
		upgrades.put("Rhar", armor);
		final CSimulation game = new CSimulation(new War3MapConfig(ZalsalixConstants.MAX_PLAYERS), new DataTable(null),
				new DataTable(null), new DataTable(null), new DataTable(null), upgrades,
				new Element("Misc", new DataTable(null)), null, null, null);
		final CPlayer player = game.getPlayer(0);
		player.setController(CMapControl.USER);
		player.setSlotState(CPlayerSlotState.PLAYING);

		// Goes through the order executor and uses mixed case; gold is read on player 3 and lumber
		// on player 0, so both must receive the 100.
		new CPlayerUnitOrderExecutor(game, 0).cheat("GreedIsGood 100");
		assertEquals(100, game.getPlayer(3).getGold());
		assertEquals(100, player.getLumber());
		assertEquals(Result.ENABLED, CReleaseCheats.apply(game, 0, "whosyourdaddy"));
		assertTrue(player.hasCheat(CReleaseCheats.GOD_MODE));
		// The same code applied twice toggles: first ENABLED, then DISABLED.
		assertEquals(Result.DISABLED, CReleaseCheats.apply(game, 0, "whosyourdaddy"));
		assertFalse(player.hasCheat(CReleaseCheats.GOD_MODE));
		CReleaseCheats.apply(game, 0, "sharpandshiny");
		CReleaseCheats.apply(game, 0, "sharpandshiny");
		// Three applications against a maximum of 2 leave the level at 2.
		CReleaseCheats.apply(game, 0, "sharpandshiny");
		assertEquals(2, player.getTechtreeUnlocked(War3ID.fromString("Rhar")));
		CReleaseCheats.apply(game, 0, "warpten");
		assertEquals(10f, game.getCheatBuildSpeed(), 0f);
		CReleaseCheats.apply(game, 0, "daylightsavings 20");
		// With an hour, the code sets the time of day to 20; without one, it suspends the clock,
		// so after an update the time is still 20.
		CReleaseCheats.apply(game, 0, "daylightsavings");
		game.update();
		assertTrue(game.isTimeOfDaySuspended());
		assertEquals(20f, game.getGameTimeOfDay(), 0f);

		final CPlayer other = game.getPlayer(1);
		other.setController(CMapControl.USER);
		other.setSlotState(CPlayerSlotState.PLAYING);
		// With two playing users the result is IGNORED, and gold stays at the 100 given earlier.
		assertEquals(Result.IGNORED, CReleaseCheats.apply(game, 0, "greedisgood 100"));
		assertEquals(100, player.getGold());
	}
}
