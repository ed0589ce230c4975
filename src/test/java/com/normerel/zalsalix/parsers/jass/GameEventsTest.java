/*
 * Builds a small simulated game and a script environment around it, then runs map scripts whose
 * triggers are registered on unit and player events. It checks what the trigger actions recorded
 * in script globals. game() fills the data tables, makes a blank pathing map, parses the common.j
 * lines in COMMON_J and builds the native environment. Each test then parses its own war3map.j
 * into the same program, starts script functions with run() and advances the simulation with
 * step(). Events that need time, such as a spell or a construction, only fire across those steps,
 * and results are read back through global(), integer() and string().
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/**
 * A map script's triggers run on what happens in the game: a spell's effect, a hero's new level,
 * an item picked up and a construction begun, each with its event's responses; and the phases of a
 * channeled spell, finished or cut short.
 */
public class GameEventsTest {
	/**
	 * Each element is one line of the common.j the tests parse, declaring only the handle types,
	 * event constants and natives their scripts call. Each event constant is built through its
	 * Convert native, so a script's EVENT_ name carries the integer id given here.
	 */
	private static final String[] COMMON_J = { "type agent extends handle", "type event extends agent",
			"type widget extends agent", "type unit extends widget", "type item extends widget",
			"type player extends agent", "type ability extends agent", "type buff extends ability",
			"type trigger extends agent", "type triggeraction extends handle", "type boolexpr extends agent",
			"type eventid extends handle", "type playerunitevent extends eventid", "type unitevent extends eventid",
			"type playerstate extends handle",
			"constant native ConvertPlayerUnitEvent takes integer i returns playerunitevent",
			"constant native ConvertUnitEvent takes integer i returns unitevent",
			"constant native ConvertPlayerState takes integer i returns playerstate", "globals",
			"    constant playerunitevent EVENT_PLAYER_UNIT_CONSTRUCT_START = ConvertPlayerUnitEvent(26)",
			"    constant playerunitevent EVENT_PLAYER_UNIT_PICKUP_ITEM = ConvertPlayerUnitEvent(49)",
			"    constant playerunitevent EVENT_PLAYER_UNIT_SPELL_EFFECT = ConvertPlayerUnitEvent(274)",
			"    constant unitevent EVENT_UNIT_HERO_LEVEL = ConvertUnitEvent(78)",
			"    constant unitevent EVENT_UNIT_SPELL_CHANNEL = ConvertUnitEvent(289)",
			"    constant unitevent EVENT_UNIT_SPELL_CAST = ConvertUnitEvent(290)",
			"    constant unitevent EVENT_UNIT_SPELL_EFFECT = ConvertUnitEvent(291)",
			"    constant unitevent EVENT_UNIT_SPELL_FINISH = ConvertUnitEvent(292)",
			"    constant unitevent EVENT_UNIT_SPELL_ENDCAST = ConvertUnitEvent(293)", "endglobals",
			"native Player takes integer number returns player",
			"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
			"native CreateItem takes integer itemid, real x, real y returns item",
			"native UnitAddItem takes unit whichUnit, item whichItem returns boolean",
			"native UnitAddAbility takes unit whichUnit, integer abilityId returns boolean",
			"native AddHeroXP takes unit hero, integer xpToAdd, boolean showEyeCandy returns nothing",
			"native SetPlayerState takes player whichPlayer, playerstate whichPlayerState, integer value returns nothing",
			"native IssueTargetOrderById takes unit whichUnit, integer order, widget targetWidget returns boolean",
			"native IssueImmediateOrderById takes unit whichUnit, integer order returns boolean",
			"native IssueBuildOrderById takes unit whichPeon, integer unitId, real x, real y returns boolean",
			"native CreateTrigger takes nothing returns trigger",
			"native TriggerRegisterPlayerUnitEvent takes trigger whichTrigger, player whichPlayer, playerunitevent whichPlayerUnitEvent, boolexpr filter returns event",
			"native TriggerRegisterUnitEvent takes trigger whichTrigger, unit whichUnit, unitevent whichEvent returns event",
			"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns triggeraction",
			"native TriggerExecute takes trigger whichTrigger returns nothing",
			"constant native GetSpellAbilityId takes nothing returns integer",
			"constant native GetSpellTargetUnit takes nothing returns unit",
			"constant native GetLevelingUnit takes nothing returns unit",
			"constant native GetManipulatedItem takes nothing returns item",
			"constant native GetManipulatingUnit takes nothing returns unit",
			"constant native GetConstructingStructure takes nothing returns unit" };

	/**
	 * Adds one element to a table, taking fields as alternating name and value strings. fields
	 * must have an even length, because an odd count throws ArrayIndexOutOfBoundsException when
	 * the last name looks for its value.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	/**
	 * A hero with an inventory, a footman, a worker that builds farms, the storm bolt and a
	 * channel of two seconds, an item, on a map of 32 by 32 walkable cells; the script's common.j
	 * read and the game's natives registered.
	 */
	private static CSimulation game(final JassProgram program) throws IOException {
		// The hero Hpal carries AInv for its inventory, and the worker hpea has AHbu and lists
		// hhou under Builds. The farm hhou costs 80 gold, which the 100 gold the first test gives
		// player 0 covers.
		final DataTable units = new DataTable(null);
		row(units, "Hpal", "HP", "500", "spd", "270", "collision", "16", "movetp", "foot", "sight", "800",
				"abilList", "AInv");
		row(units, "hfoo", "HP", "420", "collision", "16", "movetp", "foot");
		row(units, "hpea", "HP", "220", "spd", "270", "collision", "16", "movetp", "foot", "abilList", "AHbu",
				"Builds", "hhou");
		row(units, "hhou", "HP", "500", "collision", "48", "isbldg", "1", "bldtm", "10", "goldcost", "80");
		// AHtb reaches 600 and targets ground enemies, enough for the foe 200 away in the first
		// test. ANcl has one level whose DataA1 of 2 is the channel's two seconds.
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "6");
		row(abilities, "AHbu", "code", "AHbu");
		row(abilities, "AHtb", "code", "AHtb", "levels", "1", "Rng1", "600", "DataA1", "10", "targs1",
				"ground,enemies");
		row(abilities, "ANcl", "code", "ANcl", "levels", "1", "DataA1", "2", "DataB1", "0");
		final DataTable items = new DataTable(null);
		row(items, "ratc", "HP", "75");
		final DataTable misc = new DataTable(null);
		// Hero level thresholds come from the Misc row. With NeedHeroXP at 200, the 250 XP the
		// first test grants is enough for a level, and the test expects exactly one level event.
		row(misc, "Misc", "MaxHeroLevel", "10", "NeedHeroXP", "200", "NeedHeroXPFormulaA", "1",
				"NeedHeroXPFormulaB", "100");
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		// Builds a pathing file in memory: a 16-byte header of four magic bytes and three
		// little-endian ints (0, width 32, height 32), followed by one byte per cell, which
		// allocate leaves at zero.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		// position(0) rewinds the buffer after the header is written, so PathingGrid reads from
		// the first byte and not from the cells.
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32).position(0);
		// The simulation is set on the viewer before the environment is built, because the
		// environment is handed the viewer and not the simulation.
		viewer.simulation = new CSimulation(config, units, abilities, items, misc.get("Misc"),
				new PathingGrid(wpm, new float[] { 0, 0 }));
		// common.j is parsed before the environment is built and before war3map.j, so the types,
		// constants and natives the scripts name are already declared.
		CommonEnvironmentTest.parse(program, "common.j", COMMON_J);
		// The environment is built only for what its construction does to program and viewer; the
		// object itself is not kept.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		return viewer.simulation;
	}

	/**
	 * One script registers four triggers in main and then sets off each event. The storm bolt from
	 * Bolt fires SPELL_EFFECT for player 0, the 250 XP fires HERO_LEVEL on the hero, UnitAddItem
	 * fires PICKUP_ITEM, and the build order fires CONSTRUCT_START. Each trigger is registered
	 * before the call that sets off its event. Every counter must end at 1, so an event that fires
	 * twice also fails the test.
	 */
	@Test
	public void triggersRunOnceOnTheGamesEventsWithTheirResponses() throws IOException {
		final JassProgram program = new JassProgram();
		final CSimulation game = game(program);
		// SetPlayerState with ConvertPlayerState(1) gives player 0 100 gold, which covers the
		// farm's cost of 80; the AI test names the same state id PLAYER_STATE_RESOURCE_GOLD. The
		// Pickup action runs udg_relay through TriggerExecute, to check that the nested run still
		// sees the pickup's item.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    unit udg_hero = null",
				"    unit udg_foe = null", "    item udg_item = null", "    integer udg_spells = 0",
				"    integer udg_spellId = 0", "    unit udg_spellTarget = null", "    integer udg_levels = 0",
				"    unit udg_leveled = null", "    integer udg_pickups = 0", "    item udg_picked = null",
				"    unit udg_picker = null", "    integer udg_starts = 0", "    unit udg_structure = null",
				"    trigger udg_relay = null", "    item udg_relayed = null", "endglobals", "function Spell takes nothing returns nothing", "    set udg_spells = udg_spells + 1",
				"    set udg_spellId = GetSpellAbilityId()", "    set udg_spellTarget = GetSpellTargetUnit()",
				"endfunction", "function Level takes nothing returns nothing", "    set udg_levels = udg_levels + 1",
				"    set udg_leveled = GetLevelingUnit()", "endfunction",
				"function Pickup takes nothing returns nothing", "    set udg_pickups = udg_pickups + 1",
				"    set udg_picked = GetManipulatedItem()", "    set udg_picker = GetManipulatingUnit()",
				"    call TriggerExecute(udg_relay)", "endfunction", "function Relay takes nothing returns nothing",
				"    set udg_relayed = GetManipulatedItem()", "endfunction", "function Start takes nothing returns nothing", "    set udg_starts = udg_starts + 1",
				"    set udg_structure = GetConstructingStructure()", "endfunction",
				"function main takes nothing returns nothing", "    local trigger spell = CreateTrigger()",
				"    local trigger level = CreateTrigger()", "    local trigger pickup = CreateTrigger()",
				"    local trigger start = CreateTrigger()",
				"    local unit worker = CreateUnit(Player(0), 'hpea', 200, 600, 0)",
				"    set udg_hero = CreateUnit(Player(0), 'Hpal', 200, 200, 0)",
				"    set udg_foe = CreateUnit(Player(1), 'hfoo', 400, 200, 0)",
				"    call TriggerRegisterPlayerUnitEvent(spell, Player(0), EVENT_PLAYER_UNIT_SPELL_EFFECT, null)",
				"    call TriggerAddAction(spell, function Spell)",
				"    call TriggerRegisterUnitEvent(level, udg_hero, EVENT_UNIT_HERO_LEVEL)",
				"    call TriggerAddAction(level, function Level)",
				"    call TriggerRegisterPlayerUnitEvent(pickup, Player(0), EVENT_PLAYER_UNIT_PICKUP_ITEM, null)",
				"    call TriggerAddAction(pickup, function Pickup)", "    set udg_relay = CreateTrigger()",
				"    call TriggerAddAction(udg_relay, function Relay)",
				"    call TriggerRegisterPlayerUnitEvent(start, Player(0), EVENT_PLAYER_UNIT_CONSTRUCT_START, null)",
				"    call TriggerAddAction(start, function Start)", "    call UnitAddAbility(udg_hero, 'AHtb')",
				"    call AddHeroXP(udg_hero, 250, true)",
				"    set udg_item = CreateItem('ratc', 200, 200)", "    call UnitAddItem(udg_hero, udg_item)",
				"    call SetPlayerState(Player(0), ConvertPlayerState(1), 100)",
				"    call IssueBuildOrderById(worker, 'hhou', 500, 600)", "endfunction",
				"function Bolt takes nothing returns nothing", "    call IssueTargetOrderById(udg_hero, 852095, udg_foe)",
				"endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main runs to completion at once, outside any trigger. It creates units and triggers and
		// issues the build order, but moving, casting and building only happen once the simulation
		// is stepped.
		run(scope, "main");
		// The hero sees its foe once the fog of war is first brought up to date.
		step(game, 10);
		// Bolt orders the hero to cast at the foe, a Player(1) footman 200 to its right, which is
		// inside AHtb's range of 600.
		run(scope, "Bolt");
		// The assertions below expect both the cast and the start of the farm 300 from the worker
		// to have happened within these fifty steps.
		step(game, 50);
		final CUnit hero = global(scope, "udg_hero");
		assertEquals(1, integer(scope, "udg_spells"));
		// The spell response gives the ability's id, compared as the integer value of its
		// four-character code.
		assertEquals(War3ID.fromString("AHtb").getValue(), integer(scope, "udg_spellId"));
		assertSame(global(scope, "udg_foe"), global(scope, "udg_spellTarget"));
		assertEquals(1, integer(scope, "udg_levels"));
		assertSame(hero, global(scope, "udg_leveled"));
		assertEquals(1, integer(scope, "udg_pickups"));
		assertSame(global(scope, "udg_item"), global(scope, "udg_picked"));
		assertSame(hero, global(scope, "udg_picker"));
		// A trigger that the pickup's actions run keeps the event's item.
		assertSame(global(scope, "udg_item"), global(scope, "udg_relayed"));
		assertEquals(1, integer(scope, "udg_starts"));
		// The constructing structure is the new farm, identified by its type id hhou.
		assertEquals(War3ID.fromString("hhou"), ((CUnit) global(scope, "udg_structure")).getTypeId());
	}

	/**
	 * A channel cut short ends without finishing; one that runs its course finishes, then ends.
	 */
	@Test
	public void aChannelCutShortEndsWithoutFinishing() throws IOException {
		final JassProgram program = new JassProgram();
		final CSimulation game = game(program);
		// Each phase's trigger appends the first two letters of its name and a space to
		// udg_phases, so the string records the order the events fired. CHANNEL gives CH, CAST
		// gives CA, EFFECT gives EF, FINISH gives FI and ENDCAST gives EN.
		final String[] phases = { "CHANNEL", "CAST", "EFFECT", "FINISH", "ENDCAST" };
		final StringBuilder script = new StringBuilder(
				"globals\n    unit udg_u = null\n    string udg_phases = \"\"\nendglobals\n");
		for (final String phase : phases) {
			script.append("function On").append(phase).append(" takes nothing returns nothing\n")
					.append("    set udg_phases = udg_phases + \"").append(phase.charAt(0)).append(phase.charAt(1))
					.append(" \"\nendfunction\n");
		}
		script.append("function main takes nothing returns nothing\n    local trigger t\n")
				.append("    set udg_u = CreateUnit(Player(0), 'hfoo', 200, 200, 0)\n")
				.append("    call UnitAddAbility(udg_u, 'ANcl')\n");
		// Makes one new trigger per phase in the reused local t and registers it on udg_u for
		// EVENT_UNIT_SPELL_ plus the phase name, which must match a constant declared in COMMON_J.
		for (final String phase : phases) {
			script.append("    set t = CreateTrigger()\n    call TriggerRegisterUnitEvent(t, udg_u, EVENT_UNIT_SPELL_")
					.append(phase).append(")\n    call TriggerAddAction(t, function On").append(phase).append(")\n");
		}
		// Channel and Stop issue two immediate orders by id to the footman. The test expects the
		// first to start the ANcl channel and the second to cut it short.
		script.append("endfunction\nfunction Channel takes nothing returns nothing\n")
				.append("    call IssueImmediateOrderById(udg_u, 852600)\nendfunction\n")
				.append("function Stop takes nothing returns nothing\n")
				.append("    call IssueImmediateOrderById(udg_u, 851972)\nendfunction");
		// The script is passed as one string with embedded newlines, not line by line.
		CommonEnvironmentTest.parse(program, "war3map.j", script.toString());
		final GlobalScope scope = program.getGlobalScope();
		run(scope, "main");
		run(scope, "Channel");
		// Ten steps are well short of the channel's 40, so Stop lands while it is still
		// channeling.
		step(game, 10);
		run(scope, "Stop");
		step(game, 5);
		// When the channel is cut short, the channel, cast and effect phases fire and then the end
		// phase fires, with no finish.
		assertEquals("CH CA EF EN ", string(scope));
		// Two seconds are 40 steps.
		run(scope, "Channel");
		// Fifty steps outlast the 40 the channel takes, so it completes, and the new letters are
		// appended after those of the first run.
		step(game, 50);
		assertEquals("CH CA EF EN CH CA EF FI EN ", string(scope));
	}

	/**
	 * Advances the simulation by the given number of update calls; zero or a negative count does
	 * nothing.
	 */
	private static void step(final CSimulation game, final int steps) {
		for (int i = 0; i < steps; i++) {
			game.update();
		}
	}

	/**
	 * Starts the named script function on a new thread and runs it to completion before returning.
	 * It uses the empty trigger execution scope, so the function runs outside any event.
	 */
	private static void run(final GlobalScope scope, final String function) {
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr(function), TriggerExecutionScope.EMPTY));
	}

	/**
	 * Reads a handle global as its Java object. T is inferred from the caller's target type and
	 * the cast is unchecked, so a wrong type fails with ClassCastException where the result is
	 * assigned.
	 */
	private static <T> T global(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Reads an integer global by name through the integer visitor.
	 */
	private static int integer(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(IntegerJassValueVisitor.getInstance());
	}

	/**
	 * Always reads udg_phases, the only string global the channel test records into.
	 */
	private static String string(final GlobalScope scope) {
		return scope.getGlobalById(scope.getGlobalIds().get("udg_phases")).visit(StringJassValueVisitor.getInstance());
	}
}
