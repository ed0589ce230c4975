package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.launcher.TouchHudLayoutStore;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the shown {@link CMultiboard} using the {@code Multiboard} FDF template,
 * placed under the timer dialogs unless a script places the board itself.
 */
final class MeleeUIMultiboard {
	/** Body insets, screen units. */
	private static final float BODY_INSET_BOTTOM = 0.0074f;
	private static final float BODY_INSET_RIGHT = 0.0204f;
	private static final float BODY_INSET_TOP = 0.0052f;
	private static final float BODY_INSET_X = 0.0111f;
	/** Minimize button size, screen units. */
	private static final float BUTTON_SIZE = 0.024f;
	/** Cell text height, screen units. */
	private static final float CELL_FONT_HEIGHT = 0.0115f;
	private static final float FIT_MARGIN = 1.08F;
	/** Space between a cell's icon and its text. */
	private static final float ICON_GAP = 0.0048f;
	/** Cell icon size, screen units. */
	private static final float ICON_SIZE = 0.0115f;
	/** Padding added to each column's measured content when narrowed. */
	private static final float NARROW_PADDING = 0.005f;
	/** Total column width budget of a narrowed board. */
	final static float ARENA_MAX_GRID = 0.28f;
	private static final float ROW_HEIGHT = 0.014f;
	/** Screen width in screen units. */
	private static final float SCREEN_WIDTH = 1.0f;
	/** Gap between the title backdrop and the minimize button. */
	private static final float TITLE_GAP = 0.0057f;
	private static final float TITLE_MIN_WIDTH = 0.06f;
	/** Horizontal room added around the title text. */
	private static final float TITLE_PADDING = 0.0303f;

	/** Scale applied to the measured title text width. */
	private static final float TITLE_TEXT_SCALE = 1.075f;
	private final List<StringFrame> cellTexts = new ArrayList<>();
	private final List<TextureFrame> cellIcons = new ArrayList<>();

	private final MeleeUI ui;
	private UIFrame boardFrame;
	private float boardWidth;
	private SetPoint enginePoint;

	private UIFrame titleBackdrop;
	private StringFrame titleFrame;
	private UIFrame bodyBackdrop;

	private CMultiboard shownBoard;
	/** {@code board.getVersion()} the current board instance was last laid out with. */
	private int shownVersion = -1;
	/** Top-right anchor offsets; NaN until anchored. */
	private float anchorRight = Float.NaN;

	private float anchorTop = Float.NaN;
	/** The last followed script state, so an unchanged frame skips repositioning. */
	private final Rectangle followedBody = new Rectangle();
	private final Rectangle followedTitle = new Rectangle();
	private float followedAlpha = 1f;
	private boolean followedHidden;

	/** Measured content width per column. */
	private float[] columnContent = new float[0];
	/** The board {@link #columnContent} was measured for. */
	private CMultiboard contentBoard;

	/** Reused scratch, per cell: whether the cell's icon can draw. */
	private boolean[] iconShownCells = new boolean[0];

	private boolean localMinimized;
	/** Whether the saved layout shows the multiboard under the arena scheme. */
	private boolean arenaShown;

	/**
	 * The narrowing used by the last layout, compared in update to detect a scheme change.
	 */
	private boolean narrowed;
	/**
	 * The board's minimized state as last seen, so that only a change made by the script resets
	 * the local toggle.
	 */
	private boolean scriptMinimized;

	public MeleeUIMultiboard(MeleeUI ui) {
		this.ui = ui;
		reloadArenaChoice();
	}

	private static boolean covers(UIFrame frame, Rectangle hitbox) {
		return frame instanceof AbstractRenderableFrame && frame.isVisible()
				&& hitbox.overlaps(((AbstractRenderableFrame) frame).getRenderBounds());
	}

	private void createFrames() {
		GameUI rootFrame = this.ui.rootFrame;
		// The finally block restores the layer even if frame creation throws.
		final UIFrame kitScope = ui.enterBoardLayer();
		try {
			this.boardFrame = rootFrame.createFrame("Multiboard", rootFrame, 0, 0);
		}
		finally {
			ui.leaveBoardLayer(kitScope);
		}
		this.titleBackdrop = rootFrame.getFrameByName("MultiboardTitleBackdrop", 0);
		this.titleFrame = (StringFrame) rootFrame.getFrameByName("MultiboardTitle", 0);
		this.bodyBackdrop = rootFrame.getFrameByName("MultiboardBackdrop", 0);

		final UIFrame minimizeButton = rootFrame.getFrameByName("MultiboardMinimizeButton", 0);
		// Tie the title backdrop's right edge to the minimize button instead of the template's points.
		titleBackdrop.setSetAllPoints(false);
		if (titleBackdrop instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) titleBackdrop).clearFramePointAssignments();
		}
		final float titleGap = GameUI.convertX(this.ui.uiViewport, TITLE_GAP);
		titleBackdrop.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, minimizeButton, FramePoint.TOPLEFT, titleGap, 0));
		titleBackdrop.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, minimizeButton, FramePoint.BOTTOMLEFT,
				titleGap, 0));
		if (minimizeButton instanceof GlueTextButtonFrame) {
			((GlueTextButtonFrame) minimizeButton).setOnClick(() -> {
				this.localMinimized = !this.localMinimized;
				layoutHeld(null);
			});
		}

		this.boardFrame.setWidth(GameUI.convertX(this.ui.uiViewport, BUTTON_SIZE));
		this.boardFrame.setHeight(GameUI.convertY(this.ui.uiViewport, BUTTON_SIZE));

		// This takes effect only if anchor was called first. Otherwise anchor places the board
		// later.
		placeUnderTimers();
		this.boardFrame.setVisible(false);
	}

	/** Lazily grows the cell list. */
	private void ensureCells(int index) {
		final GameUI rootFrame = this.ui.rootFrame;
		while (this.cellTexts.size() <= index) {
			final int cellIndex = this.cellTexts.size();
			final UIFrame layer = this.ui.enterBoardLayer();
			try {
				final StringFrame cellText = rootFrame.createStringFrame(
						"SmashMultiboardCell" + cellIndex, this.bodyBackdrop, Color.WHITE, TextJustify.LEFT,
						TextJustify.MIDDLE, CELL_FONT_HEIGHT);
				// Text box as tall as the row.
				cellText.setHeight(GameUI.convertY(this.ui.uiViewport, ROW_HEIGHT));
				this.cellTexts.add(cellText);
				final TextureFrame icon = rootFrame.createTextureFrame("SmashMultiboardIcon" + cellIndex,
						this.bodyBackdrop, false, null);
				icon.setWidth(GameUI.convertX(this.ui.uiViewport, ICON_SIZE));
				icon.setHeight(GameUI.convertY(this.ui.uiViewport, ICON_SIZE));
				this.cellIcons.add(icon);
			}
			finally {
				ui.leaveBoardLayer(layer);
			}
		}
	}

	/**
	 * Truncates the value to what fits within {@code maxWidth} scaled by
	 * {@link #FIT_MARGIN}, backing off to a whole word where possible.
	 */
	private static String fitToWidth(StringFrame cellText, GameUI glues, String value, float maxWidth) {
		// Text may run up to 8% past maxWidth. For example, a 100-pixel cell accepts text up to
		// 108 pixels wide.
		final float bound = maxWidth * FIT_MARGIN;
		final GlyphLayout layout = glues.getGlyphLayout();
		final BitmapFont font = cellText.getFrameFont();
		if (visibleWidth(layout, font, value) < bound) {
			return value;
		}
		int fit = 0;
		for (int index = 1; index <= value.length(); index++) {
			if (visibleWidth(layout, font, value.substring(0, index)) >= bound) {
				break;
			}
			fit = index;
		}
		// When even the first character is too wide, that one character is still shown. An empty
		// value stays empty.
		if (fit == 0) {
			return value.substring(0, Math.min(1, value.length()));
		}
		// A cut that lands inside a word backs off to the previous space. For example, with "Red
		// Player" and fit = 6 ("Red Pl"), the result is "Red". A space at index 0 is not used, so
		// a single long word stays cut mid-word.
		if (fit < value.length() && value.charAt(fit) != ' ') {
			final int wordStart = value.lastIndexOf(' ', fit);
			if (wordStart > 0) {
				return value.substring(0, wordStart);
			}
		}
		return value.substring(0, fit).trim();
	}

	/** Carries the script-driven alpha, hiding and bounds of the board over to the cells. */
	private void followScript() {
		if (!this.boardFrame.isVisible() || !(this.boardFrame instanceof AbstractRenderableFrame)
				|| !(this.bodyBackdrop instanceof AbstractRenderableFrame)
				|| !(this.titleBackdrop instanceof AbstractRenderableFrame)) {
			return;
		}
		final GameUI rootFrame = this.ui.rootFrame;
		final UIFrame container = rootFrame.getFrameByNameInContext("MultiboardListContainer", 0);
		final boolean hidden = container instanceof AbstractRenderableFrame && ((AbstractRenderableFrame) container).isScriptHidden();
		// The effective alpha is the board's alpha times the container's. For example, 0.5 × 0.8
		// gives 0.4.
		float alpha = ((AbstractRenderableFrame) this.boardFrame).getRenderAlpha();
		if (container instanceof AbstractRenderableFrame) {
			alpha *= ((AbstractRenderableFrame) container).getRenderAlpha();
		}
		final Rectangle body = ((AbstractRenderableFrame) this.bodyBackdrop).getRenderBounds();
		final Rectangle title = ((AbstractRenderableFrame) this.titleBackdrop).getRenderBounds();
		// When the script state is unchanged, the cells are neither restyled nor repositioned.
		if (alpha == this.followedAlpha && hidden == this.followedHidden && body.equals(this.followedBody)
				&& title.equals(this.followedTitle)) {
			return;
		}
		this.followedAlpha = alpha;
		this.followedHidden = hidden;
		this.followedBody.set(body);
		this.followedTitle.set(title);
		for (int i = 0; i < this.cellTexts.size(); i++) {
			final AbstractRenderableFrame text = this.cellTexts.get(i);
			final AbstractRenderableFrame icon = this.cellIcons.get(i);
			text.setScriptHidden(hidden);
			icon.setScriptHidden(hidden);
			text.setRenderAlpha(alpha);
			icon.setRenderAlpha(alpha);
		}
		positionAll();
	}

	private boolean heldBackByScheme() {
		return this.ui.arenaSchemeOn()
				&& hiddenByScheme(TouchInputRouter.installedRouter().touchLayout(), this.arenaShown);
	}

	/** The hero arena layout hides the board unless the player chose to show it. */
	public static boolean hiddenByScheme(final TouchLayout layout, final boolean arenaShown) {
		return layout == TouchLayout.HERO_ARENA && !arenaShown;
	}

	private boolean iconShown(final CMultiboard.Item item) {
		return item.showIcon && item.icon != null && !item.icon.isEmpty()
				&& this.ui.rootFrame.loadTexture(item.icon) != null;
	}

	private void layout() {
		final CMultiboard board = this.shownBoard;
		if (board == null || this.boardFrame == null) {
			return;
		}
		this.ui.rootFrame.setText(this.titleFrame, board.getTitle());
		final int titleColor = board.getTitleColor();
		// A color of -1 means unset and falls back to opaque gold, so opaque white can't be
		// requested for the title.
		this.titleFrame.setColor(titleColor == -1 ? new Color(0xFFCC00FF) : rgba(titleColor));

		final List<List<CMultiboard.Item>> rows = board.getRows();
		final int columns = board.getColumnCount();
		final float[] widths = new float[columns];
		for (final List<CMultiboard.Item> row : rows) {
			for (int column = 0; column < columns; column++) {
				// An item's width is a fraction of the screen width. Every row must hold at least
				// getColumnCount() items.
				widths[column] = Math.max(widths[column], row.get(column).width * SCREEN_WIDTH);
			}
		}
		this.narrowed = narrowNow();
		if (this.narrowed) {
			measureColumns(board, rows, columns);
			// Narrowing shrinks each column to its content, then scales the whole grid to the
			// arena budget. For example, with authored widths [0.1, 0.1, 0.1] and content [0.03,
			// 0, 0.02], the columns become [0.035, 0.005, 0.025].
			narrowColumns(widths, this.columnContent, NARROW_PADDING);
			squeezeColumns(widths, ARENA_MAX_GRID);
		}
		float contentWidth = 0f;
		for (int column = 0; column < columns; column++) {
			contentWidth += widths[column];
		}
		// Minimized, the board collapses to its title bar.
		final boolean bodyVisible = !this.localMinimized && !rows.isEmpty() && columns > 0;
		this.bodyBackdrop.setVisible(bodyVisible);

		// The title is the widest of three values: the minimum width, the body width less the
		// minimize button, and the measured title plus padding. For example, with columns summing
		// to 0.2, the title is 0.2 + 0.0111 + 0.0204 - 0.024 = 0.2075. A narrowed board that is
		// minimized or empty drops the column sum, so its title shrinks to fit its text. A board
		// that is not narrowed keeps the full width even when minimized.
		final float wideWidth = Math.max(TITLE_MIN_WIDTH,
				Math.max(((!this.narrowed || (!this.localMinimized && !rows.isEmpty() && columns != 0))
						? contentWidth
						: 0.0f) + BODY_INSET_X + BODY_INSET_RIGHT - BUTTON_SIZE,
						measureTitle(board.getTitle()) + TITLE_PADDING));
		// With the 0.2075 title above, the whole board is 0.2075 + 0.0057 + 0.024 = 0.2372 screen
		// units.
		this.titleBackdrop.setWidth(GameUI.convertX(this.ui.uiViewport, wideWidth));

		// The whole board spans the title, the gap and the minimize button.
		this.boardWidth = GameUI.convertX(this.ui.uiViewport, wideWidth + TITLE_GAP + BUTTON_SIZE);
		int cellIndex = 0;
		// For example, 5 rows give 5 × 0.014 + 0.0052 + 0.0074 = 0.0826. The body keeps this
		// height even when it is hidden.
		this.bodyBackdrop.setHeight(GameUI.convertY(this.ui.uiViewport,
				rows.size() * ROW_HEIGHT + BODY_INSET_TOP + BODY_INSET_BOTTOM));
		if (bodyVisible) {
			float rowY = BODY_INSET_TOP;
			for (final List<CMultiboard.Item> row : rows) {
				float columnX = BODY_INSET_X;
				for (int column = 0; column < columns; column++) {
					// cellIndex was already incremented when the first argument was evaluated, so
					// cellIndex - 1 is the index of this cell. The array is read only when
					// narrowed, because only then has measureColumns filled it for this layout.
					layoutCell(cellIndex++, row.get(column), columnX, rowY, widths[column],
							this.narrowed && this.iconShownCells[cellIndex - 1]);
					columnX += widths[column];
				}
				rowY += ROW_HEIGHT;
			}
		}
		// Cell frames are never removed. Cells left over from a larger board or from a minimized
		// body are hidden.
		for (; cellIndex < this.cellTexts.size(); cellIndex++) {
			this.cellTexts.get(cellIndex).setVisible(false);
			this.cellIcons.get(cellIndex).setVisible(false);
		}
		positionAll();
	}

	/** Lays out one cell and shows only the content its item enables. */
	private void layoutCell(final int index, final CMultiboard.Item item, final float cellX, final float rowY,
			final float width, final boolean narrowRow) {
		final GameUI rootFrame = this.ui.rootFrame;
		ensureCells(index);
		final StringFrame cellText = this.cellTexts.get(index);
		final TextureFrame cellIcon = this.cellIcons.get(index);

		// A narrowed board uses the icon visibility measured in measureColumns.
		final boolean showIcon = narrowRow || (!this.narrowed && iconShown(item));
		float textX = cellX;
		if (showIcon) {
			// Rows grow downward from the body's top, so offsets are negative. For example, the
			// second row has rowY = 0.0192, which puts the icon's centre at -0.0262.
			cellIcon.setTexture(item.icon, rootFrame);
			// Icon's left edge centred vertically in the row.
			cellIcon.addSetPoint(new SetPoint(FramePoint.LEFT, this.bodyBackdrop, FramePoint.TOPLEFT,
					GameUI.convertX(this.ui.uiViewport, cellX),
					GameUI.convertY(this.ui.uiViewport, -(ROW_HEIGHT / 2 + rowY))));
			textX += ICON_SIZE + ICON_GAP;
		}
		cellIcon.setVisible(showIcon);

		final boolean showValue = textShown(item);
		if (showValue) {
			// The width has a floor of 0.001, so an icon wider than its column never passes a
			// negative width to fitToWidth.
			final float textW = Math.max(0.001f, cellX + width - textX);
			cellText.setWidth(0);
			cellText.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.bodyBackdrop, FramePoint.TOPLEFT,
					GameUI.convertX(this.ui.uiViewport, textX),
					GameUI.convertY(this.ui.uiViewport, -rowY)));
			cellText.setColor(item.valueColor == -1 ? Color.WHITE : rgba(item.valueColor));
			rootFrame.setText(cellText, fitToWidth(cellText, rootFrame, item.value,
					GameUI.convertX(this.ui.uiViewport, textW)));
		}
		cellText.setVisible(showValue);
	}

	/** Runs the layout, holding the simulation unless the board is the team resources board. */
	private void layoutHeld(final Runnable beforeLayout) {
		final CMultiboard board = this.shownBoard;
		// The team resources board lays out without holding the simulation.
		if (board == null || this.ui.teamResources.isBoard(board)) {
			if (beforeLayout != null) {
				beforeLayout.run();
			}
			layout();
		}
		else {
			this.ui.war3MapViewer.whileSimulationHeld(() -> {
				if (beforeLayout != null) {
					beforeLayout.run();
				}
				layout();
			});
		}
	}

	/**
	 * Measures each column's content width, capped at the item's authored width, and
	 * records which cells can show an icon.
	 */
	private void measureColumns(final CMultiboard board, final List<List<CMultiboard.Item>> rows, final int columns) {
		// Column maxima are kept while the same board and column count stay shown. Values are only
		// ever raised at this step, so a column does not narrow again when its text shrinks.
		if (board != this.contentBoard || this.columnContent.length != columns) {
			this.contentBoard = board;
			this.columnContent = new float[columns];
		}
		final int cellCount = rows.size() * columns;
		// The array only grows. Entries past cellCount are stale but are never read for this
		// board.
		if (this.iconShownCells.length < cellCount) {
			this.iconShownCells = new boolean[cellCount];
		}
		if (cellCount == 0) {
			return;
		}
		// At least one cell frame must exist so there is a font to measure with.
		ensureCells(0);
		final GameUI glues = this.ui.rootFrame;
		final BitmapFont font = this.cellTexts.get(0).getFrameFont();
		// Glyph widths come back in pixels. Dividing by this value converts them back to screen
		// units.
		final float pixelsPerUnit = GameUI.convertX(this.ui.uiViewport, SCREEN_WIDTH);
		int cellIndex = 0;
		for (final List<CMultiboard.Item> row : rows) {
			for (int column = 0; column < columns; column++) {
				final CMultiboard.Item item = row.get(column);
				final boolean showsIcon = iconShown(item);
				this.iconShownCells[cellIndex] = showsIcon;
				// A value of only whitespace adds no width here, but textShown still draws it.
				final boolean showsValue = textShown(item) && !item.value.trim().isEmpty();
				float measuredWidth = showsIcon ? ICON_SIZE : 0f;
				if (showsValue) {
					measuredWidth += visibleWidth(glues.getGlyphLayout(), font, item.value) / pixelsPerUnit
							+ (showsIcon ? ICON_GAP : 0f);
				}
				final float capped = Math.min(measuredWidth, item.width * SCREEN_WIDTH);
				if (capped > this.columnContent[column]) {
					this.columnContent[column] = capped;
				}
				cellIndex++;
			}
		}
	}

	private float measureTitle(final String text) {
		if (text == null || text.isEmpty()) {
			return 0f;
		}
		return visibleWidth(this.ui.rootFrame.getGlyphLayout(), this.titleFrame.getFrameFont(), text)
				/ GameUI.convertX(this.ui.uiViewport, SCREEN_WIDTH) * TITLE_TEXT_SCALE;
	}

	/**
	 * Shrinks each column to its content plus padding and zeroes every column right of
	 * the last one with content.
	 */
	public static void narrowColumns(final float[] widths, final float[] content, final float padding) {
		int breakAt = -1;
		for (int column = 0; column < widths.length; column++) {
			if (content[column] > 0) {
				breakAt = column;
			}
		}
		for (int column = 0; column < widths.length; column++) {
			// A contentless column left of the last column with content keeps only the padding.
			// Columns right of it get zero width. If no column has content, breakAt stays -1 and
			// every column is zeroed.
			widths[column] = column > breakAt ? 0 : Math.min(widths[column], content[column] + padding);
		}
	}

	private boolean narrowNow() {
		return this.ui.arenaSchemeOn() && narrowedByScheme(TouchInputRouter.installedRouter().touchLayout());
	}

	public static boolean narrowedByScheme(final TouchLayout layout) {
		return layout == TouchLayout.HERO_ARENA;
	}

	private void placeUnderTimers() {
		// Nothing is placed until anchor supplies a position, or when a script has set its own
		// points.
		if (Float.isNaN(this.anchorRight) || scriptPlaced()) {
			return;
		}
		this.enginePoint = new SetPoint(FramePoint.TOPRIGHT, this.ui.rootFrame, FramePoint.TOPRIGHT, this.anchorRight,
				this.anchorTop);
		this.boardFrame.addSetPoint(this.enginePoint);
	}

	private void positionAll() {
		final GameUI rootFrame = this.ui.rootFrame;
		this.boardFrame.positionBounds(rootFrame, this.ui.uiViewport);
		for (int i = 0; i < this.cellTexts.size(); i++) {
			if (this.cellTexts.get(i).isVisible()) {
				this.cellTexts.get(i).positionBounds(rootFrame, this.ui.uiViewport);
			}
			if (this.cellIcons.get(i).isVisible()) {
				this.cellIcons.get(i).positionBounds(rootFrame, this.ui.uiViewport);
			}
		}
	}

	private static Color rgba(final int color) {
		// The int is packed as RRGGBBAA. The unsigned shift keeps the red byte from being
		// sign-extended. For example, 0xFF0000FF gives opaque red.
		return new Color(((color >>> 24) & 0xFF) / 255f, ((color >>> 16) & 0xFF) / 255f, ((color >>> 8) & 0xFF) / 255f,
				(color & 0xFF) / 255f);
	}

	private boolean scriptPlaced() {
		// Any point other than the engine's own point counts as script placement.
		return this.boardFrame instanceof AbstractRenderableFrame
				&& !((AbstractRenderableFrame) this.boardFrame).isPlacedOnlyBy(this.enginePoint);
	}

	private void setShown(final boolean shown) {
		this.boardFrame.setVisible(shown);
		if (!shown) {
			for (final StringFrame cellText : this.cellTexts) {
				cellText.setVisible(false);
			}
			for (final TextureFrame cellIcon : this.cellIcons) {
				cellIcon.setVisible(false);
			}
		}
		else {
			layoutHeld(null);
		}
	}

	private boolean shownByGame() {
		return this.boardFrame instanceof AbstractRenderableFrame
				? ((AbstractRenderableFrame) this.boardFrame).isShownByGame()
				: this.boardFrame.isVisible();
	}

	/** Scales the widths down proportionally so that their sum fits {@code budget}. */
	public static void squeezeColumns(final float[] widths, final float budget) {
		float total = 0f;
		for (final float width : widths) {
			total += width;
		}
		if (total <= budget || total <= 0) {
			return;
		}
		// For example, columns summing to 0.4 with a 0.28 budget are all scaled by 0.7. Widths
		// that already fit are left unchanged.
		final float factor = budget / total;
		for (int i = 0; i < widths.length; i++) {
			widths[i] *= factor;
		}
	}

	private static boolean textShown(final CMultiboard.Item item) {
		return item.showValue && item.value != null && !item.value.isEmpty();
	}

	/** Width of the text with its color codes removed. */
	private static float visibleWidth(final GlyphLayout layout, final BitmapFont font, final String text) {
		// Color codes of the form |c followed by 8 hex digits, and |r, take no width. For example,
		// "|cffff0000Red|r" is measured as "Red". An interface without a font measures no text.
		if (font == null) {
			return 0.0f;
		}
		layout.setText(font, text.replaceAll("\\|[cC][0-9a-fA-F]{8}|\\|[rR]", ""));
		return layout.width;
	}

	public void anchor(final float rightX, final float bottomY) {
		// The bottomY value becomes the top offset of the board's TOPRIGHT point, so the board's
		// top sits at that height.
		if (rightX != this.anchorRight || bottomY != this.anchorTop) {
			this.anchorRight = rightX;
			this.anchorTop = bottomY;
			if (this.boardFrame != null && !scriptPlaced()) {
				placeUnderTimers();
				positionAll();
			}
		}
	}

	/** Builds the frames without showing them. */
	public void ensureFrames() {
		if (this.boardFrame == null) {
			createFrames();
		}
	}

	public float getAnchorRight() {
		return this.anchorRight;
	}

	/** The lowest point the board occupies. */
	public float getBottom() {
		// A minimized or empty board ends at its title bar.
		if (this.bodyBackdrop.isVisible()) {
			return this.bodyBackdrop.getFramePointY(FramePoint.BOTTOM);
		}
		return this.titleBackdrop.getFramePointY(FramePoint.BOTTOM);
	}

	public CMultiboard getShownBoard() {
		return isShowing() ? this.shownBoard : null;
	}

	public float getWidth() {
		return this.boardWidth;
	}

	public boolean isShowing() {
		return this.boardFrame != null && this.boardFrame.isVisible();
	}

	/** Whether the shown board covers the given rectangle. */
	public boolean overlaps(final Rectangle hitbox) {
		if (!isShowing()) {
			return false;
		}
		return covers(this.titleBackdrop, hitbox) || covers(this.bodyBackdrop, hitbox);
	}

	/** Rereads the saved choice of showing the multiboard under the arena scheme. */
	public void reloadArenaChoice() {
		final TouchHudLayoutStore store = TouchHudLayoutStore.Holder.get();
		this.arenaShown = store != null && store.arenaMultiboard();
	}

	public void resetAnchor() {
		// NaN never compares equal, so the next anchor call always counts as a change. The point
		// already placed stays until then.
		this.anchorRight = Float.NaN;
		this.anchorTop = Float.NaN;
	}

	/** Mirrors one board; null, undisplayed or scheme-hidden boards hide the display. */
	public void update(CMultiboard board) {
		if (board != null && (!board.isDisplayed() || heldBackByScheme())) {
			board = null;
		}
		if (board == null) {
			if (this.boardFrame != null) {
				setShown(false);
			}
			this.shownBoard = null;
			return;
		}

		if (this.boardFrame == null) {
			createFrames();
		}
		// A new board or a version change triggers a re-layout. shownVersion is updated inside the
		// layout run.
		if (board != this.shownBoard || board.getVersion() != this.shownVersion) {
			final boolean changedBoard = board != this.shownBoard;
			this.shownBoard = board;
			final CMultiboard layoutBoard = board;
			layoutHeld(() -> {
				// A new board, or a script change of its minimized state, overrides the local toggle.
				if (changedBoard || layoutBoard.isMinimized() != this.scriptMinimized) {
					this.localMinimized = this.scriptMinimized = layoutBoard.isMinimized();
				}
				this.shownVersion = layoutBoard.getVersion();
			});
		}
		// setShown(true) already lays out, so the narrowing check only runs for a board that is
		// already shown.
		if (!shownByGame()) {
			setShown(true);
		}
		else if (this.narrowed != narrowNow()) {
			// Re-lay out when the scheme's narrowing changes.
			layoutHeld(null);
		}
		followScript();
	}
}
