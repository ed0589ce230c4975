package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;

/**
 * Registers the JASS natives that make triggers, give them actions and run them, the wait of an
 * action on the game's time, a widget's death event, the clicks of a script's dialog, and rectangles
 * of the map.
 */
final class TriggerNatives extends CommonNatives {

	public TriggerNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		final HandleJassType triggerType = type("trigger");
		final HandleJassType actionType = type("triggeraction");
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		natives.createNative("CreateTrigger",
				(args, globalScope, triggerScope) -> new HandleJassValue(triggerType, new Trigger()));
		// The action's handle holds its place among the trigger's actions.
		natives.createNative("TriggerAddAction", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CodeJassValue action = nullable(args, 1, CodeJassValueVisitor.getInstance());
			return (trigger == null) || (action == null) ? actionType.getNullValue()
					: new HandleJassValue(actionType, trigger.addAction(action));
		});
		// The actions run now, with the event of the running trigger; after a wait they go on with
		// the other threads.
		natives.createNative("TriggerExecute", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (trigger != null) {
				trigger.execute(globalScope, new CommonTriggerExecutionScope(trigger, triggerScope));
			}
			return null;
		});
		natives.createNative("TriggerSleepAction", (args, globalScope, triggerScope) -> {
			scriptWait(this.simulation, globalScope, realArg(args, 0));
			return null;
		});
		// The trigger runs when the widget dies, in the widget's event scope.
		final HandleJassType eventType = type("event");
		natives.createNative("TriggerRegisterDeathEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CWidget widget = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((trigger == null) || (widget == null)) {
				return eventType.getNullValue();
			}
			final CWidgetEvent event = new CWidgetEvent(globalScope, widget, trigger,
					JassGameEventsWar3.EVENT_WIDGET_DEATH, null);
			widget.addEvent(event);
			return newEvent(eventType, event);
		});
		// The trigger runs when a button of the dialog, or the button, is clicked.
		natives.createNative("TriggerRegisterDialogEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CScriptDialog dialog = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (dialog == null) ? eventType.getNullValue()
					: newEvent(eventType, dialog.addEvent(trigger));
		});
		natives.createNative("TriggerRegisterDialogButtonEvent", (args, globalScope, triggerScope) -> {
			final Trigger trigger = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CScriptDialogButton button = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return (trigger == null) || (button == null) ? eventType.getNullValue()
					: newEvent(eventType, button.addEvent(trigger));
		});
		final HandleJassType rectType = type("rect");
		natives.createNative("Rect", (args, globalScope, triggerScope) -> {
			final float minX = realArg(args, 0);
			final float minY = realArg(args, 1);
			return new HandleJassValue(rectType,
					new Rectangle(minX, minY, realArg(args, 2) - minX, realArg(args, 3) - minY));
		});
	}
}
