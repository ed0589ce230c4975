/*
 * Sells a unit through CShopEvents.fireSellEvents and records which trigger conditions ran, and in
 * what order. The conditions append to a shared list. Running the scope's threads then shows the
 * order the sale queued them in. Removing the shop's event afterwards shows that only the player's
 * trigger still fires.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/** A shop's sale runs the triggers registered on the shop, then those of the player. */
public class CShopEventsTest {
	@Test
	public void aSaleFiresTheShopsEventsThenItsPlayers() {
		final DataTable units = new DataTable(null);
		final Element row = new Element("nmer", units);
		row.setField("HP", "500");
		units.put("nmer", row);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new DataTable(null), new DataTable(null), new Element("Misc", units), null, null,
				null);
		// The shop belongs to player 0 and the sold unit to player 1; both come from the same row.
		final CUnit shop = game.createUnitSimple(War3ID.fromString("nmer"), 0, 0, 0, 0);
		final CUnit sold = game.createUnitSimple(War3ID.fromString("nmer"), 1, 0, 0, 0);
		final GlobalScope globalScope = new GlobalScope();
		final List<String> fired = new ArrayList<>();
		final Trigger shopTrigger = new Trigger();
		// The condition serves only as a recorder; it adds the label when the trigger is
		// evaluated.
		shopTrigger.addCondition((scope, triggerScope) -> fired.add("shop"));
		final Trigger playerTrigger = new Trigger();
		playerTrigger.addCondition((scope, triggerScope) -> fired.add("player"));
		final CWidgetEvent event = new CWidgetEvent(globalScope, shop, shopTrigger, JassGameEventsWar3.EVENT_UNIT_SELL,
				null);
		shop.addEvent(event);
		game.getPlayer(0).addEvent(new CPlayerEvent(globalScope, game.getPlayer(0), playerTrigger,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SELL, null));
		CShopEvents.fireSellEvents(game, shop, sold, null);
		// The list is read only after runThreads has run what the sale left on this scope.
		globalScope.runThreads();
		assertEquals("[shop, player]", fired.toString());
		// A removed event fires no more.
		event.remove();
		CShopEvents.fireSellEvents(game, shop, sold, null);
		globalScope.runThreads();
		assertEquals("[shop, player, player]", fired.toString());
	}
}
