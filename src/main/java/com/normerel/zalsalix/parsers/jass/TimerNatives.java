/*
 * Binds the script's timer natives to CTimerJass objects of the simulation. CreateTimer hands the
 * script a timer handle, and TimerStart writes its timeout, repeat flag and handler before
 * starting it. The pause, resume and destroy natives pass the simulation back to the timer. The
 * reading natives work out the remaining, elapsed and timeout times from the timer and give 0 for
 * a null timer. GetExpiredTimer reads the timer from the trigger scope an expiry runs in, so it is
 * filled only inside that scope.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerJass;

/**
 * Registers the JASS natives of the script's timers: a timer runs on the simulation's steps, and
 * on expiry queues its handler function and the triggers registered on it.
 */
final class TimerNatives extends CommonNatives {

	public TimerNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		// The timer handle type is looked up once here and captured by every native below that
		// makes or returns a timer handle.
		final HandleJassType timerType = type("timer");
		// A new timer gets a fresh handle id from the simulation's allocator; it does nothing
		// until TimerStart is called on it.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateTimer",
				(args, globalScope, triggerScope) -> new HandleJassValue(timerType,
						new CTimerJass(this.simulation.getHandleIdAllocator().createHandleId())));
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyTimer",
				(args, globalScope, triggerScope) -> {
					// A null timer makes the call do nothing, as in every native of this file that
					// takes a timer.
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (timer != null) {
						timer.kill(this.simulation);
					}
					return null;
				});
		// TimerStart takes the timer, its timeout, whether it repeats and the handler function,
		// which may be null.
		this.jassProgramVisitor.getJassNativeManager().createNative("TimerStart",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (timer != null) {
						// Timeout, repeat flag and handler are all written before start is called;
						// argument 2 is read directly with the boolean visitor, not through
						// nullable.
						timer.setTimeoutTime(realArg(args, 1));
						timer.setRepeats(args.get(2).visit(BooleanJassValueVisitor.getInstance()));
						timer.setHandlerFunc(nullable(args, 3, CodeJassValueVisitor.getInstance()));
						timer.start(this.simulation);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("PauseTimer",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (timer != null) {
						timer.pause(this.simulation);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ResumeTimer",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (timer != null) {
						timer.resume(this.simulation);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("TimerGetRemaining",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					return RealJassValue.of(timer == null ? 0 : timer.getRemainingTime(this.simulation));
				});
		// The time gone since the timer last started or fired.
		this.jassProgramVisitor.getJassNativeManager().createNative("TimerGetElapsed",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					// Elapsed is timeout minus remaining: a 5.0 timer with 2.0 left gives 3.0. A
					// timer that is neither running nor paused gives 0, and Math.max keeps the
					// result at 0 when remaining exceeds the timeout.
					return RealJassValue.of((timer == null) || (!timer.isRunning() && !timer.isPaused()) ? 0
							: Math.max(0, timer.getTimeoutTime() - timer.getRemainingTime(this.simulation)));
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("TimerGetTimeout",
				(args, globalScope, triggerScope) -> {
					final CTimerJass timer = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					return RealJassValue.of(timer == null ? 0 : timer.getTimeoutTime());
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetExpiredTimer",
				(args, globalScope, triggerScope) -> {
					// The expiring timer is set only in the scope an expiry runs in; elsewhere the
					// script gets the typed null timer handle.
					final CTimer timer = CommonTriggerExecutionScope.of(triggerScope).getExpiringTimer();
					return timer == null ? timerType.getNullValue() : new HandleJassValue(timerType, timer);
				});
	}
}
