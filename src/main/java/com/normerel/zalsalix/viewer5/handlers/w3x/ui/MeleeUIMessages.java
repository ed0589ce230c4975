/*
 * Drives MeleeUI's message and overlay layer: a fading error line, a capped stack of timed game
 * and chat messages, delayed hero-death and shared-control announcements, script dialogs with
 * their buttons and hotkeys, timer dialogs and the leaderboard. Deadlines for the error line and
 * messages come from System.currentTimeMillis, while hero-death delays run on a separate clock
 * that advanceGameClock feeds. updateMessages fires due hero deaths, follows the message proxy
 * frames, and fades and expires text. layoutTimerDialogs and updateLeaderboard place and rebuild
 * the top-right boards, re-anchoring only when a cached position, slot or version changes. Layout
 * caches such as timerDialogSlots, leaderboardSlot and scriptDialogs live on ui, so both classes
 * can reset them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CPlayerStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Works as a helper of one MeleeUI: frames, viewport, sounds and the simulation are all reached
 * through ui.
 */
final class MeleeUIMessages {
	/**
	 * Sizes in this class are UI-unit fractions that GameUI.convertX and convertY turn into
	 * viewport units; this one raises the dialog's CENTER anchor above the root center.
	 */
	private static final float SCRIPT_DIALOG_CENTER_LIFT = 0.056f;
	private static final float SCRIPT_DIALOG_BUTTON_HEIGHT = 0.034f;
	/**
	 * The first button sits further below the title than later buttons sit below each other;
	 * attachScriptDialogButton picks between the two gaps.
	 */
	private static final float SCRIPT_DIALOG_FIRST_BUTTON_GAP = 0.015f;
	private static final float SCRIPT_DIALOG_BUTTON_GAP = 0.004f;
	// System property zalsalix.dialogAuto answers script dialogs automatically:
	// "first", "last", a button index, or else a case-insensitive substring of
	// the button text. zalsalix.dialogAutoSteps (0 to 3) is the number of game
	// turns to wait after the dialog shows.
	private static final String DIALOG_AUTO = System.getProperty("zalsalix.dialogAuto");
	/**
	 * Clamped into 0..3: a value of 7 gives 3, -2 gives 0, and an absent or non-numeric property
	 * gives 1.
	 */
	private static final int DIALOG_AUTO_STEPS = Math.max(0,
			Math.min(3, Integer.getInteger("zalsalix.dialogAutoSteps", 1)));
	/**
	 * The error line stays fully opaque for 9000 ms, then fades over the remaining 1000 ms until
	 * it hides at 10000 ms; updateMessages divides the time left by the difference computed below.
	 */
	private static final long WORLD_FRAME_MESSAGE_FADEOUT_MILLIS = 9000;
	private static final long WORLD_FRAME_MESSAGE_EXPIRE_MILLIS = 10000;
	private static final long WORLD_FRAME_MESSAGE_FADE_DURATION = WORLD_FRAME_MESSAGE_EXPIRE_MILLIS
			- WORLD_FRAME_MESSAGE_FADEOUT_MILLIS;
	/**
	 * TOPRIGHT offsets for the first timer dialog, the horizontal gap between neighbours, and the
	 * drop applied to boards placed under the dialog row.
	 */
	private static final float TIMER_DIALOG_RIGHT = -0.0055f;
	private static final float TIMER_DIALOG_TOP = -0.0353f;
	private static final float TIMER_DIALOG_GAP = 0.002f;
	private static final float TIMER_DIALOG_STEP = 0.03f;
	/**
	 * Kept between the boards and the arena bar, both horizontally and vertically.
	 */
	private static final float ARENA_BOARD_GAP = 0.004f;
	/**
	 * Top offset of the multiboard when no timer dialog is showing.
	 */
	private static final float MULTIBOARD_TOP = -0.0236f;
	/**
	 * Rows start at LEADERBOARD_ROWS_TOP under a title, or at LEADERBOARD_TITLE_TOP when untitled;
	 * the board height adds one LEADERBOARD_ROW_HEIGHT per row plus the bottom inset.
	 */
	private static final float LEADERBOARD_TITLE_TOP = 0.014f;
	private static final float LEADERBOARD_ROWS_TOP = 0.0313f;
	private static final float LEADERBOARD_TITLE_LEFT = 0.02f;
	private static final float LEADERBOARD_FONT_HEIGHT = 0.011f;
	/**
	 * Per-character factors in leaderboardTextWidth: digits measure narrower and other characters
	 * wider than the font reports.
	 */
	private static final float LEADERBOARD_DIGIT_SCALE = 0.92f;
	private static final float LEADERBOARD_LETTER_SCALE = 1.11f;
	private static final float LEADERBOARD_ROW_HEIGHT = 0.0132f;
	private static final float LEADERBOARD_VALUE_GAP = 0.004f;
	private static final float LEADERBOARD_INSET_X = 0.016f;
	private static final float LEADERBOARD_TITLE_OVERHANG = 0.003f;
	private static final float LEADERBOARD_UNDER_BOARD_GAP = 0.0053f;
	private static final float LEADERBOARD_UNTITLED_HEIGHT_TOP = 0.0241f;
	private static final float LEADERBOARD_BOTTOM_INSET = 0.0113f;
	private static final float LEADERBOARD_WIDTH = 0.17f;
	/**
	 * Indexed by player index; the local player's slot stays null because that player is never
	 * watched.
	 */
	private SharedControlWatcher[] sharedControlWatchers;

	/**
	 * Accumulated in double so the fractional milliseconds of small steps are not lost; gameClock
	 * truncates it.
	 */
	private double gameClockMillis;
	// Hero death messages show after this delay, measured on the game clock.
	private static final float HERO_DEATH_MESSAGE_SECONDS = 10f;
	/**
	 * Added to the game clock when a hero death is queued, so the message appears after one second
	 * of advanced game time.
	 */
	private static final long HERO_DEATH_MESSAGE_DELAY_MILLIS = 1000;
	private static final float SHARED_CONTROL_MESSAGE_SECONDS = 10f;
	/**
	 * Packed RGBA, used for shared control announcements instead of the white used by other
	 * messages.
	 */
	private static final Color SHARED_CONTROL_MESSAGE_COLOR = new Color(0xFED312FF);
	final MeleeUI ui;
	/**
	 * These stay null until createLeaderboardFrames runs; code that touches them checks
	 * leaderboardFrame first.
	 */
	private UIFrame leaderboardFrame;
	private StringFrame leaderboardLabels;
	private StringFrame leaderboardValues;
	private StringFrame leaderboardTitle;
	/**
	 * The dialog and shown order of the last automatic answer; the pair lets the same dialog be
	 * answered again after it is shown anew.
	 */
	private CScriptDialog autoAnsweredDialog;
	private int autoAnsweredOrder;
	/**
	 * Render bounds of each proxy when it was created; the offset arrays hold how far the proxy
	 * has since moved from there.
	 */
	private final Rectangle unitMessageHome = new Rectangle();
	private final Rectangle chatMessageHome = new Rectangle();
	private final float[] unitMessageOffset = new float[2];
	private final float[] chatMessageOffset = new float[2];
	private SimpleFrame unitMessageProxy;
	private SimpleFrame chatMessageProxy;
	/**
	 * Messages fade for 3000 ms after their duration ends, and at most 16 text lines stay on
	 * screen.
	 */
	private static final long GAME_MESSAGE_FADE_MILLIS = 3000;
	private static final int GAME_MESSAGE_MAX_LINES = 16;
	/**
	 * Stack origin and width as UI fractions; displayTimedText offsets are scaled by the two
	 * factors below before being added.
	 */
	private static final float GAME_MESSAGE_LEFT = 0.0527f;
	private static final float GAME_MESSAGE_BOTTOM = 0.2405f;
	private static final float GAME_MESSAGE_WIDTH = 0.495f;
	private static final float GAME_MESSAGE_OFFSET_X_SCALE = 0.308f;
	private static final float GAME_MESSAGE_OFFSET_Y_SCALE = 0.223f;
	/**
	 * Glyphs are drawn at 0.8 of the unit message font height, while lines stay spaced by the full
	 * height.
	 */
	private static final float GAME_MESSAGE_GLYPH_SCALE = 0.8f;
	/**
	 * Oldest message at the head, newest at the tail; entries marked expired may linger until they
	 * reach the head.
	 */
	private final ArrayDeque<GameMessage> gameMessages = new ArrayDeque<>();
	private float gameMessageOffsetX;
	private float gameMessageOffsetY;
	// How far the message stack is raised to clear the chat entry box.
	private float gameMessageLift;
	/**
	 * Version of shownLeaderboard that was last rebuilt; updateLeaderboard skips the rebuild while
	 * the two are equal.
	 */
	private int leaderboardVersion = -1;
	private CLeaderboard shownLeaderboard;
	private StringFrame errorMessageFrame;
	/**
	 * Wall-clock deadlines set by innerShowLocalCommandErrorString and checked in updateMessages.
	 */
	private long lastErrorMessageExpireTime;
	private long lastErrorMessageFadeTime;
	/**
	 * Read from the FontHeights misc data in createErrorMessageFrame and zero until then, so game
	 * messages need that call first.
	 */
	private float worldFrameUnitMessageFontHeight;
	/**
	 * NaN compares unequal to every float, so the first layoutTimerDialogs always takes the
	 * re-anchor branch.
	 */
	private float timerDialogRight = Float.NaN;
	/**
	 * Ordered by due time, since each entry is stamped from the game clock when queued, as long as
	 * advanceGameClock receives non-negative seconds.
	 */
	private final ArrayDeque<PendingHeroDeath> pendingHeroDeaths = new ArrayDeque<>();
	// Last leaderboard anchor, so it is only re-anchored when it moves.
	private float leaderboardRight = Float.NaN;
	private float leaderboardTop = Float.NaN;
	/**
	 * Vertical drop last used for the timer row; a change clears the slot cache so every dialog
	 * re-anchors.
	 */
	private float arenaDropShown;
	// Filled by MeleeUI.arenaBoardSpot, in world units.
	private final float[] arenaSpot = new float[3];

	public MeleeUIMessages(MeleeUI ui) {
		this.ui = ui;
	}

	// Board top next to the arena bar when the board clears the bar's right edge,
	// otherwise just below the bar.
	public static float arenaBoardTop(final float besideTop, final float barBottom, final float gapY,
			final float barRight, final float gapX, final float boardRight, final float boardWidth) {
		// Beside the bar when the board's left edge, boardRight - boardWidth, clears the bar's
		// right edge plus the gap. For example, boardRight 0.8 and width 0.2 give 0.6, which
		// clears barRight 0.55 plus gap 0.01, so besideTop is returned.
		if (boardRight - boardWidth >= barRight + gapX) {
			return besideTop;
		}
		return barBottom - gapY;
	}

	/**
	 * How far the top boards must move down so the multiboard top, MULTIBOARD_TOP under the root
	 * top, stays one gap below the arena bar's bottom; zero when there is no bar (NaN) or the
	 * board already clears it.
	 */
	private float arenaDrop() {
		final float barBottom = ui.arenaBarBottom();
		if (Float.isNaN(barBottom)) {
			return 0.0f;
		}
		final float top = ui.rootFrame.getFramePointY(FramePoint.TOP);
		return Math.max(0.0f, GameUI.convertY(ui.uiViewport, MULTIBOARD_TOP) + top
				- (barBottom - GameUI.convertY(ui.uiViewport, ARENA_BOARD_GAP)));
	}

	// Timer dialogs stack leftwards from the top right; the multiboard and the
	// leaderboard sit below them, or next to the arena bar when there is one.
	public void layoutTimerDialogs() {
		// When the viewport is wider than its minimum width, slack is minus half the surplus, so
		// subtracting it adds that half to the right offset; at minimum width slack is zero.
		final float generatedWidth = ui.uiViewport.getWorldWidth();
		final float slack = Math.min(0f, (ui.uiViewport.getMinWorldWidth() - generatedWidth) / 2f);
		float stackRight = GameUI.convertX(ui.uiViewport, TIMER_DIALOG_RIGHT) - slack;
		// Keep the stack left of the control group bar.
		final ControlGroupBar bar = ui.groups.getControlGroupBar();
		float shift = 0f;
		if (bar != null) {
			// A negative overlap means the bar's left column lies inside the root's right edge.
			// The stack's right offset is then pulled left to it, and shift carries the same
			// amount to the multiboard when no timer shows.
			final float overlap = bar.columnLeft() - ui.rootFrame.getFramePointX(FramePoint.RIGHT);
			stackRight = Math.min(stackRight, overlap);
			shift = Math.min(0f, overlap);
		}
		// This is also true on the first call, since timerDialogRight starts as NaN.
		if (stackRight != timerDialogRight) {
			// Re-anchor every slot when the right edge moves.
			timerDialogRight = stackRight;
			ui.timerDialogSlots.clear();
			ui.leaderboardSlot = -1;
		}
		// Indices 0, 2 and 1 of arenaSpot are used below as the beside top, the bar bottom and the
		// bar right edge in arenaBoardTop.
		final boolean arenaBoard = ui.arenaBoardSpot(arenaSpot);
		final float dialogTopY = ui.rootFrame.getFramePointY(FramePoint.TOP)
				+ GameUI.convertY(ui.uiViewport, TIMER_DIALOG_TOP);
		if (arenaBoard) {
			// With an arena bar, the multiboard is placed here, beside or under the bar, and the
			// later multiboard anchoring is skipped; its absolute top is turned back into an
			// offset from the root top.
			final float boardRight = GameUI.convertX(ui.uiViewport, TIMER_DIALOG_RIGHT) - slack;
			final float boardTop = arenaBoardTop(arenaSpot[0], arenaSpot[2],
					GameUI.convertY(ui.uiViewport, ARENA_BOARD_GAP), arenaSpot[1],
					GameUI.convertX(ui.uiViewport, ARENA_BOARD_GAP),
					ui.rootFrame.getFramePointX(FramePoint.RIGHT) + boardRight, ui.multiboard.getWidth());
			ui.multiboard.anchor(boardRight, boardTop - ui.rootFrame.getFramePointY(FramePoint.TOP));
		}
		float drop = arenaDrop();
		// A showing multiboard next to the arena bar pushes the timer row down until it sits one
		// gap under the board's bottom.
		if (arenaBoard && ui.multiboard.isShowing()) {
			drop = Math.max(drop, dialogTopY
					- (ui.multiboard.getBottom() - GameUI.convertY(ui.uiViewport, ARENA_BOARD_GAP)));
		}
		if (drop != arenaDropShown) {
			// The baseline moved: the slots must re-anchor.
			arenaDropShown = drop;
			ui.timerDialogSlots.clear();
			ui.leaderboardSlot = -1;
		}
		final float dialogStackTop = GameUI.convertY(ui.uiViewport, TIMER_DIALOG_TOP) - drop;
		float rightEdge = stackRight;
		int slot = 0;
		// Only visible dialogs take a slot, and a dialog keeps its anchor while its slot number is
		// unchanged. Each dialog moves rightEdge left by its assigned width plus the converted
		// gap, so a first dialog of width w puts the second's right edge at stackRight - w -
		// convertX(0.002).
		for (final CTimerDialog dialog : ui.timerDialogs) {
			final UIFrame frame = dialog.getFrame();
			if (dialog.isVisible()) {
				final Integer cached = ui.timerDialogSlots.get(frame);
				if (cached == null || cached.intValue() != slot) {
					ui.timerDialogSlots.put(frame, slot);
					frame.addAnchor(new AnchorDefinition(FramePoint.TOPRIGHT, rightEdge, dialogStackTop));
					frame.positionBounds(ui.rootFrame, ui.uiViewport);
				}
				rightEdge -= ((AbstractRenderableFrame) frame).getAssignedWidth()
						+ GameUI.convertX(ui.uiViewport, TIMER_DIALOG_GAP);
				slot++;
			}
		}
		// Boards drop by one TIMER_DIALOG_STEP whether one or several dialogs show. For example,
		// three visible dialogs still give timers = 1 and a top of convertY(-0.0353 - 0.03) minus
		// drop.
		final int timers = Math.min(slot, 1);
		if (!arenaBoard) {
			// Without timers, the multiboard keeps its own top and only moves left by the
			// control-group shift; with timers, it aligns with the stack's right edge.
			if (slot == 0) {
				ui.multiboard.anchor(shift, GameUI.convertY(ui.uiViewport, MULTIBOARD_TOP) - drop);
			} else {
				ui.multiboard.anchor(stackRight,
						GameUI.convertY(ui.uiViewport, TIMER_DIALOG_TOP - timers * TIMER_DIALOG_STEP) - drop);
			}
		}
		// The leaderboard goes below the multiboard only when the multiboard is showing in its
		// normal corner; next to an arena bar it takes the timer-row position instead.
		final boolean leaderboardBelowMultiboard = ui.multiboard.isShowing() && !arenaBoard;
		if (leaderboardFrame != null) {
			// Visibility follows whether a leaderboard is set, and is synced only when it differs,
			// so the three frames are not toggled on every layout.
			final boolean leaderboardVisible = shownLeaderboard != null;
			if (leaderboardFrame.isVisible() != leaderboardVisible) {
				leaderboardFrame.setVisible(leaderboardVisible);
				leaderboardLabels.setVisible(leaderboardVisible);
				leaderboardValues.setVisible(leaderboardVisible);
			}
		}
		if (leaderboardFrame != null) {
			float right = stackRight;
			float top;
			if (leaderboardBelowMultiboard) {
				// The right offset copies the multiboard's, and the top turns the multiboard's
				// absolute bottom back into an offset from the root top, minus a small gap.
				right = ui.multiboard.getAnchorRight();
				top = ui.multiboard.getBottom()
						- ui.rootFrame.getFramePointY(FramePoint.TOP)
						- GameUI.convertY(ui.uiViewport, LEADERBOARD_UNDER_BOARD_GAP);
			} else {
				top = GameUI.convertY(ui.uiViewport, TIMER_DIALOG_TOP - timers * TIMER_DIALOG_STEP) - drop;
			}
			// Re-anchors only when the slot, right or top changes; timers is 0 or 1, so setting
			// ui.leaderboardSlot to -1 elsewhere always forces this branch.
			if (ui.leaderboardSlot != timers || right != leaderboardRight
					|| top != leaderboardTop) {
				ui.leaderboardSlot = timers;
				leaderboardRight = right;
				leaderboardTop = top;
				leaderboardFrame.addAnchor(new AnchorDefinition(FramePoint.TOPRIGHT, right, top));
				leaderboardFrame.positionBounds(ui.rootFrame, ui.uiViewport);
				// The label and value frames are positioned again after the board, so their bounds
				// follow the new anchor.
				leaderboardLabels.positionBounds(ui.rootFrame, ui.uiViewport);
				leaderboardValues.positionBounds(ui.rootFrame, ui.uiViewport);
			}
		}
	}

	private void createLeaderboardFrames() {
		// The leaderboard is created on the board layer.
		final UIFrame topbar = ui.enterBoardLayer();
		try {
			leaderboardFrame = ui.rootFrame.createFrame("Leaderboard", ui.rootFrame, 0, 0);
			// The title and backdrop are fetched by name after the Leaderboard frame is created,
			// and both string columns are parented to that backdrop.
			leaderboardTitle = (StringFrame) ui.rootFrame.getFrameByName("LeaderboardTitle", 0);
			final UIFrame backdrop = ui.rootFrame.getFrameByName("LeaderboardBackdrop", 0);
			// Labels are left-justified and values right-justified over the same
			// inset area of the backdrop.
			leaderboardLabels = ui.rootFrame.createStringFrame("SmashLeaderboardLabels", backdrop, Color.WHITE,
					TextJustify.LEFT, TextJustify.TOP, LEADERBOARD_FONT_HEIGHT);
			// The TOPLEFT offset set here assumes a titled board; refreshLeaderboard replaces it
			// with the untitled offset when the board has no title.
			leaderboardLabels.addSetPoint(new SetPoint(FramePoint.TOPLEFT, backdrop, FramePoint.TOPLEFT,
					GameUI.convertX(ui.uiViewport, LEADERBOARD_INSET_X),
					GameUI.convertY(ui.uiViewport, -LEADERBOARD_ROWS_TOP)));
			leaderboardLabels.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, backdrop, FramePoint.BOTTOMRIGHT,
					GameUI.convertX(ui.uiViewport, -LEADERBOARD_INSET_X), 0.0f));
			leaderboardValues = ui.rootFrame.createStringFrame("SmashLeaderboardValues", backdrop, Color.WHITE,
					TextJustify.RIGHT, TextJustify.TOP, LEADERBOARD_FONT_HEIGHT);
			leaderboardValues.addSetPoint(new SetPoint(FramePoint.TOPLEFT, backdrop, FramePoint.TOPLEFT,
					GameUI.convertX(ui.uiViewport, LEADERBOARD_INSET_X),
					GameUI.convertY(ui.uiViewport, -LEADERBOARD_ROWS_TOP)));
			leaderboardValues.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, backdrop, FramePoint.BOTTOMRIGHT,
					GameUI.convertX(ui.uiViewport, -LEADERBOARD_INSET_X), 0.0f));
			// Both columns share the row spacing, so a label and its value stay level on the same
			// line.
			leaderboardLabels.setLineSpacing(GameUI.convertY(ui.uiViewport, LEADERBOARD_ROW_HEIGHT));
			leaderboardValues.setLineSpacing(GameUI.convertY(ui.uiViewport, LEADERBOARD_ROW_HEIGHT));
			// The title takes the labels' font, so fitLeaderboardText measures it with the same
			// glyphs.
			leaderboardTitle.setFrameFont(leaderboardLabels.getFrameFont());
			leaderboardTitle.setJustifyH(TextJustify.LEFT);
			// The width is fixed at LEADERBOARD_WIDTH; refreshLeaderboard sets the height from the
			// row count.
			leaderboardFrame.setWidth(GameUI.convertX(ui.uiViewport, LEADERBOARD_WIDTH));
			// Forces the next layout to anchor the new board.
			ui.leaderboardSlot = -1;
		} finally {
			ui.leaveBoardLayer(topbar);
		}
	}

	// Wraps text in a |c color escape; the color is packed as RGBA and written
	// as AARRGGBB.
	private static void appendLeaderboardText(final StringBuilder text, final String word,
			final int colorRgba) {
		// Alpha comes from the low byte and RGB from the upper three bytes; for example,
		// 0x11223344 becomes |c44112233 followed by the word and |r.
		text.append("|c")
			.append(String.format(Locale.ROOT, "%02x%06x", colorRgba & 0xFF, (colorRgba >>> 8) & 0xFFFFFF))
			.append(word).append("|r");
	}

	/**
	 * Precedence: the item's own color, then the board-wide color, then the text color of the
	 * player at playerIndex when that player exists, else opaque white 0xFFFFFFFF.
	 */
	private int leaderboardColor(final boolean itemColored, final int itemColor, final boolean boardColored,
			final int boardColor, final int playerIndex) {
		if (itemColored) {
			return itemColor;
		}
		if (boardColored) {
			return boardColor;
		}
		if (playerIndex >= 0) {
			final CBasePlayer owner = ui.war3MapViewer.simulation.getPlayer(playerIndex);
			if (owner != null) {
				return MeleeChat.playerTextColorRgba(owner.getColor());
			}
		}
		return 0xFFFFFFFF;
	}

	private float leaderboardTextWidth(final StringFrame text, final String word) {
		// An interface without a font (no MasterFont in the skin) measures no text.
		if (text.getFrameFont() == null) {
			return 0.0f;
		}
		final GlyphLayout layout = ui.rootFrame.getGlyphLayout();
		// Color escapes are stripped first, so only visible characters are measured.
		final String plain = word.replaceAll("\\|[cC][0-9a-fA-F]{8}|\\|[rR]", "");
		float width = 0.0f;
		float previous = 0.0f;
		// Each character's advance is the growth of the prefix width, scaled by the digit or
		// letter factor. For example, prefixes 1, 12 and 12a measuring 5, 10 and 16 give 5*0.92 +
		// 5*0.92 + 6*1.11 = 15.86.
		for (int i = 1; i <= plain.length(); i++) {
			layout.setText(text.getFrameFont(), plain.substring(0, i));
			width += (layout.width - previous) * (Character.isDigit(plain.charAt(i - 1))
					? LEADERBOARD_DIGIT_SCALE
					: LEADERBOARD_LETTER_SCALE);
			previous = layout.width;
		}
		return width;
	}

	private String fitLeaderboardText(final StringFrame text, final String word, final float maximumUiWidth) {
		// Widths are divided by the converted size of one UI unit, so they compare with
		// maximumUiWidth in UI units.
		final float unit = GameUI.convertX(ui.uiViewport, 1.0f);
		if (leaderboardTextWidth(text, word) / unit <= maximumUiWidth) {
			return word;
		}
		// capacity ends as the longest prefix that fits; the loop stops at the first prefix that
		// overflows.
		int capacity = 0;
		for (int i = 1; i <= word.length(); i++) {
			if (leaderboardTextWidth(text, word.substring(0, i)) / unit > maximumUiWidth) {
				break;
			}
			capacity = i;
		}
		// When the cut lands inside a word, the text is cut back to the previous space. For
		// example, Red Team with capacity 6 has a letter at index 6 and its last space at 3, so
		// Red is returned; text with no usable space is cut at capacity and trimmed, and capacity
		// 0 gives an empty string.
		if (capacity < word.length() && word.charAt(capacity) != ' ') {
			final int wordBreak = word.lastIndexOf(' ', capacity);
			if (wordBreak > 0) {
				return word.substring(0, wordBreak);
			}
		}
		return word.substring(0, capacity).trim();
	}

	// Moves each message stack along with its proxy frame, and hides the
	// messages while their proxy is hidden.
	private void followMessageProxies() {
		// Style 0 is the unit message stack and style 1 the chat stack.
		boolean moved = false;
		for (int style = 0; style < 2; style++) {
			final SimpleFrame proxy = style == 1 ? chatMessageProxy : unitMessageProxy;
			if (proxy == null) {
				continue;
			}
			// The proxy is positioned again first, so a moved anchor shows up in its render
			// bounds.
			proxy.positionBounds(ui.rootFrame, ui.uiViewport);
			final Rectangle home = style == 1 ? chatMessageHome : unitMessageHome;
			final float[] offset = style == 1 ? chatMessageOffset : unitMessageOffset;
			final float dx = proxy.getRenderBounds().x - home.x;
			final float dy = proxy.getRenderBounds().y - home.y;
			// Only a change in either offset marks the stacks for relayout; the hide state below
			// is applied on every call.
			if (dx != offset[0] || dy != offset[1]) {
				offset[0] = dx;
				offset[1] = dy;
				moved = true;
			}
			for (final GameMessage message : gameMessages) {
				if (message.chat == (style == 1) && !message.expired) {
					message.stringFrame.setScriptHidden(!proxy.isVisible());
				}
			}
		}
		// A single relayout covers both stacks.
		if (moved) {
			layoutGameMessages();
		}
	}

	public StringFrame getErrorMessageFrame() {
		return errorMessageFrame;
	}

	/**
	 * Waits DIALOG_AUTO_STEPS game turns after the latest shown dialog appeared, then picks a
	 * button from DIALOG_AUTO and presses it as a click would. Nothing happens during replay
	 * playback or when the property is unset.
	 */
	public void autoAnswerScriptDialog() {
		final String selection = DIALOG_AUTO;
		if (selection == null || ui.war3MapViewer.isReplayPlayback()) {
			return;
		}
		// Only the dialog shown last is considered; a dialog with no buttons has nothing to
		// answer.
		final CScriptDialog dialog = CScriptDialog.shownLast(ui.scriptDialogs);
		if (dialog == null || dialog.getButtons().isEmpty()) {
			return;
		}
		final int ticks = ui.war3MapViewer.simulation.getGameTurnTick();
		if (ticks < dialog.getShownTick() + DIALOG_AUTO_STEPS) {
			return;
		}
		// Answer each showing of a dialog only once.
		if (dialog == autoAnsweredDialog && dialog.getShownOrder() == autoAnsweredOrder) {
			return;
		}
		autoAnsweredDialog = dialog;
		autoAnsweredOrder = dialog.getShownOrder();
		final List<CScriptDialogButton> buttons = dialog.getButtons();
		// The first button is the default, and it is kept when a text needle matches nothing.
		CScriptDialogButton choice = buttons.get(0);
		if ("last".equals(selection)) {
			choice = buttons.get(buttons.size() - 1);
		}
		else if (!"first".equals(selection)) {
			try {
				// Numeric selections are clamped into the button range: with three buttons, 9
				// picks index 2 and -4 picks index 0.
				choice = buttons.get(Math.max(0, Math.min(Integer.parseInt(selection), buttons.size() - 1)));
			} catch (final NumberFormatException e) {
				// A non-numeric selection is matched as a lowercased substring against each button
				// text in order; the first hit wins.
				final String needle = DIALOG_AUTO.toLowerCase(Locale.ROOT);
				for (final CScriptDialogButton candidate : buttons) {
					if (candidate.getText() != null && candidate.getText().toLowerCase(Locale.ROOT).contains(needle)) {
						choice = candidate;
						break;
					}
				}
			}
		}
		pressScriptDialogButton(dialog, choice);
	}

	public void createErrorMessageFrame() {
		// Font heights come from the FontHeights misc entry in UI units. This must run before
		// updateMessages or any error or game message display, as those use the frame and the
		// height set here.
		final HashedGameObject fontHeightTowers = ui.war3MapViewer.miscData.get("FontHeights");
		final float messageHeight = fontHeightTowers.getFieldFloatValue("WorldFrameMessage");
		// Anchored bottom-left at fixed UI fractions, one line high, and hidden until an error is
		// shown.
		errorMessageFrame = ui.rootFrame.createStringFrame("SmashErrorMessageFrame", ui.rootFrame,
				new Color(0xFFCC00FF), TextJustify.LEFT, TextJustify.MIDDLE, messageHeight);
		errorMessageFrame.addAnchor(new AnchorDefinition(FramePoint.BOTTOMLEFT, GameUI.convertX(ui.uiViewport, 0.212f),
				GameUI.convertY(ui.uiViewport, 0.182f)));
		errorMessageFrame.setWidth(GameUI.convertX(ui.uiViewport, 0.35f));
		errorMessageFrame.setHeight(GameUI.convertY(ui.uiViewport, messageHeight));
		errorMessageFrame.setFontShadowColor(new Color(0, 0, 0, 0.9f));
		errorMessageFrame.setFontShadowOffsetX(GameUI.convertX(ui.uiViewport, 0.001f));
		errorMessageFrame.setFontShadowOffsetY(GameUI.convertY(ui.uiViewport, -0.001f));
		errorMessageFrame.setVisible(false);
		// Game messages use the unit message font height.
		worldFrameUnitMessageFontHeight = fontHeightTowers.getFieldFloatValue("WorldFrameUnitMessage");
	}

	private void innerShowLocalCommandErrorString(final int playerIndex, final String message) {
		// Each new error restarts both deadlines and resets alpha, so a message shown during a
		// fade becomes opaque again.
		ui.rootFrame.setText(errorMessageFrame, message);
		errorMessageFrame.setVisible(true);
		final long currentTimeMillis = System.currentTimeMillis();
		lastErrorMessageExpireTime = currentTimeMillis + WORLD_FRAME_MESSAGE_EXPIRE_MILLIS;
		lastErrorMessageFadeTime = currentTimeMillis + WORLD_FRAME_MESSAGE_FADEOUT_MILLIS;
		errorMessageFrame.setAlpha(1f);
	}

	public void heroDied(final CUnit cUnit) {
		// Only heroes whose death messages are not hidden are announced, and only to their owner
		// or to an ally as decided below.
		if (cUnit.getHeroData() == null || cUnit.isHideHeroDeathMsg()) {
			return;
		}
		final int localPlayerIndex = ui.war3MapViewer.getLocalPlayerIndex();
		final CPlayer owner = ui.war3MapViewer.simulation.getPlayer(cUnit.getPlayerIndex());
		final boolean local = cUnit.getPlayerIndex() == localPlayerIndex;
		// Being an ally needs an existing owner and a non-negative local player index.
		final boolean ally = !local && owner != null && localPlayerIndex >= 0
				&& isHeroDeathAlly(owner, localPlayerIndex);
		if (!local && !ally) {
			return;
		}
		final String format = ui.rootFrame.getErrorString("Herodeath");
		// The hero's proper name, wrapped in the owner's player color, fills the first %s.
		final String playerName = "|cff" + MeleeChat.playerTextHex(owner.getColor())
				+ cUnit.getHeroData().getProperName() + "|r";
		// Placeholders are filled in order: hero name, unit type name, then hero level, and
		// quoteReplacement keeps $ or backslash in names literal. A missing or empty format yields
		// null text, so only the sound follows later.
		final String text = format != null && !format.isEmpty()
				? format.replaceFirst("%s", Matcher.quoteReplacement(playerName))
						.replaceFirst("%s", Matcher.quoteReplacement(cUnit.getUnitType().getName()))
						.replaceFirst("%d", Integer.toString(cUnit.getHeroData().getHeroLevel()))
				: null;
		// The local player's own hero uses a different sound key than an ally's hero.
		final String soundKey = local ? "HeroDiesSound" : "AllyHeroDiesSound";
		// The message and sound are queued and shown after a delay.
		ui.afterSimulation(() -> {
			queueHeroDeath(text, soundKey);
		});
	}

	private boolean isHeroDeathAlly(final CPlayer owner, final int localPlayerIndex) {
		final CBasePlayer localPlayer = ui.war3MapViewer.simulation.getPlayer(localPlayerIndex);
		// Both players must be passive towards each other, and the owner must
		// give help responses to the local player.
		return owner.hasAlliance(localPlayerIndex, CAllianceType.PASSIVE)
				&& localPlayer.hasAlliance(owner.getId(), CAllianceType.PASSIVE)
				&& owner.hasAlliance(localPlayerIndex, CAllianceType.HELP_RESPONSE);
	}

	private void queueHeroDeath(final String text, final String soundKey) {
		// The due time is the game clock plus 1000 ms, so the delay only passes as
		// advanceGameClock is fed.
		pendingHeroDeaths.addLast(new PendingHeroDeath(gameClock() + HERO_DEATH_MESSAGE_DELAY_MILLIS, text, soundKey));
	}

	private void showPendingHeroDeaths() {
		final long now = gameClock();
		// Entries fall due in order, so the loop stops at the first one not yet due; several due
		// at once all show in the same call.
		while (!pendingHeroDeaths.isEmpty() && now >= pendingHeroDeaths.getFirst().dueMillis) {
			final PendingHeroDeath pending = pendingHeroDeaths.removeFirst();
			if (pending.message != null) {
				showGameMessage(pending.message, HERO_DEATH_MESSAGE_SECONDS);
			}
			// The sound plays only when the skin defines the key and the sound table has an entry
			// for it.
			if (ui.rootFrame.hasSkinField(pending.soundKey)) {
				final UnitSound sound = ui.war3MapViewer.getUiSounds()
						.getSound(ui.rootFrame.getSkinField(pending.soundKey));
				if (sound != null) {
					sound.play(ui.uiScene.audioContext, 0.0f, 0.0f, 0.0f);
				}
			}
		}
	}

	private long gameClock() {
		// Truncates to whole milliseconds; for example, 1500.9 gives 1500.
		return (long) gameClockMillis;
	}

	public void advanceGameClock(final float seconds) {
		// seconds * 1000 is added in double, so sixty steps of 0.016 s add about 960 ms instead of
		// losing their fractions to truncation.
		gameClockMillis = seconds * 1000.0 + gameClockMillis;
	}

	public void watchSharedControl() {
		final List<CPlayer> players = ui.war3MapViewer.simulation.getPlayers();
		// The watcher array is rebuilt when the player count changes; otherwise existing watchers
		// are reused per index.
		if (sharedControlWatchers == null || sharedControlWatchers.length != players.size()) {
			sharedControlWatchers = new SharedControlWatcher[players.size()];
		}
		final int localPlayerIndex = ui.war3MapViewer.getLocalPlayerIndex();
		for (int i = 0; i < players.size(); i++) {
			if (i == localPlayerIndex) {
				continue;
			}
			if (sharedControlWatchers[i] == null) {
				sharedControlWatchers[i] = new SharedControlWatcher(i);
			}
			// Every other player gets a listener that reports shared control given to or taken
			// from the local player.
			players.get(i).addStateListener(sharedControlWatchers[i]);
		}
	}

	// Announces when another player grants or revokes shared control of their
	// units to the local player.
	private void sharedControlChanged(final int sourcePlayerIndex, final boolean advancedControlGranted) {
		// Granting and revoking use different templates; a missing or empty template silences the
		// announcement.
		final String template = ui.rootFrame.getErrorString(advancedControlGranted ? "Controlgranted" : "Controlrevoked");
		if (template == null || template.isEmpty()) {
			return;
		}
		final CBasePlayer player = ui.war3MapViewer.simulation.getPlayer(sourcePlayerIndex);
		// The player's name in their color replaces the first %s, quoted so $ and backslashes stay
		// literal.
		final String playerText = "|cff" + MeleeChat.playerTextHex(player.getColor()) + player.getName() + "|r";
		final String message = template.replaceFirst("%s", Matcher.quoteReplacement(playerText));
		// The text is built now but shown through ui.afterSimulation.
		ui.afterSimulation(() -> {
			showSharedControlMessage(message);
		});
	}

	private void showSharedControlMessage(final String text) {
		showGameMessage(text, SHARED_CONTROL_MESSAGE_COLOR, SHARED_CONTROL_MESSAGE_SECONDS, false);
	}

	/**
	 * Listens to one other player's state; only alliance changes matter, and every other callback
	 * is empty.
	 */
	private final class SharedControlWatcher implements CPlayerStateListener {
		private final int playerIndex;

		private SharedControlWatcher(final int playerIndex) {
			this.playerIndex = playerIndex;
		}

		@Override
		public void heroTokensChanged() {
		}

		@Override
		public void heroDeath() {
		}

		@Override
		public void goldChanged() {
		}

		@Override
		public void lumberChanged() {
		}

		@Override
		public void foodChanged() {
		}

		@Override
		public void upkeepChanged() {
		}

		@Override
		public void allianceChanged(final int otherPlayerId, final CAllianceType type, final boolean value) {
			// Reacts only to the shared control flag this player sets towards the local player;
			// value tells a grant from a revoke.
			if (type == CAllianceType.SHARED_CONTROL
					&& otherPlayerId == ui.war3MapViewer.getLocalPlayerIndex()) {
				sharedControlChanged(playerIndex, value);
			}
		}
	}

	public void removeTimerDialog(final CTimerDialog cTimerDialog) {
		// Dropping the cached slot makes the dialog re-anchor if it is laid out again.
		ui.timerDialogs.remove(cTimerDialog);
		ui.timerDialogSlots.remove(cTimerDialog.getFrame());
	}

	/**
	 * Rebuilds a dialog: the old frame is removed, then the dialog gets a fresh hidden frame
	 * centred above the middle and is reset to use it.
	 */
	public void clearDialog(final CScriptDialog scriptDialog) {
		destroyDialog(scriptDialog);
		// destroyDialog removed it from scriptDialogs, so it is added back before the new frame is
		// made.
		ui.scriptDialogs.add(scriptDialog);
		final SimpleFrame scriptDialogFrame = (SimpleFrame) ui.rootFrame.createFrame("ScriptDialog", ui.rootFrame, 0, 0);
		scriptDialogFrame.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0,
				GameUI.convertY(ui.uiViewport, SCRIPT_DIALOG_CENTER_LIFT)));
		scriptDialogFrame.setVisible(false);
		// The title string frame is looked up by name right after the ScriptDialog frame is
		// created.
		final StringFrame titleFrame = (StringFrame) ui.rootFrame.getFrameByName("ScriptDialogText", 0);
		scriptDialogFrame.positionBounds(ui.rootFrame, ui.uiViewport);
		scriptDialog.reset(scriptDialogFrame, titleFrame);
	}

	public void displayScriptDialog(final CScriptDialog whichDialog, final boolean show) {
		// Only a change from hidden to shown stamps a new shown order and game turn tick, which
		// pressScriptDialogHotkey and autoAnswerScriptDialog rely on; showing an already visible
		// dialog keeps its stamps.
		final boolean newlyShown = show && !whichDialog.isVisible();
		if (newlyShown) {
			whichDialog.setShownOrder(++ui.lastScriptDialogShown);
			whichDialog.setShownTick(ui.war3MapViewer.simulation.getGameTurnTick());
		}
		// Showing a dialog hides every other visible one, which loses its title.
		boolean hidAnother = false;
		if (show) {
			for (final CScriptDialog dialog : ui.scriptDialogs) {
				if (dialog != whichDialog && dialog.isVisible()) {
					dialog.setVisible(false);
					dialog.loseTitle(ui.rootFrame, ui.uiViewport);
					hidAnother = true;
				}
			}
			// The dialog last shown is stored as ui.pausingScriptDialog; hiding a dialog does not
			// clear it here.
			ui.pausingScriptDialog = whichDialog;
		}
		// The first time a dialog shows it restores a lost title; after that it
		// loses its own title when showing it hid another dialog.
		if (newlyShown) {
			if (!whichDialog.isTitleApplied()) {
				if (whichDialog.isTitleLost() && whichDialog.getTitle() != null) {
					setScriptDialogTitle(whichDialog, whichDialog.getTitle());
				}
			} else if (hidAnother) {
				whichDialog.loseTitle(ui.rootFrame, ui.uiViewport);
			}
			whichDialog.setTitleApplied(true);
		}
		whichDialog.setVisible(show);
	}

	public void setScriptDialogTitle(final CScriptDialog dialog, final String title) {
		// The lost state is read before the title is set, and a dialog whose title had been lost
		// is laid out again.
		final boolean wasLost = dialog.isTitleLost();
		dialog.setTitle(ui.rootFrame, title);
		if (wasLost) {
			dialog.layOut(ui.rootFrame, ui.uiViewport);
		}
	}

	public CScriptDialog createScriptDialog(final GlobalScope scope) {
		// The dialog frame is created hidden and centred above the screen middle; buttons are
		// attached later, each under the previous component.
		final SimpleFrame scriptDialogFrame = (SimpleFrame) ui.rootFrame.createFrame("ScriptDialog", ui.rootFrame, 0, 0);
		scriptDialogFrame.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0,
				GameUI.convertY(ui.uiViewport, SCRIPT_DIALOG_CENTER_LIFT)));
		scriptDialogFrame.setVisible(false);
		final StringFrame titleFrame = (StringFrame) ui.rootFrame.getFrameByName("ScriptDialogText", 0);
		scriptDialogFrame.positionBounds(ui.rootFrame, ui.uiViewport);
		final CScriptDialog dialog = new CScriptDialog(scope, scriptDialogFrame, titleFrame);
		ui.scriptDialogs.add(dialog);
		return dialog;
	}

	public CScriptDialogButton createScriptDialogButton(final CScriptDialog whichDialog, final String buttonText,
			final char hotkey) {
		// A dialog without a frame gets one from clearDialog before the button is attached.
		if (whichDialog.getScriptDialogFrame() == null) {
			clearDialog(whichDialog);
		}
		// The button is created without frames; attachScriptDialogButton gives it a frame and
		// text.
		final CScriptDialogButton button = new CScriptDialogButton(null, null, buttonText, hotkey);
		attachScriptDialogButton(whichDialog, button);
		return button;
	}

	public void attachScriptDialogButton(final CScriptDialog whichDialog, final CScriptDialogButton button) {
		final GlueTextButtonFrame buttonFrame = (GlueTextButtonFrame) ui.rootFrame.createFrame("ScriptDialogButton",
				whichDialog.getScriptDialogFrame(), 0, 0);
		buttonFrame.setHeight(GameUI.convertY(ui.uiViewport, SCRIPT_DIALOG_BUTTON_HEIGHT));
		final StringFrame buttonText = (StringFrame) ui.rootFrame.getFrameByName("ScriptDialogButtonText", 0);
		ui.rootFrame.setText(buttonText, button.getText());
		// The button hangs below the dialog's last added component. This runs before addButton, so
		// an empty button list still means this is the first button, which gets the larger gap.
		buttonFrame.addSetPoint(new SetPoint(FramePoint.TOP, whichDialog.getLastAddedComponent(), FramePoint.BOTTOM, 0,
				GameUI.convertY(ui.uiViewport, -(whichDialog.getButtons().isEmpty() ? SCRIPT_DIALOG_FIRST_BUTTON_GAP
						: SCRIPT_DIALOG_BUTTON_GAP))));
		button.attachFrames(buttonFrame, buttonText);
		// The click callback goes through pressScriptDialogButton, the same path as automatic
		// answers.
		whichDialog.addButton(ui.rootFrame, ui.uiViewport, button, () -> {
			onScriptDialogButtonClicked(whichDialog, button);
		});
	}

	private void onScriptDialogButtonClicked(final CScriptDialog dialog, final CScriptDialogButton button) {
		pressScriptDialogButton(dialog, button);
	}

	private void pressScriptDialogButton(final CScriptDialog dialog, final CScriptDialogButton button) {
		// Clicks for a dialog no longer in scriptDialogs, or for a button not in it, are ignored;
		// accepted clicks are sent as handle ids through the unit order listener instead of acting
		// directly.
		if (!ui.scriptDialogs.contains(dialog) || !dialog.getButtons().contains(button)) {
			return;
		}
		ui.unitOrderListener.clickDialogButton(dialog.getHandleId(), button.getHandleId());
	}

	// Clicks the button of the most recently shown dialog whose hotkey matches.
	public boolean pressScriptDialogHotkey(final int keycode) {
		// 0 stands for no key and never matches.
		if (keycode == 0) {
			return false;
		}
		CScriptDialog topmost = null;
		// The highest shown order wins, hidden dialogs included; if that dialog is hidden, no
		// hotkey applies even when an older dialog is visible.
		for (final CScriptDialog dialog : ui.scriptDialogs) {
			if (topmost == null || dialog.getShownOrder() > topmost.getShownOrder()) {
				topmost = dialog;
			}
		}
		if (topmost != null && topmost.isVisible()) {
			final List<CScriptDialogButton> buttons = topmost.getButtons();
			// Buttons are searched from the last one, so when two buttons share a hotkey the later
			// one is clicked; onClick runs the same callback as a mouse click.
			for (int i = buttons.size() - 1; i >= 0; i--) {
				final CScriptDialogButton button = buttons.get(i);
				if (MeleeUIInput.virtualKeyToKeycode(button.getHotkey()) == keycode
						&& button.getButtonFrame() != null) {
					button.getButtonFrame().onClick(0);
					return true;
				}
			}
		}
		return false;
	}

	public void destroyDialog(final CScriptDialog scriptDialog) {
		// The dialog is hidden first, then dropped from scriptDialogs so later clicks on it are
		// ignored, then its frame is removed from the root.
		scriptDialog.setVisible(false);
		ui.scriptDialogs.remove(scriptDialog);
		if (scriptDialog.getScriptDialogFrame() != null) {
			ui.rootFrame.remove(scriptDialog.getScriptDialogFrame());
		}
	}

	public CTimerDialog createTimerDialog(final CTimer timer) {
		// Created on the board layer, which is restored in finally, as for the leaderboard.
		final UIFrame timerEntry = ui.enterBoardLayer();
		final UIFrame timerFrame;
		try {
			timerFrame = ui.rootFrame.createFrame("TimerDialog", ui.rootFrame, 0, 0);
		} finally {
			ui.leaveBoardLayer(timerEntry);
		}
		// The value and title frames are looked up by name after the TimerDialog frame is created.
		final StringFrame valueFrame = (StringFrame) ui.rootFrame.getFrameByName("TimerDialogValue", 0);
		final StringFrame titleFrame = (StringFrame) ui.rootFrame.getFrameByName("TimerDialogTitle", 0);
		final CTimerDialog timerDialog = new CTimerDialog(ui.rootFrame, timer, timerFrame, valueFrame, titleFrame);
		// New timer dialogs start hidden; layoutTimerDialogs gives them a slot once they are
		// visible.
		timerDialog.setVisible(false);
		ui.timerDialogs.add(timerDialog);
		return timerDialog;
	}

	public void displayTimedText(final float textOffsetX, final float textOffsetY, final float duration,
			final String message) {
		// The offsets are shared by all messages and take effect on the next layout, which
		// showGameMessage triggers at once.
		gameMessageOffsetX = textOffsetX;
		gameMessageOffsetY = textOffsetY;
		showGameMessage(message, duration);
	}

	public void ensureLeaderboardFrames() {
		// Creates the frames hidden, unlike setLeaderboard, which shows them when a board is
		// given.
		if (leaderboardFrame == null) {
			createLeaderboardFrames();
			leaderboardFrame.setVisible(false);
			leaderboardLabels.setVisible(false);
			leaderboardValues.setVisible(false);
		}
	}

	// Raises the message stack so that it clears the chat entry box.
	public void liftGameMessages() {
		// NEGATIVE_INFINITY from the chat means there is no entry box to clear.
		final float barTop = ui.chat.entryTop();
		float lift = 0.0f;
		if (!gameMessages.isEmpty() && barTop != Float.NEGATIVE_INFINITY) {
			final float bottom = ui.rootFrame.getFramePointY(FramePoint.BOTTOM)
					+ GameUI.convertY(ui.uiViewport, GAME_MESSAGE_BOTTOM);
			// The lift is the entry top plus a 0.005 margin above the stack bottom. For example, a
			// converted bottom of 0.24 and an entry top of 0.25 give 0.015, and an entry below the
			// stack gives 0.
			lift = Math.max(0.0f, GameUI.convertY(ui.uiViewport, 0.005f) + barTop - bottom);
		}
		// An unchanged lift skips the relayout; an empty message list resets the lift to 0.
		if (lift == gameMessageLift) {
			return;
		}
		gameMessageLift = lift;
		layoutGameMessages();
	}

	// Invisible origin frames for the unit and chat message stacks; moving or
	// hiding one moves or hides its stack.
	public UIFrame messageProxy(final boolean chat) {
		final SimpleFrame existing = chat ? chatMessageProxy : unitMessageProxy;
		if (existing != null) {
			return existing;
		}
		// Created once per style and cached; the SetPoint offset is computed so the proxy's
		// bottom-left lands on the stack origin, whatever the root's own left and bottom are.
		final SimpleFrame proxy = new SimpleFrame(chat ? "ChatMessageOrigin" : "UnitMessageOrigin", ui.rootFrame);
		final float originX = GameUI.convertX(ui.uiViewport, GAME_MESSAGE_LEFT);
		final float originY = GameUI.convertY(ui.uiViewport, GAME_MESSAGE_BOTTOM);
		proxy.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, ui.rootFrame, FramePoint.BOTTOMLEFT,
				originX - ui.rootFrame.getFramePointX(FramePoint.LEFT),
				originY - ui.rootFrame.getFramePointY(FramePoint.BOTTOM)));
		proxy.setWidth(GameUI.convertX(ui.uiViewport, GAME_MESSAGE_WIDTH));
		proxy.setHeight(GameUI.convertY(ui.uiViewport, 0.1f));
		ui.rootFrame.add(proxy);
		proxy.positionBounds(ui.rootFrame, ui.uiViewport);
		// The home rectangle is captured right after the first positioning, so later offsets
		// measure movement from here.
		if (chat) {
			chatMessageProxy = proxy;
			chatMessageHome.set(proxy.getRenderBounds());
		} else {
			unitMessageProxy = proxy;
			unitMessageHome.set(proxy.getRenderBounds());
		}
		return proxy;
	}

	public void showChatMessage(final String message, final float displayDuration) {
		showGameMessage(message, Color.WHITE, displayDuration, true);
	}

	public void showGameMessage(final String message, final float duration) {
		showGameMessage(message, Color.WHITE, duration, false);
	}

	private void showGameMessage(final String message, final Color color, final float duration, final boolean chat) {
		// Every message goes to the message log, even when it is not displayed.
		ui.messageLog.add(message);
		// While the score screen is up the message is only logged.
		if (ui.scoreScreen != null && ui.scoreScreen.isVisible()) {
			return;
		}
		final GameUI messageUi = ui.rootFrame;
		final StringFrame messageFrame = messageUi.createStringFrame("SmashGameMessageFrame", messageUi, color,
				TextJustify.LEFT, TextJustify.MIDDLE, worldFrameUnitMessageFontHeight * GAME_MESSAGE_GLYPH_SCALE);
		messageFrame.setLineSpacing(GameUI.convertY(ui.uiViewport, worldFrameUnitMessageFontHeight));
		messageFrame.setWidth(GameUI.convertX(ui.uiViewport, GAME_MESSAGE_WIDTH));
		messageFrame.setFontShadowColor(new Color(0, 0, 0, 0.9f));
		messageFrame.setFontShadowOffsetX(GameUI.convertX(ui.uiViewport, 0.001f));
		messageFrame.setFontShadowOffsetY(GameUI.convertY(ui.uiViewport, -0.001f));
		ui.rootFrame.setText(messageFrame, message);
		// The frame takes the height its wrapped text needs, and the line count below is derived
		// from it.
		messageFrame.setHeight(messageFrame.getPredictedViewportHeight());
		messageFrame.setVisible(true);
		messageFrame.setAlpha(1f);
		// The line count rounds the height over the spacing and is at least 1; for example, a
		// height of 2.9 spacings counts as 3 lines.
		final int lines = Math.max(1, Math.round(messageFrame.getAssignedHeight() / messageFrame.getLineSpacing()));
		// A zero duration keeps the message until it is cleared.
		final long fadeAt;
		final long expireAt;
		if (duration == 0f) {
			fadeAt = Long.MAX_VALUE;
			expireAt = Long.MAX_VALUE;
		} else {
			// A positive duration fades after that many seconds and expires 3000 ms later: 5 s
			// gives a fade at now + 5000 and expiry at now + 8000. A negative duration is treated
			// as 0 and starts fading at once.
			final long now = System.currentTimeMillis();
			fadeAt = now + (long) (Math.max(0f, duration) * 1000);
			expireAt = fadeAt + GAME_MESSAGE_FADE_MILLIS;
		}
		gameMessages.addLast(new GameMessage(messageFrame, lines, fadeAt, expireAt, chat));
		// Drop the older messages once the stack exceeds the line limit.
		int visibleLines = 0;
		// Counts lines from the newest message; once the running total passes 16, that message and
		// every older one are removed. For example, with the newest at 10 lines, then 5, then 3,
		// the total reaches 18 at the third, which is dropped along with all older ones.
		for (final Iterator<GameMessage> iterator = gameMessages.descendingIterator(); iterator.hasNext();) {
			final GameMessage retained = iterator.next();
			visibleLines += retained.lines;
			if (visibleLines > GAME_MESSAGE_MAX_LINES) {
				removeGameMessage(retained);
				iterator.remove();
			}
		}
		layoutGameMessages();
	}

	// Stacks the messages upwards from the newest one, each shifted by its
	// proxy's offset.
	private void layoutGameMessages() {
		// Scaled displayTimedText offsets move the base; for example, an X offset of 1 places it
		// at 0.0527 + 0.308 = 0.3607 before conversion. The chat lift is added in viewport units.
		final float baseX = GameUI.convertX(ui.uiViewport, GAME_MESSAGE_LEFT + gameMessageOffsetX * GAME_MESSAGE_OFFSET_X_SCALE);
		final float baseY = GameUI.convertY(ui.uiViewport, GAME_MESSAGE_BOTTOM + gameMessageOffsetY * GAME_MESSAGE_OFFSET_Y_SCALE) + gameMessageLift;
		float y = baseY;
		// Newest first, so the latest message sits at the base and each earlier one is placed
		// higher by the heights beneath it.
		for (final Iterator<GameMessage> iterator = gameMessages.descendingIterator(); iterator.hasNext();) {
			final GameMessage message = iterator.next();
			if (!message.expired) {
				final float[] offset = message.chat ? chatMessageOffset : unitMessageOffset;
				message.stringFrame.addAnchor(
						new AnchorDefinition(FramePoint.BOTTOMLEFT, baseX + offset[0], y + offset[1]));
				message.stringFrame.positionBounds(ui.rootFrame, ui.uiViewport);
			}
			y += message.stringFrame.getAssignedHeight();
		}
	}

	public void showCommandErrorWithoutSound(final int playerIndex, final String error) {
		// Only errors for a player the viewer shows are displayed, and no sound is played.
		if (ui.war3MapViewer.isViewedPlayer(playerIndex)) {
			showLocalCommandErrorString(playerIndex, error);
		}
	}

	public void showInterfaceError(final int playerIndex, final String error) {
		if (ui.war3MapViewer.isViewedPlayer(playerIndex)) {
			if (error != null) {
				showLocalCommandErrorString(playerIndex, error);
			}
			// The sound plays for the viewed player even when there is no text.
			getUiSoundForError(error).play(ui.uiScene.audioContext, 0.0f, 0.0f, 0.0f);
		}
	}

	private void showLocalCommandErrorString(final int playerIndex, final String error) {
		final String configured = ui.rootFrame.getErrorString(error);
		// Without a configured string the key itself is shown.
		final String message = configured.isEmpty() && !error.isEmpty() ? error : configured;
		innerShowLocalCommandErrorString(playerIndex, message);
	}

	public void showUpgradeCompleteAlert(final int playerIndex, final War3ID upgradeId, final int levelNumber) {
		if (ui.war3MapViewer.isViewedPlayer(playerIndex)) {
			// Level numbers are 1-based while getLevel takes a 0-based index, so level 1 reads
			// index 0; unknown types or levels get a placeholder name built from the id.
			final CUpgradeType upgradeType = ui.war3MapViewer.simulation.getUpgradeData()
					.getType(upgradeId);
			String upgradeName;
			if (upgradeType != null) {
				final CUpgradeType.UpgradeLevel level = upgradeType.getLevel(levelNumber - 1);
				if (level != null) {
					upgradeName = level.getName();
				}
				else {
					upgradeName = "NOTEXTERN Unknown Level " + levelNumber + " for '" + upgradeId + "'";
				}
			}
			else {
				upgradeName = "NOTEXTERN Unknown ('" + upgradeId + "')";
			}
			// The decorated COLON_COMPLETED template prefixes the upgrade name, and the
			// ResearchComplete sound follows.
			innerShowLocalCommandErrorString(playerIndex,
					ui.rootFrame.getTemplates().getDecoratedString("COLON_COMPLETED") + upgradeName);
			ui.war3MapViewer.getUiSounds().getSound(ui.rootFrame.getSkinField("ResearchComplete"))
					.play(ui.uiScene.audioContext, 0.0f, 0.0f, 0.0f);
		}
	}

	// The skin field "<error>Sound" names the sound, with "InterfaceError" as
	// the fallback.
	public UnitSound getUiSoundForError(final String error) {
		// For example, error NoGold looks up skin field NoGoldSound.
		final String skinKey = error + "Sound";
		final String name;
		if (ui.rootFrame.hasSkinField(skinKey)) {
			name = ui.rootFrame.getSkinField(skinKey);
		}
		else {
			name = "InterfaceError";
		}
		return ui.war3MapViewer.getUiSounds().getSound(name);
	}

	public void updateMessages(final long gameTime) {
		// Due hero deaths are shown first, so their messages join the stack before the proxies are
		// followed.
		showPendingHeroDeaths();
		followMessageProxies();
		// gameTime is compared with deadlines taken from System.currentTimeMillis, so it must be
		// on that clock. In the fade window, alpha is the time left over 1000 ms: 500 ms before
		// expiry gives 0.5.
		if (gameTime > lastErrorMessageExpireTime) {
			errorMessageFrame.setVisible(false);
		} else if (gameTime > lastErrorMessageFadeTime) {
			final long timeLeft = lastErrorMessageExpireTime - gameTime;
			final float percentLeft = ((float) timeLeft) / (WORLD_FRAME_MESSAGE_FADE_DURATION);
			errorMessageFrame.setAlpha(percentLeft);
		}
		// Each live message is removed after expiry or faded over its last 3000 ms; for example,
		// 1500 ms before expiry gives alpha 0.5.
		for (final GameMessage message : gameMessages) {
			if (message.expired) {
				continue;
			}
			if (gameTime > message.expireTime) {
				removeGameMessage(message);
			} else if (gameTime > message.fadeTime) {
				message.stringFrame.setAlpha((message.expireTime - gameTime) / (float) GAME_MESSAGE_FADE_MILLIS);
			}
		}
		// Only expired entries at the head are dropped; an expired one behind a live message stays
		// until the older ones go.
		while (!gameMessages.isEmpty() && gameMessages.getFirst().expired) {
			gameMessages.removeFirst();
		}
	}

	public void updateLeaderboard() {
		// No board, or an unchanged version, means there is nothing to rebuild.
		if (shownLeaderboard == null || shownLeaderboard.getVersion() == leaderboardVersion) {
			return;
		}
		refreshLeaderboardHeld();
	}

	// Refreshes the leaderboard while the simulation is held.
	private void refreshLeaderboardHeld() {
		// The version is taken inside the held block, so it matches the data the rebuild reads.
		ui.war3MapViewer.whileSimulationHeld(() -> {
			if (shownLeaderboard != null) {
				leaderboardVersion = shownLeaderboard.getVersion();
			}
			refreshLeaderboard();
		});
	}

	// Rebuilds the title, the colored label and value columns and the board
	// height from the shown leaderboard.
	private void refreshLeaderboard() {
		if (shownLeaderboard == null || leaderboardFrame == null) {
			return;
		}
		// A title shows only when the board allows it and the label is non-empty.
		final boolean titled = shownLeaderboard.isShowLabel() && shownLeaderboard.getLabel() != null
				&& !shownLeaderboard.getLabel().isEmpty();
		final float uiWidth = GameUI.convertX(ui.uiViewport, 1.0f);
		float maximumLabelUiWidth = 0.0f;
		float maximumValueUiWidth = 0.0f;
		// First pass: the widest shown label and value in UI units; the value width narrows the
		// space left for labels.
		for (final CLeaderboard.Item item : shownLeaderboard.getItems()) {
			if (shownLeaderboard.isShowNames() && item.showLabel) {
				maximumLabelUiWidth = Math.max(maximumLabelUiWidth,
						leaderboardTextWidth(leaderboardLabels, item.label) / uiWidth);
			}
			if (shownLeaderboard.isShowValues() && item.showValue) {
				maximumValueUiWidth = Math.max(maximumValueUiWidth,
						leaderboardTextWidth(leaderboardValues, Integer.toString(item.value)) / uiWidth);
			}
		}
		// The title may run LEADERBOARD_TITLE_OVERHANG past the board's right inset, giving 0.17 -
		// 0.02 + 0.003 = 0.153 UI units, with trailing spaces removed first.
		final String title = titled
				? fitLeaderboardText(leaderboardTitle, CTimerDialog.withoutTrailingSpaces(shownLeaderboard.getLabel()),
						LEADERBOARD_WIDTH - LEADERBOARD_TITLE_LEFT + LEADERBOARD_TITLE_OVERHANG)
				: "";
		// An empty title hides the title frame.
		leaderboardTitle.setVisible(!title.isEmpty());
		ui.rootFrame.setText(leaderboardTitle, title);
		// Labels get the board width minus both insets, the widest value and the gap; for example,
		// a widest value of 0.02 leaves 0.17 - 0.032 - 0.02 - 0.004 = 0.114.
		final float maximumLabelWidth = LEADERBOARD_WIDTH - LEADERBOARD_INSET_X * 2.0f - maximumValueUiWidth
				- LEADERBOARD_VALUE_GAP;
		final StringBuilder labels = new StringBuilder();
		final StringBuilder values = new StringBuilder();
		for (final CLeaderboard.Item item : shownLeaderboard.getItems()) {
			// Rows are joined by newlines in both columns, and a hidden entry becomes a single
			// space, so both columns keep the same row count and stay aligned.
			if (labels.length() > 0) {
				labels.append('\n');
				values.append('\n');
			}
			final String label = fitLeaderboardText(leaderboardLabels, item.label, maximumLabelWidth);
			if (shownLeaderboard.isShowNames() && item.showLabel && !label.isEmpty()) {
				appendLeaderboardText(labels, label, leaderboardColor(item.labelColorSet, item.labelColor,
						shownLeaderboard.isLabelColorSet(), shownLeaderboard.getLabelColor(),
						item.playerIndex));
			} else {
				labels.append(' ');
			}
			if (shownLeaderboard.isShowValues() && item.showValue) {
				appendLeaderboardText(values, Integer.toString(item.value), leaderboardColor(item.valueColorSet,
						item.valueColor, shownLeaderboard.isValueColorSet(), shownLeaderboard.getValueColor(),
						item.playerIndex));
			} else {
				values.append(' ');
			}
		}
		// The board is sized for at least getSizeByItemCount rows, even when fewer items exist.
		final int rows = Math.max(shownLeaderboard.getItemCount(), shownLeaderboard.getSizeByItemCount());
		final float rowsTop = titled ? LEADERBOARD_ROWS_TOP : LEADERBOARD_TITLE_TOP;
		// Untitled boards start their rows at LEADERBOARD_TITLE_TOP, where the title would have
		// been.
		leaderboardLabels.addSetPoint(new SetPoint(FramePoint.TOPLEFT, leaderboardLabels.getParent(), FramePoint.TOPLEFT,
				GameUI.convertX(ui.uiViewport, LEADERBOARD_INSET_X), GameUI.convertY(ui.uiViewport, -rowsTop)));
		leaderboardValues.addSetPoint(new SetPoint(FramePoint.TOPLEFT, leaderboardValues.getParent(), FramePoint.TOPLEFT,
				GameUI.convertX(ui.uiViewport, LEADERBOARD_INSET_X), GameUI.convertY(ui.uiViewport, -rowsTop)));
		// Height in UI units: a titled board with 4 rows is 0.0313 + 4 * 0.0132 + 0.0113 = 0.0954,
		// while an untitled board starts from 0.0241 instead.
		final float untitledHeight = titled ? LEADERBOARD_ROWS_TOP : LEADERBOARD_UNTITLED_HEIGHT_TOP;
		leaderboardFrame.setHeight(GameUI.convertY(ui.uiViewport,
				untitledHeight + rows * LEADERBOARD_ROW_HEIGHT + LEADERBOARD_BOTTOM_INSET));
		// Re-layout so the new height applies to the frame and its text.
		leaderboardFrame.positionBounds(ui.rootFrame, ui.uiViewport);
		leaderboardLabels.positionBounds(ui.rootFrame, ui.uiViewport);
		leaderboardValues.positionBounds(ui.rootFrame, ui.uiViewport);
		ui.rootFrame.setText(leaderboardLabels, labels.toString());
		ui.rootFrame.setText(leaderboardValues, values.toString());
	}

	public void setLeaderboard(final CLeaderboard board) {
		// The board is stored first so layoutTimerDialogs syncs visibility with it; a null board
		// before the frames exist creates nothing.
		shownLeaderboard = board;
		if (leaderboardFrame == null) {
			if (board == null) {
				return;
			}
			createLeaderboardFrames();
		}
		final boolean visible = board != null;
		leaderboardFrame.setVisible(visible);
		leaderboardLabels.setVisible(visible);
		leaderboardValues.setVisible(visible);
		if (visible) {
			// A newly set board is rebuilt at once instead of waiting for a version change.
			refreshLeaderboardHeld();
		}
	}

	public void clearTextMessages() {
		// Removes every live frame and empties the queue in one go, unlike expiry, which leaves
		// entries until they reach the head.
		for (final GameMessage message : gameMessages) {
			removeGameMessage(message);
		}
		gameMessages.clear();
	}

	private void removeGameMessage(final GameMessage message) {
		// The expired flag keeps a frame from being removed twice; the entry itself stays in
		// gameMessages until the caller drops it.
		if (message.expired) {
			return;
		}
		message.expired = true;
		ui.rootFrame.remove(message.stringFrame);
	}

	/**
	 * One shown message: its frame, its line count for the 16-line cap, wall-clock fade and expiry
	 * times, which stack it follows, and whether its frame was removed.
	 */
	private static final class GameMessage {
		private final StringFrame stringFrame;
		private final int lines;
		private final long fadeTime;
		private final long expireTime;
		private final boolean chat;
		private boolean expired;

		private GameMessage(final StringFrame stringFrame, final int lines, final long fadeTime,
				final long expireTime, final boolean chat) {
			this.chat = chat;
			this.stringFrame = stringFrame;
			this.lines = lines;
			this.fadeTime = fadeTime;
			this.expireTime = expireTime;
		}
	}

	/**
	 * A queued hero death: a game-clock due time, optional text (null when no format exists) and
	 * the skin key of its sound.
	 */
	private static final class PendingHeroDeath {
		private final long dueMillis;
		private final String message;
		private final String soundKey;

		private PendingHeroDeath(final long dueMillis, final String message, final String soundKey) {
			this.dueMillis = dueMillis;
			this.message = message;
			this.soundKey = soundKey;
		}
	}

}
