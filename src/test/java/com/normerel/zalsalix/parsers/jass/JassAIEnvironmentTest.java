/*
 * Sets up a simulation with a town hall, a gold mine and two workers, writes an AI script and its
 * declaration files into a temporary folder, and starts the script through Jass2.doAIScript for
 * player 0. The started environment is attached to the player, and the game's updates follow.
 * After twenty updates the test checks that the script's harvest and produce calls reached the
 * workers' orders, the hall's build queue and the player's gold.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/** A computer player's AI script, started from the game data and run by the game's steps, gives its units work. */
public class JassAIEnvironmentTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Adds an element whose fields come as name and value pairs; an odd number of strings throws
	 * when the last name looks for its value.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	@Test
	public void aiScriptSendsIdleWorkersToTheMineAndTrainsAWorker() throws IOException {
		final DataTable units = new DataTable(null);
		// hpea costs 75 gold and is both the type the hall trains and the type the script asks
		// for. Ahar on the worker and Agld on the mine are the harvest pair the test relies on.
		row(units, "hpea", "HP", "220", "spd", "270", "collision", "16", "movetp", "foot", "type", "peon",
				"abilList", "Ahar", "bldtm", "1", "goldcost", "75", "fused", "1");
		row(units, "ngol", "HP", "2000", "collision", "48", "isbldg", "1", "abilList", "Agld");
		row(units, "htow", "HP", "1500", "collision", "48", "isbldg", "1", "type", "townhall", "abilList",
				"Artn,Aque", "Trains", "hpea", "fmade", "12");
		final DataTable abilities = new DataTable(null);
		row(abilities, "Ahar", "code", "Ahar", "DataA1", "1", "DataB1", "10", "DataC1", "10");
		row(abilities, "Agld", "code", "Agld", "DataA1", "5000", "DataB1", "1", "DataC1", "1");
		row(abilities, "Artn", "code", "Artn", "DataA1", "1", "DataB1", "1");
		row(abilities, "Aque", "code", "Aque");
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final CSimulation game = new CSimulation(config, units, abilities, new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final War3MapViewer viewer = new War3MapViewer(config);
		viewer.simulation = game;
		// The hall and both workers belong to player 0, and the mine belongs to the last player
		// slot, 600 from the hall.
		final CUnit hall = game.createUnitSimple(War3ID.fromString("htow"), 0, 0, 0, 0);
		game.createUnitSimple(War3ID.fromString("ngol"), ZalsalixConstants.MAX_PLAYERS - 1, 600, 0, 0);
		final CUnit first = game.createUnitSimple(War3ID.fromString("hpea"), 0, 150, 100, 0);
		final CUnit second = game.createUnitSimple(War3ID.fromString("hpea"), 0, 150, -100, 0);
		// 100 gold is exactly the script's threshold, so its >= check passes only at the boundary,
		// and it pays for one 75-gold worker.
		game.getPlayer(0).setGold(100);

		// The AI's files: the common types and natives, the AI natives it declares, and the script,
		// which trains only when the game's natives read its player and its gold right.
		final Path data = this.folder.getRoot().toPath();
		Files.createDirectories(data.resolve("Scripts"));
		// Declares the player and gold-state natives the script's condition uses; the trailing
		// empty string ends the file with a newline.
		Files.writeString(data.resolve("Scripts/common.j"), String.join("\n", "type agent extends handle",
				"type ability extends agent", "type buff extends ability",
				"type widget extends agent", "type unit extends widget", "type player extends agent",
				"type playerstate extends handle", "native Player takes integer number returns player",
				"native GetPlayerId takes player whichPlayer returns integer",
				"native ConvertPlayerState takes integer i returns playerstate", "globals",
				"    constant playerstate PLAYER_STATE_RESOURCE_GOLD = ConvertPlayerState(1)", "endglobals",
				"native GetPlayerState takes player whichPlayer, playerstate whichPlayerState returns integer", ""));
		Files.writeString(data.resolve("Scripts/common.ai"),
				"native GetAiPlayer takes nothing returns integer\n"
						+ "native HarvestGold takes integer town, integer peons returns nothing\n"
						+ "native SetProduce takes integer qty, integer id, integer town returns boolean\n");
		Files.writeString(data.resolve("Scripts/human.ai"), String.join("\n",
				"function main takes nothing returns nothing",
				"    local player p = Player(GetAiPlayer())", "    call HarvestGold(0, 2)",
				"    if GetPlayerId(p) == 0 and GetPlayerState(p, PLAYER_STATE_RESOURCE_GOLD) >= 100 then",
				"        call SetProduce(3, 'hpea', -1)", "    endif", "endfunction", ""));
		// Reads from the temporary folder, naming the script and common.j with backslash paths.
		// The AI is started at main for player 0, with the simulation passed in.
		final JassAIEnvironment ai = Jass2.doAIScript(new FolderDataSource(data), null, null, viewer,
				game.getPlayer(0), "Scripts\\human.ai", null, new String[] { "Scripts\\common.j" }, null, game,
				"main", false);
		// After doAIScript returns, the returned environment is set as player 0's AI script.
		assertEquals(ai, game.getPlayer(0).getAiScript());

		// Twenty updates give the script's orders and training time to be applied.
		for (int i = 0; i < 20; i++) {
			game.update();
		}
		// Both idle workers were sent to mine the gold, and the hall trains a third with the gold it had.
		assertEquals(CAbilityHarvest.ORDER_HARVEST, first.getCurrentOrder().getOrderId());
		assertEquals(CAbilityHarvest.ORDER_HARVEST, second.getCurrentOrder().getOrderId());
		// 100 less one 75-gold worker leaves 25; SetProduce asked for 3 workers, but only one was
		// paid for.
		assertEquals(25, game.getPlayer(0).getGold());
		// The hall's first queue slot holds the worker type.
		assertEquals(War3ID.fromString("hpea"), hall.getBuildQueue()[0]);
	}
}
