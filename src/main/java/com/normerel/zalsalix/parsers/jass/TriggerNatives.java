/*
 * Fills the script's native table with the trigger natives, in five registration passes that share
 * one JassNativeManager. Natives read their arguments with nullable, and a null handle argument
 * turns a call into a no-op, or gives a null handle, false or 0 as its result. An event
 * registration attaches an event object to its source (a player, unit, timer, region, dialog...)
 * and, through registered, to the trigger, so the trigger can remove it later. Event responses
 * read a CommonTriggerExecutionScope made from the running scope. Condition and Filter expressions
 * are cached per function in the global scope, and BoolExprOperation combines them.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.List;
import java.util.function.Function;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.scope.variableevent.CLimitOp;
import com.normerel.interpreter.ast.scope.variableevent.VariableEvent;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.jass.scope.CDamageEvent;
import com.normerel.zalsalix.parsers.jass.triggers.BoolExprCondition;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.parsers.jass.triggers.TriggerEventHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGlobalEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerAllianceEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerStateEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.AbstractCSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CGameState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerJassBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerNativeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitStateEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;

/**
 * Registers the JASS natives of triggers: making them, their conditions and actions, running
 * them and their waits; the boolean expressions of conditions and filters; the events that they
 * register for (of the game's time, timers, the script's variables, regions, trackables, players,
 * units and widgets, dialogs) and the event responses that read what fired them; and the places
 * of the map that events and enumerations take: locations, rectangles and regions.
 */
final class TriggerNatives extends CommonNatives {

	public TriggerNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		registerTriggers(natives);
		registerConditions(natives);
		registerEvents(natives);
		registerEventResponses(natives);
		registerPlaces(natives);
	}

	private void registerTriggers(final JassNativeManager natives) {
		// The handle types are looked up once per registration pass and captured by the lambdas
		// below.
		final HandleJassType triggerType = type("trigger");
		final HandleJassType actionType = type("triggeraction");
		final HandleJassType conditionType = type("triggercondition");
		natives.createNative("CreateTrigger",
				(args, globalScope, triggerScope) -> new HandleJassValue(triggerType, new Trigger()));
		natives.createNative("DestroyTrigger", onTrigger(Trigger::destroy));
		natives.createNative("ResetTrigger", onTrigger(Trigger::resetCounts));
		natives.createNative("EnableTrigger", onTrigger(trigger -> trigger.setEnabled(true)));
		natives.createNative("DisableTrigger", onTrigger(trigger -> trigger.setEnabled(false)));
		natives.createNative("IsTriggerEnabled", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// A null trigger reads as disabled rather than failing.
			return BooleanJassValue.of((trigger != null) && trigger.isEnabled());
		});
		natives.createNative("TriggerWaitOnSleeps", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (trigger != null) {
				// Only the trigger's flag is set here; a null trigger ignores the call.
				trigger.setWaitOnSleeps(booleanArg(args, 1));
			}
			return null;
		});
		natives.createNative("IsTriggerWaitOnSleeps", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((trigger != null) && trigger.isWaitOnSleeps());
		});
		natives.createNative("GetTriggerEvalCount", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Both counters read 0 for a null trigger; ResetTrigger clears them through
			// resetCounts.
			return IntegerJassValue.of(trigger == null ? 0 : trigger.getEvalCount());
		});
		natives.createNative("GetTriggerExecCount", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return IntegerJassValue.of(trigger == null ? 0 : trigger.getExecCount());
		});
		// Outside any trigger run the scope is null, and handle turns the missing trigger into the
		// null trigger handle.
		natives.createNative("GetTriggeringTrigger", (args, globalScope, triggerScope) -> handle(triggerType,
				triggerScope == null ? null : triggerScope.getTriggeringTrigger()));
		// The action's handle holds its place among the trigger's actions, as a condition's does.
		natives.createNative("TriggerAddAction", (args, globalScope, triggerScope) -> {
			// A null trigger or a null code argument gives the null triggeraction handle and adds
			// nothing.
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CodeJassValue action = nullable(args, 1, CodeJassValueVisitor.getInstance());
			return (trigger == null) || (action == null) ? actionType.getNullValue()
					: new HandleJassValue(actionType, trigger.addAction(action));
		});
		natives.createNative("TriggerRemoveAction", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The handle's object is read back as the Integer that addAction returned, so only
			// handles made by TriggerAddAction fit here.
			final Integer action = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger != null) && (action != null)) {
				trigger.removeAction(action);
			}
			return null;
		});
		// Clearing drops the actions only; conditions are cleared separately by
		// TriggerClearConditions.
		natives.createNative("TriggerClearActions", onTrigger(Trigger::clearActions));
		natives.createNative("TriggerAddCondition", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Any boolexpr, conditionfunc or filterfunc handle works here, since the objects
			// behind all three are TriggerBooleanExpression.
			final TriggerBooleanExpression condition = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (condition == null) ? conditionType.getNullValue()
					: new HandleJassValue(conditionType, trigger.addCondition(condition));
		});
		natives.createNative("TriggerRemoveCondition", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// As with actions, the condition handle's object is the Integer that addCondition
			// returned.
			final Integer condition = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger != null) && (condition != null)) {
				trigger.removeCondition(condition);
			}
			return null;
		});
		natives.createNative("TriggerClearConditions", onTrigger(Trigger::clearConditions));
		// The conditions are judged with the event of the running trigger.
		natives.createNative("TriggerEvaluate", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// A null trigger evaluates to false. Otherwise evaluate gets a new
			// CommonTriggerExecutionScope for this trigger, built over the caller's scope.
			return BooleanJassValue.of((trigger != null)
					&& trigger.evaluate(globalScope, new CommonTriggerExecutionScope(trigger, triggerScope)));
		});
		// The actions run now, with the event of the running trigger; after a wait they go on with
		// the other threads.
		final com.normerel.interpreter.ast.function.JassFunction execute = (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (trigger != null) {
				trigger.execute(globalScope, new CommonTriggerExecutionScope(trigger, triggerScope));
			}
			return null;
		};
		natives.createNative("TriggerExecute", execute);
		natives.createNative("TriggerExecuteWait", execute);
		// A function of the script by its name runs now, on a thread of its own.
		natives.createNative("ExecuteFunc", (args, globalScope, triggerScope) -> {
			final String name = stringArg(args, 0);
			// An unknown name finds no instruction pointer and the call does nothing; a null name
			// is treated the same way.
			final Integer function = name == null ? null : globalScope.getUserFunctionInstructionPtr(name);
			if (function != null) {
				// The thread runs to its end before ExecuteFunc returns, and it is created with
				// the caller's trigger scope, so event responses read the same event inside it.
				globalScope.runThreadUntilCompletion(globalScope.createThread(function, triggerScope));
			}
			return null;
		});
		natives.createNative("TriggerSleepAction", (args, globalScope, triggerScope) -> {
			// The wait goes through scriptWait with the simulation and the global scope, the same
			// path TriggerWaitForSound uses.
			scriptWait(this.simulation, globalScope, realArg(args, 0));
			return null;
		});
		// Waits until the sound has this much left to play; a sound that does not play waits none.
		natives.createNative("TriggerWaitForSound", (args, globalScope, triggerScope) -> {
			final AbstractCSound sound = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Example: a sound with 3.0 left to play and an argument of 1.0 gives a wait of 2.0;
			// an argument of 3.0 or more gives none, and a null sound gives 0.
			final float wait = sound == null ? 0
					: sound.getRemainingTime(this.simulation.getGameTurnTick()) - realArg(args, 1);
			if (wait > 0) {
				// Only a positive wait is passed on, so a negative result never reaches
				// scriptWait.
				scriptWait(this.simulation, globalScope, wait);
			}
			return null;
		});
	}

	private void registerConditions(final JassNativeManager natives) {
		// The three types differ only in the handle type wrapped around the expression.
		final HandleJassType conditionFuncType = type("conditionfunc");
		final HandleJassType filterFuncType = type("filterfunc");
		final HandleJassType boolexprType = type("boolexpr");
		// The expression of one function is the same each time it is asked for.
		natives.createNative("Condition",
				(args, globalScope, triggerScope) -> handle(conditionFuncType, functionExpression(args, globalScope)));
		natives.createNative("Filter",
				(args, globalScope, triggerScope) -> handle(filterFuncType, functionExpression(args, globalScope)));
		natives.createNative("And", (args, globalScope, triggerScope) -> handle(boolexprType,
				new BoolExprOperation(BoolExprOperation.AND, expression(args, 0), expression(args, 1))));
		natives.createNative("Or", (args, globalScope, triggerScope) -> handle(boolexprType,
				new BoolExprOperation(BoolExprOperation.OR, expression(args, 0), expression(args, 1))));
		natives.createNative("Not", (args, globalScope, triggerScope) -> handle(boolexprType,
				new BoolExprOperation(BoolExprOperation.NOT, expression(args, 0), null)));
		// An expression lives while something holds it; there is nothing else to destroy.
		for (final String destroy : new String[] { "DestroyCondition", "DestroyFilter", "DestroyBoolExpr" }) {
			natives.createNative(destroy, (args, globalScope, triggerScope) -> null);
		}
	}

	private static TriggerBooleanExpression expression(final List<JassValue> args, final int n) {
		// Any boolean expression handle works as either side; a null handle gives null.
		return nullable(args, n, ObjectJassValueVisitor.getInstance());
	}

	private static TriggerBooleanExpression functionExpression(final List<JassValue> args,
			final GlobalScope globalScope) {
		final CodeJassValue function = nullable(args, 0, CodeJassValueVisitor.getInstance());
		// A null code argument or a null function value gives no expression, which handle then
		// turns into the null handle.
		if ((function == null) || function.isNull()) {
			return null;
		}
		// The function's key looks up an earlier expression. The first call for a function makes a
		// BoolExprCondition and stores it, so two Condition calls on one function give the same
		// object.
		TriggerBooleanExpression expression = globalScope.getFunctionBoolExpr(function.getBoolExprKey());
		if (expression == null) {
			expression = new BoolExprCondition(globalScope, function);
			globalScope.putFunctionBoolExpr(function.getBoolExprKey(), expression);
		}
		return expression;
	}

	private void registerEvents(final JassNativeManager natives) {
		// Every registration native below returns the null event handle when an argument it needs
		// is null, and registers nothing.
		final HandleJassType eventType = type("event");
		// The trigger runs when the script's variable comes to meet the limit.
		natives.createNative("TriggerRegisterVariableEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final String name = stringArg(args, 1);
			final CLimitOp limitOp = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (name == null) || (limitOp == null)) {
				return eventType.getNullValue();
			}
			// The global scope keeps the event by variable name, with the limit operator and the
			// limit value from argument 3.
			globalScope.registerScriptVariableEvent(name, new VariableEvent(trigger, limitOp, realArg(args, 3)));
			// The trigger's record of this event is a RemovableTriggerEvent.DoNothing, not the
			// VariableEvent kept by the global scope.
			return registered(eventType, new RemovableTriggerEvent.DoNothing(trigger));
		});
		// The trigger runs after the game's time, once or each time it passes again.
		natives.createNative("TriggerRegisterTimerEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Without a trigger, no timer is made or started.
			if (trigger == null) {
				return eventType.getNullValue();
			}
			// A CTimerNativeEvent is made for each registration and started at once, so its first
			// countdown begins when the native runs.
			final CTimerNativeEvent timer = new CTimerNativeEvent(globalScope, trigger);
			timer.setTimeoutTime(realArg(args, 1));
			timer.setRepeats(booleanArg(args, 2));
			timer.start(this.simulation);
			// Removing this event kills that timer through TimerEventRegistration.
			return registered(eventType, new TimerEventRegistration(this.simulation, timer));
		});
		natives.createNative("TriggerRegisterTimerExpireEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CTimerJassBase timer = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (timer == null)) {
				return eventType.getNullValue();
			}
			// The trigger joins the timer's events, which the timer's expiry queues;
			// TimerExpireRegistration takes it off again.
			timer.addEvent(trigger);
			return registered(eventType, new TimerExpireRegistration(trigger, timer));
		});
		// Of the game's states, the time of day is the one that moves by itself.
		natives.createNative("TriggerRegisterGameStateEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CGameState state = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			final CLimitOp limitOp = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			// A game state other than TIME_OF_DAY gives the null event handle.
			if ((trigger == null) || (state != CGameState.TIME_OF_DAY) || (limitOp == null)) {
				return eventType.getNullValue();
			}
			// The simulation registers the time-of-day event and returns the removable that
			// registered then attaches to the trigger.
			return registered(eventType, this.simulation.addTimeOfDayEvent(globalScope,
					new VariableEvent(trigger, limitOp, realArg(args, 3))));
		});
		natives.createNative("TriggerRegisterGameEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final JassGameEventsWar3 event = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (event == null)) {
				return eventType.getNullValue();
			}
			final GameEventRegistration registration = new GameEventRegistration(this.simulation, globalScope,
					trigger, event);
			// The registration is both a game event of the simulation and a removable of the
			// trigger; its remove takes it out of the simulation.
			this.simulation.addGameEvent(registration);
			return registered(eventType, registration);
		});
		natives.createNative("TriggerRegisterEnterRegion", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CRegion region = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (region == null) ? eventType.getNullValue()
					: registered(eventType, region.addUnitEnterRegionEvent(globalScope, trigger, expression(args, 2)));
		});
		natives.createNative("TriggerRegisterLeaveRegion", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CRegion region = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (region == null) ? eventType.getNullValue()
					: registered(eventType, region.addUnitLeaveRegionEvent(globalScope, trigger, expression(args, 2)));
		});
		natives.createNative("TriggerRegisterTrackableHitEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CTrackable trackable = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// The trackable makes and keeps the hit or track event, and the removable it returns
			// goes to the trigger.
			return (trigger == null) || (trackable == null) ? eventType.getNullValue()
					: registered(eventType, trackable.addHitEvent(trigger));
		});
		natives.createNative("TriggerRegisterTrackableTrackEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CTrackable trackable = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (trackable == null) ? eventType.getNullValue()
					: registered(eventType, trackable.addTrackEvent(trigger));
		});
		// A player's events, and those of its units, with a filter of the units or none.
		natives.createNative("TriggerRegisterPlayerEvent", (args, globalScope, triggerScope) -> playerEvent(eventType,
				args, globalScope, null));
		// The filter here is argument 3; TriggerRegisterPlayerEvent passes none.
		natives.createNative("TriggerRegisterPlayerUnitEvent", (args, globalScope, triggerScope) -> playerEvent(
				eventType, args, globalScope, expression(args, 3)));
		natives.createNative("TriggerRegisterPlayerAllianceChange", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			final CAllianceType alliance = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (player == null) || (alliance == null)) {
				return eventType.getNullValue();
			}
			// The alliance event goes on the player's events and then on the trigger, as every
			// player event does.
			final CPlayerEvent event = new CPlayerAllianceEvent(globalScope, player, trigger, alliance);
			player.addEvent(event);
			return registered(eventType, event);
		});
		natives.createNative("TriggerRegisterPlayerStateEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			final CPlayerState state = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			final CLimitOp limitOp = nullable(args, 3, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (player == null) || (state == null) || (limitOp == null)) {
				return eventType.getNullValue();
			}
			// The state event keeps its state, its limit operator and the limit from argument 4,
			// so the player can compare against them.
			final CPlayerEvent event = new CPlayerStateEvent(globalScope, player, trigger, state, limitOp,
					realArg(args, 4));
			player.addEvent(event);
			return registered(eventType, event);
		});
		// A unit's own events, with a filter of it or none.
		natives.createNative("TriggerRegisterUnitEvent", (args, globalScope, triggerScope) -> unitEvent(eventType,
				args, globalScope, null));
		// Argument 3 is the filter here; TriggerRegisterUnitEvent passes null.
		natives.createNative("TriggerRegisterFilterUnitEvent", (args, globalScope, triggerScope) -> unitEvent(
				eventType, args, globalScope, expression(args, 3)));
		natives.createNative("TriggerRegisterUnitStateEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			final CUnitState state = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			final CLimitOp limitOp = nullable(args, 3, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (unit == null) || (state == null) || (limitOp == null)) {
				return eventType.getNullValue();
			}
			// The unit state event keeps its state, operator and the limit from argument 4, and
			// the unit stores it among its widget events.
			final CWidgetEvent event = new CUnitStateEvent(globalScope, unit, trigger, state, limitOp,
					realArg(args, 4));
			unit.addEvent(event);
			return registered(eventType, event);
		});
		// The trigger runs when the widget dies, in the widget's event scope.
		natives.createNative("TriggerRegisterDeathEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CWidget widget = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (widget == null)) {
				return eventType.getNullValue();
			}
			// Death is registered as a widget event of EVENT_WIDGET_DEATH with no filter, so any
			// widget can take it, not only a unit.
			final CWidgetEvent event = new CWidgetEvent(globalScope, widget, trigger,
					JassGameEventsWar3.EVENT_WIDGET_DEATH, null);
			widget.addEvent(event);
			return registered(eventType, event);
		});
		// The trigger runs when a button of the dialog, or the button, is clicked.
		natives.createNative("TriggerRegisterDialogEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CScriptDialog dialog = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (dialog == null) ? eventType.getNullValue()
					: registered(eventType, dialog.addEvent(trigger));
		});
		natives.createNative("TriggerRegisterDialogButtonEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CScriptDialogButton button = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (button == null) ? eventType.getNullValue()
					: registered(eventType, button.addEvent(trigger));
		});
	}

	/** The event's handle; the trigger takes the event off again when it is destroyed. */
	private HandleJassValue registered(final HandleJassType eventType, final RemovableTriggerEvent event) {
		// The event is added to the trigger before its handle is made, so the trigger already
		// holds the event the script gets.
		event.getTrigger().addEvent(event);
		return newEvent(eventType, event);
	}

	private JassValue playerEvent(final HandleJassType eventType, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerBooleanExpression filter) {
		final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		final JassGameEventsWar3 event = nullable(args, 2, ObjectJassValueVisitor.getInstance());
		if ((trigger == null) || (player == null) || (event == null)) {
			return eventType.getNullValue();
		}
		// The event is built from the player, trigger, event kind and filter, then added to the
		// player before it goes to the trigger.
		final CPlayerEvent playerEvent = new CPlayerEvent(globalScope, player, trigger, event, filter);
		player.addEvent(playerEvent);
		return registered(eventType, playerEvent);
	}

	private JassValue unitEvent(final HandleJassType eventType, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerBooleanExpression filter) {
		final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		final JassGameEventsWar3 event = nullable(args, 2, ObjectJassValueVisitor.getInstance());
		if ((trigger == null) || (unit == null) || (event == null)) {
			return eventType.getNullValue();
		}
		// The unit's event is a CWidgetEvent of the given kind and filter, stored on the unit.
		final CWidgetEvent unitEvent = new CWidgetEvent(globalScope, unit, trigger, event, filter);
		unit.addEvent(unitEvent);
		return registered(eventType, unitEvent);
	}

	private void registerEventResponses(final JassNativeManager natives) {
		// Each response reads the running scope through CommonTriggerExecutionScope.of and wraps
		// what it finds in the matching handle type.
		final HandleJassType unitType = type("unit");
		final HandleJassType playerType = type("player");
		final HandleJassType widgetType = type("widget");
		final HandleJassType destructableType = type("destructable");
		final HandleJassType itemType = type("item");
		// The unit that the event happened to, under each of the names the event's kind gives it.
		for (final String name : new String[] { "GetTriggerUnit", "GetEnteringUnit", "GetLeavingUnit",
				"GetDyingUnit", "GetDecayingUnit", "GetLevelingUnit", "GetLearningUnit", "GetRevivableUnit",
				"GetDetectedUnit", "GetConstructingStructure", "GetCancelledStructure", "GetConstructedStructure",
				"GetResearchingUnit", "GetChangingUnit", "GetManipulatingUnit", "GetOrderedUnit", "GetSpellAbilityUnit",
				"GetLoadedUnit" }) {
			// All these names read the same triggering unit, so which of them a script calls does
			// not change the result.
			response(natives, name, unitType, CommonTriggerExecutionScope::getTriggeringUnit);
		}
		response(natives, "GetKillingUnit", unitType, CommonTriggerExecutionScope::getKillingUnit);
		response(natives, "GetAttacker", unitType, CommonTriggerExecutionScope::getAttacker);
		response(natives, "GetRescuer", unitType, CommonTriggerExecutionScope::getRescuer);
		response(natives, "GetTrainedUnit", unitType, CommonTriggerExecutionScope::getTrainedUnit);
		response(natives, "GetSellingUnit", unitType, CommonTriggerExecutionScope::getSellingUnit);
		response(natives, "GetSoldUnit", unitType, CommonTriggerExecutionScope::getSoldUnit);
		response(natives, "GetBuyingUnit", unitType, CommonTriggerExecutionScope::getBuyingUnit);
		response(natives, "GetFilterUnit", unitType, CommonTriggerExecutionScope::getFilterUnit);
		response(natives, "GetEnumUnit", unitType, CommonTriggerExecutionScope::getEnumUnit);
		// GetSoldItem reads the scope's manipulated item, the same value GetManipulatedItem
		// returns.
		response(natives, "GetSoldItem", itemType, CommonTriggerExecutionScope::getManipulatedItem);
		response(natives, "GetManipulatedItem", itemType, CommonTriggerExecutionScope::getManipulatedItem);
		response(natives, "GetFilterItem", itemType, CommonTriggerExecutionScope::getFilterItem);
		response(natives, "GetEnumItem", itemType, CommonTriggerExecutionScope::getEnumItem);
		response(natives, "GetFilterDestructable", destructableType,
				CommonTriggerExecutionScope::getFilterDestructable);
		response(natives, "GetEnumDestructable", destructableType, CommonTriggerExecutionScope::getEnumDestructable);
		response(natives, "GetTriggerDestructable", destructableType,
				scope -> scope.getTriggeringWidget() instanceof CDestructable ? scope.getTriggeringWidget() : null);
		response(natives, "GetTriggerWidget", widgetType, scope -> scope.getTriggeringWidget() != null
				? scope.getTriggeringWidget() : scope.getTriggeringUnit());
		// The player that the event names, else the owner of its unit.
		response(natives, "GetTriggerPlayer", playerType, scope -> {
			final CUnit unit = scope.getTriggeringUnit();
			// The owner is looked up by the unit's player index; with neither a player nor a unit,
			// the null handle comes back.
			return scope.getTriggeringPlayer() != null ? scope.getTriggeringPlayer()
					: unit == null ? null : this.simulation.getPlayer(unit.getPlayerIndex());
		});
		response(natives, "GetChangingUnitPrevOwner", playerType, CommonTriggerExecutionScope::getChangingUnitPrevOwner);
		response(natives, "GetTriggeringRegion", type("region"), CommonTriggerExecutionScope::getTriggeringRegion);
		response(natives, "GetTriggeringTrackable", type("trackable"),
				CommonTriggerExecutionScope::getTriggeringTrackable);
		response(natives, "GetTriggerEventId", type("eventid"), CommonTriggerExecutionScope::getTriggerEventId);
		response(natives, "GetEventGameState", type("gamestate"),
				scope -> scope.getEventState() instanceof CGameState ? scope.getEventState() : null);
		response(natives, "GetEventPlayerState", type("playerstate"),
				scope -> scope.getEventState() instanceof CPlayerState ? scope.getEventState() : null);
		response(natives, "GetEventUnitState", type("unitstate"),
				scope -> scope.getEventState() instanceof CUnitState ? scope.getEventState() : null);
		response(natives, "GetEventDamageSource", unitType,
				scope -> scope.getDamageEvent() == null ? null : scope.getDamageEvent().getSource());
		natives.createNative("GetEventDamage", (args, globalScope, triggerScope) -> {
			final CDamageEvent damage = CommonTriggerExecutionScope.of(triggerScope).getDamageEvent();
			// No damage event gives 0.0.
			return RealJassValue.of(damage == null ? 0 : damage.getDamage());
		});
		natives.createNative("GetTrainedUnitType", (args, globalScope, triggerScope) -> IntegerJassValue.of(
				rawcode(CommonTriggerExecutionScope.of(triggerScope).getTrainedUnitType())));
		natives.createNative("GetResearched", (args, globalScope, triggerScope) -> IntegerJassValue
				.of(rawcode(CommonTriggerExecutionScope.of(triggerScope).getResearched())));
		// An order's id and what it aims at: a point, or a widget.
		natives.createNative("GetIssuedOrderId", (args, globalScope, triggerScope) -> IntegerJassValue
				.of(CommonTriggerExecutionScope.of(triggerScope).getIssuedOrderId()));
		natives.createNative("GetOrderPointX", (args, globalScope, triggerScope) -> {
			final LocationJass point = orderPoint(triggerScope);
			// A widget target gives no point, so the point reads 0 for orders aimed at units,
			// items or destructables.
			return RealJassValue.of(point == null ? 0 : point.getX());
		});
		natives.createNative("GetOrderPointY", (args, globalScope, triggerScope) -> {
			final LocationJass point = orderPoint(triggerScope);
			return RealJassValue.of(point == null ? 0 : point.getY());
		});
		final HandleJassType locationType = type("location");
		natives.createNative("GetOrderPointLoc",
				(args, globalScope, triggerScope) -> handle(locationType, orderPoint(triggerScope)));
		// The target comes back only when it is of the class asked for; GetOrderTarget accepts any
		// widget.
		response(natives, "GetOrderTarget", widgetType, scope -> orderTarget(scope, CWidget.class));
		response(natives, "GetOrderTargetUnit", unitType, scope -> orderTarget(scope, CUnit.class));
		response(natives, "GetOrderTargetItem", itemType, scope -> orderTarget(scope, CItem.class));
		response(natives, "GetOrderTargetDestructable", destructableType,
				scope -> orderTarget(scope, CDestructable.class));
		// A spell's ability and what it is cast at: a widget, or a point (a widget's own for one).
		natives.createNative("GetSpellAbilityId", (args, globalScope, triggerScope) -> {
			final CAbility ability = CommonTriggerExecutionScope.of(triggerScope).getSpellAbility();
			// The id is the integer value of the ability's alias, and 0 when there is no spell
			// ability.
			return IntegerJassValue.of(ability == null ? 0 : ability.getAlias().getValue());
		});
		// GetSpellAbility hands out the ability object itself, whereas GetSpellAbilityId gives
		// only its id.
		response(natives, "GetSpellAbility", type("ability"), CommonTriggerExecutionScope::getSpellAbility);
		// Unit, item and destructable targets are told apart by class, as with orders.
		response(natives, "GetSpellTargetUnit", unitType, scope -> spellTarget(scope, CUnit.class));
		response(natives, "GetSpellTargetItem", itemType, scope -> spellTarget(scope, CItem.class));
		response(natives, "GetSpellTargetDestructable", destructableType,
				scope -> spellTarget(scope, CDestructable.class));
		natives.createNative("GetSpellTargetX", (args, globalScope, triggerScope) -> {
			final AbilityTarget target = CommonTriggerExecutionScope.of(triggerScope).getSpellTarget();
			// X and Y come from the target itself, whether it is a point or a widget; no target
			// gives 0.
			return RealJassValue.of(target == null ? 0 : target.getX());
		});
		natives.createNative("GetSpellTargetY", (args, globalScope, triggerScope) -> {
			final AbilityTarget target = CommonTriggerExecutionScope.of(triggerScope).getSpellTarget();
			return RealJassValue.of(target == null ? 0 : target.getY());
		});
		natives.createNative("GetSpellTargetLoc", (args, globalScope, triggerScope) -> {
			final AbilityTarget target = CommonTriggerExecutionScope.of(triggerScope).getSpellTarget();
			// Like GetOrderPointLoc, this makes a new location with a fresh handle id on every
			// call.
			return handle(locationType, target == null ? null
					: new LocationJass(target.getX(), target.getY(),
							this.simulation.getHandleIdAllocator().createHandleId()));
		});
		natives.createNative("GetLearnedSkill", (args, globalScope, triggerScope) -> IntegerJassValue
				.of(rawcode(CommonTriggerExecutionScope.of(triggerScope).getLearnedSkill())));
		natives.createNative("GetLearnedSkillLevel", (args, globalScope, triggerScope) -> IntegerJassValue
				.of(CommonTriggerExecutionScope.of(triggerScope).getLearnedSkillLevel()));
		response(natives, "GetTransportUnit", unitType, CommonTriggerExecutionScope::getTransportUnit);
		// The transport unit and the detecting player are read straight from the scope, giving the
		// null handle when unset.
		response(natives, "GetEventDetectingPlayer", playerType, CommonTriggerExecutionScope::getDetectingPlayer);
	}

	/** An event response that gives a handle of the scope (the null handle where it has none). */
	private static void response(final JassNativeManager natives, final String name, final HandleJassType type,
			final Function<CommonTriggerExecutionScope, Object> read) {
		natives.createNative(name,
				(args, globalScope, triggerScope) -> handle(type, read.apply(CommonTriggerExecutionScope.of(triggerScope))));
	}

	private static int rawcode(final com.normerel.zalsalix.util.War3ID id) {
		// A null id reads as 0.
		return id == null ? 0 : id.getValue();
	}

	/** The point that the order of the scope aims at, as a new location; null for another order. */
	private LocationJass orderPoint(final TriggerExecutionScope triggerScope) {
		final AbilityTarget target = CommonTriggerExecutionScope.of(triggerScope).getOrderTarget();
		// A widget target is left to GetOrderTarget and its kin, so only point targets come back
		// here.
		return (target == null) || (target instanceof CWidget) ? null
				: new LocationJass(target.getX(), target.getY(), this.simulation.getHandleIdAllocator().createHandleId());
	}

	private static Object orderTarget(final CommonTriggerExecutionScope scope, final Class<?> kind) {
		// isInstance is false for a null target, so no target and a target of the wrong kind both
		// give null.
		return kind.isInstance(scope.getOrderTarget()) ? scope.getOrderTarget() : null;
	}

	private static Object spellTarget(final CommonTriggerExecutionScope scope, final Class<?> kind) {
		return kind.isInstance(scope.getSpellTarget()) ? scope.getSpellTarget() : null;
	}

	private void registerPlaces(final JassNativeManager natives) {
		final HandleJassType locationType = type("location");
		final HandleJassType rectType = type("rect");
		final HandleJassType regionType = type("region");
		// A location is a new LocationJass with its own handle id from the simulation.
		natives.createNative("Location", (args, globalScope, triggerScope) -> new HandleJassValue(locationType,
				new LocationJass(realArg(args, 0), realArg(args, 1), this.simulation.getHandleIdAllocator()
						.createHandleId())));
		natives.createNative("MoveLocation", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (location != null) {
				// The location is moved in place, so every handle that holds it sees the new
				// point.
				location.set(realArg(args, 1), realArg(args, 2));
			}
			return null;
		});
		natives.createNative("GetLocationX", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(location == null ? 0 : location.getX());
		});
		natives.createNative("GetLocationY", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(location == null ? 0 : location.getY());
		});
		// The height of the ground there.
		natives.createNative("GetLocationZ", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// For a null location, or when the simulation has no terrain data, the height is 0.
			return RealJassValue.of((location == null) || (this.simulation.getTerrainData() == null) ? 0
					: this.simulation.getTerrainData().getGroundZ(location.getX(), location.getY()));
		});
		natives.createNative("Rect", (args, globalScope, triggerScope) -> new HandleJassValue(rectType,
				rectangle(new Rectangle(), realArg(args, 0), realArg(args, 1), realArg(args, 2), realArg(args, 3))));
		natives.createNative("RectFromLoc", (args, globalScope, triggerScope) -> {
			final LocationJass min = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final LocationJass max = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// A null corner gives the null rect handle.
			return (min == null) || (max == null) ? rectType.getNullValue()
					: new HandleJassValue(rectType,
							rectangle(new Rectangle(), min.getX(), min.getY(), max.getX(), max.getY()));
		});
		natives.createNative("SetRect", (args, globalScope, triggerScope) -> {
			final Rectangle rect = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (rect != null) {
				// SetRect changes the rectangle in place, so every handle that holds it sees the
				// new corners.
				rectangle(rect, realArg(args, 1), realArg(args, 2), realArg(args, 3), realArg(args, 4));
			}
			return null;
		});
		natives.createNative("SetRectFromLoc", (args, globalScope, triggerScope) -> {
			final Rectangle rect = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final LocationJass min = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			final LocationJass max = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			if ((rect != null) && (min != null) && (max != null)) {
				rectangle(rect, min.getX(), min.getY(), max.getX(), max.getY());
			}
			return null;
		});
		// The rectangle keeps its size, centred on the point.
		natives.createNative("MoveRectTo", (args, globalScope, triggerScope) -> {
			final Rectangle rect = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (rect != null) {
				rect.setCenter(realArg(args, 1), realArg(args, 2));
			}
			return null;
		});
		natives.createNative("MoveRectToLoc", (args, globalScope, triggerScope) -> {
			final Rectangle rect = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((rect != null) && (location != null)) {
				rect.setCenter(location.getX(), location.getY());
			}
			return null;
		});
		// Example: a rect from (-100, -50) to (300, 150) has x -100 and width 400, so its centre X
		// is -100 + 200 = 100.
		rectReal(natives, "GetRectCenterX", rect -> rect.x + (rect.width / 2));
		rectReal(natives, "GetRectCenterY", rect -> rect.y + (rect.height / 2));
		rectReal(natives, "GetRectMinX", rect -> rect.x);
		rectReal(natives, "GetRectMinY", rect -> rect.y);
		rectReal(natives, "GetRectMaxX", rect -> rect.x + rect.width);
		rectReal(natives, "GetRectMaxY", rect -> rect.y + rect.height);
		// The whole map, its unplayable edges too.
		natives.createNative("GetWorldBounds", (args, globalScope, triggerScope) -> {
			final PathingGrid grid = this.simulation.getPathingGrid();
			// The corners run from corner 0 to the grid's width and height, so the rectangle spans
			// the whole pathing grid.
			final float minX = grid.getWorldXFromCorner(0);
			final float minY = grid.getWorldYFromCorner(0);
			return new HandleJassValue(rectType, rectangle(new Rectangle(), minX, minY,
					grid.getWorldXFromCorner(grid.getWidth()), grid.getWorldYFromCorner(grid.getHeight())));
		});
		// Locations and rectangles live while something holds them; there is nothing else to remove.
		natives.createNative("RemoveLocation", (args, globalScope, triggerScope) -> null);
		natives.createNative("RemoveRect", (args, globalScope, triggerScope) -> null);
		natives.createNative("CreateRegion",
				(args, globalScope, triggerScope) -> new HandleJassValue(regionType, new CRegion()));
		natives.createNative("RemoveRegion", (args, globalScope, triggerScope) -> {
			final CRegion region = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (region != null) {
				// Removal goes through the simulation's region manager.
				this.simulation.getRegionManager().removeRegion(region);
			}
			return null;
		});
		natives.createNative("RegionAddRect", (args, globalScope, triggerScope) -> {
			final CRegion region = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final Rectangle rect = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((region != null) && (rect != null)) {
				// The region manager is passed along, so the rectangle is added through it.
				region.addRect(rect, this.simulation.getRegionManager());
			}
			return null;
		});
		natives.createNative("RegionClearRect", (args, globalScope, triggerScope) -> {
			final CRegion region = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final Rectangle rect = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((region != null) && (rect != null)) {
				// Clearing is done by the region manager, not by the region.
				this.simulation.getRegionManager().removeRectangle(region, rect);
			}
			return null;
		});
		// A cell is the rectangle of no size at the point.
		natives.createNative("RegionAddCell", (args, globalScope, triggerScope) -> regionCell(args, realArg(args, 1),
				realArg(args, 2), true));
		// Adding and clearing share regionCell and are told apart by its last flag.
		natives.createNative("RegionClearCell", (args, globalScope, triggerScope) -> regionCell(args,
				realArg(args, 1), realArg(args, 2), false));
		natives.createNative("RegionAddCellAtLoc", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// A null location makes the call do nothing.
			return location == null ? null : regionCell(args, location.getX(), location.getY(), true);
		});
		natives.createNative("RegionClearCellAtLoc", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return location == null ? null : regionCell(args, location.getX(), location.getY(), false);
		});
		natives.createNative("IsUnitInRegion", (args, globalScope, triggerScope) -> {
			final CRegion region = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// A null unit is never in a region; otherwise the unit's own X and Y are checked.
			return BooleanJassValue.of((unit != null) && inRegion(region, unit.getX(), unit.getY()));
		});
		// A null region gives false through inRegion.
		natives.createNative("IsPointInRegion", (args, globalScope, triggerScope) -> BooleanJassValue
				.of(inRegion(nullable(args, 0, ObjectJassValueVisitor.getInstance()), realArg(args, 1), realArg(args, 2))));
		natives.createNative("IsLocationInRegion", (args, globalScope, triggerScope) -> {
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((location != null) && inRegion(
					nullable(args, 0, ObjectJassValueVisitor.getInstance()), location.getX(), location.getY()));
		});
	}

	/** Sets the rectangle to the corners given. */
	private static Rectangle rectangle(final Rectangle rect, final float minX, final float minY, final float maxX,
			final float maxY) {
		// Width and height are the differences of the corners: corners (-100, -50) and (300, 150)
		// give a width of 400 and a height of 200.
		return rect.set(minX, minY, maxX - minX, maxY - minY);
	}

	private static void rectReal(final JassNativeManager natives, final String name,
			final Function<Rectangle, Float> read) {
		natives.createNative(name, (args, globalScope, triggerScope) -> {
			final Rectangle rect = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// A null rect reads 0 for every one of these values.
			return RealJassValue.of(rect == null ? 0 : read.apply(rect));
		});
	}

	private JassValue regionCell(final List<JassValue> args, final float x, final float y, final boolean add) {
		final CRegion region = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (region != null) {
			if (add) {
				// The cell is a zero-size Rectangle at the point, handled like any other
				// rectangle.
				region.addRect(new Rectangle(x, y, 0, 0), this.simulation.getRegionManager());
			}
			else {
				this.simulation.getRegionManager().removeRectangle(region, new Rectangle(x, y, 0, 0));
			}
		}
		return null;
	}

	private boolean inRegion(final CRegion region, final float x, final float y) {
		// A one-element array is used because the lambda can only capture effectively final
		// locals; for a null region the result stays false.
		final boolean[] found = { false };
		if (region != null) {
			this.simulation.getRegionManager().checkRegionsAt(x, y, each -> found[0] = each == region);
		}
		return found[0];
	}

	/** A native of a trigger that returns nothing; a null trigger does nothing. */
	private static com.normerel.interpreter.ast.function.JassFunction onTrigger(
			final java.util.function.Consumer<Trigger> action) {
		return (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (trigger != null) {
				action.accept(trigger);
			}
			return null;
		};
	}

	private static HandleJassValue handle(final HandleJassType type, final Object object) {
		// Scripts always get a typed handle, because a Java null becomes the null value of the
		// given type.
		return object == null ? type.getNullValue() : new HandleJassValue(type, object);
	}

	/** A condition or filter of others: both, either, or not the one. */
	static final class BoolExprOperation implements TriggerBooleanExpression {
		/**
		 * These codes choose the operation; any code other than AND or OR falls to the negation
		 * branch.
		 */
		static final int AND = 0;
		static final int OR = 1;
		static final int NOT = 2;
		private final int operation;
		private final TriggerBooleanExpression left;
		private final TriggerBooleanExpression right;

		BoolExprOperation(final int operation, final TriggerBooleanExpression left,
				final TriggerBooleanExpression right) {
			this.operation = operation;
			this.left = left;
			this.right = right;
		}

		/** A missing side holds; the right side is judged only when the left does not decide. */
		@Override
		public boolean evaluate(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
			// The left side is judged first in every case. A missing left counts as true, so Not
			// with a null argument is false.
			final boolean left = (this.left == null) || this.left.evaluate(globalScope, triggerScope);
			switch (this.operation) {
			case AND:
				return left && ((this.right == null) || this.right.evaluate(globalScope, triggerScope));
			case OR:
				// Example: a true left returns at once, and a false left with a missing right is
				// true.
				return left || ((this.right == null) || this.right.evaluate(globalScope, triggerScope));
			default:
				// Not ignores the right side, which the Not native leaves null.
				return !left;
			}
		}
	}

	/** A trigger's timer event: removing it stops its timer. */
	static final class TimerEventRegistration extends RemovableTriggerEvent {
		private final CSimulation simulation;
		private final CTimer timer;

		TimerEventRegistration(final CSimulation simulation, final CTimerNativeEvent timer) {
			// The trigger comes from the timer event, which was built with it.
			super(timer.getTrigger());
			this.simulation = simulation;
			this.timer = timer;
		}

		@Override
		public void remove() {
			// Killing the timer stops this event from firing again.
			this.timer.kill(this.simulation);
		}
	}

	/** A trigger's event of a script timer's expiry. */
	static final class TimerExpireRegistration extends RemovableTriggerEvent {
		private final CTimerJassBase timer;

		TimerExpireRegistration(final Trigger trigger, final CTimerJassBase timer) {
			super(trigger);
			this.timer = timer;
		}

		@Override
		public void remove() {
			// Only this trigger is taken off the timer's events; the timer itself is not stopped
			// here.
			this.timer.removeEvent(getTrigger());
		}
	}

	/** A trigger's event of the game's (a save loaded, a victory...). */
	static final class GameEventRegistration extends CGlobalEvent {
		private final CSimulation simulation;
		private final GlobalScope globalScope;
		private final Trigger trigger;
		private final JassGameEventsWar3 eventType;

		GameEventRegistration(final CSimulation simulation, final GlobalScope globalScope, final Trigger trigger,
				final JassGameEventsWar3 eventType) {
			// The trigger is handed to CGlobalEvent and also kept in its own field, which
			// getTrigger returns.
			super(trigger);
			this.simulation = simulation;
			this.globalScope = globalScope;
			this.trigger = trigger;
			this.eventType = eventType;
		}

		@Override
		public void fire(final CWidget target, final TriggerExecutionScope triggerExecutionScope) {
			// The target widget is not used; the trigger is queued with the scope the event fired
			// with.
			this.globalScope.queueTrigger(null, null, getTrigger(), triggerExecutionScope, triggerExecutionScope);
		}

		@Override
		public JassGameEventsWar3 getEventType() {
			return this.eventType;
		}

		@Override
		public Trigger getTrigger() {
			return this.trigger;
		}

		@Override
		public void remove() {
			// Removing takes this registration out of the simulation's game events, undoing
			// addGameEvent.
			this.simulation.removeGameEvent(this);
		}
	}
}
