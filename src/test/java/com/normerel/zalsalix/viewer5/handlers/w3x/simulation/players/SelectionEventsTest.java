/*
 * Registers a select trigger and a deselect trigger on player 0, then issues selection commands
 * through a CPlayerUnitOrderExecutor. Each trigger's condition appends + or - to fired. The game
 * is given the GlobalScope, and the queued runs show up after a game step with no runThreads call.
 * One selected unit then dies, and two more steps must drop it from the selection without any
 * deselect run.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/** A player's selection commands run the player's selection triggers; a unit that dies leaves the selection. */
public class SelectionEventsTest {
	@Test
	public void selectingAndLosingUnitsFiresTheSelectionTriggers() {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		units.put("hfoo", footman);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)));
		final GlobalScope globalScope = new GlobalScope();
		// The game gets the same scope the events queue on, and the assertion after the step below
		// depends on that.
		game.setGlobalScope(globalScope);
		final List<String> fired = new ArrayList<>();
		final CPlayer player = game.getPlayer(0);
		player.addEvent(new CPlayerEvent(globalScope, player, trigger(fired, "+"),
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SELECTED, null));
		player.addEvent(new CPlayerEvent(globalScope, player, trigger(fired, "-"),
				JassGameEventsWar3.EVENT_PLAYER_UNIT_DESELECTED, null));
		final CUnit a = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		// b belongs to player 1, yet player 0 can select it and gets a + for it.
		final CUnit b = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 100, 0, 0);

		final CPlayerUnitOrderExecutor commands = new CPlayerUnitOrderExecutor(game, 0);
		// selectUnits takes the handle ids to remove first, then the ids to add; here both units
		// are added.
		commands.selectUnits(new int[0], new int[] { a.getHandleId(), b.getHandleId() });
		// Removing a fires one -, leaving only b selected.
		commands.selectUnits(new int[] { a.getHandleId() }, new int[0]);
		game.update();
		// Runs come in firing order: the two selects, then the deselect.
		assertEquals("[+, +, -]", fired.toString());
		// A unit that dies leaves the selection on the next turns, silently.
		b.kill(game);
		game.update();
		game.update();
		assertEquals("[+, +, -]", fired.toString());
		// b was the only unit left, so the selection ends empty.
		assertEquals(0, player.getSelection().getUnits().size());
	}

	/**
	 * Each trigger only logs its mark from its condition and has no action.
	 */
	private static Trigger trigger(final List<String> fired, final String mark) {
		final Trigger trigger = new Trigger();
		trigger.addCondition((scope, triggerScope) -> fired.add(mark));
		return trigger;
	}
}
