/*
 * Builds the replay control panel from a frame template in the game data and keeps it working
 * while a replay plays. On a desktop it sits over the command card's cells; on a small touch
 * screen it is laid out as a two-row strip near the top of the screen. The static create picks a
 * template, and the constructor looks up the template's named frames. It then wires the buttons,
 * checkboxes, vision drop-down and an invisible Timeline over the status bar, and applies the
 * starting vision and camera. The screen that shows the panel must call update every frame to
 * re-anchor the phone layout, refresh the clock and progress bar, and drive the automatic camera.
 * Clicks, keys and timeline seeks change the shared state (paused, speedIndex, seeking, lastLife)
 * and pass their effect on to the viewer, the playback or the Host.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.replay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleCheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayPlayback;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.CommandCardIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeChat;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.CommandCardCommandListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replay control panel: pause, speed, restart, a timeline to seek with,
 * the elapsed time readout and the vision and camera controls.
 *
 * <p>Its frames come from the {@code SimpleReplayPanel*} templates of the game
 * data.
 */
public final class ReplayPanel implements CommandCardCommandListener {

	private static final String PANEL_V2 = "SimpleReplayPanelV2";

	private static final String PANEL_V1 = "SimpleReplayPanelV1";

	/**
	 * Trigger numbers carried by the panel's buttons. button(id, ...) stores id + 1, so the pause
	 * button, built with id 0, reports 1 to onClick.
	 */
	private static final int ACTION_PAUSE = 1;

	private static final int ACTION_SPEED_UP = 2;

	private static final int ACTION_SPEED_DOWN = 3;

	private static final int ACTION_RESTART = 4;

	private static final int ACTION_COLLAPSE = 5;

	private final GameUI rootFrame;

	private final Viewport uiViewport;

	private final War3MapViewer viewer;

	private final ReplayPlayback playback;

	private final GameCameraManager camera;

	private final Host host;

	private final boolean phone;

	private final SimpleFrame holder;

	private final SimpleFrame content;

	private final StringFrame elapsedTime;

	private final StringFrame speedMultiplier;

	private final UIFrame speedLabel;

	private final SimpleStatusBarFrame statusBar;

	private final PopupMenuFrame visionMenu;

	private final StringFrame visionTitle;

	private final SimpleCheckBoxFrame fogCheckBox;

	private final SimpleCheckBoxFrame cameraCheckBox;

	private final String totalText;

	private final List<Integer> visionChoices = new ArrayList<>();

	private final List<String> visionNames = new ArrayList<>();

	private final Timeline timeline;

	/**
	 * The pause, speed-up, speed-down and restart buttons, in that order; the button at index i
	 * reports trigger i + 1.
	 */
	private final CommandCardIcon[] buttons = new CommandCardIcon[4];

	/**
	 * The viewport width the phone layout was last anchored for. It stays -1 until anchorPhone
	 * first runs, so update can detect a width change.
	 */
	private float laidOutWidth = -1f;

	/**
	 * Index into SPEEDS; it starts at 1, the 1X entry.
	 */
	private int speedIndex = NORMAL_SPEED;
	/**
	 * The second last written to the elapsed-time text; -1 makes the first update write it.
	 */
	private int shownSecond = -1;
	private boolean paused;
	/**
	 * True while a forward skip runs. It blocks further seeks, timeline hits and automatic camera
	 * moves.
	 */
	private boolean seeking;
	private boolean collapsed;
	private CommandCardIcon collapseButton;
	private Texture collapseTexture;
	private Texture expandTexture;

	/**
	 * Order matters here: the template must be instantiated under content before any frame is
	 * looked up by name. visionChoices must also be filled before the starting vision and camera
	 * are chosen from it.
	 */
	private ReplayPanel(final GameUI rootFrame, final Viewport uiViewport, final War3MapViewer viewer,
			final ReplayPlayback playback, final GameCameraManager camera, final CommandCardIcon[][] commandCardGrid,
			final Host host, final String panel) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.viewer = viewer;
		this.playback = playback;
		this.camera = camera;
		this.host = host;
		// Computed first because the anchoring, the drop-down direction and the phone layout below
		// all depend on it.
		this.phone = phoneScreen();

		// On a desktop the panel covers the command card's cells; a phone lays
		// it out near the top of the screen instead, below.
		final CommandCardIcon firstCell = commandCardGrid[0][0];
		final CommandCardIcon lastCell = commandCardGrid[commandCardGrid.length - 1][commandCardGrid[0].length - 1];

		this.holder = (SimpleFrame) rootFrame.createFrameByType("SIMPLEFRAME", "SmashReplayPanel", rootFrame, "", 0);

		// The panel's frames hang off this container, so hiding it hides them.
		this.content = (SimpleFrame) rootFrame.createFrameByType("SIMPLEFRAME", "SmashReplayPanelContent", this.holder,
				"", 0);
		this.holder.add(this.content);

		if (!this.phone) {
			holder.addSetPoint(new SetPoint(FramePoint.TOPLEFT, firstCell, FramePoint.TOPLEFT, 0.0f, 0.0f));
			holder.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, lastCell, FramePoint.BOTTOMRIGHT, 0.0f, 0.0f));
		}
		this.content.setSetAllPoints(true);

		// Instantiates the chosen template under content; the getFrameByName lookups that follow
		// find the frames it created.
		rootFrame.createSimpleFrame(panel, this.content, 0);

		this.elapsedTime = (StringFrame) rootFrame.getFrameByName("ReplayElapsedTime", 0);
		this.speedMultiplier = (StringFrame) rootFrame.getFrameByName("ReplaySpeedMultiplier", 0);
		this.speedLabel = rootFrame.getFrameByName("ReplaySpeedLabel", 0);
		this.statusBar = (SimpleStatusBarFrame) rootFrame.getFrameByName("ReplayStatusBar", 0);

		this.visionMenu = (PopupMenuFrame) rootFrame.getFrameByName("ReplayVisionMenu", 0);
		this.visionTitle = (StringFrame) ((GlueTextButtonFrame) this.visionMenu.getPopupTitleFrame()).getButtonText();

		this.fogCheckBox = (SimpleCheckBoxFrame) rootFrame.getFrameByName("ReplayFogCheckBox", 0);
		this.cameraCheckBox = (SimpleCheckBoxFrame) rootFrame.getFrameByName("ReplayCameraCheckBox", 0);

		// The checkbox and its label are one touch area; on touch screens it is
		// given a finger-sized height.
		boolean touch = TouchInputRouter.isActive();
		// Zero on non-touch screens, so the timeline height below falls back to its own minimum.
		float touchTarget = touch ? GameUI.convertY(uiViewport, TOUCH_HEIGHT) : 0.0f;
		fogCheckBox.setTouchArea(rootFrame.getFrameByName("ReplayFogString", 0), touchTarget);
		cameraCheckBox.setTouchArea(rootFrame.getFrameByName("ReplayCameraString", 0), touchTarget);

		// Fog of war starts on.
		this.fogCheckBox.setChecked(true);
		this.fogCheckBox.setOnClick(this::visionChanged);
		// Setting the timer to the full interval makes the next update with the box checked run a
		// camera check at once, instead of waiting three seconds.
		this.cameraCheckBox.setOnClick(() -> autoCameraTime = AUTO_CAMERA_INTERVAL);

		// Computed once. The code counts a tick as 0.05 s, so a last tick of 1200 gives 60 s,
		// shown as 00:01:00; the max keeps the count at least one tick.
		this.totalText = clock((int) ((float) Math.max(1, playback.getLastTick()) * 0.05f));

		// The elapsed time is shown without its label; the speed label follows
		// the elapsed time directly.
		hide("ReplayElapsedTimeLabel");
		final AbstractRenderableFrame speedAtLabel = (AbstractRenderableFrame) rootFrame
				.getFrameByName("ReplaySpeedAtLabel", 0);
		// On a phone, layoutPhone hides this label instead.
		if (!this.phone && (speedAtLabel != null)) {
			speedAtLabel.clearFramePointAssignments();
			speedAtLabel.addSetPoint(new SetPoint(FramePoint.LEFT, this.elapsedTime, FramePoint.RIGHT,
					GameUI.convertX(uiViewport, PHONE_PAD), 0.0f));
			if (PANEL_V1.equals(panel)) {
				// The V1 panel shows the multiplier right after the elapsed time
				// instead of the speed label.
				speedAtLabel.setVisible(false);
				this.speedMultiplier.clearFramePointAssignments();
				this.speedMultiplier.addSetPoint(new SetPoint(FramePoint.LEFT, this.elapsedTime, FramePoint.RIGHT,
						GameUI.convertX(uiViewport, 0.006f), 0.0f));
			}
		}

		fillVisionMenu(touch);
		this.visionMenu.setMenuClickListener(this::onVisionMenuClick);

		String[][] buttonDefs = { { "ReplayPauseIcon", "REPLAY_TOOLTIP_PAUSE" },
				{ "ReplaySpeedUpIcon", "REPLAY_TOOLTIP_SPEED_UP" },
				{ "ReplaySpeedDownIcon", "REPLAY_TOOLTIP_SPEED_DOWN" },
				{ "ReplayRestartIcon", "REPLAY_TOOLTIP_RESTART" } };
		for (int i = 0; i < this.buttons.length; i++) {
			// Each button is centred on the cell at column i of the command card's last row and
			// takes that cell's size.
			this.buttons[i] = button(i, commandCardGrid[commandCardGrid.length - 1][i], skinTexture(buttonDefs[i][0]),
					tip(buttonDefs[i][1], touch));
		}

		this.timeline = new Timeline(this.holder);
		this.holder.add(this.timeline);
		this.timeline.addSetPoint(new SetPoint(FramePoint.LEFT, statusBar, FramePoint.LEFT, 0.0f, 0.0f));
		this.timeline.addSetPoint(new SetPoint(FramePoint.RIGHT, statusBar, FramePoint.RIGHT, 0.0f, 0.0f));
		// The larger of a small fixed height and the touch target, so the timeline stays easy to
		// hit on touch screens.
		this.timeline.setHeight(Math.max(GameUI.convertY(uiViewport, 0.012f), touchTarget));

		if (this.phone) {
			layoutPhone(touch);
		}

		// Starts with fog on, matching the checkbox, and on the local player when that player can
		// be watched.
		viewer.setReplayVision(visionChoices.get(defaultVisionIndex()), true);
		rootFrame.setText(visionTitle, visionNames.get(defaultVisionIndex()));

		lookAtStartOfRecordedPlayer();
		showSpeed();
		// Fills in the clock and progress bar before the first frame is drawn.
		update(0.0f);
	}

	/**
	 * Playback multipliers that changeSpeed steps through; index 1 is normal speed.
	 */
	private static final float[] SPEEDS = { 0.5f, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	private static final int NORMAL_SPEED = 1;

	/** Ticks before the recorded end at which seeking stops. */
	private static final int SEEK_END_MARGIN = 20;

	/** Seconds between automatic camera moves while the camera checkbox is on. */
	private static final float AUTO_CAMERA_INTERVAL = 3.0f;

	/** The camera only moves when the fighting is at least this far from it. */
	private static final float AUTO_CAMERA_MIN_DISTANCE = 1024.0f * 0.5f;

	/** How long an automatic camera move takes. */
	private static final float AUTO_CAMERA_PAN_TIME = 0.75f;

	/**
	 * Seconds since the last automatic camera check.
	 */
	private float autoCameraTime;

	/** Each unit's life at the last automatic camera check. */
	private final Map<CUnit, Float> lastLife = new IdentityHashMap<>();

	/**
	 * Clamps the target to [0, lastTick - 20]: with a last tick of 1000, a request for 995 skips
	 * to 980, and a replay shorter than 20 ticks clamps to 0. Requests made while a skip or
	 * fast-forward runs, or for the current tick, are dropped.
	 */
	public void seekTo(final int tick) {
		final int seek = Math.max(0, Math.min(tick, playback.getLastTick() - SEEK_END_MARGIN));
		final int current = viewer.simulation.getGameTurnTick();
		if (seeking || viewer.isFastForwarding() || seek == current) {
			return;
		}
		// Seeking backwards restarts the replay.
		if (seek < current) {
			// Going backwards goes through the Host, which is handed the target tick and restarts
			// playback.
			host.restart(seek);
			return;
		}
		seeking = true;
		final boolean wasPaused = paused;
		if (wasPaused) {
			// Unpauses so the skip can advance; the callback below restores the pause once skipTo
			// reports it is done.
			viewer.setGamePaused(War3MapViewer.PauseSource.REPLAY, false);
		}
		// Life values recorded before the jump would otherwise count the whole jump's damage at
		// the next camera check.
		lastLife.clear();
		playback.skipTo(seek,
				() -> {
					seeking = false;
					if (wasPaused) {
						viewer.setGamePaused(War3MapViewer.PauseSource.REPLAY, true);
					}
				});
	}

	/** Pans to the centre of the fighting being watched. */
	private void followAction(final float deltaTime) {
		autoCameraTime += deltaTime;
		// The timer keeps counting while paused or seeking, so a check runs on the first update
		// after either ends.
		if (autoCameraTime < AUTO_CAMERA_INTERVAL || paused || seeking) {
			return;
		}
		autoCameraTime = 0;

		// -1 means every watchable player is shown; any other value is a player index.
		final int showing = viewer.getReplayVisionPlayer();
		float x = 0;
		float y = 0;
		float weight = 0;
		for (final CUnit unit : viewer.simulation.getUnits()) {
			// Only units that lost life since the last check count.
			final float health = unit.isDead() ? 0 : unit.getLife();
			// The new life is stored for every unit, hidden or not, before any filtering. A unit
			// seen for the first time has no previous value and is only recorded.
			final Float previous = lastLife.put(unit, health);
			if ((previous == null) || (health >= previous) || unit.isHidden()) {
				continue;
			}
			final boolean visible;
			if (showing == -1) {
				visible = viewer.isReplayVisionPlayer(viewer.simulation.getPlayer(unit.getPlayerIndex()));
			}
			else {
				visible = (unit.getPlayerIndex() == showing);
			}
			if (!visible || !viewer.isShownToViewer(unit)) {
				continue;
			}
			// Weighted by the life lost, so the camera goes where the damage is.
			final float lost = previous - health;
			// For example, a unit at (0,0) that lost 30 and one at (100,0) that lost 10 give x =
			// (0*30 + 100*10) / 40 = 25.
			x += unit.getX() * lost;
			y += unit.getY() * lost;
			weight += lost;
		}
		lastLife.keySet().removeIf(unit -> (unit.isRemovedFromGame() && !unit.isDead()));

		// With no visible damage since the last check, the camera stays where it is.
		if (weight <= 0) {
			return;
		}
		x /= weight;
		y /= weight;
		final Vector3 target = camera.target;
		final float dx = x - target.x;
		final float dy = y - target.y;
		// Compares squared distances, which avoids a square root; the camera only pans when the
		// damage centre is at least 512 units away.
		if (((dx * dx) + (dy * dy)) < (AUTO_CAMERA_MIN_DISTANCE * AUTO_CAMERA_MIN_DISTANCE)) {
			return;
		}
		camera.panToTimed(x, y, AUTO_CAMERA_PAN_TIME);
	}

	/**
	 * Returns null when no template is found, so callers must cope with a panel that is absent.
	 */
	public static ReplayPanel create(final GameUI rootFrame, final Viewport uiViewport, final War3MapViewer viewer,
			final ReplayPlayback playback, final GameCameraManager camera, final CommandCardIcon[][] commandCardGrid,
			final Host host, final boolean platformVisuals) {
		// The Reforged panel is used only when its art loads; otherwise V1 is
		// preferred, then V2.
		String panel = null;
		if (platformVisuals && hasReforgedArt(rootFrame, viewer)) {
			panel = PANEL_V2;
		}
		else if (rootFrame.getTemplates().getFrame(PANEL_V1) != null) {
			panel = PANEL_V1;
		}
		else if (rootFrame.getTemplates().getFrame(PANEL_V2) != null) {
			panel = PANEL_V2;
		}
		if (panel == null) {
			Log.warn("Replay: the game data has no replay panel, the replay is shown without it");
			return null;
		}
		return new ReplayPanel(rootFrame, uiViewport, viewer, playback, camera, commandCardGrid, host, panel);
	}

	/**
	 * Falls back to index 0, which is the all-players entry when present and otherwise the first
	 * listed player.
	 */
	private int defaultVisionIndex() {
		final int index = visionChoices.indexOf(viewer.getLocalPlayerIndex());
		return (index >= 0) ? index : 0;
	}

	/**
	 * A set system property decides outright. Otherwise a screen counts as a phone only when the
	 * touch router is active and the screen is under 3.9 inches tall, taking height as pixels
	 * divided by vertical pixels per inch. For example, 1080 px at 400 ppi gives 2.7 in, which
	 * counts as a phone. A non-positive density is treated as not a phone.
	 */
	private static boolean phoneScreen() {
		String forced = System.getProperty("zalsalix.replay.phone");
		if (forced != null) {
			return Boolean.parseBoolean(forced);
		}
		if (!TouchInputRouter.isActive()) {
			return false;
		}
		final float ppiY = Gdx.graphics.getPpiY();
		if (ppiY <= 0) {
			return false;
		}
		return ((float) Gdx.graphics.getHeight() / ppiY) < PHONE_MAX_HEIGHT_INCHES;
	}

	/** Keeps the phone panel centred near the top of the screen, at its current size. */
	private void anchorPhone() {
		// When collapsed, the width shrinks to one converted row height, leaving room only for the
		// collapse button.
		final float width = collapsed ? GameUI.convertY(uiViewport, PHONE_ROW)
				: GameUI.convertX(uiViewport, PHONE_WIDTH);
		final float fullWidth = GameUI.convertX(uiViewport, PHONE_WIDTH);
		laidOutWidth = uiWidth(uiViewport);
		// The left offset always uses the full width, so collapsing keeps the left edge, and the
		// collapse button with it, in place.
		this.holder.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT, (laidOutWidth - fullWidth) / 2.0f,
				-GameUI.convertY(uiViewport, PHONE_TOP)));
		this.holder.setWidth(width);
		this.holder.setHeight(collapsed ? GameUI.convertY(uiViewport, 0.042000003f)
				: GameUI.convertY(uiViewport, 0.080000006f));
		// Positions the holder again now that its size and anchor have changed.
		this.holder.positionBounds(this.rootFrame, this.uiViewport);
	}

	/**
	 * Lays the panel out as two rows: collapse button, vision menu and
	 * checkboxes on top, the buttons and the timeline below.
	 */
	private void layoutPhone(final boolean touch) {
		final float row = GameUI.convertY(uiViewport, PHONE_ROW);
		final float pad = GameUI.convertX(uiViewport, PHONE_PAD);
		hide("SimpleReplayPanelBackdrop");
		hide("ReplayVisionLabel");
		hide("ReplaySpeedAtLabel");
		hide("ReplaySpeedLabel");
		// A backdrop frame takes the place of the template's hidden backdrop; it is inserted first
		// among content's children, ahead of the panel's other frames.
		final UIFrame backdrop = rootFrame.createFrame("EscMenuBackdrop", this.content, 0, 0);
		if (backdrop != null) {
			this.content.add(0, backdrop);
			backdrop.setSetAllPoints(true);
			backdrop.setWidth(GameUI.convertX(uiViewport, PHONE_WIDTH));
			backdrop.setHeight(GameUI.convertY(uiViewport, 0.080000006f));
		}
		// Both row offsets are negative because place anchors frames from the holder's top-left
		// corner downward.
		final float topRowY = -GameUI.convertY(uiViewport, 0.021000002f);
		final float bottomRowY = -GameUI.convertY(uiViewport, 0.059000004f);
		final float left = GameUI.convertX(uiViewport, PHONE_PAD);
		this.collapseTexture = reforgedArt(COLLAPSE_ART);
		this.expandTexture = reforgedArt(EXPAND_ART);
		final Texture fallback = skinTexture(FALLBACK_COLLAPSE_KEY);
		// Button id ACTION_COLLAPSE - 1 reports ACTION_COLLAPSE when clicked.
		this.collapseButton = button(ACTION_COLLAPSE - 1, null,
				(this.collapseTexture != null) ? this.collapseTexture : fallback, "");
		place(this.collapseButton, left, topRowY);

		// Controls are spaced one square button plus one pad apart.
		final float step = row + pad;
		final float menuX = left + step;
		final float menuWidth = GameUI.convertX(uiViewport, 0.19f);
		visionMenu.clearFramePointAssignments();
		visionMenu.setWidth(menuWidth);
		visionMenu.setHeight(GameUI.convertY(uiViewport, 0.028f));
		place(visionMenu, menuX, topRowY);

		final float boxSize = GameUI.convertY(uiViewport, 0.022f);
		final float nextX = phoneSwitch(fogCheckBox, "ReplayFogString", menuWidth + pad + menuX, topRowY, boxSize,
				pad);
		phoneSwitch(cameraCheckBox, "ReplayCameraString", nextX, topRowY, boxSize, pad);

		// The four buttons line up left to right, and buttonX ends just past the last one, which
		// is where the status bar starts.
		float buttonX = GameUI.convertX(uiViewport, PHONE_PAD);
		for (final CommandCardIcon button : buttons) {
			button.clearFramePointAssignments();
			place(button, buttonX, bottomRowY);
			buttonX += step;
		}

		final float width = GameUI.convertX(uiViewport, PHONE_WIDTH);
		statusBar.clearFramePointAssignments();
		// The status bar takes the rest of the row, leaving one pad before the right edge.
		statusBar.setWidth(width - buttonX - pad);
		statusBar.setHeight(GameUI.convertY(uiViewport, 0.02f));
		place(statusBar, buttonX, bottomRowY);

		this.elapsedTime.clearFramePointAssignments();
		this.elapsedTime.addSetPoint(new SetPoint(FramePoint.LEFT, statusBar, FramePoint.LEFT,
				GameUI.convertX(uiViewport, 0.005f), 0.0f));
		this.speedMultiplier.clearFramePointAssignments();
		this.speedMultiplier.addSetPoint(new SetPoint(FramePoint.RIGHT, statusBar, FramePoint.RIGHT,
				-GameUI.convertX(uiViewport, 0.005f), 0.0f));
		this.speedLabel.setVisible(false);

		this.holder.setWidth(width);
		this.holder.setHeight(GameUI.convertY(uiViewport, 0.080000006f));
		// Centres the holder at the top of the screen with the size set above.
		anchorPhone();
	}

	/** Places a checkbox and its label on the phone layout; returns the x of the next control. */
	private float phoneSwitch(final SimpleCheckBoxFrame box, final String label, final float x, final float y,
			final float size, final float gap) {
		box.clearFramePointAssignments();
		box.setWidth(size);
		box.setHeight(size);
		place(box, x, y);
		final AbstractRenderableFrame text = (AbstractRenderableFrame) rootFrame.getFrameByName(label, 0);
		text.clearFramePointAssignments();
		text.addSetPoint(new SetPoint(FramePoint.LEFT, box, FramePoint.RIGHT, gap, 0));
		// The next control starts after the box, the gap, and a fixed converted 0.07 allowance for
		// the label text.
		return x + size + gap + GameUI.convertX(uiViewport, 0.07f);
	}

	/**
	 * Offsets are relative to the holder's top-left corner and anchor the frame's left-middle
	 * point, so y is the centre line of a row.
	 */
	private void place(final UIFrame frame, final float x, final float y) {
		frame.addSetPoint(new SetPoint(FramePoint.LEFT, this.holder, FramePoint.TOPLEFT, x, y));
	}

	private void hide(final String name) {
		final UIFrame frame = rootFrame.getFrameByName(name, 0);
		if (frame != null) {
			frame.setVisible(false);
		}
	}

	/**
	 * On a desktop the anchor is a command card cell. When the anchor is null, the button is a
	 * square as tall as one phone row.
	 */
	private CommandCardIcon button(final int id, final CommandCardIcon anchor, final Texture icon,
			final String tooltip) {
		final String name = "SmashReplayButton_" + id;
		final CommandCardIcon button = new CommandCardIcon(name, this.holder, this);
		this.holder.add(button);

		final float width;
		final float height;
		if (anchor != null) {
			width = anchor.getAssignedWidth();
			height = anchor.getAssignedHeight();
			button.addSetPoint(new SetPoint(FramePoint.CENTER, anchor, FramePoint.CENTER, 0, 0));
		}
		else {
			width = GameUI.convertY(uiViewport, PHONE_ROW);
			height = GameUI.convertY(uiViewport, PHONE_ROW);
		}
		button.setWidth(width);
		button.setHeight(height);

		final TextureFrame buttonIcon = new TextureFrame(name + "_Icon", this.rootFrame, false, null);
		buttonIcon.addSetPoint(new SetPoint(FramePoint.CENTER, button, FramePoint.CENTER, 0, 0));
		buttonIcon.setWidth(width);
		buttonIcon.setHeight(height);
		final SpriteFrame cooldown = (SpriteFrame) rootFrame.createFrameByType("SPRITE", name + "_Cooldown",
				this.rootFrame, "", 0);
		button.set(buttonIcon, null, cooldown, null, null, null);

		// Stores id + 1 as the trigger number that onClick receives.
		button.clear();
		button.setCommandButtonData(icon, 0, id + 1, 0, false, false, false, tooltip, "", '\0', 0, 0, 0, 0, false, 0,
				0, -1);
		return button;
	}

	private void chooseVision(final int index) {
		// Ignores any index outside the menu's entries.
		if ((index < 0) || (index >= visionChoices.size())) {
			return;
		}
		rootFrame.setText(visionTitle, visionNames.get(index));
		// Keeps whatever fog setting the checkbox currently shows.
		viewer.setReplayVision(visionChoices.get(index), fogCheckBox.isChecked());
		host.viewingPlayerChanged();
		// The recorded life values belong to the previous vision.
		lastLife.clear();
	}

	/**
	 * Hours are not wrapped: 3725 seconds gives 01:02:05.
	 */
	private static String clock(final int seconds) {
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** Whether the game data has the template and every texture of the Reforged panel. */
	private static boolean hasReforgedArt(final GameUI rootFrame, final War3MapViewer viewer) {
		if (rootFrame.getTemplates().getFrame(PANEL_V2) == null) {
			return false;
		}
		final String[] needed = { "ReplayPanelBackdropV2", "ReplayTimelineFill", "ReplayTimelineBorder",
				"ReplayCheckBoxNormal", "ReplayCheckBoxCheck" };
		// A missing field, a texture that loads as null, or a runtime error while loading makes
		// the whole check fail.
		for (final String field : needed) {
			if (!rootFrame.hasSkinField(field)) {
				return false;
			}
			try {
				if (ImageUtils.getAnyExtensionTexture(viewer.dataSource, rootFrame.getSkinField(field)) == null) {
					return false;
				}
			}
			catch (final RuntimeException ignored) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills the vision menu with the players that can be watched, led by an
	 * "all players" entry when more than one human player can be watched.
	 */
	private void fillVisionMenu(final boolean touch) {
		final CSimulation simulation = viewer.simulation;

		final int watchedPlayers = countWatchedPlayers(simulation);
		// The all-players choice is stored as -1, the value followAction treats as every watchable
		// player.
		if (watchedPlayers > 1) {
			visionChoices.add(-1);
			visionNames.add(rootFrame.getTemplates().getDecoratedString("ALL_PLAYERS"));
		}
		for (int i = 0; i < viewer.getGameData().getMaxPlayers(); i++) {
			CPlayer p = simulation.getPlayer(i);
			if (viewer.isReplayVisionPlayer(p)) {
				visionChoices.add(i);
				// Each name is wrapped in the player's colour code and closed by |r.
				visionNames.add("|cff" + MeleeChat.playerTextHex(p.getColor()) + playerName(p) + "|r");
			}
		}

		final MenuFrame drop = (MenuFrame) visionMenu.getPopupMenuFrame();
		if (touch) {
			drop.setItemHeight(GameUI.convertY(uiViewport, TOUCH_HEIGHT));
		}
		final ArrayList<MenuItem> items = new ArrayList<>();
		for (final String name : visionNames) {
			items.add(new MenuItem(name, -2));
		}
		drop.setItems(uiViewport, items);
		drop.clearFramePointAssignments();
		if (this.phone) {
			// The panel sits at the top of the screen, so the menu opens downwards.
			drop.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.visionMenu, FramePoint.BOTTOMLEFT, 0, 0));
			drop.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, this.visionMenu, FramePoint.BOTTOMRIGHT, 0, 0));
		}
		else {
			drop.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.visionMenu, FramePoint.TOPLEFT, 0, 0));
			drop.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, this.visionMenu, FramePoint.TOPRIGHT, 0, 0));
		}
	}

	/**
	 * Counts only user-controlled players, so computer players can be watched but never make the
	 * all-players entry appear.
	 */
	private int countWatchedPlayers(final CSimulation simulation) {
		int watched = 0;
		for (int i = 0; i < viewer.getGameData().getMaxPlayers(); i++) {
			final CPlayer p = simulation.getPlayer(i);
			if (viewer.isReplayVisionPlayer(p) && (p.getController() == CMapControl.USER)) {
				watched++;
			}
		}
		return watched;
	}

	/**
	 * Loads the texture named by a skin field, falling back to a placeholder
	 * command button rather than a blank button.
	 */
	private Texture skinTexture(final String field) {
		// A missing field and a failed load both end in the placeholder command button texture.
		Texture texture = rootFrame.hasSkinField(field) ? loadTexture(rootFrame.getSkinField(field)) : null;
		if (texture == null) {
			texture = ImageUtils.getAnyExtensionTexture(this.viewer.dataSource,
					"ReplaceableTextures\\CommandButtons\\BTNTemp.blp");
		}
		return texture;
	}

	private Texture reforgedArt(final String file) {
		// The folders are tried in order. The result is null when neither holds the file, which
		// leaves the choice of fallback to the caller.
		final String[] folders = { "UI\\Console\\Reforged\\ControlPanel\\", "UI\\Widgets\\Console\\Reforged\\" };
		for (final String folder : folders) {
			final Texture texture = loadTexture(folder + file);
			if (texture != null) {
				return texture;
			}
		}
		return null;
	}

	private static final float PHONE_PAD = 0.004f;

	private static final float PHONE_WIDTH = 0.5f;

	private static final float PHONE_TOP = 0.034f;
	private static final float PHONE_ROW = 0.034f;

	/** The highest a screen can be, in inches, and still be laid out as a phone. */
	private static final float PHONE_MAX_HEIGHT_INCHES = 3.9f;

	/** Set to force one layout either way. */
	private static final String PHONE_PROPERTY = "zalsalix.replay.phone";

	private static final String COLLAPSE_ART = "observer-replay-btn-collapse-resting_4k.dds";

	private static final String EXPAND_ART = "observer-replay-btn-expand-resting_4k.dds";

	/** Skin field used for the collapse button when the Reforged art is missing. */
	private static final String FALLBACK_COLLAPSE_KEY = "EscMenuPopupMenuArrow";

	private static final float TOUCH_HEIGHT = 0.031f;

	/** Computer players are listed by slot number. */
	private String playerName(final CPlayer player) {
		// For example, a computer in slot id 3 is shown as the PLAYER string followed by 4.
		if (player.getController() == CMapControl.COMPUTER) {
			return rootFrame.getTemplates().getDecoratedString("PLAYER") + " " + (player.getId() + 1);
		}
		return player.getName();
	}

	private void showSpeed() {
		final float speed = SPEEDS[speedIndex];
		// Speeds below 1 are shown as a fraction: 0.5 gives 1/2X, while 2 gives 2X.
		final String text = (speed < 1)
				? "1/" + Math.round(1.0f / speed) + "X"
				: Math.round(speed) + "X";
		rootFrame.setText(this.speedMultiplier, text);
		// Both frames are positioned again because the width of the text may have changed.
		this.speedMultiplier.positionBounds(this.rootFrame, this.uiViewport);
		this.speedLabel.positionBounds(this.rootFrame, this.uiViewport);
	}

	private String tip(final String key, final boolean clearColours) {
		// For example, a tooltip ending in " (|cffffcc00P|r)" loses that suffix on touch screens;
		// tooltips without that pattern are returned unchanged.
		final String decorated = rootFrame.getTemplates().getDecoratedString(key);
		// On touch screens the coloured hotkey hint in parentheses is dropped.
		return clearColours ? decorated.replaceAll("\\s*\\((?i:\\|c[0-9a-f]{8})[^|]*\\|r\\)", "") : decorated;
	}

	/** Applies the fog checkbox to the current vision. */
	private void visionChanged() {
		// Keeps the player being shown and only reapplies the fog checkbox.
		viewer.setReplayVision(viewer.getReplayVisionPlayer(), fogCheckBox.isChecked());
	}

	/**
	 * For an ExtendViewport the minimum world width is used; this is the same value anchorPhone
	 * records and update compares against.
	 */
	private static float uiWidth(final Viewport viewport) {
		return (viewport instanceof ExtendViewport) ? ((ExtendViewport) viewport).getMinWorldWidth()
				: viewport.getWorldWidth();
	}

	private Texture loadTexture(final String path) {
		// Runtime errors during loading become null, so callers fall back instead of failing.
		try {
			return ImageUtils.getAnyExtensionTexture(this.viewer.dataSource, path);
		}
		catch (final RuntimeException ignored) {
			return null;
		}
	}

	private void lookAtStartOfRecordedPlayer() {
		// Prefers the local player when that player can be watched, and otherwise the first real
		// player choice, skipping the -1 all-players entry. With no such player the camera stays
		// where it is.
		int player = viewer.getLocalPlayerIndex();
		if (!visionChoices.contains(player)) {
			player = -1;
			for (final int choice : visionChoices) {
				if (choice >= 0) {
					player = choice;
					break;
				}
			}
		}
		if (player < 0) {
			return;
		}

		// Sets the camera target directly, with no timed pan.
		final float[] spot = viewer.simulation.getPlayer(player).getStartLocation();
		camera.target.x = spot[0];
		camera.target.y = spot[1];
	}

	/**
	 * Maps the trigger numbers from the buttons to actions. A queued click does nothing, and
	 * unknown trigger numbers are ignored.
	 */
	@Override
	public void onClick(final int buttonId, final int triggerNum, final boolean queue) {
		if (queue) {
			return;
		}
		switch (triggerNum) {
		case ACTION_PAUSE:
			togglePause();
			break;
		case ACTION_SPEED_UP:
			changeSpeed(1);
			break;
		case ACTION_SPEED_DOWN:
			changeSpeed(-1);
			break;
		case ACTION_RESTART:
			// Restart always goes back to tick 0 through the Host.
			host.restart(0);
			break;
		case ACTION_COLLAPSE:
			setCollapsed(!collapsed);
			break;
		}
	}

	@Override
	public void openMenu(final int index) {
		// The replay buttons open no submenus.
	}

	/**
	 * Only the inner index is used. It is the position in visionChoices and visionNames, which
	 * were filled in the same order as the menu items.
	 */
	private void onVisionMenuClick(final int triggerElementIndex, final int triggerElementInnerIndex) {
		chooseVision(triggerElementInnerIndex);
	}

	/** Collapses the phone panel down to its collapse button, or expands it again. */
	private void setCollapsed(final boolean collapsed) {
		this.collapsed = collapsed;
		// Hiding content hides the template's frames. The buttons and the timeline are children of
		// holder, so each has to be hidden separately, while the collapse button stays visible.
		content.setVisible(!collapsed);
		for (CommandCardIcon btn : buttons) {
			btn.setVisible(!collapsed);
		}
		timeline.setVisible(!collapsed);
		if (collapsed) {
			// An open drop-down is closed as well.
			visionMenu.getPopupMenuFrame().setVisible(false);
		}
		if (collapseButton != null) {
			Texture tex = collapsed ? expandTexture : collapseTexture;
			// If the art failed to load, the fallback icon is kept for both states.
			if (tex != null) {
				collapseButton.setCommandButtonData(tex, 0, ACTION_COLLAPSE, 0, false, false, false, "", "", '\0', 0, 0,
						0, 0, false, 0, 0, -1);
			}
		}
		anchorPhone();
	}

	public UIFrame getFrame() {
		return holder;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Returns true only for the keys it handles, so the caller can pass other keys on.
	 */
	public boolean keyDown(final int keycode) {
		switch (keycode) {
		case Keys.P:
		case Keys.PAUSE:
			togglePause();
			return true;

		case Keys.MINUS:
		case Keys.NUMPAD_SUBTRACT:
			changeSpeed(-1);
			return true;

		case Keys.PLUS:
		case Keys.EQUALS:
		case Keys.NUMPAD_ADD:
			changeSpeed(1);
			return true;

		default:
			return false;
		}
	}

	public void changeSpeed(final int direction) {
		// Clamps to the SPEEDS range: speeding up at 16X or slowing down at 1/2X leaves the speed
		// unchanged, but it is still reapplied.
		this.speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, speedIndex + direction));
		viewer.setReplaySpeed(SPEEDS[speedIndex]);
		showSpeed();
	}

	public void setVisible(final boolean visible) {
		holder.setVisible(visible);
		// Hiding the panel also closes the vision drop-down.
		if (!visible) {
			visionMenu.getPopupMenuFrame().setVisible(false);
		}
	}

	public void togglePause() {
		// Uses PauseSource.REPLAY, the same source that seekTo lifts and restores around a skip.
		paused = !paused;
		viewer.setGamePaused(War3MapViewer.PauseSource.REPLAY, paused);
	}

	public void update(final float deltaTime) {
		if (phone && (laidOutWidth != uiWidth(uiViewport))) {
			// The viewport width changed since the phone layout was anchored.
			anchorPhone();
		}

		// Converts the tick to whole seconds at 0.05 s per tick; the text is only rewritten when
		// the second changes.
		final int now = (int) (0.05f * (float) viewer.simulation.getGameTurnTick());
		if (now != shownSecond) {
			shownSecond = now;
			rootFrame.setText(this.elapsedTime, clock(now) + " / " + totalText);
		}

		final int lastTick = Math.max(1, playback.getLastTick());
		// Progress as a fraction: tick 500 of 1000 gives 0.5, and the value is capped at 1 past
		// the last tick.
		statusBar.setValue(Math.min(1, (float) viewer.simulation.getGameTurnTick() / lastTick));

		// The automatic camera runs, and its timer advances, only while the camera box is checked.
		if (cameraCheckBox.isChecked()) {
			followAction(deltaTime);
		}
	}

	/**
	 * An invisible frame over the status bar that seeks the replay to where it
	 * is clicked.
	 */
	private final class Timeline extends AbstractRenderableFrame implements ClickableFrame {

		/**
		 * The last pointer x, set by hits and by drags; onClick reads it to pick the seek point.
		 */
		private float pointerX;

		private Timeline(final UIFrame parent) {
			super("SmashReplayTimeline", parent);
		}

		@Override
		public void innerPositionBounds(final GameUI rootFrame, final Viewport viewport) {
		}

		@Override
		public void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
			// It draws nothing: the status bar under it is the whole presentation.
		}

		@Override
		public void mouseDown(final GameUI rootFrame, final Viewport viewport) {
		}

		@Override
		public void mouseUp(final GameUI rootFrame, final Viewport viewport) {
		}

		@Override
		public void mouseExit(final GameUI rootFrame, final Viewport viewport) {
		}

		@Override
		public void mouseEnter(final GameUI rootFrame, final Viewport viewport) {
		}

		@Override
		public void mouseDragged(final GameUI rootFrame, final Viewport viewport, final float pointerX,
				final float pointerY) {
			this.pointerX = pointerX;
		}

		private boolean hits(final float screenX, final float screenY) {
			// Returns no frame while the timeline or the whole panel is hidden, or while a skip
			// runs.
			if (!isVisible() || !holder.isVisible() || seeking || !renderBounds.contains(screenX, screenY)) {
				return false;
			}
			// Recording x here gives onClick the position of the press.
			this.pointerX = screenX;
			return true;
		}

		@Override
		public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
			return hits(screenX, screenY) ? this : null;
		}

		@Override
		public UIFrame touchDown(final float screenX, final float screenY, final int pointer) {
			return hits(screenX, screenY) ? this : null;
		}

		@Override
		public UIFrame touchUp(final float screenX, final float screenY, final int pointer) {
			return hits(screenX, screenY) ? this : null;
		}

		@Override
		public void onClick(final int buttonPressed) {
			final AbstractRenderableFrame bar = statusBar;
			final float left = bar.getFramePointX(FramePoint.LEFT);
			final float width = bar.getFramePointX(FramePoint.RIGHT) - left;
			if (width <= 0) {
				return;
			}
			// For example, a left edge of 100, a width of 200 and the pointer at 150 give 0.25, so
			// a last tick of 4000 seeks to 1000. seekTo then applies its own clamps.
			final float fraction = Math.max(0, Math.min(1, (pointerX - left) / width));
			seekTo(Math.round(fraction * playback.getLastTick()));
		}

		@Override
		public String getSoundKey() {
			return "InterfaceClick";
		}
	}

	/** What the panel needs from the screen that shows it. */
	public interface Host {
		/** @param seekToTick {@code 0} to watch it again from the start. */
		void restart(int seekToTick);

		/**
		 * Called after a choice in the vision menu changes the player being watched.
		 */
		void viewingPlayerChanged();
	}
}
