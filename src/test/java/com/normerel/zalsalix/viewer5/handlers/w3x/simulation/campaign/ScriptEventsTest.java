/*
 * Parses a small JASS script that has one counting function and makes that function the action of
 * a single trigger. The trigger is then registered on a CTrackable and on a CCommandEvents. Hit,
 * track and fire calls only queue the trigger. scope.runThreads then runs what is queued, and
 * count reads the script's counter to show how many runs happened. Both phases share one trigger
 * and one scope, so the second assertion adds the command runs to the three earlier ones.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;

/** Trackables and commands queue their triggers, which run on the script's next step. */
public class ScriptEventsTest {
	@Test
	public void trackablesAndCommandsFireTheirTriggers() throws IOException {
		final JassProgram program = new JassProgram();
		final String script = String.join("\n", "globals", "    integer udg_count = 0", "endglobals",
				"function Count takes nothing returns nothing", "    set udg_count = udg_count + 1", "endfunction", "");
		// The script is parsed from memory into program, which owns the global scope that holds
		// udg_count and the Count function.
		JassParseCache.parse("war3map.j", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), program,
				false);
		final GlobalScope scope = program.getGlobalScope();
		final Trigger trigger = new Trigger();
		// The action points at Count's instructions, so each run of this trigger adds one to
		// udg_count.
		trigger.addAction(new InstructionCodeJassValue(scope.getUserFunctionInstructionPtr("Count")));

		final CTrackable trackable = new CTrackable(null, 0, 0, 0);
		trackable.addHitEvent(trigger);
		// Registered twice, it fires twice, and one removal leaves one.
		trackable.addTrackEvent(trigger).remove();
		trackable.addTrackEvent(trigger);
		trackable.addTrackEvent(trigger);
		trackable.hit(scope);
		trackable.track(scope);
		// Hit and track only queue the trigger, so the counter is read only after the queued
		// threads have run.
		scope.runThreads();
		// One hit registration plus the two track registrations still in place: 1 + 2 = 3.
		assertEquals(3, count(scope));

		final CCommandEvents commands = new CCommandEvents();
		final War3ID command = War3ID.fromString("Ahrl");
		// The registration with order 0 is the one that matches every order of the command; the
		// one with 852000 matches only that order.
		commands.addCommandEvent(trigger, command, 0);
		commands.addCommandEvent(trigger, command, 852000);
		commands.addUpgradeEvent(trigger, War3ID.fromString("Rhde"));
		// Order 852000 of the command fires both of its registrations; another order only the
		// one for any order; an upgrade matches the issued order id with its own id.
		commands.fire(scope, null, command, 852000);
		commands.fire(scope, null, command, 852001);
		// Trace of the three fires: the first runs two registrations, the second runs one, and the
		// third runs the upgrade's one.
		commands.fire(scope, null, War3ID.NONE, War3ID.fromString("Rhde").getValue());
		scope.runThreads();
		// The 3 runs from the trackable plus 2 + 1 + 1 from the three fires gives 7.
		assertEquals(3 + 4, count(scope));
	}

	/**
	 * Looks up udg_count's id in the global scope and reads its value through the integer visitor.
	 */
	private static int count(final GlobalScope scope) {
		return scope.getGlobalById(scope.getGlobalIds().get("udg_count")).visit(IntegerJassValueVisitor.getInstance());
	}
}
