/*
 * Checks the game natives that a map script depends on by running real scripts through the
 * interpreter. program parses one common.j subset covering math, strings, units, groups, triggers,
 * locations, rectangles and hashtables, then builds the environment that supplies those natives.
 * Each test then parses its own war3map.j into that program, runs main, and reads globals back as
 * plain objects. The first test uses footmanGame so 'hfoo' units can be made and killed, and it
 * advances the simulation one step to let a death trigger fire. The second test checks only string
 * and number conversions.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * The natives that blizzard.j and a map's script rest on, run as a map script runs them: numbers
 * and strings, a group enumerated and called back, a trigger whose condition and event response
 * read the unit that died, a location, a rectangle and a hashtable.
 */
public class CoreNativesTest {
	/** The part of common.j that the scripts below use. */
	private static JassProgram program(final War3MapViewer viewer) throws IOException {
		final JassProgram program = new JassProgram();
		// EVENT_PLAYER_UNIT_DEATH is built by its constant native while this text is read, before
		// the environment exists; the script later passes it to TriggerRegisterPlayerUnitEvent.
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle", "type event extends agent",
				"type ability extends agent", "type buff extends ability", "type player extends agent",
				"type widget extends agent", "type unit extends widget",
				"type group extends agent", "type trigger extends agent", "type triggercondition extends agent",
				"type triggeraction extends handle", "type location extends agent", "type rect extends agent",
				"type boolexpr extends agent", "type conditionfunc extends boolexpr",
				"type filterfunc extends boolexpr", "type hashtable extends agent", "type eventid extends handle",
				"type playerunitevent extends eventid",
				"constant native ConvertPlayerUnitEvent takes integer i returns playerunitevent", "globals",
				"    constant playerunitevent EVENT_PLAYER_UNIT_DEATH = ConvertPlayerUnitEvent(20)", "endglobals",
				"native Deg2Rad takes real degrees returns real", "native Sin takes real radians returns real",
				"native SquareRoot takes real x returns real", "native I2R takes integer i returns real",
				"native R2I takes real r returns integer", "native I2S takes integer i returns string",
				"native R2S takes real r returns string",
				"native R2SW takes real r, integer width, integer precision returns string",
				"native S2I takes string s returns integer", "native S2R takes string s returns real",
				"native SubString takes string source, integer start, integer end returns string",
				"native StringLength takes string s returns integer", "native StringHash takes string s returns integer",
				"native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native CreateUnitAtLoc takes player id, integer unitid, location whichLocation, real face returns unit",
				"native KillUnit takes unit whichUnit returns nothing",
				"native GetOwningPlayer takes unit whichUnit returns player",
				"native GetUnitTypeId takes unit whichUnit returns integer",
				"native GetUnitX takes unit whichUnit returns real",
				"native Location takes real x, real y returns location",
				"native GetLocationX takes location whichLocation returns real",
				"native GetLocationY takes location whichLocation returns real",
				"native Rect takes real minx, real miny, real maxx, real maxy returns rect",
				"native GetRectCenterX takes rect whichRect returns real", "native CreateGroup takes nothing returns group",
				"native GroupEnumUnitsInRange takes group whichGroup, real x, real y, real radius, boolexpr filter returns nothing",
				"native GroupEnumUnitsInRect takes group whichGroup, rect r, boolexpr filter returns nothing",
				"native ForGroup takes group whichGroup, code callback returns nothing",
				"native FirstOfGroup takes group whichGroup returns unit",
				"native GetEnumUnit takes nothing returns unit", "native GetFilterUnit takes nothing returns unit",
				"native Filter takes code func returns filterfunc", "native Condition takes code func returns conditionfunc",
				"native CreateTrigger takes nothing returns trigger",
				"native TriggerRegisterPlayerUnitEvent takes trigger whichTrigger, player whichPlayer, playerunitevent whichPlayerUnitEvent, boolexpr filter returns event",
				"native TriggerAddCondition takes trigger whichTrigger, boolexpr condition returns triggercondition",
				"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns triggeraction",
				"native GetTriggerUnit takes nothing returns unit", "native GetDyingUnit takes nothing returns unit",
				"native GetKillingUnit takes nothing returns unit", "native InitHashtable takes nothing returns hashtable",
				"native SaveInteger takes hashtable table, integer parentKey, integer childKey, integer value returns nothing",
				"native LoadInteger takes hashtable table, integer parentKey, integer childKey returns integer",
				"native SaveUnitHandle takes hashtable table, integer parentKey, integer childKey, unit whichUnit returns boolean",
				"native LoadUnitHandle takes hashtable table, integer parentKey, integer childKey returns unit");
		// Built after all the declarations, so each test can parse war3map.j against a program
		// whose natives are already in place.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		return program;
	}

	/**
	 * Returns whatever object the global holds: strings come back as Java strings, integers as
	 * boxed numbers and handles as the game objects, which callers cast.
	 */
	private static Object global(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Runs main to completion on a new thread with the empty trigger scope.
	 */
	private static void runMain(final GlobalScope scope) {
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));
	}

	@Test
	public void blizzardLikeScriptRunsOnTheGame() throws IOException {
		final War3MapViewer viewer = CommonEnvironmentTest.footmanGame();
		final JassProgram program = program(viewer);
		// Unit a stands at (1000, 0), b at (1100, 50) and c at (100, 100); a and c belong to
		// player 1, b to player 2.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    integer udg_count = 0",
				"    integer udg_stored = 0", "    string udg_text = \"\"", "    unit udg_near = null",
				"    unit udg_first = null", "    unit udg_loaded = null", "    unit udg_dying = null",
				"    unit udg_killer = null", "    group udg_group = null", "endglobals",
				"function IsFootman takes nothing returns boolean",
				"    return GetUnitTypeId(GetFilterUnit()) == 'hfoo'", "endfunction",
				"function Count takes nothing returns nothing", "    set udg_count = udg_count + 1",
				"    set udg_near = GetEnumUnit()", "endfunction",
				"function OfPlayerOne takes nothing returns boolean",
				"    return GetOwningPlayer(GetTriggerUnit()) == Player(1)", "endfunction",
				"function Died takes nothing returns nothing", "    set udg_dying = GetDyingUnit()",
				"    set udg_killer = GetKillingUnit()", "endfunction",
				"function main takes nothing returns nothing", "    local location l = Location(1000, 0)",
				"    local rect r = Rect(-200, -200, 200, 200)",
				"    local unit a = CreateUnitAtLoc(Player(1), 'hfoo', l, 0)",
				"    local unit b = CreateUnit(Player(2), 'hfoo', 1100, 50, 0)",
				"    local unit c = CreateUnit(Player(1), 'hfoo', 100, 100, 0)",
				"    local trigger t = CreateTrigger()", "    local hashtable h = InitHashtable()",
				"    set udg_text = R2S(SquareRoot(I2R(16))) + \"|\" + R2SW(Sin(Deg2Rad(90)), 1, 2) + \"|\" + SubString(\"footman\", 0, 4) + \"|\" + I2S(StringLength(\"abc\")) + \"|\" + R2S(GetRectCenterX(r))",
				"    set udg_group = CreateGroup()",
				"    call GroupEnumUnitsInRange(udg_group, GetLocationX(l), GetLocationY(l), 150, Filter(function IsFootman))",
				"    call ForGroup(udg_group, function Count)",
				"    call GroupEnumUnitsInRect(udg_group, r, null)", "    set udg_first = FirstOfGroup(udg_group)",
				"    call SaveInteger(h, StringHash(\"count\"), 0, udg_count)",
				"    set udg_stored = LoadInteger(h, StringHash(\"COUNT\"), 0)",
				"    call SaveUnitHandle(h, 1, 2, udg_first)", "    set udg_loaded = LoadUnitHandle(h, 1, 2)",
				"    call TriggerRegisterPlayerUnitEvent(t, Player(1), EVENT_PLAYER_UNIT_DEATH, null)",
				"    call TriggerRegisterPlayerUnitEvent(t, Player(2), EVENT_PLAYER_UNIT_DEATH, null)",
				"    call TriggerAddCondition(t, Condition(function OfPlayerOne))",
				"    call TriggerAddAction(t, function Died)", "    call KillUnit(b)", "    call KillUnit(a)",
				"endfunction");
		final GlobalScope scope = program.getGlobalScope();
		runMain(scope);

		// Traced: SquareRoot(16) is 4, written 4.000. Sin of 90 degrees is 1, written by R2SW with
		// two decimals as 1.00. The first four characters of footman are foot, abc has length 3,
		// and the rectangle from -200 to 200 has center x 0, written 0.000.
		assertEquals("4.000|1.00|foot|3|0.000", global(scope, "udg_text"));
		// Two footmen stand within 150 of the location, and one unit in the rectangle.
		assertEquals(2, global(scope, "udg_count"));
		// The same group is then filled from the rectangle with no filter; an x of 100 is c's, the
		// only unit inside -200 to 200 on both axes.
		final CUnit inRect = (CUnit) global(scope, "udg_first");
		assertEquals(100, inRect.getX(), 0.01f);
		// The hashtable's keys were hashed without regard to case.
		assertEquals(2, global(scope, "udg_stored"));
		// The hashtable gives back the very unit object that was saved under keys 1 and 2.
		assertSame(inRect, global(scope, "udg_loaded"));
		// The deaths run the trigger on the game's next step; its condition lets only player 1's unit by.
		assertNull(global(scope, "udg_dying"));
		// One step runs the trigger for both deaths. OfPlayerOne rejects b, owned by player 2, and
		// lets a through, so Died records a.
		viewer.simulation.update();
		final CUnit dying = (CUnit) global(scope, "udg_dying");
		assertEquals(1, dying.getPlayerIndex());
		// An x of 1000 is unit a's, made at location l.
		assertEquals(1000, dying.getX(), 0.01f);
		// For a death by KillUnit, the killing unit reads back as null.
		assertNull(global(scope, "udg_killer"));
	}

	/**
	 * Reals are written with three decimals (R2SW pads to one more than its width), strings are cut
	 * within their bounds, and what does not read as a number reads as far as it does.
	 */
	@Test
	public void conversionsFollowTheGamesRules() throws IOException {
		// The game is needed only to build the environment; no units are made.
		final JassProgram program = program(CommonEnvironmentTest.footmanGame());
		// SubString clamps its bounds. (abcdef, 2, 4) gives cd, and an end past the length, as in
		// (abc, 1, 10), gives bc. A start past the end, as in (abc, 3, 1), gives the empty string,
		// and a start below zero, as in (abc, -2, 1), is read from 0 and gives a.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    string udg_text = \"\"", "endglobals",
				"function main takes nothing returns nothing",
				"    set udg_text = R2S(1.5) + \"|\" + R2S(-0.5) + \"|\" + R2SW(-2.25, 6, 1) + \"|\" + I2S(R2I(-2.7))",
				"    set udg_text = udg_text + \"|\" + SubString(\"abcdef\", 2, 4) + \"|\" + SubString(\"abc\", 1, 10) + \"|\" + SubString(\"abc\", 3, 1) + \"|\" + SubString(\"abc\", -2, 1)",
				"    set udg_text = udg_text + \"|\" + I2S(S2I(\"12abc\")) + \"|\" + I2S(S2I(\"abc\")) + \"|\" + I2S(S2I(\" -7\")) + \"|\" + R2S(S2R(\"2.5x\"))",
				"endfunction");
		final GlobalScope scope = program.getGlobalScope();
		runMain(scope);
		// Traced: R2S writes 1.5 and -0.5 with three decimals, and R2SW(-2.25, 6, 1) rounds to
		// -2.3 and pads it on the left to seven characters. R2I(-2.7) cuts toward zero to -2. S2I
		// reads 12 from 12abc, 0 from abc, and -7 past a leading space and sign, and S2R reads 2.5
		// from 2.5x.
		assertEquals("1.500|-0.500|   -2.3|-2|cd|bc||a|12|0|-7|2.500", global(scope, "udg_text"));
	}
}
