/*
 * Resolves script origin-frame IDs and frame names to frames of the melee UI, returning null when
 * the root frame is missing or an ID or index has no match. Most IDs map straight to fields of the
 * UI. The minimap and portrait instead get placeholder frames, built lazily and anchored to the
 * root frame over their default screen areas. Scripts can move or hide these placeholders, and
 * each update() reads their render bounds and visibility back into the real minimap and portrait.
 * Name lookups either make sure multiboard or leaderboard frames exist first, or parse a numbered
 * button name and pass it to get().
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps script origin frame IDs and names to frames of the melee UI
 */
final class MeleeUIOriginFrames {
	/**
	 * These are the values get() accepts as frameId; any other value, such as 17 or 18, reaches
	 * the default case and yields null.
	 */
	static final int GAME_UI = 0;
	static final int COMMAND_BUTTON = 1;
	static final int HERO_BAR = 2;
	static final int HERO_BUTTON = 3;
	static final int HERO_HP_BAR = 4;
	static final int HERO_MANA_BAR = 5;
	static final int HERO_BUTTON_INDICATOR = 6;
	static final int ITEM_BUTTON = 7;
	static final int MINIMAP = 8;
	static final int MINIMAP_BUTTON = 9;
	static final int SYSTEM_BUTTON = 10;
	static final int TOOLTIP = 11;
	static final int UBERTOOLTIP = 12;
	static final int CHAT_MSG = 13;
	static final int UNIT_MSG = 14;
	static final int TOP_MSG = 15;
	static final int PORTRAIT = 16;
	static final int PORTRAIT_HP_TEXT = 19;
	static final int PORTRAIT_MANA_TEXT = 20;
	static final int UNIT_PANEL_BUFF_BAR = 21;
	/**
	 * Order matters: get() uses the script index as the position in this list, so SYSTEM_BUTTON
	 * index 1 returns the frame named UpperButtonBarMenuButton.
	 */
	private static final List<String> SYSTEM_BUTTONS = Collections.unmodifiableList(Arrays.asList(
			"UpperButtonBarQuestsButton",
			"UpperButtonBarMenuButton",
			"UpperButtonBarAlliesButton",
			"UpperButtonBarChatButton"));
	/**
	 * MINIMAP_BUTTON indexes this list the same way, so only indices 0 to 4 resolve.
	 */
	private static final List<String> MINIMAP_BUTTONS = Collections.unmodifiableList(Arrays.asList(
			"MinimapSignalButton",
			"MiniMapTerrainButton",
			"MiniMapAllyButton",
			"MiniMapCreepButton",
			"MinimapFormationButton"));
		
	/**
	 * getNamed() answers these names only after asking the multiboard to build its frames.
	 */
	private static final Set<String> MULTIBOARD_NAMES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(
					"Multiboard",
					"MultiboardMinimizeButton",
					"MultiboardTitleBackdrop",
					"MultiboardTitle",
					"MultiboardBackdrop",
					"MultiboardListContainer")));
	
	/**
	 * Leaderboard names are handled the same way, with the messages object building the frames.
	 */
	private static final Set<String> LEADERBOARD_NAMES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(
					"Leaderboard",
					"LeaderboardBackdrop",
					"LeaderboardTitle",
					"LeaderboardListContainer")));

	private final MeleeUI ui;
	
	/**
	 * Each placeholder is created on first request and then kept; update() skips any that are
	 * still null.
	 */
	private SimpleFrame minimapProxy;
	private SimpleFrame portraitProxy;
	/**
	 * Holds the portrait bounds and visibility last passed on through ui.positionPortrait();
	 * update() compares against them so it does not reposition on every call.
	 */
	private final Rectangle portraitFollowed = new Rectangle();
	private boolean portraitFollowedVisible = true;

	/**
	 * Scratch rectangle filled by the minimap or the info panel; placeHolder() reads its values at
	 * once, so one instance serves both proxies.
	 */
	private final Rectangle tempBounds = new Rectangle();
	
	public MeleeUIOriginFrames(MeleeUI ui) {
		this.ui = ui;
	}

	private UIFrame minimapProxy() {
		SimpleFrame proxy = minimapProxy;
		// If the minimap does not exist yet, null is returned and creation is tried again on the
		// next call.
		if (proxy == null) {
			MeleeUIMinimap minimap = ui.meleeUIMinimap;
			if (minimap != null) {
				proxy = minimapProxy = placeHolder("MinimapOrigin", minimap.getDisplayArea(tempBounds));
			}
		}
		return proxy;
	}

	private SimpleFrame placeHolder(String name, final Rectangle bounds) {
		final SimpleFrame placeHolder = new SimpleFrame(name, ui.rootFrame);
		// The offset is the target position minus the root's left and bottom edges, so the
		// placeholder's bottom-left lands on bounds.x, bounds.y; for example, bounds.x 0.3 with
		// the root's left edge at 0.05 gives an x offset of 0.25.
		placeHolder.addSetPoint(new SetPoint(
				FramePoint.BOTTOMLEFT,
				ui.rootFrame,
				FramePoint.BOTTOMLEFT,
				bounds.x - ui.rootFrame.getFramePointX(FramePoint.LEFT),
				bounds.y - ui.rootFrame.getFramePointY(FramePoint.BOTTOM)));
		placeHolder.setWidth(bounds.width);
		placeHolder.setHeight(bounds.height);
		ui.rootFrame.add(placeHolder);
		// Positions the new frame right away, so its render bounds are ready for the caller before
		// the first update().
		placeHolder.positionBounds(ui.rootFrame, ui.uiViewport);
		return placeHolder;
	}

	private UIFrame portraitProxy() {
		if (portraitProxy == null) {
			portraitProxy = placeHolder("PortraitOrigin", ui.infoPanel.defaultPortraitBounds(tempBounds));
			// Seeding the followed bounds with the first render bounds means update() repositions
			// the portrait only after the script moves the placeholder or its visibility differs
			// from the recorded value.
			portraitFollowed.set(portraitProxy.getRenderBounds());
		}
		return portraitProxy;
	}
	
	public UIFrame get(final int frameId, final int index) {
		// No ID resolves before the root frame exists.
		if (ui.rootFrame == null) {
			return null;
		}
		switch (frameId) {
		case MeleeUIOriginFrames.CHAT_MSG:
			return ui.messages.messageProxy(true);
		case MeleeUIOriginFrames.COMMAND_BUTTON:
			// Twelve buttons in three rows of four: the row is index / 4 and the column is index %
			// 4, so index 6 gives commandCard[1][2].
			return (index >= 0 && index < 12) ? ui.commandCard[index / 4][index % 4] : null;
		case MeleeUIOriginFrames.GAME_UI:
			return ui.rootFrame;
		case MeleeUIOriginFrames.HERO_BAR:
			return ui.heroBar;
		case MeleeUIOriginFrames.HERO_BUTTON:
			return ui.groups.getHeroBarIcon(index);
		// The HP bar, mana bar and indicator come from the same hero icon, and each yields null
		// when no icon is found at that index.
		case MeleeUIOriginFrames.HERO_HP_BAR: {
			final MultiSelectionIcon multiSelectionIcon = ui.groups.getHeroBarIcon(index);
			return (multiSelectionIcon == null) ? null : multiSelectionIcon.getHpBarFrame();
		}
		case MeleeUIOriginFrames.HERO_MANA_BAR: {
			final MultiSelectionIcon multiSelectionIcon = ui.groups.getHeroBarIcon(index);
			return (multiSelectionIcon == null) ? null : multiSelectionIcon.getManaBarFrame();
		}
		case MeleeUIOriginFrames.HERO_BUTTON_INDICATOR: {
			final HeroBarIcon heroBarIcon = ui.groups.getHeroBarIcon(index);
			return (heroBarIcon == null) ? null : heroBarIcon.getPointsOverlay();
		}
		case MeleeUIOriginFrames.ITEM_BUTTON: {
			final int numColumns = ui.inventoryWidth;
			// The inventory has three rows of inventoryWidth columns; with a width of 2, index 5
			// maps to inventoryIcons[2][1].
			return (index >= 0 && index < numColumns * 3)
					? (ui.inventoryIcons[index / numColumns][(index % numColumns)])
					: null;
		}
		case MeleeUIOriginFrames.MINIMAP:
			return minimapProxy();
		case MeleeUIOriginFrames.MINIMAP_BUTTON:
			return (index >= 0 && index < MINIMAP_BUTTONS.size())
					? ui.rootFrame.getFrameByName(MINIMAP_BUTTONS.get(index), 0)
					: null;
		case MeleeUIOriginFrames.PORTRAIT_HP_TEXT:
			return ui.unitLifeText;
		case MeleeUIOriginFrames.PORTRAIT_MANA_TEXT:
			return ui.unitManaText;
		case MeleeUIOriginFrames.SYSTEM_BUTTON:
			return (index >= 0 && index < SYSTEM_BUTTONS.size())
					? ui.rootFrame.getFrameByName(SYSTEM_BUTTONS.get(index), 0)
					: null;
		case MeleeUIOriginFrames.TOOLTIP:
		// Both tooltip IDs resolve to the single tooltip frame.
		case MeleeUIOriginFrames.UBERTOOLTIP:
			return ui.tooltipFrame;
		case MeleeUIOriginFrames.TOP_MSG:
			return ui.messages.getErrorMessageFrame();
		case MeleeUIOriginFrames.UNIT_MSG:
			return ui.messages.messageProxy(false);
		case MeleeUIOriginFrames.PORTRAIT:
			return portraitProxy();
		case MeleeUIOriginFrames.UNIT_PANEL_BUFF_BAR:
			// the buff bar is the parent of the buff icons
			final AbstractRenderableFrame buff0 = ui.buffBarIcons[0];
			// Yields null when the first buff icon slot is empty; otherwise that icon's parent
			// stands for the whole bar.
			return (buff0 == null) ? null : buff0.getParent();
		default:
			return null;
		}
	}
	
	public UIFrame getNamed(final String frameName) {
		if (ui.rootFrame == null || frameName == null) {
			return null;
		}

		// Lookups for these names must build the frames first; the search then runs from the root
		// frame.
		if (MULTIBOARD_NAMES.contains(frameName)) {
			// Lazy-create
			ui.multiboard.ensureFrames();
			return ui.rootFrame.getFrameByNameInContext(frameName, 0);
		}

		if (LEADERBOARD_NAMES.contains(frameName)) {
			// Lazy-create
			ui.messages.ensureLeaderboardFrames();
			return ui.rootFrame.getFrameByNameInContext(frameName, 0);
		}

		final int frameId;
		// Only numbered command and inventory button names reach get(); any other name yields
		// null.
		if (frameName.startsWith("CommandButton_")) {
			frameId = COMMAND_BUTTON;
		}
		else if (frameName.startsWith("InventoryButton_")) {
			frameId = ITEM_BUTTON;
		}
		else {
			return null;
		}
		try {
			// The index is whatever follows the first underscore, so "InventoryButton_4" calls
			// get(ITEM_BUTTON, 4). A suffix that is not an integer throws NumberFormatException
			// and yields null, and get() rejects an out-of-range number.
			final int index = Integer.parseInt(frameName.substring(frameName.indexOf('_') + 1));
			return get(frameId, index);
		}
		catch (final NumberFormatException ignored) {
			return null;
		}
	}
	
	public boolean isPortraitScriptVisible() {
		// If it hasn't been created then it hasn't been set not to be
		return portraitProxy == null || portraitProxy.isVisible();
	}

	/**
	 * Creates both placeholders up front, so update() tracks them without a prior get() call; the
	 * minimap one is still skipped while the minimap is missing.
	 */
	public void makePlaceHolders() {
		if (ui.rootFrame == null) {
			return;
		}
		minimapProxy();
		portraitProxy();
	}
	
	public Rectangle scriptPortraitBounds() {
		// Null until the portrait placeholder exists; after that, its current render bounds.
		return portraitProxy == null ? null : portraitProxy.getRenderBounds();
	}
	
	public void update() {
		// The placeholder is laid out again on each call, so script changes to its points or size
		// are picked up; its bounds and visibility then drive the real minimap.
		if (minimapProxy != null) {
			minimapProxy.positionBounds(ui.rootFrame, ui.uiViewport);
			final Rectangle minimapBounds = minimapProxy.getRenderBounds();
			ui.meleeUIMinimap.setDisplayArea(minimapBounds.x, minimapBounds.y, minimapBounds.width, minimapBounds.height);
			ui.meleeUIMinimap.setScriptVisible(minimapProxy.isVisible());
		}
		if (portraitProxy != null) {
			portraitProxy.positionBounds(ui.rootFrame, ui.uiViewport);
			final Rectangle portraitBounds = portraitProxy.getRenderBounds();
			// Reposition the portrait only when its bounds or visibility changed
			final boolean visible = portraitProxy.isVisible();
			if (!portraitBounds.equals(portraitFollowed) || visible != portraitFollowedVisible) {
				// set() copies the values rather than keeping a reference, so the next comparison
				// sees the old bounds.
				portraitFollowed.set(portraitBounds);
				portraitFollowedVisible = visible;
				ui.positionPortrait();
			}
		}
	}
	
}
