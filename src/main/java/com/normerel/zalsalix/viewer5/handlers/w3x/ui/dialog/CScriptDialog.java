/*
 * Tracks one script dialog's frames, buttons and click triggers, and sizes the dialog box to fit
 * them. addButton records a button, wires its click, makes it the anchor for the next one and lays
 * the box out again. A click reaches fireClick from CScriptDialogButton.click, and fireClick
 * queues every trigger registered with addEvent; each registration can remove itself. reset swaps
 * in fresh frames and drops the buttons but keeps the title text and the trigger registrations,
 * and marks the title as not yet applied. The shown order lets shownLast pick the topmost visible
 * dialog.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * A script's dialog: a titled box of buttons that the script shows to players (DialogCreate). A
 * save keeps the game's dialogs among the interface state. Its frames come from the interface's
 * ScriptDialog template; the buttons stack under the title, each below the one added before it.
 */
public class CScriptDialog extends AllocatedHandle {
	private final GlobalScope globalScope;
	private SimpleFrame scriptDialogFrame;
	private StringFrame titleFrame;
	/**
	 * The buttons in the order they were added, which is also their top-to-bottom order.
	 */
	private final List<CScriptDialogButton> buttons = new ArrayList<>();
	/** The triggers that a click on any of the dialog's buttons runs (TriggerRegisterDialogEvent). */
	private final List<EventRegistration> eventRegistrations = new ArrayList<>();
	/** The frame that the next button hangs below: the title, then the last button. */
	private UIFrame lastAddedComponent;
	private String title;
	/** Whether the title was shown since the dialog last showed; and whether another dialog hid it. */
	private boolean titleApplied;
	private boolean titleLost;
	/** The order in which the dialogs were shown, and the game step of this one's showing. */
	private int shownOrder;
	private int shownTick;

	public CScriptDialog(final GlobalScope globalScope, final SimpleFrame scriptDialogFrame,
			final StringFrame titleFrame) {
		this.globalScope = globalScope;
		reset(scriptDialogFrame, titleFrame);
	}

	/** Of the dialogs, the one shown last that still shows; null for none. */
	public static CScriptDialog shownLast(final List<CScriptDialog> dialogs) {
		CScriptDialog last = null;
		for (final CScriptDialog dialog : dialogs) {
			// The test is strictly greater, so among dialogs with equal shown order the first in
			// the list wins; an empty list, or one with no visible dialog, gives null.
			if (dialog.isVisible() && ((last == null) || (dialog.getShownOrder() > last.getShownOrder()))) {
				last = dialog;
			}
		}
		return last;
	}

	/** The dialog takes new frames, without its buttons. */
	public void reset(final SimpleFrame scriptDialogFrame, final StringFrame titleFrame) {
		this.scriptDialogFrame = scriptDialogFrame;
		this.titleFrame = titleFrame;
		// The title frame is the anchor again, since the old buttons are gone.
		this.lastAddedComponent = titleFrame;
		this.buttons.clear();
		this.titleApplied = false;
	}

	public GlobalScope getGlobalScope() {
		return this.globalScope;
	}

	public SimpleFrame getScriptDialogFrame() {
		return this.scriptDialogFrame;
	}

	public List<CScriptDialogButton> getButtons() {
		return this.buttons;
	}

	public UIFrame getLastAddedComponent() {
		return this.lastAddedComponent;
	}

	/** Adds the button under the last component; a click on its frame runs the action. */
	public void addButton(final GameUI gameUI, final Viewport viewport, final CScriptDialogButton button,
			final Runnable onClick) {
		this.buttons.add(button);
		button.getButtonFrame().setOnClick(onClick);
		this.lastAddedComponent = button.getButtonFrame();
		// Laid out again at once, so the box grows by the new button.
		layOut(gameUI, viewport);
	}

	/** Registers the trigger for the clicks on the dialog's buttons. */
	public RemovableTriggerEvent addEvent(final Trigger trigger) {
		final EventRegistration registration = new EventRegistration(this, trigger);
		this.eventRegistrations.add(registration);
		return registration;
	}

	/** A button of the dialog was clicked: the dialog's triggers queue, with the dialog and the button. */
	void fireClick(final CScriptDialogButton button) {
		// Iterates over a copy, so a registration removed while the loop runs does not disturb it.
		for (final EventRegistration registration : new ArrayList<>(this.eventRegistrations)) {
			final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.dialogClickScope(
					JassGameEventsWar3.EVENT_DIALOG_CLICK, registration.getTrigger(), this, button);
			// Each trigger gets its own scope naming the dialog click event, the trigger, this
			// dialog and the button.
			this.globalScope.queueTrigger(null, scope, registration.getTrigger(), scope, scope);
		}
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final GameUI gameUI, final String title) {
		this.title = title;
		// A new title undoes loseTitle and shows the title frame again.
		this.titleLost = false;
		this.titleFrame.setVisible(true);
		gameUI.setText(this.titleFrame, title);
	}

	public boolean isTitleApplied() {
		return this.titleApplied;
	}

	public void setTitleApplied(final boolean titleApplied) {
		this.titleApplied = titleApplied;
	}

	public boolean isTitleLost() {
		return this.titleLost;
	}

	/** The title stops showing, as when another dialog hid this one. */
	public void loseTitle(final GameUI gameUI, final Viewport viewport) {
		this.titleLost = true;
		// The shown text is emptied while the title field keeps its value, so getTitle still
		// returns it.
		gameUI.setText(this.titleFrame, "");
		layOut(gameUI, viewport);
	}

	/** The dialog grows to hold its title and buttons. */
	public void layOut(final GameUI gameUI, final Viewport viewport) {
		// Height is the title's height plus 1.2 times each button's height plus a margin of 0.04
		// converted to the viewport; a title of 0.02 and two buttons of 0.03 give 0.02 + 0.036 +
		// 0.036 = 0.092 before the margin.
		float height = this.titleFrame.getPredictedViewportHeight();
		for (final CScriptDialogButton button : this.buttons) {
			height += button.getButtonFrame().getAssignedHeight() * 1.2f;
		}
		// Math.max keeps the box from shrinking below its current assigned height, so a layout
		// after losing the title never makes it smaller.
		this.scriptDialogFrame.setHeight(Math.max(this.scriptDialogFrame.getAssignedHeight(),
				height + GameUI.convertY(viewport, 0.04f)));
		this.scriptDialogFrame.positionBounds(gameUI, viewport);
	}

	public int getShownOrder() {
		return this.shownOrder;
	}

	public void setShownOrder(final int shownOrder) {
		this.shownOrder = shownOrder;
	}

	public int getShownTick() {
		return this.shownTick;
	}

	public void setShownTick(final int shownTick) {
		this.shownTick = shownTick;
	}

	public boolean isVisible() {
		// A dialog without a frame counts as hidden, and setVisible then does nothing.
		return (this.scriptDialogFrame != null) && this.scriptDialogFrame.isVisible();
	}

	public void setVisible(final boolean visible) {
		if (this.scriptDialogFrame != null) {
			this.scriptDialogFrame.setVisible(visible);
		}
	}

	/** A trigger registered for the clicks on the dialog's buttons. */
	public static final class EventRegistration extends RemovableTriggerEvent {
		private final CScriptDialog dialog;

		private EventRegistration(final CScriptDialog dialog, final Trigger trigger) {
			super(trigger);
			this.dialog = dialog;
		}

		@Override
		public void remove() {
			// Takes the registration out of its dialog's list, so later clicks no longer queue its
			// trigger.
			this.dialog.eventRegistrations.remove(this);
		}
	}
}
