/*
 * Shows a timer's time left as m:ss in a value frame, and a title in a title frame, both through
 * GameUI. The time comes from the timer's fire tick unless a script set its own, which then counts
 * down from the step it was set at, scaled by speed. setSpeed first freezes the time shown now as
 * the new starting time, so a change of speed never makes the shown time jump. The shown time
 * changes only when update is called.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import com.badlogic.gdx.graphics.Color;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A script's timer window (CreateTimerDialog): a titled box that counts one timer down. A save
 * keeps the game's timer windows among the interface state.
 */
public class CTimerDialog extends AllocatedHandle {
	private final GameUI gameUI;
	private final CTimer timer;
	private final UIFrame frame;
	private final StringFrame valueFrame;
	private final StringFrame titleFrame;
	private String title;
	/** The time left that a script set, counted from the step it was set on; -1 to show the timer's. */
	private float realTimeRemaining = -1;
	private int realTimeTick;
	/** How fast the time that a script set counts down. */
	private float speed = 1;

	public CTimerDialog(final GameUI gameUI, final CTimer timer, final UIFrame frame, final StringFrame valueFrame,
			final StringFrame titleFrame) {
		this.gameUI = gameUI;
		this.timer = timer;
		this.frame = frame;
		this.valueFrame = valueFrame;
		this.titleFrame = titleFrame;
	}

	/** The text without the spaces at its end. */
	public static String withoutTrailingSpaces(final String text) {
		int end = text.length();
		// Only spaces count: 'Time  ' becomes 'Time', and text made only of spaces becomes empty.
		while ((end > 0) && (text.charAt(end - 1) == ' ')) {
			end--;
		}
		return text.substring(0, end);
	}

	public UIFrame getFrame() {
		return this.frame;
	}

	public CTimer getTimer() {
		return this.timer;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
		// A null title shows as empty text, while getTitle still returns null.
		this.gameUI.setText(this.titleFrame, title == null ? "" : withoutTrailingSpaces(title));
	}

	public boolean isVisible() {
		return this.frame.isVisible();
	}

	public void setVisible(final boolean visible) {
		this.frame.setVisible(visible);
	}

	/** The colour of the title and of the time, as red, green, blue and alpha bytes. */
	public void setTitleColor(final int rgba) {
		this.titleFrame.setColor(new Color(rgba));
	}

	public void setTimeColor(final int rgba) {
		this.valueFrame.setColor(new Color(rgba));
	}

	/** The dialog counts down the seconds given from now, in place of its timer's time. */
	public void setRealTimeRemaining(final CSimulation simulation, final float seconds) {
		this.realTimeRemaining = seconds;
		this.realTimeTick = simulation.getGameTurnTick();
	}

	/** The dialog counts down from the time it shows now, at the speed given. */
	public void setSpeed(final CSimulation simulation, final float speed) {
		// Takes the time shown at the old speed as the new start, then changes the speed.
		setRealTimeRemaining(simulation, getRemainingSeconds(simulation));
		this.speed = speed;
	}

	/**
	 * The seconds that the dialog shows as left: those a script set, counted down since, else
	 * those before the timer fires (0 for one that does not run).
	 */
	public float getRemainingSeconds(final CSimulation simulation) {
		if (this.realTimeRemaining >= 0) {
			// Time passed is the steps since the set step, times CTimer.STEP_TIME, times speed,
			// and the result never goes below 0; at speed 2 the set time runs down twice as fast.
			return Math.max(0, this.realTimeRemaining
					- ((simulation.getGameTurnTick() - this.realTimeTick) * CTimer.STEP_TIME * this.speed));
		}
		// Without a set time, a running timer shows the steps left to its fire tick in seconds; a
		// stopped one shows 0.
		return this.timer.isRunning()
				? Math.max(0, (this.timer.getEngineFireTick() - simulation.getGameTurnTick()) * CTimer.STEP_TIME)
				: 0;
	}

	/** Shows the time left as minutes and seconds. */
	public void update(final CSimulation simulation) {
		// Rounded up, so 125.3 seconds shows as 2:06 and 0.2 seconds as 0:01.
		final int seconds = (int) Math.ceil(getRemainingSeconds(simulation));
		this.gameUI.setText(this.valueFrame, String.format("%d:%02d", seconds / 60, seconds % 60));
	}
}
