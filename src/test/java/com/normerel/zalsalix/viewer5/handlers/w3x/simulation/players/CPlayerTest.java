/*
 * Tests CPlayer as built from a War3MapConfig: its name, team, race, start location, tax rates and
 * one-way alliances. It then covers resource and food state through setPlayerState, charge and
 * refund, tech-tree limits, and player events that queue triggers on a GlobalScope. twoPlayerGame
 * builds the config for each test. A Recorder listener logs each state callback, so the tests can
 * check which changes notify and in what order. Triggers here carry only a logging condition, so a
 * run shows up in fired once the scope runs its threads.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.variableevent.CLimitOp;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CPlayerStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

public class CPlayerTest {
	/** Two playing slots: 0 a human on team 0 that grants 1 passive alliance, 1 an orc on team 1. */
	private static CSimulation twoPlayerGame() {
		// The config has MAX_PLAYERS slots but sets up only 0 and 1, so slot 2 has no race.
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		config.getPlayer(0).setName("Ann");
		config.getPlayer(0).getRacePreferences().setBitFlags(1);
		config.getPlayer(0).setAlliance(1, CAllianceType.PASSIVE, true);
		config.getPlayer(0).setTaxRate(1, CPlayerState.RESOURCE_GOLD, 20);
		config.getPlayer(1).setTeam(1);
		// Index 3 refers to the start location moved just below to (-512, 768), which bob's
		// getStartLocation returns.
		config.getPlayer(1).setStartLocationIndex(3);
		config.findStartLoc(3).setX(-512);
		config.findStartLoc(3).setY(768);
		// With RANDOM_PREFERENCE set beside flag 2, bob's race id still comes out as 2 in the
		// test.
		config.getPlayer(1).getRacePreferences().setBitFlags(2 | CRaceManager.RANDOM_PREFERENCE);
		final DataTable empty = new DataTable(null);
		final DataTable misc = new DataTable(null);
		// The Misc element is also put into its own table under the key Misc, unlike the other
		// tests, which pass a bare element.
		final Element constants = new Element("Misc", misc);
		misc.put("Misc", constants);
		// One empty table serves as all three tables here.
		return new CSimulation(config, empty, empty, empty, constants);
	}

	@Test
	public void playersComeFromTheMapConfigAndAlliancesGoOneWay() {
		final CSimulation game = twoPlayerGame();
		final CPlayer ann = game.getPlayer(0);
		final CPlayer bob = game.getPlayer(1);
		assertEquals(ZalsalixConstants.MAX_PLAYERS, game.getPlayers().size());
		assertEquals("Ann", ann.getName());
		assertEquals(1, bob.getTeam());
		assertEquals(1, ann.getRace().getId());
		assertEquals(2, bob.getRace().getId());
		assertNull(game.getPlayer(2).getRace());
		assertEquals(-512f, bob.getStartLocation()[0], 0f);
		assertEquals(768f, bob.getStartLocation()[1], 0f);
		assertEquals(20, ann.getTaxRate(1, CPlayerState.RESOURCE_GOLD));
		// Only gold has a tax rate set, so food used toward player 1 reads 0.
		assertEquals(0, ann.getTaxRate(1, CPlayerState.RESOURCE_FOOD_USED));

		final Recorder heard = new Recorder();
		bob.addStateListener(heard);
		// Ann's passive alliance toward 1 doesn't make bob passive toward 0: each player's
		// alliances are its own.
		assertTrue(ann.hasAlliance(1, CAllianceType.PASSIVE));
		assertFalse(bob.hasAlliance(0, CAllianceType.PASSIVE));
		bob.setAlliance(0, CAllianceType.PASSIVE, true);
		// Setting an alliance to the value it already has notifies nothing, so two PASSIVE sets
		// give one record.
		bob.setAlliance(0, CAllianceType.PASSIVE, true);
		bob.setAlliance(0, CAllianceType.SHARED_VISION, true);
		// Turning an alliance off notifies as well, with false.
		bob.setAlliance(0, CAllianceType.SHARED_VISION, false);
		assertTrue(bob.hasAlliance(0, CAllianceType.PASSIVE));
		assertFalse(bob.hasAlliance(0, CAllianceType.SHARED_VISION));
		assertEquals("[ally 0 PASSIVE true, ally 0 SHARED_VISION true, ally 0 SHARED_VISION false]",
				heard.calls.toString());
	}

	@Test
	public void resourcesAndFoodChangeAsScriptsAndOrdersSay() {
		final CSimulation game = twoPlayerGame();
		final CPlayer ann = game.getPlayer(0);
		final Recorder heard = new Recorder();
		ann.addStateListener(heard);
		ann.setPlayerState(game, CPlayerState.RESOURCE_GOLD, 500);
		ann.setPlayerState(game, CPlayerState.RESOURCE_LUMBER, 150);
		// Trace: gold 500 - 135 + 67 = 432 and lumber 150 - 20 + 10 = 140. charge and refund each
		// notify gold, then lumber.
		ann.charge(135, 20);
		ann.refund(67, 10);
		assertEquals(432, ann.getGold());
		assertEquals(140, ann.getPlayerState(game, CPlayerState.RESOURCE_LUMBER));

		ann.setPlayerState(game, CPlayerState.RESOURCE_FOOD_CAP, 112);
		// Setting the cap and then food used each notify food once.
		ann.setFoodUsed(ann.getFoodUsed() + 3);
		// Food cap shown stays at 100 with a cap of 112 until FOOD_CAP_CEILING is raised to 120.
		// It then shows the full 112, and that change notifies food a third time.
		assertEquals(100, ann.getFoodCapShown());
		ann.setPlayerState(game, CPlayerState.FOOD_CAP_CEILING, 120);
		assertEquals(112, ann.getFoodCapShown());
		assertEquals(3, ann.getPlayerState(game, CPlayerState.RESOURCE_FOOD_USED));

		ann.setPlayerState(game, CPlayerState.GOLD_UPKEEP_RATE, 30);
		// Neither the bounty nor the observer change notifies the listener; the upkeep rate
		// notifies upkeep.
		ann.setPlayerState(game, CPlayerState.GIVES_BOUNTY, 1);
		assertEquals(30, ann.getPlayerState(game, CPlayerState.GOLD_UPKEEP_RATE));
		assertEquals(1, ann.getPlayerState(game, CPlayerState.GIVES_BOUNTY));
		assertFalse(ann.isObserver());
		ann.setPlayerState(game, CPlayerState.OBSERVER, 1);
		assertTrue(ann.isObserver());
		// Ten calls: gold and lumber for the two sets, the charge and the refund; food for the
		// cap, the food used and the ceiling; and upkeep for the rate.
		assertEquals("[gold, lumber, gold, lumber, gold, lumber, food, food, food, upkeep]", heard.calls.toString());
		ann.removeStateListener(heard);
		// Once removed, the listener hears nothing, so the count stays at 10.
		ann.addGold(1);
		assertEquals(10, heard.calls.size());
	}

	@Test
	public void techLimitsCountWhatIsFinishedAndWhatIsUnderWay() {
		final CSimulation game = twoPlayerGame();
		final CPlayer ann = game.getPlayer(0);
		final War3ID farm = War3ID.fromString("hhou");
		// With no max set, the type is allowed.
		assertTrue(ann.isTechtreeAllowedByMax(farm));
		ann.setTechtreeMaxAllowed(farm, 2);
		ann.addTechtreeUnlocked(game, farm);
		ann.addTechtreeInProgress(game, farm);
		// Finished and under-way counts both count against the max: 1 + 1 reaches 2.
		assertFalse(ann.isTechtreeAllowedByMax(farm));
		ann.removeTechtreeInProgress(game, farm);
		// The second removal, with nothing under way, leaves the in-progress count at 0 instead of
		// -1.
		ann.removeTechtreeInProgress(game, farm);
		assertTrue(ann.isTechtreeAllowedByMax(farm));
		assertEquals(0, ann.getTechtreeInProgress(farm));
		assertEquals(1, ann.getTechCount(farm));
		// Tech counts are per player, so bob's count is untouched.
		assertEquals(0, game.getPlayer(1).getTechCount(farm));
	}

	@Test
	public void playerEventsQueueTheirTriggersUntilRemoved() {
		final CSimulation game = twoPlayerGame();
		final CPlayer bob = game.getPlayer(1);
		final GlobalScope globalScope = new GlobalScope();
		final List<String> fired = new ArrayList<>();
		final Trigger trigger = new Trigger();
		trigger.addCondition((scope, triggerScope) -> fired.add(triggerScope.getTriggeringTrigger() == trigger
				? "ours" : "other"));
		final CPlayerEvent defeat = new CPlayerEvent(globalScope, bob, trigger, JassGameEventsWar3.EVENT_PLAYER_DEFEAT,
				null);
		bob.addEvent(defeat);
		// This registration only serves hasPlayerEvents. Its trigger has no condition, so it can't
		// add anything to fired.
		bob.addEvent(new CPlayerStateEvent(globalScope, bob, new Trigger(), CPlayerState.RESOURCE_GOLD,
				CLimitOp.GREATER_THAN, 100));
		assertTrue(bob.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_DEFEAT));
		assertFalse(bob.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_VICTORY));

		final List<CPlayer> scopedPlayers = new ArrayList<>();
		final CPlayerEvent.ScopeBuilder builder = (eventType, eventTrigger, player) -> {
			// Records which player the builder is called for. It runs once, only for the defeat
			// event that is registered.
			scopedPlayers.add(player);
			// Each firing gets a new execution scope for the event's trigger, which the condition
			// reads back as the triggering trigger.
			return new TriggerExecutionScope(eventTrigger);
		};
		bob.firePlayerEvents(builder, JassGameEventsWar3.EVENT_PLAYER_VICTORY);
		bob.firePlayerEvents(builder, JassGameEventsWar3.EVENT_PLAYER_DEFEAT);
		// Firing only queues the trigger; nothing runs before runThreads.
		assertTrue(fired.isEmpty());
		globalScope.runThreads();
		assertEquals("[ours]", fired.toString());
		assertEquals(1, scopedPlayers.size());
		assertSame(bob, scopedPlayers.get(0));

		final CPlayerKeyEvent keyDown = bob.addKeyEvent(globalScope, trigger, 65, 2, true);
		assertTrue(bob.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_KEY_DOWN));
		// Bob's key and sync commands reach his triggers whose key, meta keys or prefix they match.
		final CPlayerUnitOrderExecutor commands = new CPlayerUnitOrderExecutor(game, 1);
		commands.keyEvent(65, 0, true);
		commands.keyEvent(65, 2, true);
		bob.addSyncEvent(globalScope, trigger, "score");
		commands.syncData("scores", "1");
		commands.syncData("score", "1");
		globalScope.runThreads();
		// The four commands add two more runs, for three in all.
		assertEquals("[ours, ours, ours]", fired.toString());
		keyDown.remove();

		defeat.remove();
		// Once the event is removed, bob has no defeat events, and a later fire queues nothing, so
		// fired stays at 3.
		assertFalse(bob.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_DEFEAT));
		bob.firePlayerEvents(builder, JassGameEventsWar3.EVENT_PLAYER_DEFEAT);
		globalScope.runThreads();
		assertEquals(3, fired.size());
	}

	/**
	 * Logs each state callback as a short word. allianceChanged also logs the other player, the
	 * type and the value.
	 */
	private static final class Recorder implements CPlayerStateListener {
		private final List<String> calls = new ArrayList<>();

		@Override
		public void goldChanged() {
			this.calls.add("gold");
		}

		@Override
		public void lumberChanged() {
			this.calls.add("lumber");
		}

		@Override
		public void foodChanged() {
			this.calls.add("food");
		}

		@Override
		public void upkeepChanged() {
			this.calls.add("upkeep");
		}

		@Override
		public void heroDeath() {
			this.calls.add("hero death");
		}

		@Override
		public void heroTokensChanged() {
			this.calls.add("hero tokens");
		}

		@Override
		public void allianceChanged(final int otherPlayerId, final CAllianceType type, final boolean value) {
			this.calls.add("ally " + otherPlayerId + " " + type + " " + value);
		}
	}
}
