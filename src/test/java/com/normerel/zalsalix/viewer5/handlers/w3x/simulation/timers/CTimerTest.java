/*
 * Checks how timers behave inside CSimulation by stepping the game and noting the tick at which
 * each one fires, with steps of 0.05 s, or 20 a second. Recording stands in for a plain timer and
 * notes its firings. Other tests go through simulation helpers that run on timers (timed facing,
 * fly height, area damage) and through the script interpreter, whose timers run handler functions
 * and triggers and wake sleeping threads. Several tests end by checking that getActiveTimers is
 * empty, so timers that finish, are killed or are replaced must all be removed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

public class CTimerTest {
	/**
	 * Each test gets a fresh game whose unit table holds one type, hfoo, with 420 hit points.
	 */
	private final CSimulation game = new CSimulation(units(), new DataTable(null), new DataTable(null),
			new Element("Misc", new DataTable(null)));

	private static DataTable units() {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		units.put("hfoo", footman);
		return units;
	}

	/** Notes the step of each firing; pauses itself after pauseAfter firings when that is set. */
	private static class Recording extends CTimer {
		private final List<Integer> ticks = new ArrayList<>();
		private final boolean exact;
		/**
		 * Defaults to 0; ticks always holds at least one entry when it is compared, so a 0 never
		 * pauses.
		 */
		private int pauseAfter;

		private Recording(final float timeout, final boolean repeats, final boolean exact) {
			this.exact = exact;
			setTimeoutTime(timeout);
			setRepeats(repeats);
		}

		@Override
		public boolean isExactTiming() {
			return this.exact;
		}

		@Override
		public void onFire(final CSimulation simulation) {
			this.ticks.add(simulation.getGameTurnTick());
			if (this.ticks.size() == this.pauseAfter) {
				// Pausing from inside onFire must keep a repeating timer from being scheduled
				// again.
				pause(simulation);
			}
		}
	}

	private void steps(final int count) {
		for (int i = 0; i < count; i++) {
			this.game.update();
		}
	}

	@Test
	public void timersFireOnTheirStepsThroughUpdate() {
		final Recording once = new Recording(1f, false, false);
		final Recording every = new Recording(0.25f, true, false);
		final Recording zero = new Recording(0f, false, false);
		final Recording twice = new Recording(1f, false, false);
		final Recording pausing = new Recording(0.25f, true, false);
		pausing.pauseAfter = 2;
		// Worked: 0.07 s is first reached at step 2 (0.10 s), 0.14 at step 3 (0.15 s), 0.21 at
		// step 5 (0.25 s) and 0.28 at step 6 (0.30 s).
		final Recording exact = new Recording(0.07f, true, true);
		final Recording exactWhole = new Recording(0.15f, false, true);
		for (final CTimer timer : Arrays.asList(once, every, zero, twice, pausing, exact, exactWhole)) {
			// All timers start at tick 0, so a timeout of t seconds is due at tick t × 20.
			timer.start(this.game);
		}
		steps(10);
		// Started again halfway, it fires once, a whole timeout after the second start.
		twice.start(this.game);
		steps(25);
		assertEquals(35, this.game.getGameTurnTick());
		assertEquals(Arrays.asList(20), once.ticks);
		// every (0.25 s, or 5 steps) fires at each multiple of 5, seven times by tick 35; once (1
		// s) fires at 20 only; zero fires at step 1 rather than at once.
		assertEquals(Arrays.asList(5, 10, 15, 20, 25, 30, 35), every.ticks);
		assertEquals(Arrays.asList(1), zero.ticks);
		// twice, started at tick 0 and again at tick 10, fires only at 10 + 20 = 30; the restart
		// drops the firing that was due at 20.
		assertEquals(Arrays.asList(30), twice.ticks);
		assertFalse(once.isRunning());
		// Paused from its own firing, a repeating timer stops and is held.
		assertEquals(Arrays.asList(5, 10), pausing.ticks);
		assertTrue(pausing.isPaused());
		// 0.07 s is no whole number of steps: exact timing fires at the first step at or after
		// 0.07, 0.14, 0.21, 0.28 s, and never early.
		assertEquals(Arrays.asList(2, 3, 5, 6), exact.ticks.subList(0, 4));
		// 0.15f is a little over 3 steps of 0.05f; it counts as the 0.15 s it was written as.
		assertEquals(Arrays.asList(3), exactWhole.ticks);
		exact.kill(this.game);
		every.kill(this.game);
		steps(5);
		assertEquals(7, every.ticks.size());
		// The killed timers fire no more, as every stays at 7 firings, and the one-shot and paused
		// timers no longer count as active either.
		assertTrue(this.game.getActiveTimers().isEmpty());
	}

	@Test
	public void exactExpiryFiresOnTheStepThatReachesIt() {
		final List<Integer> expired = new ArrayList<>();
		final CExactExpiry expiry = new CExactExpiry();
		expiry.start(this.game, 0.12f);
		final CExactExpiry.Action action = simulation -> expired.add(simulation.getGameTurnTick());
		for (int i = 0; i < 5; i++) {
			// The check runs before each update, so it sees ticks 0 to 4, and only the check at
			// tick 3 runs the action.
			expiry.check(this.game, action);
			this.game.update();
		}
		// 0.12f counts as 0.12 s: due within the third step, whose time 0.15 s reaches it.
		assertEquals(Arrays.asList(3), expired);
		assertEquals(0, expiry.getRemaining(this.game), 0);
	}

	@Test
	public void timedTurnGoesTheShortWayStepByStep() {
		final CUnit unit = this.game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 350);
		this.game.setUnitFacingTimed(unit, 50, 1f);
		steps(2);
		// Going from 350 to 50 the short way is +60 over 20 steps, or 3 a step, so the facing is
		// 356 after two steps.
		assertEquals(356, unit.getFacing(), 0.001f);
		// A newer turn replaces it: to 296, 60 degrees back over 4 steps.
		this.game.setUnitFacingTimed(unit, 296, 0.2f);
		steps(4);
		assertEquals(296, unit.getFacing(), 0.001f);
		// A finished turn leaves no entry behind.
		assertNull(this.game.getFacingTurn(unit));
		// 20 degrees in 2 steps: after the first 10, what is left is under 12 and is dropped.
		this.game.setUnitFacingTimed(unit, 316, 0.1f);
		steps(3);
		// Only the first 10 degrees are applied, so the facing ends at 306, not 316.
		assertEquals(306, unit.getFacing(), 0.001f);
		assertTrue(this.game.getActiveTimers().isEmpty());
	}

	@Test
	public void areaDamageLandsWhenItsTimerFires() {
		final CUnit near = this.game.createUnitSimple(War3ID.fromString("hfoo"), 0, 50, 0, 0);
		final CUnit center = this.game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		final CUnit far = this.game.createUnitSimple(War3ID.fromString("hfoo"), 0, 400, 0, 0);
		final CTimerDamagePoint blast = new CTimerDamagePoint(center, 0, 0, 100, 150, false, false, CAttackType.SPELLS,
				CDamageType.FIRE, "WhoKnows");
		blast.setTimeoutTime(0.5f);
		blast.start(this.game);
		steps(9);
		// 0.5 s is 10 steps, so nothing has landed after 9.
		assertEquals(420, near.getLife(), 0);
		steps(1);
		// Every unit in the radius takes it, the source too.
		assertEquals(270, near.getLife(), 0);
		assertEquals(270, center.getLife(), 0);
		// near at 50 and center at 0 both lose 150 and drop to 270, while far at 400 is outside
		// the area.
		assertEquals(420, far.getLife(), 0);
	}

	@Test
	public void flyHeightMovesAtItsRateAndStopsOnTheTarget() {
		final CUnit unit = this.game.createUnitSimple(War3ID.fromString("hfoo"), 0, 0, 0, 0);
		// 200 a second is 10 a step: 10, 20, then the last 5 at once.
		this.game.setUnitFlyHeight(unit, 25, 200);
		steps(2);
		assertEquals(20, unit.getFlyHeight(), 0.001f);
		steps(1);
		assertEquals(25, unit.getFlyHeight(), 0.001f);
		// Reaching the target removes the change.
		assertNull(this.game.getFlyHeightChange(unit));
		// A height set at once ends the change still under way.
		this.game.setUnitFlyHeight(unit, 100, 200);
		steps(1);
		// A rate of 0 sets 50 at once and cancels the climb toward 100 that began a step earlier.
		this.game.setUnitFlyHeight(unit, 50, 0);
		steps(2);
		assertEquals(50, unit.getFlyHeight(), 0.001f);
		// The cancelled change leaves no timer behind.
		assertTrue(this.game.getActiveTimers().isEmpty());
	}

	@Test
	public void scriptTimerRunsItsHandlerAndEventTriggersInTheInterpreter() throws IOException {
		final JassProgram program = new JassProgram();
		final String script = String.join("\n", "globals", "    integer udg_fired = 0", "    integer udg_events = 0",
				"endglobals", "function OnTimer takes nothing returns nothing", "    set udg_fired = udg_fired + 1",
				"endfunction", "function OnEvent takes nothing returns nothing", "    set udg_events = udg_events + 10",
				"endfunction", "");
		JassParseCache.parse("war3map.j", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), program,
				false);
		final GlobalScope scope = program.getGlobalScope();
		this.game.setGlobalScope(scope);
		// A script timer with a freshly allocated handle id; its second argument is null here.
		final CTimerJassStruct timer = new CTimerJassStruct(this.game.getHandleIdAllocator().createHandleId(), null);
		timer.setHandlerFunc(new InstructionCodeJassValue(scope.getUserFunctionInstructionPtr("OnTimer")));
		final Trigger trigger = new Trigger();
		trigger.addAction(new InstructionCodeJassValue(scope.getUserFunctionInstructionPtr("OnEvent")));
		// Each firing runs both the handler function and every trigger added as an event.
		timer.addEvent(trigger);
		timer.setTimeoutTime(0.5f);
		timer.setRepeats(true);
		timer.start(this.game);
		// Repeating at 0.5 s, the timer fires at ticks 10 and 20: none after 9 steps and two after
		// 20, and each firing runs the trigger once, giving 2 × 10 = 20.
		steps(9);
		assertEquals(0, global(scope, "udg_fired"));
		steps(11);
		assertEquals(2, global(scope, "udg_fired"));
		assertEquals(20, global(scope, "udg_events"));
	}

	@Test
	public void waitingScriptThreadWakesOnItsStep() throws IOException {
		final JassProgram program = new JassProgram();
		// As the script's wait native does: the thread sleeps until its timer fires.
		program.getJassNativeManager().createNative("Wait", (arguments, globalScope, triggerScope) -> {
			final JassThread thread = globalScope.getCurrentThread();
			// The thread is marked as sleeping before its timer starts, and firing that timer is
			// what lets it continue; the native returns null because the script's Wait returns
			// nothing.
			thread.setSleeping(true);
			final CTimerSleepAction timer = new CTimerSleepAction(thread);
			timer.setTimeoutTime(arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue());
			timer.start(this.game);
			return null;
		});
		final String script = String.join("\n", "native Wait takes real seconds returns nothing", "globals",
				"    integer udg_stage = 0", "endglobals", "function Waiter takes nothing returns nothing",
				"    set udg_stage = 1", "    call Wait(1.0)", "    set udg_stage = 2", "endfunction", "");
		JassParseCache.parse("war3map.j", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), program,
				false);
		final GlobalScope scope = program.getGlobalScope();
		this.game.setGlobalScope(scope);
		final InstructionCodeJassValue waiter = new InstructionCodeJassValue(
				scope.getUserFunctionInstructionPtr("Waiter"));
		// Runs Waiter up to its Wait call, so stage is 1 and the thread sleeps on a 1 s, or
		// 20-step, timer.
		waiter.call(scope, TriggerExecutionScope.EMPTY);
		steps(20);
		assertEquals(1, global(scope, "udg_stage"));
		steps(1);
		// The thread resumes on the 21st step after the call, one step past the 20 of its wait,
		// and sets stage 2.
		assertEquals(2, global(scope, "udg_stage"));
		// When the script's sleep timers are stopped (its computer player stops), it waits for good.
		waiter.call(scope, TriggerExecutionScope.EMPTY);
		steps(5);
		// Drops the sleep timers tied to this scope, so the thread from the second call is never
		// woken, even though 30 steps exceed its wait.
		this.game.unregisterSleepTimersOf(scope);
		steps(30);
		assertEquals(1, global(scope, "udg_stage"));
	}

	private static int global(final GlobalScope scope, final String name) {
		// Looks up the global's id by name, then reads its value as an integer.
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(IntegerJassValueVisitor.getInstance());
	}
}
