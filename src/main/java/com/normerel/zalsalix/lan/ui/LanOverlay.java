package com.normerel.zalsalix.lan.ui;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.lan.LanPlay;
import com.normerel.zalsalix.launcher.lan.LanText;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeChat;

/**
 * The "waiting for players" window: a script dialog with a text and the buttons that fit the
 * current phase of {@link LanPlay}'s window model.
 */
public final class LanOverlay {
	private static final float BUTTON_HEIGHT = 0.03f;
	private static final float BUTTON_GAP = 0.005f;
	private static final float MARGIN = 0.035f;

	private final GameUI rootFrame;
	private final Viewport viewport;
	private final LanPlay play;
	private final Host host;

	private SimpleFrame frame;
	private StringFrame text;
	private GlueTextButtonFrame continueButton;
	private StringFrame continueLabel;
	private GlueTextButtonFrame claimButton;
	private StringFrame claimLabel;

	/** The layout currently shown; a change rebuilds the window. */
	private String shownLayout = "";
	/** The last texts set on the frames, so steady refreshes do not set them again. */
	private String shownText = "";
	private String shownContinue = "";
	private String shownClaim = "";

	/** The frame's surroundings; the window returns to the menu through this. */
	public interface Host {
		void showLine(String line);
		void showChat(LanPlay.WatcherChat chat);
		void leave();
	}

	public LanOverlay(final GameUI rootFrame, final Viewport viewport, final LanPlay play, final Host host) {
		this.rootFrame = rootFrame;
		this.viewport = viewport;
		this.play = play;
		this.host = host;
	}

	/**
	 * The window counts as shown exactly while a frame exists; build creates it and hide clears
	 * it.
	 */
	public boolean isShown() {
		return this.frame != null;
	}

	/**
	 * Called once per render frame: drains the play's messages and chat into the host, and keeps
	 * the window - shown as needed - in step with the play.
	 */
	public void update(final float deltaTime) {
		// Messages and chat are drained before the window check, so they still reach the host
		// while no window is open.
		String line;
		while ((line = this.play.pollMessage()) != null) {
			this.host.showLine(line);
		}
		LanPlay.WatcherChat watcherChat;
		while ((watcherChat = this.play.pollChat()) != null) {
			this.host.showChat(watcherChat);
		}
		final LanPlay.Window window = this.play.window();
		// No window means nothing to wait for; hide does nothing when the window is already
		// hidden.
		if (window == null) {
			hide();
			return;
		}
		final String layout = layoutOf(window);
		// Only a new layout key rebuilds the frames; texts and countdowns change through refresh
		// each frame.
		if (!layout.equals(this.shownLayout)) {
			build(window, layout);
		}
		refresh(window);
	}

	private void build(final LanPlay.Window window, final String layout) {
		hide();
		// Must come after hide, which resets the key to empty.
		this.shownLayout = layout;
		Log.warn("LAN: the waiting window shows " + layout);
		// Cleared so refresh compares against the new frames, not the labels of the old ones.
		this.shownText = "";
		this.shownContinue = "";
		this.shownClaim = "";
		this.frame = (SimpleFrame) this.rootFrame.createFrame("ScriptDialog", this.rootFrame, 0, 0);
		// Anchored near the top of the screen.
		this.frame.addAnchor(new AnchorDefinition(FramePoint.TOP, 0, GameUI.convertY(this.viewport, -0.05f)));
		this.text = (StringFrame) this.rootFrame.getFrameByName("ScriptDialogText", 0);
		this.rootFrame.setText(this.text, textOf(window));
		this.shownText = textOf(window);
		// Positioned once so the text is laid out before its height is read below.
		this.frame.positionBounds(this.rootFrame, this.viewport);

		// Each button hangs from the bottom of the frame in previous, starting with the text.
		UIFrame previous = this.text;
		int buttons = 0;
		if (window.hostLost || window.migrating || window.cannotSync) {
			// The game cannot go on: the only button leaves it.
			previous = addButton(previous, "Leave game", this.host::leave, false);
			buttons++;
		}
		else {
			// The buttons stack below the text, each under the previous one.
			if (window.continueInSeconds >= 0) {
				previous = addButton(previous, continueLabelOf(window), this.play::continueWithout, true);
				buttons++;
			}
			if (window.claimInSeconds >= 0) {
				// The return value is not needed because the claim button is always last in the
				// stack.
				addButton(previous, claimLabelOf(window), this.play::claimVictory, false);
				buttons++;
			}
		}
		// The height covers the text, one margin per button and one more margin.
		final float textHeight = this.text.getAssignedHeight() > 0 ? this.text.getAssignedHeight()
				: this.text.getPredictedViewportHeight();
		// MARGIN is BUTTON_HEIGHT plus BUTTON_GAP (0.03 + 0.005 = 0.035), so each margin holds one
		// button and its gap. Two buttons under the text give text + 3 × 0.035 before conversion.
		this.frame.setHeight(textHeight + buttons * GameUI.convertY(this.viewport, MARGIN)
				+ GameUI.convertY(this.viewport, MARGIN));
		// Positioned again because setHeight changed the bounds.
		this.frame.positionBounds(this.rootFrame, this.viewport);
		this.frame.setVisible(true);
	}

	/**
	 * wait picks where refresh finds the button: true fills the continue fields, false fills the
	 * claim fields.
	 */
	private GlueTextButtonFrame addButton(final UIFrame below, final String label, final Runnable onClick,
			final boolean wait) {
		final GlueTextButtonFrame button = (GlueTextButtonFrame) this.rootFrame.createFrame("ScriptDialogButton",
				this.frame, 0, 0);
		button.setHeight(GameUI.convertY(this.viewport, BUTTON_HEIGHT));
		final StringFrame buttonLabel = (StringFrame) this.rootFrame.getFrameByName("ScriptDialogButtonText", 0);
		this.rootFrame.setText(buttonLabel, label);
		// Hangs below the given frame with a small gap.
		button.addSetPoint(new SetPoint(FramePoint.TOP, below, FramePoint.BOTTOM, 0,
				GameUI.convertY(this.viewport, -BUTTON_GAP)));
		this.frame.add(button);
		button.positionBounds(this.rootFrame, this.viewport);
		button.setOnClick(onClick);
		if (wait) {
			this.continueButton = button;
			this.continueLabel = buttonLabel;
		}
		else {
			this.claimButton = button;
			this.claimLabel = buttonLabel;
		}
		return button;
	}

	/**
	 * Clearing the layout key makes the next non-null window rebuild.
	 */
	private void hide() {
		if (this.frame != null) {
			Log.warn("LAN: the waiting window is closed");
			this.rootFrame.remove(this.frame);
			this.frame = null;
			this.text = null;
			this.continueButton = null;
			this.claimButton = null;
			this.shownLayout = "";
		}
	}

	/**
	 * Runs every frame. The enabled state is set each time, so a button turns on as its countdown
	 * ends.
	 */
	private void refresh(final LanPlay.Window window) {
		// An unchanged text is not set again.
		final String shown = textOf(window);
		// text is null while no frame exists.
		if (!shown.equals(this.shownText) && this.text != null) {
			this.shownText = shown;
			this.rootFrame.setText(this.text, shown);
		}
		if (this.continueButton != null && window.continueInSeconds >= 0) {
			final String label = continueLabelOf(window);
			if (!label.equals(this.shownContinue)) {
				this.shownContinue = label;
				this.rootFrame.setText(this.continueLabel, label);
			}
			this.continueButton.setEnabled(window.canContinue());
		}
		if (this.claimButton != null && window.claimInSeconds >= 0) {
			final String label = claimLabelOf(window);
			if (!label.equals(this.shownClaim)) {
				this.shownClaim = label;
				this.rootFrame.setText(this.claimLabel, label);
			}
			this.claimButton.setEnabled(window.canClaim());
		}
	}

	/**
	 * The layout key behind the window's shape: a change rebuilds it. The boolean parts let the
	 * buttons appear or vanish when a button window opens or closes without the row count
	 * changing.
	 */
	public static String layoutOf(final LanPlay.Window window) {
		// Checked in the same order as textOf, so the key and the text agree on which state wins
		// when several flags are set.
		final String mode = window.cannotSync ? "sync"
				: window.rejoinPercent >= 0 ? "rejoin"
				: window.migrating ? "migrating"
				: window.hostLost ? "host"
				: window.loading ? "loading"
				: window.absentOnly ? "absent"
				: "wait";
		// Example: "wait:2:true:false". The row count is part of the key because a player more or
		// less changes the text's height.
		return mode + ':' + window.rows.size() + ':' + (window.continueInSeconds >= 0)
				+ ':' + (window.claimInSeconds >= 0);
	}

	/**
	 * Codes 1 to 3 have their own wording; any other code reads as not responding.
	 */
	public static String reasonText(final int reason) {
		switch (reason) {
			case 1:
				return "app in background";
			case 2:
				return "reconnecting";
			case 3:
				return "host migration";
			default:
				return "not responding";
		}
	}

	/** "Claim victory", and how many seconds we still have to wait before we may press it. */
	public static String claimLabelOf(final LanPlay.Window window) {
		// Example: "Claim victory (12)" while claimInSeconds is 12.
		return window.canClaim() ? "Claim victory" : "Claim victory (" + window.claimInSeconds + ")";
	}

	/** "Continue without them", and how many seconds we still have to wait before we may press it. */
	public static String continueLabelOf(final LanPlay.Window window) {
		return window.canContinue() ? "Continue without them" : "Continue without them (" + window.continueInSeconds + ")";
	}

	public static String textOf(final LanPlay.Window window) {
		// |n breaks a line. |cff followed by a hex color starts colored text, and |r ends it.
		final StringBuilder sb = new StringBuilder();
		if (window.cannotSync) {
			return LanText.cannotSync();
		}
		else if (window.rejoinPercent >= 0) {
			return LanText.rejoining(window.rejoinPercent, window.rejoinTime);
		}
		else if (window.migrating) {
			return "Host migration...";
		}
		else if (window.hostLost) {
			return "The host has left the game.|nThe game cannot go on.";
		}
		else if (window.loading) {
			// One line per player: name in the player's color and load progress.
			sb.append("Waiting for players to load...");
			for (final LanPlay.Row row : window.rows) {
				sb.append("|n|cff").append(MeleeChat.playerTextHex(row.color)).append(row.name)
						.append("|r - loading - ").append(row.loadPercent).append(" %");
			}
		}
		else if (window.absentOnly) {
			return "Your opponents are absent.";
		}
		else {
			sb.append("Waiting for players...");
			for (final LanPlay.Row row : window.rows) {
				sb.append("|n|cff").append(MeleeChat.playerTextHex(row.color)).append(row.name)
						.append("|r - ").append(reasonText(row.reason)).append(" - ").append(row.waitedMs / 1000).append(" s");
			}
		}
		return sb.toString();
	}
}
