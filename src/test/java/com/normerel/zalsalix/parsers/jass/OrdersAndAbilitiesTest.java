/*
 * Runs a small map script against a live simulation and checks what its natives did to the units.
 * The test builds unit and ability tables by hand, a pathing grid and a simulation, and gives that
 * simulation to the viewer the common environment is built over. The common.j declarations are
 * parsed before the environment is built and the map script after it. Then main and four later
 * functions run one at a time with simulation steps between them, so each check sees the state the
 * earlier functions and steps left. Script globals carry each native's result back to the asserts.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/**
 * A map script orders a unit by order string and by id, stops it, finds an ability of its type that
 * nothing defines, gives it an ability and raises its level, and sets the damage of its weapon, which its next strike deals, and the life of
 * another, which dies of it.
 */
public class OrdersAndAbilitiesTest {
	/**
	 * One long sequence: each phase relies on where the earlier one left the unit, so reordering
	 * or splitting the phases changes the expected positions and lives.
	 */
	@Test
	public void scriptOrdersAUnitAndChangesWhatItHas() throws IOException {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		// Name/value pairs, read two at a time by the loop below, so the array must stay even. spd
		// 270 at 20 steps a second gives the 13.5 a step used for the walks, and cool1 10 leaves
		// room for a single strike in the 40 steps after Strike.
		final String[] fields = { "HP", "420", "spd", "270", "collision", "16", "movetp", "foot", "weapsOn", "1",
				"dmgplus1", "11", "rangeN1", "90", "cool1", "10", "dmgpt1", "0.1", "targs1", "ground,enemies", "abilList",
				"A0zz" };
		for (int i = 0; i < fields.length; i += 2) {
			footman.setField(fields[i], fields[i + 1]);
		}
		units.put("hfoo", footman);
		// Only AHtb gets a row; A0zz is listed by the footman but defined nowhere, which is what
		// main's first three ability lines exercise.
		final DataTable abilities = new DataTable(null);
		final Element thunderBolt = new Element("AHtb", abilities);
		thunderBolt.setField("code", "AHtb");
		thunderBolt.setField("levels", "3");
		abilities.put("AHtb", thunderBolt);
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		// A 32 by 32 cell map, all walkable.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		// The header is the four tag bytes, an int of 0 and the two sizes, 16 bytes in all, and
		// the cells after it are left as allocated. position(0) rewinds the buffer so the grid
		// reads from the tag rather than from the end of the puts.
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32).position(0);
		// Only units, abilities and the grid carry data; the third table and the Misc element are
		// empty.
		final CSimulation game = new CSimulation(config, units, abilities, new DataTable(null),
				new Element("Misc", new DataTable(null)), new PathingGrid(wpm, new float[] { 0, 0 }));
		// Set before the environment is built over this viewer, so natives such as CreateUnit act
		// on this simulation.
		viewer.simulation = game;
		final JassProgram program = new JassProgram();
		// Declares only the types and natives the map script uses.
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle", "type widget extends agent",
				"type unit extends widget", "type player extends agent", "type unitweaponintegerfield extends handle",
				"type ability extends agent", "type buff extends ability", "type unitrealfield extends handle",
				"constant native ConvertUnitWeaponIntegerField takes integer aiConstant returns unitweaponintegerfield",
				"constant native ConvertUnitRealField takes integer aiConstant returns unitrealfield",
				"native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native IssuePointOrder takes unit whichUnit, string order, real x, real y returns boolean",
				"native IssuePointOrderById takes unit whichUnit, integer order, real x, real y returns boolean",
				"native IssueImmediateOrder takes unit whichUnit, string order returns boolean",
				"native IssueTargetOrder takes unit whichUnit, string order, widget targetWidget returns boolean",
				"native UnitAddAbility takes unit whichUnit, integer abilityId returns boolean",
				"native GetUnitAbilityLevel takes unit whichUnit, integer abilcode returns integer",
				"native SetUnitAbilityLevel takes unit whichUnit, integer abilcode, integer level returns integer",
				"native UnitRemoveAbility takes unit whichUnit, integer abilcode returns boolean",
				"native BlzGetUnitWeaponIntegerField takes unit whichUnit, unitweaponintegerfield whichField, integer index returns integer",
				"native BlzSetUnitWeaponIntegerField takes unit whichUnit, unitweaponintegerfield whichField, integer index, integer value returns boolean",
				"native BlzSetUnitRealField takes unit whichUnit, unitrealfield whichField, real value returns boolean",
				"native BlzGetUnitBaseDamage takes unit whichUnit, integer weaponIndex returns integer");
		// Built between the two parses: after the native declarations and before the script that
		// calls them. The object is not kept; only what it sets up in the program is used.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		// main fills the globals the asserts read; Turn, Halt, Strike and Fell run later, after
		// the steps they depend on. DAMAGE is made once with the globals and shared by both weapon
		// natives in Strike.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    unit udg_u = null", "    unit udg_v = null",
				"    boolean udg_moved = false", "    boolean udg_unknown = true", "    integer udg_damage = 0", "    integer udg_base = 0",
				"    boolean udg_added = false", "    boolean udg_again = true", "    integer udg_level = 0",
				"    integer udg_held = 0", "    integer udg_raised = 0", "    boolean udg_removed = false",
				"    constant unitweaponintegerfield DAMAGE = ConvertUnitWeaponIntegerField('ua1b')", "endglobals",
				"function main takes nothing returns nothing",
				"    set udg_u = CreateUnit(Player(0), 'hfoo', 100, 100, 0)",
				"    set udg_held = GetUnitAbilityLevel(udg_u, 'A0zz')",
				"    set udg_raised = SetUnitAbilityLevel(udg_u, 'A0zz', 2)",
				"    set udg_removed = UnitRemoveAbility(udg_u, 'A0zz') and GetUnitAbilityLevel(udg_u, 'A0zz') == 0",
				"    set udg_moved = IssuePointOrder(udg_u, \"move\", 505, 100)",
				"    set udg_unknown = IssuePointOrder(udg_u, \"dancewildly\", 0, 0)",
				"    set udg_added = UnitAddAbility(udg_u, 'AHtb')", "    set udg_again = UnitAddAbility(udg_u, 'AHtb')",
				"    call SetUnitAbilityLevel(udg_u, 'AHtb', GetUnitAbilityLevel(udg_u, 'AHtb') + 2)",
				"    set udg_level = GetUnitAbilityLevel(udg_u, 'AHtb')", "endfunction",
				"function Turn takes nothing returns nothing", "    call IssuePointOrderById(udg_u, 851986, 505, 505)",
				"endfunction", "function Halt takes nothing returns nothing",
				"    call IssueImmediateOrder(udg_u, \"stop\")", "endfunction",
				"function Strike takes nothing returns nothing",
				"    set udg_damage = BlzGetUnitWeaponIntegerField(udg_u, DAMAGE, 0)",
				"    set udg_base = BlzGetUnitBaseDamage(udg_u, 0)",
				"    call BlzSetUnitWeaponIntegerField(udg_u, DAMAGE, 0, 50)",
				"    set udg_v = CreateUnit(Player(1), 'hfoo', 505, 350, 0)",
				"    call IssueTargetOrder(udg_u, \"attack\", udg_v)", "endfunction",
				"function Fell takes nothing returns nothing",
				"    call BlzSetUnitRealField(udg_v, ConvertUnitRealField('uhpc'), 0)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main creates udg_u at (100, 100), queues the move to (505, 100) and settles every
		// ability check, all before any simulation step.
		run(scope, "main");
		// The CUnit itself is fetched so position and ability level can be checked directly, not
		// only through script globals.
		final CUnit unit = scope.getGlobalById(scope.getGlobalIds().get("udg_u"))
				.visit(ObjectJassValueVisitor.getInstance());
		assertEquals(true, bool(scope, "udg_moved"));
		// The ability that its type lists and no definition makes is held, raised and taken away.
		assertEquals(1, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_held"))
				.visit(IntegerJassValueVisitor.getInstance()));
		assertEquals(2, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_raised"))
				.visit(IntegerJassValueVisitor.getInstance()));
		assertEquals(true, bool(scope, "udg_removed"));
		// An order string that no ability knows is refused.
		assertEquals(false, bool(scope, "udg_unknown"));
		// The unit holds the ability once, raised from level 1 to 3.
		assertEquals(true, bool(scope, "udg_added"));
		assertEquals(false, bool(scope, "udg_again"));
		assertEquals(3, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_level"))
				.visit(IntegerJassValueVisitor.getInstance()));
		// Read straight from the ability object, so the level 3 the script saw belongs to the unit
		// and is not only what the native reports.
		assertEquals(3, ((CLevelingAbility) unit.getAbilityByRawcode(War3ID.fromString("AHtb"))).getLevel());
		// 405 at 13.5 a step: 30 steps.
		step(game, 31);
		// The one step beyond the 30 the walk needs shows the unit stopped at x 505 instead of
		// passing it.
		assertEquals(505, unit.getX(), 0.01f);
		run(scope, "Turn");
		// Turn heads the unit along y towards (505, 505); 10 steps at 13.5 carry it 135, from 100
		// to 235.
		step(game, 10);
		run(scope, "Halt");
		// After Halt, 20 more steps would carry a still-moving unit 270 further, so y 235 shows
		// the stop held.
		step(game, 20);
		assertEquals(235, unit.getY(), 0.01f);

		// Strike reads the damage before setting it to 50, so udg_damage and udg_base both see
		// dmgplus1's 11. It then makes player 1's unit at (505, 350), 115 along y from udg_u, and
		// orders the attack.
		run(scope, "Strike");
		assertEquals(11, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_damage"))
				.visit(IntegerJassValueVisitor.getInstance()));
		// Weapon index 0 is the first weapon here too.
		assertEquals(11, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_base"))
				.visit(IntegerJassValueVisitor.getInstance()));
		// 40 steps are two seconds; with cool1 10 one strike fits, so the target loses exactly the
		// new 50: 420 - 50 = 370.
		step(game, 40);
		final CUnit target = scope.getGlobalById(scope.getGlobalIds().get("udg_v"))
				.visit(ObjectJassValueVisitor.getInstance());
		assertEquals(370, target.getLife(), 0.01f);
		// An object field native sets its life to nothing, and it dies.
		run(scope, "Fell");
		assertEquals(true, target.isDead());
	}

	/**
	 * Advances the simulation a fixed number of updates; 20 of them are one second of game time.
	 */
	private static void step(final CSimulation game, final int steps) {
		for (int i = 0; i < steps; i++) {
			game.update();
		}
	}

	/**
	 * Starts a thread at the named function with an empty trigger scope and runs it to the end
	 * before returning, so each native's effect is in place when the next line checks it. The name
	 * must be a function of the parsed script.
	 */
	private static void run(final GlobalScope scope, final String function) {
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr(function), TriggerExecutionScope.EMPTY));
	}

	/**
	 * Looks the global up by name, then by id, and reads it as a boolean; the name must be
	 * declared in the script's globals block.
	 */
	private static boolean bool(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(BooleanJassValueVisitor.getInstance());
	}
}
