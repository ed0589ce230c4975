/*
 * Holds a dialog button's text, hotkey, click triggers and optional quit action, plus the frames
 * that show it, which attachFrames can replace. click runs the whole response in a fixed order: it
 * hides the dialog, queues the button's own triggers, lets the dialog queue its triggers through
 * fireClick, and only then runs the quit action. Trigger registrations come from addEvent and
 * remove themselves from this button's list.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * A button of a script's dialog (DialogAddButton): its text and hotkey, and the frames that show
 * it once the dialog's frames hold it.
 */
public class CScriptDialogButton extends AllocatedHandle {
	private GlueTextButtonFrame buttonFrame;
	private StringFrame textFrame;
	private final String text;
	/** The key (a virtual key code of the script) that clicks the button; 0 for none. */
	private final int hotkey;
	/** The triggers that a click on the button runs (TriggerRegisterDialogButtonEvent). */
	private final List<EventRegistration> eventRegistrations = new ArrayList<>();
	/** What a quit button (DialogAddQuitButton) does once clicked: it ends the game; else null. */
	private Runnable quitAction;

	public CScriptDialogButton(final GlueTextButtonFrame buttonFrame, final StringFrame textFrame, final String text,
			final int hotkey) {
		this.buttonFrame = buttonFrame;
		this.textFrame = textFrame;
		this.text = text;
		this.hotkey = hotkey;
	}

	/** The button is shown by these frames from now on. */
	public void attachFrames(final GlueTextButtonFrame buttonFrame, final StringFrame textFrame) {
		// Text and hotkey stay; only the frames that show them change.
		this.buttonFrame = buttonFrame;
		this.textFrame = textFrame;
	}

	public GlueTextButtonFrame getButtonFrame() {
		return this.buttonFrame;
	}

	public StringFrame getTextFrame() {
		return this.textFrame;
	}

	public String getText() {
		return this.text;
	}

	public int getHotkey() {
		return this.hotkey;
	}

	/**
	 * Makes the button a quit button: once clicked, after the triggers, it ends the game with the
	 * action, which shows the score screen first or not as given.
	 */
	public void setQuitAction(final boolean doScoreScreen, final Runnable quitAction) {
		this.quitAction = quitAction;
	}

	/** Registers the trigger for the clicks on the button. */
	public RemovableTriggerEvent addEvent(final Trigger trigger) {
		final EventRegistration registration = new EventRegistration(this, trigger);
		this.eventRegistrations.add(registration);
		return registration;
	}

	/**
	 * The button of the dialog was clicked, as the clicking player's command reached the game: the
	 * dialog closes, the triggers of the button and then those of the dialog queue with the dialog
	 * and the button, and a quit button ends the game.
	 */
	public void click(final CScriptDialog dialog) {
		// The dialog is hidden before any trigger is queued, so the queued triggers find it
		// already hidden.
		dialog.setVisible(false);
		// A copy is walked, so a registration removed meanwhile does not disturb the loop.
		for (final EventRegistration registration : new ArrayList<>(this.eventRegistrations)) {
			final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.dialogClickScope(
					JassGameEventsWar3.EVENT_DIALOG_BUTTON_CLICK, registration.getTrigger(), dialog, this);
			dialog.getGlobalScope().queueTrigger(null, scope, registration.getTrigger(), scope, scope);
		}
		// The dialog's triggers are queued after the button's, so a queue that runs in order runs
		// the button's triggers first.
		dialog.fireClick(this);
		// The quit action runs last, after every trigger has been queued.
		if (this.quitAction != null) {
			this.quitAction.run();
		}
	}

	/** A trigger registered for the clicks on the button. */
	public static final class EventRegistration extends RemovableTriggerEvent {
		private final CScriptDialogButton button;

		private EventRegistration(final CScriptDialogButton button, final Trigger trigger) {
			super(trigger);
			this.button = button;
		}

		@Override
		public void remove() {
			// Takes the registration out of this button's list, so later clicks stop queueing its
			// trigger.
			this.button.eventRegistrations.remove(this);
		}
	}
}
