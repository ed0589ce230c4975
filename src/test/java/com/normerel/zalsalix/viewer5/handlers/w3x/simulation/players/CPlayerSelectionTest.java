/*
 * Drives CPlayerSelection directly with three footmen and an Events callback that logs each select
 * or deselect as a letter with + or -. The first test walks one selection through apply,
 * unitReplaced and repeated update calls with different predicates, checking both the units held
 * and the events fired. The second checks that the Hpal unit appears in its owner's hero list
 * while the hfoo unit does not, and that removing the hero empties that list.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class CPlayerSelectionTest {
	@Test
	public void replacedUnitsTakeTheirPlaceAndUnseenOnesLeaveQuietly() {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		units.put("hfoo", footman);
		final DataTable empty = new DataTable(null);
		final CSimulation game = new CSimulation(units, empty, empty, new Element("Misc", empty));
		final War3ID type = War3ID.fromString("hfoo");
		final CUnit a = game.createUnitSimple(type, 0, 0, 0, 0);
		final CUnit b = game.createUnitSimple(type, 0, 100, 0, 0);
		final CUnit c = game.createUnitSimple(type, 0, 200, 0, 0);
		final CPlayerSelection selection = game.getPlayer(0).getSelection();
		final List<String> fired = new ArrayList<>();
		// Maps each unit to its letter and the selecting flag to + or -.
		final CPlayerSelection.Events events = (unit, selecting) -> fired
				.add((unit == a ? "a" : unit == b ? "b" : "c") + (selecting ? "+" : "-"));

		// The first list is taken out and the second put in. Only a+ and b+ are logged, so the
		// null in the additions produces no event.
		selection.apply(Collections.emptyList(), Arrays.asList(a, b, null), events);
		// The replacement doesn't show at once: the first update still holds a and b.
		selection.unitReplaced(a, c);
		a.setHidden(true);
		selection.update(unit -> false, unit -> true, events);
		assertEquals(Arrays.asList(a, b), selection.getUnits());
		selection.update(unit -> false, unit -> true, events);
		// After the second update, c has taken a's place, and neither a nor c fired an event.
		assertEquals(Arrays.asList(b, c), selection.getUnits());

		for (int i = 0; i < 3; i++) {
			// Three updates with the second predicate false only for b. b stays selected and
			// nothing is logged, as the later removal of b shows.
			selection.update(unit -> false, unit -> unit != b, events);
		}
		// Removing b through apply fires b-, the only deselect the test sees.
		selection.apply(Arrays.asList(b), Collections.emptyList(), events);
		assertEquals(Arrays.asList(c), selection.getUnits());
		assertEquals("[a+, b+, b-]", fired.toString());
	}

	@Test
	public void heroesJoinTheirPlayersListAndLeaveItWhenRemoved() {
		final DataTable units = new DataTable(null);
		for (final String id : new String[] { "Hpal", "hfoo" }) {
			final Element row = new Element(id, units);
			row.setField("HP", "420");
			units.put(id, row);
		}
		final DataTable empty = new DataTable(null);
		final CSimulation game = new CSimulation(units, empty, empty, new Element("Misc", empty));
		// The hero belongs to player 1, so player 0's hero list stays empty.
		final CUnit hero = game.createUnitSimple(War3ID.fromString("Hpal"), 1, 0, 0, 0);
		game.createUnitSimple(War3ID.fromString("hfoo"), 1, 0, 0, 0);
		assertEquals(Arrays.asList(hero), game.getPlayer(1).getHeroes());
		assertEquals(Collections.emptyList(), game.getPlayerHeroes(0));
		// removeUnit takes the hero off player 1's list without any game step in between.
		game.removeUnit(hero);
		assertEquals(Collections.emptyList(), game.getPlayerHeroes(1));
	}
}
