/*
 * Builds a footman and a peasant type and creates units both before and after the simulation's
 * first update. It adds them to a UnitGroup out of order, then checks the order in which the group
 * lists them. It also checks that removing a unit from the game drops it from the group.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/** The order of the units of a group, and the units that leave the game dropping out of it. */
public class UnitGroupTest {
	@Test
	public void groupsOrderUnitsByWhenTheyWereMadeAndDropRemovedOnes() {
		final DataTable units = new DataTable(null);
		for (final String id : new String[] { "hfoo", "hpea" }) {
			final Element row = new Element(id, units);
			row.setField("HP", "100");
			units.put(id, row);
		}
		final CSimulation game = new CSimulation(units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final War3ID footman = War3ID.fromString("hfoo");
		final War3ID peasant = War3ID.fromString("hpea");
		// Before the start: a footman, a peasant, then a footman, which makes footmen the later type.
		final CUnit footman1 = game.createUnitSimple(footman, 0, 0, 0, 0);
		final CUnit peasant1 = game.createUnitSimple(peasant, 0, 0, 0, 0);
		final CUnit footman2 = game.createUnitSimple(footman, 0, 0, 0, 0);
		// The first update ends the start, so the units made after it count as later.
		game.update();
		final CUnit later1 = game.createUnitSimple(peasant, 0, 0, 0, 0);
		final CUnit later2 = game.createUnitSimple(peasant, 0, 0, 0, 0);
		final UnitGroup group = new UnitGroup(1);
		// The units are added out of creation order, so the expected order cannot come from the
		// order of insertion.
		for (final CUnit unit : new CUnit[] { peasant1, later1, footman2, footman1, later2 }) {
			group.add(unit);
		}
		// Units made later come first, newest first; then the start units, their later type first.
		assertEquals(Arrays.asList(later2, later1, footman1, footman2, peasant1), group);
		// The unit is removed through the game, not the group; the units that remain keep their
		// order.
		game.removeUnit(footman1);
		assertEquals(Arrays.asList(later2, later1, footman2, peasant1), group);
	}
}
