/*
 * Checks that when a unit passes from player 0 to player 1, its food use moves to the new owner
 * and it drops out of the old owner's selection. It also checks that only the upgrades marked to
 * go with the unit carry over. A ghoul row that uses 2 food and lists two upgrades is built by
 * hand, and both upgrades are researched to level 2 for player 0. The unit is then made and
 * selected, and a single changeOwner call is checked against each owner's state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

public class CUnitOwnershipTest {
	@Test
	public void aUnitThatChangesOwnerTakesItsFoodTechAndSelectionAlong() {
		final DataTable units = new DataTable(null);
		final Element ghoul = new Element("ugho", units);
		ghoul.setField("HP", "340");
		// Two food, so the old owner falls from 2 to 0 and the new owner rises from 0 to 2.
		ghoul.setField("fused", "2");
		ghoul.setField("upgrades", "Rucr,Rume");
		units.put("ugho", ghoul);
		final DataTable upgrades = new DataTable(null);
		final Element claws = new Element("Rucr", upgrades);
		claws.setField("maxlevel", "3");
		// The inherit flag is the one difference between Rucr and Rume; Rume lacks it, so the new
		// owner ends with level 0 of it.
		claws.setField("inherit", "1");
		upgrades.put("Rucr", claws);
		final Element steel = new Element("Rume", upgrades);
		steel.setField("maxlevel", "3");
		upgrades.put("Rume", steel);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new DataTable(null), upgrades, new Element("Misc", new DataTable(null)), null,
				null, null);
		final CPlayer oldOwner = game.getPlayer(0);
		final CPlayer newOwner = game.getPlayer(1);
		// Both levels are set on the old owner only; player 1 starts with none, so any level it
		// holds afterwards came through changeOwner.
		oldOwner.setTechResearched(game, War3ID.fromString("Rucr"), 2);
		oldOwner.setTechResearched(game, War3ID.fromString("Rume"), 2);
		final CUnit unit = game.createUnitSimple(War3ID.fromString("ugho"), 0, 0, 0, 0);
		// Selecting the unit first makes the later assertFalse a real change rather than the
		// default state.
		game.selectUnits(0, Collections.emptyList(), Collections.singletonList(unit));
		assertTrue(oldOwner.getSelection().isSelected(unit));

		unit.changeOwner(game, 1, true);

		assertEquals(1, unit.getPlayerIndex());
		assertEquals(0, oldOwner.getFoodUsed());
		assertEquals(2, newOwner.getFoodUsed());
		assertFalse(oldOwner.getSelection().isSelected(unit));
		// Only the upgrade flagged to go with the unit comes along.
		assertEquals(2, newOwner.getTechtreeUnlocked(War3ID.fromString("Rucr")));
		assertEquals(0, newOwner.getTechtreeUnlocked(War3ID.fromString("Rume")));
	}
}
