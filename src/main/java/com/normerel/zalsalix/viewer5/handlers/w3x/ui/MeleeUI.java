/*
 * Builds and runs the in-game HUD, and is the host that the script, the touch scheme, the command
 * card and the simulation's listeners talk to. main() must run once after construction. It makes
 * the root frame from the frame templates, creates the console, the info panel, the command card
 * and each piece's frames, then starts listening to the local player. Simulation callbacks never
 * change frames directly: they queue work in afterSimulation. update() runs that queue at the
 * start of each frame, then advances the camera, panels and boards, and lays the frame tree out
 * last. render() then draws the frames, the minimap, the arena HUD and the cinematic filter in one
 * batch.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import java.util.Locale;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.lan.LanPlay;
import com.normerel.zalsalix.lan.LockstepTurnManager;
import com.normerel.zalsalix.lan.ui.LanOverlay;
import com.normerel.zalsalix.parsers.fdf.FontGeneratorHolder;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.DataSourceFileHandle;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.PortraitCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayPlayback;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.IconUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedInterfaceState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.OncePerStep;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CPlayerStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitStateListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.input.touch.PointKind;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.input.touch.TouchTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.CommandCardCommandListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.MultiSelectionIconListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.replay.ReplayPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-game interface of a map: the console, the selection with its portrait and info panel, the
 * command card, the minimap, the resource bar, the hero bar and control groups, tooltips and the
 * rest of the HUD. Its pieces (input, control groups, minimap panel, tooltips, menus, messages...)
 * hold their own logic and work on the frames and state kept here. It follows the selected unit
 * and the local player, so the panels show their state, and the script environments reach it as
 * their {@link ZalsalixUI}.
 */
public class MeleeUI implements ZalsalixBaseUI, ZalsalixUI, CUnitStateListener, CPlayerStateListener,
		CommandCardCommandListener, MultiSelectionIconListener, War3MapViewer.InterfaceStateKeeper, TouchTarget {
	/** The engine's own frame templates, read after the game's. */
	public static final String ENGINE_TOC = "UI\\FrameDef\\SmashUI.toc";
	/**
	 * Loaded before ENGINE_TOC when no templates were prefetched, so the engine's templates come
	 * after the game's.
	 */
	public static final String GAME_TOC = "UI\\FrameDef\\FrameDef.toc";
	/**
	 * These sizes fix the lengths of commandCard, inventoryIcons, queueIconFrames and the two
	 * selection arrays declared below.
	 */
	private static final int COMMAND_CARD_ROWS = 3;
	private static final int COMMAND_CARD_COLUMNS = 4;
	private static final int INVENTORY_ROWS = 3;
	private static final int INVENTORY_WIDTH = 2;
	private static final int QUEUE_SLOTS = 7;
	private static final int SELECTION_SLOTS = 12;
	/** The keys of the command card's places where the buttons take the keys of the grid. */
	private static final int[][] GRID_HOTKEYS = { { Keys.Q, Keys.W, Keys.E, Keys.R }, { Keys.A, Keys.S, Keys.D, Keys.F },
			{ Keys.Z, Keys.X, Keys.C, Keys.V } };
	/** Places of the console, on the design screen (0.8 by 0.6). */
	private static final float COMMAND_BUTTON_SIZE = 0.039f;
	/**
	 * Columns sit COMMAND_CARD_STEP apart, so column c starts at 0.6175 + c × 0.0434; column 3
	 * starts at 0.7477. Rows use the same step upward from COMMAND_CARD_BOTTOM.
	 */
	private static final float COMMAND_CARD_LEFT = 0.6175f;
	private static final float COMMAND_CARD_BOTTOM = 0.0215f;
	private static final float COMMAND_CARD_STEP = 0.0434f;
	private static final float INVENTORY_BUTTON_SIZE = 0.0324f;
	/**
	 * Inventory slot (row, column) sits at x = 0.5315 + column × 0.04 and y = 0.0355 + (2 - row) ×
	 * 0.038, so row 0 is the top row.
	 */
	private static final float INVENTORY_LEFT = 0.5315f;
	private static final float INVENTORY_BOTTOM = 0.0355f;
	private static final float INVENTORY_STEP_X = 0.0400f;
	private static final float INVENTORY_STEP_Y = 0.0380f;
	private static final float INFO_PANEL_LEFT = 0.2945f;
	private static final float INFO_PANEL_BOTTOM = 0.0050f;
	/**
	 * The first queue slot, which holds the item being made, is drawn 1.4 times this size.
	 */
	private static final float QUEUE_ICON_SIZE = 0.0270f;
	private static final float PORTRAIT_LEFT = 0.2150f;
	private static final float PORTRAIT_BOTTOM = 0.0f;
	private static final float PORTRAIT_WIDTH = 0.0700f;
	private static final float PORTRAIT_HEIGHT = 0.0900f;
	/** The minimap's place on the design screen of the world units that createMinimap takes. */
	private static final float REFERENCE_WIDTH = 1600;
	private static final float REFERENCE_HEIGHT = 1200;
	/** The height of the arena bar's text, on the design screen. */
	private static final float ARENA_FONT_SIZE = 0.010f;
	/**
	 * The orders that the arena stick and arena taps give through the attack and move abilities.
	 */
	private static final int ORDER_ATTACK = 851983;
	private static final int ORDER_MOVE = 851986;
	/** How far on the screen, in pixels, the stick's direction is taken from the hero to the ground. */
	private static final float STICK_PIXELS = 100;
	/** The state of the selected unit that is told once a step: life, mana, hidden. */
	private static final int SELECTED_PATHS = 3;

	/**
	 * Static scratch vectors, shared by every instance and by the pieces that use them.
	 */
	static final Vector3 clickLocationTemp = new Vector3();
	static final Vector2 screenCoordsVector = new Vector2();

	final DataSource dataSource;
	final War3MapViewer war3MapViewer;
	final ExtendViewport uiViewport;
	final Scene uiScene;
	final Scene portraitScene;
	final CPlayerUnitOrderListener unitOrderListener;
	GameUI rootFrame;
	/**
	 * Null until main() looks it up. arenaHero and arenaActed check for null because touch calls
	 * may arrive before then.
	 */
	CPlayer localPlayer;
	final GameCameraManager cameraManager = new GameCameraManager();
	/**
	 * Set in main() to the viewport's minimum world size divided by the 1600 by 1200 reference; an
	 * 800-wide minimum gives 0.5.
	 */
	float widthRatioCorrection;
	float heightRatioCorrection;

	// pieces
	final MeleeUIInput input;
	/**
	 * Each piece receives this instance and works on its package-private fields, so those fields
	 * are the state the pieces share.
	 */
	final MeleeUIControlGroups groups;
	final MeleeUIMinimapPanel minimapPanel;
	final MeleeUITooltips tooltips;
	final MeleeUITeamResources teamResources;
	final MeleeUIOriginFrames originFrames;
	final MeleeUIMenus menus;
	final MeleeUIMessages messages;
	final MeleeUICinematics cinematics;
	final MeleeUIMultiboard multiboard;
	final MeleeUICommands commands;
	final UnitFrameView unitView;
	/**
	 * Created in main() once rootFrame exists, and null before that.
	 */
	MeleeUIInfoPanel infoPanel;
	MeleeUIMinimap meleeUIMinimap;
	MeleeChat chat;
	MeleeGameMenu gameMenu;
	MeleeQuestDialog questDialog;
	MeleeAllianceDialog allianceDialog;
	MeleeScoreScreen scoreScreen;
	MeleeMessageLog messageLog;
	/**
	 * replayPanel and lanOverlay stay null unless main() finds a replay playback or a LAN play, so
	 * every use of them is null-checked.
	 */
	ReplayPanel replayPanel;
	LanOverlay lanOverlay;
	final MusicPlayer musicPlayer;
	FrameEventSink frameEvents;
	Portrait portrait;
	final CineFilter cineFilter = new CineFilter();
	private FontGeneratorHolder fontGenerator;
	private PortraitLipSync lipSync;

	// console frames
	UIFrame consoleUI;
	UIFrame resourceBar;
	StringFrame resourceBarGoldText;
	StringFrame resourceBarLumberText;
	StringFrame resourceBarSupplyText;
	StringFrame resourceBarUpkeepText;
	SpriteFrame timeIndicator;
	UIFrame upperButtonBar;
	SimpleButtonFrame questsButton;
	float questButtonFlashTime = -1.0f;
	UIFrame minimapButtonBar;
	UIFrame smashSimpleInfoPanel;
	UIFrame smashCommandButtons;
	SimpleFrame smashEscMenu;
	UIFrame cursorFrame;
	UIFrame cinematicPanel;
	MeleeUICinematics.CinematicPortrait cinematicPortrait;
	Texture cinematicGradientTexture;
	boolean reforgedCinematics;
	UIFrame tooltipFrame;
	UIFrame hovertipFrame;
	StringFrame hovertipText;
	SimpleFrame heroBar;
	int heroBarIndex;
	HeroBarIcon idleWorkerIcon;
	final List<SimpleStatusBarFrame> hpBarFrames = new ArrayList<>();
	int hpBarFrameIndex;
	boolean mouseOverBarsShown;
	AbstractRenderableFrame[] buffBarIcons = new AbstractRenderableFrame[1];

	// info panel frames
	UIFrame simpleInfoPanelUnitDetail;
	UIFrame simpleInfoPanelBuildingDetail;
	UIFrame simpleInfoPanelItemDetail;
	UIFrame simpleInfoPanelDestructableDetail;
	StringFrame simpleNameValue;
	StringFrame unitLifeText;
	StringFrame unitManaText;
	StringFrame simpleClassValue;
	StringFrame simpleBuildingActionLabel;
	StringFrame simpleBuildingNameValue;
	StringFrame simpleBuildingBuildingActionLabel;
	StringFrame simpleItemNameValue;
	StringFrame simpleItemDescriptionValue;
	StringFrame simpleDestructableNameValue;
	UIFrame simpleHeroLevelBar;
	UIFrame simpleBuildTimeIndicator;
	UIFrame simpleBuildingBuildTimeIndicator;
	UIFrame attack1Icon;
	UIFrame attack2Icon;
	UIFrame armorIcon;
	UIFrame rankIcon;
	UIFrame foodIcon;
	UIFrame heroInfoPanel;
	StringFrame attack1InfoPanelIconLevel;
	StringFrame attack2InfoPanelIconLevel;
	StringFrame armorInfoPanelIconLevel;
	UIFrame selectWorkerInsideFrame;
	UIFrame inventoryBarFrame;
	UIFrame inventoryCover;
	/**
	 * Indexed [row][column]. The slot number is row × 2 + column, as inventorySlotAt returns it.
	 */
	final CommandCardIcon[][] inventoryIcons = new CommandCardIcon[INVENTORY_ROWS][INVENTORY_WIDTH];
	final int inventoryWidth = INVENTORY_WIDTH;
	final QueueIcon[] queueIconFrames = new QueueIcon[QUEUE_SLOTS];
	final MultiSelectionIcon[] selectedUnitFrames = new MultiSelectionIcon[SELECTION_SLOTS];
	final UIFrame[] selectedUnitHighlightBackdrop = new UIFrame[SELECTION_SLOTS];
	/**
	 * Indexed [row][column] with row 0 as the top row, matching the rows of GRID_HOTKEYS.
	 */
	final CommandCardIcon[][] commandCard = new CommandCardIcon[COMMAND_CARD_ROWS][COMMAND_CARD_COLUMNS];
	final int[][] commandCardGridHotkeys = GRID_HOTKEYS;
	MdxComplexInstance rallyPointInstance;

	// selection and commands
	List<RenderUnit> selectedUnits = new ArrayList<>();
	RenderUnit selectedUnit;
	int selectedSoundCount;
	final List<RenderUnit> dragSelectPreviewUnits = new ArrayList<>();
	final List<List<RenderUnit>> controlGroups = new ArrayList<>();
	final List<CUnit> idleWorkers = new ArrayList<>();
	CAbilityView activeCommand;
	RenderUnit activeCommandUnit;
	int activeCommandOrderId = -1;
	final List<Integer> subMenuOrderIdStack = new ArrayList<>();
	CItem draggingItem;
	RenderWidget mouseOverUnit;
	ClickableFrame mouseOverUIFrame;
	ClickableFrame mouseDownUIFrame;
	FocusableFrame menuFocus;
	boolean menuFocusFromTouch;
	FocusableFrame scriptFocus;
	boolean swallowNextTypedChar;
	Runnable openMenuAction;
	boolean chatOpenEntryAfterDialog;
	boolean userControlEnabled = true;
	boolean userUIEnabled = true;
	boolean allowDrag;
	/** The ways of selecting (see {@link #isSelectionOn}) that the script turned off, by bit. */
	private int selectionFlagsOff;
	/**
	 * These bit values are passed to isSelectionOn. A set bit in selectionFlagsOff turns that way
	 * of selecting off.
	 */
	private static final int DRAG_SELECTION = 1;
	private static final int HOVER_SELECTION = 32;
	int draggingMouseButton = -1;
	/** Whether the camera follows the local player's arena hero. */
	boolean arenaFollow;
	/** The hero arena's pieces, made once the arena layout is on; null before. */
	private HeroArenaRoster arenaRoster;
	private HeroArenaBar arenaBar;
	private SimHeroArenaSource arenaSource;
	/** The thumb ring that steers the arena hero, and what turns its direction into the hero's orders. */
	private ThumbRingView thumbRing;
	private HeroStick heroStick;
	/** Whether the stick gives the hero its orders now, which leave the lock on its target. */
	private boolean arenaSteering;
	/** Whether the stick's orders are moves that attack what they meet. */
	private boolean arenaStickAttacks;
	/** What the arena hero last attacked, and its peer while the lock holds (null for none). */
	private final ArenaTargetLock arenaLock = new ArenaTargetLock();
	private RenderUnit arenaLocked;
	/** The slot of the arena bar that a finger holds, whose tip shows; -1 for none. */
	private int arenaHeld = -1;
	/** The handle of the local player's hero that was last ordered or selected; 0 for none. */
	private int arenaHeroId;
	boolean minimapSignalTargeting;
	int hoveredPanelTip = -1;
	float panelTipX = Float.NaN;
	float panelTipY = Float.NaN;
	final Vector3 lastMouseClickLocation = new Vector3();
	final Vector3 lastMouseDragStart = new Vector3();
	final Vector3 lastMouseDragCameraTargetStart = new Vector3();
	String[] includeFrames = {};
	String[] ignoreFrames = {};

	// script dialogs and timers
	final List<CScriptDialog> scriptDialogs = new ArrayList<>();
	/**
	 * Only the shown timer dialogs are updated each frame. The whole list is saved with the
	 * interface state.
	 */
	final List<CTimerDialog> timerDialogs = new ArrayList<>();
	final Map<UIFrame, Integer> timerDialogSlots = new HashMap<>();
	int leaderboardSlot = -1;
	int lastScriptDialogShown;
	CScriptDialog pausingScriptDialog;
	final Map<Integer, Integer> pausesUsed = new HashMap<>();

	/** What waits for the end of the game's step: the interface's answers to the simulation's news. */
	private final List<Runnable> afterSimulation = new ArrayList<>();
	/** Whether what changes the interface now is a command of the game's turns, not the local player. */
	private boolean simulationDriven;
	/**
	 * Remembers, per game tick, which of the three selected-unit paths (0 life, 1 mana, 2 hidden)
	 * has already queued its update.
	 */
	private final OncePerStep selectedUnitSent = new OncePerStep(SELECTED_PATHS);
	private final Rectangle portraitBoundsTemp = new Rectangle();
	/**
	 * Makes dispose run once: later calls return at once.
	 */
	private boolean disposed;
	private HudLayoutEditor hudLayoutEditor;
	/** What leaves the game's screen. */
	private final Runnable quitListener;

	/**
	 * @param uiViewport        the viewport of the interface, whose world is the design screen
	 *                          scaled
	 * @param uiScene           the scene of the interface's models
	 * @param portraitScene     the scene of the selected unit's portrait
	 * @param unitOrderListener where the local player's orders go
	 * @param quitListener      leaves the game's screen
	 */
	public MeleeUI(final DataSource dataSource, final ExtendViewport uiViewport, final Scene uiScene,
			final Scene portraitScene, final War3MapViewer war3MapViewer,
			final CPlayerUnitOrderListener unitOrderListener, final Runnable quitListener) {
		this.quitListener = quitListener;
		this.dataSource = dataSource;
		this.uiViewport = uiViewport;
		this.uiScene = uiScene;
		this.portraitScene = portraitScene;
		this.war3MapViewer = war3MapViewer;
		// The hero arena learns from the orders and selections which hero the player plays and what
		// it attacks; every call goes on to the listener.
		this.unitOrderListener = new ArenaOrderWatch(unitOrderListener, this::arenaActed, new ArenaOrderWatch.Orders() {
			@Override
			public void otherOrder(final int issuer, final int abilityHandleId, final int orderId) {
				// An order without a target passes target 0, which arenaHeroOrdered treats as
				// letting go of the lock.
				arenaHeroOrdered(issuer, abilityHandleId, 0);
			}

			@Override
			public void targetOrder(final int issuer, final int abilityHandleId, final int orderId,
					final int targetHandleId) {
				arenaHeroOrdered(issuer, abilityHandleId, targetHandleId);
			}
		});
		// The pieces are built here, but their frames are made during main(), which calls their
		// create methods in order.
		this.input = new MeleeUIInput(this);
		this.groups = new MeleeUIControlGroups(this);
		this.minimapPanel = new MeleeUIMinimapPanel(this);
		this.tooltips = new MeleeUITooltips(this);
		this.teamResources = new MeleeUITeamResources(this);
		this.originFrames = new MeleeUIOriginFrames(this);
		this.menus = new MeleeUIMenus(this);
		this.messages = new MeleeUIMessages(this);
		this.cinematics = new MeleeUICinematics(this);
		this.multiboard = new MeleeUIMultiboard(this);
		this.commands = new MeleeUICommands(this);
		this.unitView = new UnitFrameView(war3MapViewer);
		this.musicPlayer = new MusicPlayer(dataSource);
	}

	/**
	 * Builds the interface from the game's frame templates and the engine's, and starts following
	 * the local player.
	 */
	@Override
	public void main() {
		// The skin selects the fields for the game version. When the data holds the skin's
		// MasterFont, it feeds the font generator; otherwise fontGenerator stays null.
		final GameUI.GameSkin skin = GameUI.loadSkin(this.dataSource, ZalsalixConstants.GAME_VERSION);
		final String fontPath = GameUI.trySkinField(skin.getSkin(), "MasterFont");
		if ((fontPath != null) && this.dataSource.has(fontPath)) {
			this.fontGenerator = new FontGeneratorHolder(DataSourceFileHandle.ofResolved(this.dataSource, fontPath));
		}
		// The templates that the map's load read ahead; without them, the TOC files are read here.
		final FrameTemplateEnvironment prefetched = this.war3MapViewer.awaitFrameTemplates();
		this.rootFrame = new GameUI(this.dataSource, skin, this.uiViewport,
				prefetched == null ? new FrameTemplateEnvironment() : prefetched, this.fontGenerator);
		this.rootFrame.setUiScene(this.uiScene);
		// With prefetched templates the loop runs over an empty array. Otherwise the game's TOC
		// loads before the engine's, and a failed load ends main() with an unchecked exception.
		for (final String toc : prefetched == null ? new String[] { GAME_TOC, ENGINE_TOC } : new String[0]) {
			try {
				this.rootFrame.loadTOCFile(toc);
			}
			catch (final IOException e) {
				throw new IllegalStateException("Unable to load the frame definitions " + toc, e);
			}
		}
		this.war3MapViewer.setGameUI(this.rootFrame);
		this.widthRatioCorrection = this.uiViewport.getMinWorldWidth() / REFERENCE_WIDTH;
		this.heightRatioCorrection = this.uiViewport.getMinWorldHeight() / REFERENCE_HEIGHT;
		// The local player must be known before the camera jump, the panels and addStateListener
		// below, all of which read it.
		this.localPlayer = this.war3MapViewer.simulation.getPlayer(this.war3MapViewer.getLocalPlayerIndex());
		this.cameraManager.setupCamera(this.war3MapViewer.worldScene);
		final float[] start = this.localPlayer.getStartLocation();
		this.cameraManager.jumpTo(start[0], start[1]);
		// The camera target takes the walkable ground height at the start location, so the first
		// view sits on the terrain.
		this.cameraManager.target.z = this.war3MapViewer.getWalkableRenderHeight(start[0], start[1]);

		// The console spans the root's full width from its bottom left. The buttons, panels and
		// texts below anchor to it with converted design-screen offsets.
		this.consoleUI = this.rootFrame.createSimpleFrame("ConsoleUI", this.rootFrame, 0);
		this.consoleUI.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.rootFrame, FramePoint.BOTTOMLEFT, 0, 0));
		this.consoleUI.setWidth(this.rootFrame.getAssignedWidth());
		this.menus.createTimeIndicator();
		this.menus.createTopBar();
		// The minimap and its buttons exist before the info panel and command card. infoPanel and
		// portrait are constructed before createInfoPanel runs.
		this.meleeUIMinimap = this.minimapPanel.createMinimap(this.war3MapViewer);
		this.minimapPanel.createMinimapButtons();
		this.infoPanel = new MeleeUIInfoPanel(this);
		this.portrait = new Portrait();
		createInfoPanel();
		createCommandCard();
		this.tooltips.createTooltips();
		this.groups.createHeroBar();
		this.messages.createErrorMessageFrame();
		this.cinematics.createCinematicPanel();
		this.menus.createEscMenu();
		this.menus.anchorTimeIndicator();
		this.cursorFrame = new SimpleFrame("SmashCursorFrame", this.rootFrame);
		final MdxModel rallyModel = this.war3MapViewer.loadModelMdx(this.rootFrame.getSkinField("RallyIndicatorDst"));
		// The single rally marker instance is made once and starts hidden.
		this.rallyPointInstance = (MdxComplexInstance) rallyModel.addInstance();
		this.rallyPointInstance.hide();
		// From here on, the local player's resource, food, upkeep and alliance changes call the
		// listener methods of this class.
		this.localPlayer.addStateListener(this);
		// What the game refuses to do (no food, no room...) is told to the player it refused.
		this.war3MapViewer.simulation.setCommandErrorListener(this.messages::showInterfaceError);
		this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
		this.input.selectUnit(null);
		this.war3MapViewer.simulation.setPlayerCommandHost(new MeleeUICommandHost(this));
		// Built last, once the command card exists. Each returns early unless its kind of game is
		// running.
		createReplayPanel();
		createLanOverlay();
	}

	/** A replay being played back shows its panel over the command card. */
	private void createReplayPanel() {
		// Only a ReplayPlayback turn manager gets a panel; every other game keeps replayPanel
		// null.
		if (!(this.war3MapViewer.getGameTurnManager() instanceof ReplayPlayback)) {
			return;
		}
		final ReplayPlayback playback = (ReplayPlayback) this.war3MapViewer.getGameTurnManager();
		this.replayPanel = ReplayPanel.create(this.rootFrame, this.uiViewport, this.war3MapViewer, playback,
				this.cameraManager, this.commandCard, new ReplayPanel.Host() {
					@Override
					public void restart(final int seekToTick) {
						// Restarting queues the same replay file, with its forced flag, to begin
						// at the chosen tick, then leaves the game so that the exit starts it
						// anew.
						MeleeUI.this.war3MapViewer.getGameExit().setNextReplay(playback.getFile(), seekToTick,
								playback.isForced());
						quitMission();
					}

					@Override
					public void viewingPlayerChanged() {
						MeleeUI.this.menus.refreshResourceBar();
					}
				}, this.war3MapViewer.isPackageInterface());
		// ReplayPanel.create may return null. Only an actual panel hides the command buttons it
		// sits over.
		if (this.replayPanel != null) {
			this.smashCommandButtons.setVisible(false);
		}
	}

	/** A LAN game shows the window of the players it waits for, and the peers' messages and chat. */
	private void createLanOverlay() {
		final LanPlay lanPlay = lanPlay();
		if (lanPlay == null) {
			return;
		}
		this.lanOverlay = new LanOverlay(this.rootFrame, this.uiViewport, lanPlay, new LanOverlay.Host() {
			@Override
			public void showLine(final String line) {
				MeleeUI.this.messages.showGameMessage(line, 10f);
			}

			@Override
			public void showChat(final LanPlay.WatcherChat chat) {
				// The chat's channel number indexes Recipient's constants directly.
				MeleeUI.this.chat.showWatcherLine(chat.name, MeleeChat.Recipient.values()[chat.channel], chat.text);
			}

			@Override
			public void leave() {
				// The order listener learns that the player leaves before the screen is left.
				MeleeUI.this.unitOrderListener.leaveGame();
				quitMission();
			}
		});
	}

	/** The info panel's frames of the game's templates, the selection's icons and the build queue. */
	private void createInfoPanel() {
		// The panel sits 0.2945 across and 0.005 up the design screen and is 0.18 by 0.105 in
		// size. All values are converted to viewport units.
		this.smashSimpleInfoPanel = new SimpleFrame("SmashSimpleInfoPanel", this.rootFrame);
		this.smashSimpleInfoPanel.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.consoleUI,
				FramePoint.BOTTOMLEFT, GameUI.convertX(this.uiViewport, INFO_PANEL_LEFT),
				GameUI.convertY(this.uiViewport, INFO_PANEL_BOTTOM)));
		this.smashSimpleInfoPanel.setWidth(GameUI.convertX(this.uiViewport, 0.18f));
		this.smashSimpleInfoPanel.setHeight(GameUI.convertY(this.uiViewport, 0.105f));
		this.rootFrame.add(this.smashSimpleInfoPanel);
		// Each detail panel is made in its own create context (0 unit, 1 building, 2 item, 3
		// destructable). The name lookups that follow pass the same context to reach that panel's
		// copy of a shared name, such as SimpleBuildingActionLabel in contexts 0 and 1.
		this.simpleInfoPanelUnitDetail = panel("SimpleInfoPanelUnitDetail", 0);
		this.simpleNameValue = (StringFrame) this.rootFrame.getFrameByName("SimpleNameValue", 0);
		this.simpleClassValue = (StringFrame) this.rootFrame.getFrameByName("SimpleClassValue", 0);
		this.simpleBuildingActionLabel = (StringFrame) this.rootFrame.getFrameByName("SimpleBuildingActionLabel", 0);
		this.simpleBuildTimeIndicator = this.rootFrame.getFrameByName("SimpleBuildTimeIndicator", 0);
		this.simpleHeroLevelBar = this.rootFrame.getFrameByName("SimpleHeroLevelBar", 0);
		this.simpleInfoPanelBuildingDetail = panel("SimpleInfoPanelBuildingDetail", 1);
		this.simpleBuildingNameValue = (StringFrame) this.rootFrame.getFrameByName("SimpleBuildingNameValue", 1);
		this.simpleBuildingBuildingActionLabel = (StringFrame) this.rootFrame
				.getFrameByName("SimpleBuildingActionLabel", 1);
		this.simpleBuildingBuildTimeIndicator = this.rootFrame.getFrameByName("SimpleBuildTimeIndicator", 1);
		this.simpleInfoPanelItemDetail = panel("SimpleInfoPanelItemDetail", 2);
		this.simpleItemNameValue = (StringFrame) this.rootFrame.getFrameByName("SimpleItemNameValue", 2);
		this.simpleItemDescriptionValue = (StringFrame) this.rootFrame.getFrameByName("SimpleItemDescriptionValue",
				2);
		this.simpleInfoPanelDestructableDetail = panel("SimpleInfoPanelDestructableDetail", 3);
		this.simpleDestructableNameValue = (StringFrame) this.rootFrame
				.getFrameByName("SimpleDestructableNameValue", 3);

		// The icons take contexts 0 to 5, so InfoPanelIconLevel in contexts 0, 1 and 2 is the
		// level text of the first attack, the second attack and the armor.
		this.attack1Icon = icon("SimpleInfoPanelIconDamage", 0, 0, 0.0705f);
		this.attack1InfoPanelIconLevel = (StringFrame) this.rootFrame.getFrameByName("InfoPanelIconLevel", 0);
		this.attack2Icon = icon("SimpleInfoPanelIconDamage", 1, 0.0815f, 0.0705f);
		this.attack2InfoPanelIconLevel = (StringFrame) this.rootFrame.getFrameByName("InfoPanelIconLevel", 1);
		this.armorIcon = icon("SimpleInfoPanelIconArmor", 2, 0, 0.0325f);
		this.armorInfoPanelIconLevel = (StringFrame) this.rootFrame.getFrameByName("InfoPanelIconLevel", 2);
		this.rankIcon = icon("SimpleInfoPanelIconRank", 3, 0.0815f, 0.0325f);
		// Rank and food are placed at the same offsets as each other.
		this.foodIcon = icon("SimpleInfoPanelIconFood", 4, 0.0815f, 0.0325f);
		this.heroInfoPanel = icon("SimpleInfoPanelIconHero", 5, 0.0815f, 0.0705f);

		// the life and mana under the portrait
		this.unitLifeText = this.rootFrame.createStringFrame("SmashUnitLifeText", this.rootFrame, Color.GREEN,
				TextJustify.CENTER, TextJustify.MIDDLE, 0.009f);
		// The life text is centred under the portrait: x = 0.215 + 0.07 / 2 = 0.25 and y = 0.019
		// up the design screen.
		this.unitLifeText.addSetPoint(new SetPoint(FramePoint.TOP, this.consoleUI, FramePoint.BOTTOMLEFT,
				GameUI.convertX(this.uiViewport, PORTRAIT_LEFT + (PORTRAIT_WIDTH / 2)),
				GameUI.convertY(this.uiViewport, 0.019f)));
		this.unitManaText = this.rootFrame.createStringFrame("SmashUnitManaText", this.rootFrame, Color.WHITE,
				TextJustify.CENTER, TextJustify.MIDDLE, 0.009f);
		// The mana text hangs from the life text's bottom, so moving the life text moves both.
		this.unitManaText.addSetPoint(new SetPoint(FramePoint.TOP, this.unitLifeText, FramePoint.BOTTOM, 0, 0));
		for (final StringFrame text : new StringFrame[] { this.unitLifeText, this.unitManaText }) {
			text.setWidth(GameUI.convertX(this.uiViewport, PORTRAIT_WIDTH));
			text.setHeight(GameUI.convertY(this.uiViewport, 0.0095f));
		}

		this.selectWorkerInsideFrame = new SimpleFrame("SmashSelectWorkerInsideFrame", this.smashSimpleInfoPanel);
		this.inventoryBarFrame = new SimpleFrame("SmashInventoryBar", this.rootFrame);
		this.rootFrame.add(this.inventoryBarFrame);
		this.inventoryCover = this.rootFrame.createTextureFrame("SmashInventoryCover", this.rootFrame, true, null);
		((TextureFrame) this.inventoryCover).setTexture("ConsoleInventoryCoverTexture", this.rootFrame);
		// The cover starts 0.004 left of the first inventory column and rises from the console's
		// bottom, spanning 0.0855 by 0.1485.
		this.inventoryCover.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.consoleUI, FramePoint.BOTTOMLEFT,
				GameUI.convertX(this.uiViewport, INVENTORY_LEFT - 0.004f), GameUI.convertY(this.uiViewport, 0)));
		this.inventoryCover.setWidth(GameUI.convertX(this.uiViewport, 0.0855f));
		this.inventoryCover.setHeight(GameUI.convertY(this.uiViewport, 0.1485f));
		// Row 0 is placed highest. For example, y = 0.0355 + (2 - row) × 0.038 gives 0.1115 for
		// row 0 and 0.0355 for row 2. Names number the slots row × 2 + column.
		for (int row = 0; row < INVENTORY_ROWS; row++) {
			for (int column = 0; column < INVENTORY_WIDTH; column++) {
				final CommandCardIcon icon = commandButton("InventoryButton_" + ((row * INVENTORY_WIDTH) + column),
						this.inventoryBarFrame, INVENTORY_BUTTON_SIZE, INVENTORY_LEFT + (column * INVENTORY_STEP_X),
						INVENTORY_BOTTOM + ((INVENTORY_ROWS - 1 - row) * INVENTORY_STEP_Y));
				this.inventoryIcons[row][column] = icon;
			}
		}

		for (int i = 0; i < QUEUE_SLOTS; i++) {
			// Each queue icon knows its slot index and reports clicks to
			// commands.queueIconClicked.
			final QueueIcon queueIcon = new QueueIcon("SmashBuildQueueIcon" + i, this.smashSimpleInfoPanel,
					this.commands::queueIconClicked, i);
			final TextureFrame texture = new TextureFrame("SmashBuildQueueIconTexture" + i, queueIcon, false,
					new Vector4Definition(0, 1, 0, 1));
			queueIcon.set(texture);
			texture.setSetAllPoints(true);
			// Slot 0 is 1.4 times larger (0.0378) and sits at x 0, y 0.045. Slots 1 to 6 line up
			// from x 0.045 in steps of 0.029 at y 0.005.
			final float size = GameUI.convertX(this.uiViewport, i == 0 ? QUEUE_ICON_SIZE * 1.4f : QUEUE_ICON_SIZE);
			queueIcon.setWidth(size);
			queueIcon.setHeight(size);
			queueIcon.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.smashSimpleInfoPanel, FramePoint.BOTTOMLEFT,
					GameUI.convertX(this.uiViewport, i == 0 ? 0 : 0.045f + ((i - 1) * (QUEUE_ICON_SIZE + 0.002f))),
					GameUI.convertY(this.uiViewport, i == 0 ? 0.045f : 0.005f)));
			queueIcon.setVisible(false);
			((SimpleFrame) this.smashSimpleInfoPanel).add(queueIcon);
			this.queueIconFrames[i] = queueIcon;
		}

		// Selection icons fill two rows of six. Column i % 6 steps 1.15 icon widths right, and row
		// i / 6 steps 1.5 widths down, leaving room for the two bars under each icon.
		final float selectionSize = GameUI.convertX(this.uiViewport, 0.027f);
		for (int i = 0; i < SELECTION_SLOTS; i++) {
			final int index = i;
			final MultiSelectionIcon icon = new MultiSelectionIcon("SmashMultiSelectUnitIcon" + i,
					this.smashSimpleInfoPanel, this, index);
			final TextureFrame texture = new TextureFrame("SmashMultiSelectUnitIconTexture" + i, icon, false,
					new Vector4Definition(0, 1, 0, 1));
			// Each icon has an hp bar under it and a mana bar under that, each 0.15 of the icon's
			// size tall.
			final SimpleStatusBarFrame hpBar = new SimpleStatusBarFrame("SmashMultiSelectHpBar" + i, icon, true, true,
					0);
			hpBar.getBarFrame().setTexture("SimpleHpBarConsole", this.rootFrame);
			final SimpleStatusBarFrame manaBar = new SimpleStatusBarFrame("SmashMultiSelectManaBar" + i, icon, true,
					true, 0);
			manaBar.getBarFrame().setTexture("SimpleManaBarConsole", this.rootFrame);
			icon.set(texture, hpBar, manaBar);
			icon.setWidth(selectionSize);
			icon.setHeight(selectionSize);
			icon.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.smashSimpleInfoPanel, FramePoint.TOPLEFT,
					(i % 6) * (selectionSize * 1.15f), -(i / 6) * (selectionSize * 1.5f)));
			texture.setSetAllPoints(true);
			hpBar.addSetPoint(new SetPoint(FramePoint.TOP, icon, FramePoint.BOTTOM, 0, 0));
			hpBar.setWidth(selectionSize);
			hpBar.setHeight(selectionSize * 0.15f);
			manaBar.addSetPoint(new SetPoint(FramePoint.TOP, hpBar, FramePoint.BOTTOM, 0, 0));
			manaBar.setWidth(selectionSize);
			manaBar.setHeight(selectionSize * 0.15f);
			// The highlight covers the whole icon and starts hidden. It is kept in
			// selectedUnitHighlightBackdrop by the same index as its icon.
			final UIFrame highlight = this.rootFrame.createTextureFrame("SmashMultiSelectUnitHighlight" + i, icon, true,
					null);
			((TextureFrame) highlight).setTexture("MultiSelectionHighlight", this.rootFrame);
			highlight.setSetAllPoints(true);
			highlight.setVisible(false);
			this.selectedUnitHighlightBackdrop[i] = highlight;
			((SimpleFrame) this.smashSimpleInfoPanel).add(icon);
			icon.setVisible(false);
			this.selectedUnitFrames[i] = icon;
		}
	}

	/** A panel of the game's info panel templates, in the info panel's place, made in its own context. */
	private UIFrame panel(final String template, final int createContext) {
		// Each detail panel fills the info panel's whole area, so the panels overlap and their
		// visibility decides which one shows.
		final UIFrame frame = this.rootFrame.createSimpleFrame(template, this.smashSimpleInfoPanel, createContext);
		frame.setSetAllPoints(true);
		frame.setVisible(false);
		return frame;
	}

	/** An icon of the info panel's unit detail (attack, armor, rank...) at its place in the panel. */
	private UIFrame icon(final String template, final int createContext, final float x, final float y) {
		final UIFrame frame = this.rootFrame.createSimpleFrame(template, this.simpleInfoPanelUnitDetail,
				createContext);
		// Anchored by TOPLEFT to the info panel's BOTTOMLEFT, so y counts up from the panel's
		// bottom: 0.0705 is the upper row and 0.0325 the lower.
		frame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.smashSimpleInfoPanel, FramePoint.BOTTOMLEFT,
				GameUI.convertX(this.uiViewport, x), GameUI.convertY(this.uiViewport, y)));
		frame.setVisible(false);
		return frame;
	}

	/** The twelve buttons of the command card, each with its icon, marks and cooldown. */
	private void createCommandCard() {
		this.smashCommandButtons = new SimpleFrame("SmashCommandButtons", this.rootFrame);
		this.rootFrame.add(this.smashCommandButtons);
		for (int row = 0; row < COMMAND_CARD_ROWS; row++) {
			for (int column = 0; column < COMMAND_CARD_COLUMNS; column++) {
				this.commandCard[row][column] = commandButton(
						"CommandButton_" + ((row * COMMAND_CARD_COLUMNS) + column), this.smashCommandButtons,
						COMMAND_BUTTON_SIZE, COMMAND_CARD_LEFT + (column * COMMAND_CARD_STEP),
						COMMAND_CARD_BOTTOM + ((COMMAND_CARD_ROWS - 1 - row) * COMMAND_CARD_STEP));
			}
		}
	}

	/**
	 * Builds one button. size is its width on the design screen, its height is 4/3 of that, and it
	 * is placed at (x, y) from the console's bottom left.
	 */
	private CommandCardIcon commandButton(final String name, final UIFrame parent, final float size, final float x,
			final float y) {
		final CommandCardIcon icon = new CommandCardIcon(name, parent, this);
		final float width = GameUI.convertX(this.uiViewport, size);
		final float height = GameUI.convertY(this.uiViewport, size * (4f / 3f));
		icon.setWidth(width);
		icon.setHeight(height);
		icon.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.consoleUI, FramePoint.BOTTOMLEFT,
				GameUI.convertX(this.uiViewport, x), GameUI.convertY(this.uiViewport, y)));
		final TextureFrame texture = new TextureFrame(name + "Icon", icon, false, new Vector4Definition(0, 1, 0, 1));
		texture.setSetAllPoints(true);
		final TextureFrame active = new TextureFrame(name + "Active", icon, true, null);
		active.setTexture("CommandButtonActiveHighlight", this.rootFrame);
		active.setSetAllPoints(true);
		// The cooldown is a SPRITE frame created by type with an empty template, which
		// setCommandButtonData steps through with setFrameByRatio.
		final SpriteFrame cooldown = (SpriteFrame) this.rootFrame.createFrameByType("SPRITE", name + "Cooldown", icon,
				"", 0);
		cooldown.setSetAllPoints(true);
		final TextureFrame numberOverlay = new TextureFrame(name + "NumberOverlay", icon, true, null);
		numberOverlay.setTexture("CommandButtonNumberOverlay", this.rootFrame);
		numberOverlay.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, icon, FramePoint.BOTTOMRIGHT, 0, 0));
		// The number overlay is a square, 0.35 of the button's width on each side, at the button's
		// bottom right corner.
		numberOverlay.setWidth(width * 0.35f);
		numberOverlay.setHeight(width * 0.35f);
		final StringFrame numberText = this.rootFrame.createStringFrame(name + "NumberText", numberOverlay,
				Color.WHITE, TextJustify.CENTER, TextJustify.MIDDLE, 0.008f);
		numberText.setSetAllPoints(true);
		// No autocast frame is passed here, so these buttons never draw an autocast mark.
		icon.set(texture, active, cooldown, null, numberOverlay, numberText);
		// clear() runs before the button is added to its parent, so every button starts empty with
		// its parts hidden.
		icon.clear();
		((SimpleFrame) parent).add(icon);
		return icon;
	}

	/** The interface's part of a frame, the seconds given after the last. */
	@Override
	public void update(final float deltaTime) {
		// The queue is copied and emptied before any task runs. A task that queues more work
		// therefore adds it for the next frame instead of extending this loop.
		final List<Runnable> pending = new ArrayList<>(this.afterSimulation);
		this.afterSimulation.clear();
		for (final Runnable task : pending) {
			task.run();
		}
		// The camera moves and updates its matrices before anything below reads the view.
		this.cameraManager.update(deltaTime);
		this.cameraManager.updateCamera();
		this.portrait.update(deltaTime);
		this.cineFilter.update(deltaTime);
		this.cinematics.advanceScene(deltaTime);
		this.cinematics.updateInterfaceFade(deltaTime);
		this.multiboard.update(this.war3MapViewer.simulation.getShownMultiboard());
		if (this.lanOverlay != null) {
			this.lanOverlay.update(deltaTime);
		}
		if (this.replayPanel != null) {
			this.replayPanel.update(deltaTime);
		}
		this.input.flushMouseMove();
		// What the script's selection changes came to during the frame shows once.
		this.input.flushScriptSelection();
		// The selected unit's slots show its items as they are (a script's charges too).
		this.commands.updateInventory();
		// The messages and the minimap's pings last for their time on the clock.
		final long now = System.currentTimeMillis();
		this.messages.updateMessages(now);
		// The boards that the script shows follow its changes.
		this.messages.updateLeaderboard();
		this.multiboard.update(this.war3MapViewer.simulation.getShownMultiboard());
		// The open quest log shows what the script changed of its quests.
		if (this.questDialog != null) {
			this.questDialog.update();
		}
		// The footprint is computed after cameraManager.update, so it matches this frame's view.
		this.minimapPanel.updateMinimapCameraFootprint();
		this.minimapPanel.updateMinimapPings(now);
		// The arena updates before the hero bar, so arenaLockedUnit already holds this frame's
		// lock when the bars are read.
		updateArena(now);
		this.groups.updateHeroBar();
		this.groups.updateIdleWorkers();
		// Only shown timer dialogs read the simulation's timers.
		for (final CTimerDialog timerDialog : this.timerDialogs) {
			if (timerDialog.isVisible()) {
				timerDialog.update(this.war3MapViewer.simulation);
			}
		}
		this.originFrames.update();
		// Laying out the frame tree last means every change made during this frame is placed
		// before render.
		this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
	}

	/** Draws the interface over the world: its frames, the bars over the units, the minimap and the cinematic filter. */
	@Override
	public void render(final SpriteBatch batch, final GlyphLayout glyphLayout) {
		// The UI viewport is applied and its camera projects the batch, so everything drawn below
		// uses the viewport's world units.
		this.uiViewport.apply();
		batch.setProjectionMatrix(this.uiViewport.getCamera().combined);
		batch.begin();
		this.tooltips.showStatusBars(false);
		this.rootFrame.render(batch, null, glyphLayout);
		this.meleeUIMinimap.render(batch, this.war3MapViewer.units,
				unit -> unit.isVisible(this.war3MapViewer.simulation, this.localPlayer.getId()));
		renderArena(batch);
		// The filter covers the whole viewport world and is drawn last, so it lies over the
		// frames, the minimap and the arena HUD.
		this.cineFilter.render(batch, this.rootFrame, 0, 0, this.uiViewport.getWorldWidth(),
				this.uiViewport.getWorldHeight());
		// One begin/end pair wraps all the drawing. SpriteBatch refuses a nested begin, so the
		// calls in between draw into this batch.
		batch.end();
	}

	@Override
	public void dispose() {
		if (this.disposed) {
			return;
		}
		this.disposed = true;
		// The listeners are removed first, so no state change reaches this instance while its
		// frames are disposed.
		this.localPlayer.removeStateListener(this);
		if (this.selectedUnit != null) {
			this.selectedUnit.getSimulationUnit().removeStateListener(this);
		}
		this.musicPlayer.stop();
		// The arena's bar and ring are made together in arenaMade, so one null check covers both.
		if (this.arenaBar != null) {
			this.arenaBar.dispose();
			this.thumbRing.dispose();
		}
		// rootFrame is null when main() never ran.
		if (this.rootFrame != null) {
			this.rootFrame.dispose();
		}
	}

	@Override
	public void gameClosed() {
		this.musicPlayer.stop();
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final float worldScreenY, final int button) {
		return this.input.touchDown(screenX, screenY, worldScreenY, button);
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY, final float worldScreenY) {
		return this.input.mouseMoved(screenX, screenY, worldScreenY);
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		return this.input.touchDragged(screenX, screenY, worldScreenY, pointer);
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final float worldScreenY, final int button) {
		return this.input.touchUp(screenX, screenY, worldScreenY, button);
	}

	@Override
	public void resize(final int width, final int height) {
		// The true argument re-centres the UI camera on the resized viewport.
		this.uiViewport.update(width, height, true);
		if (this.war3MapViewer.worldScene != null) {
			this.war3MapViewer.worldScene.camera.viewport(0, 0, width, height);
		}
		// Before main() there are no frames or portrait to place.
		if (this.rootFrame != null) {
			this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
			positionPortrait();
		}
	}

	@Override
	public boolean keyDown(final int keycode) {
		return this.input.keyDown(keycode);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return this.input.keyUp(keycode);
	}

	public boolean keyTyped(final char character) {
		return this.input.keyTyped(character);
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return this.input.scrolled(amountX, amountY);
	}

	// ---------------- what the script environments reach ----------------

	@Override
	public GameCameraManager getCameraManager() {
		return this.cameraManager;
	}

	@Override
	public CineFilter getCineFilter() {
		return this.cineFilter;
	}

	@Override
	public void displayTimedText(final float x, final float y, final float duration, final String message) {
		this.messages.displayTimedText(x, y, duration, message);
	}

	@Override
	public CPlayerUnitOrderListener getUnitOrderListener() {
		return this.unitOrderListener;
	}

	@Override
	public CUnit getMouseFocusUnit() {
		// Only a RenderUnit under the pointer counts; items and destructables give null.
		return this.mouseOverUnit instanceof RenderUnit ? ((RenderUnit) this.mouseOverUnit).getSimulationUnit() : null;
	}

	@Override
	public void selectUnit(final CUnit unit, final boolean select) {
		this.input.scriptSelectUnit(unit, select);
	}

	@Override
	public void clearSelection() {
		this.input.scriptClearSelection();
	}

	/** An item left the game: it is no more dragged or shown in the panel. */
	@Override
	public void removedItem(final CItem item) {
		// Only the dragged item's removal cancels the drag and rebuilds the card. Every removal
		// also drops gone widgets from the selection.
		if (this.draggingItem == item) {
			this.commands.setDraggingItem(null);
			this.commands.clearAndRepopulateCommandCard();
		}
		this.input.dropGoneWidgetSelection();
	}

	public GameUI getRootFrame() {
		return this.rootFrame;
	}

	@Override
	public Scene getUiScene() {
		return this.uiScene;
	}

	@Override
	public CScriptDialog createScriptDialog(final GlobalScope scope) {
		return this.messages.createScriptDialog(scope);
	}

	@Override
	public void destroyDialog(final CScriptDialog dialog) {
		this.messages.destroyDialog(dialog);
	}

	@Override
	public void clearDialog(final CScriptDialog dialog) {
		this.messages.clearDialog(dialog);
	}

	@Override
	public void setScriptDialogTitle(final CScriptDialog dialog, final String title) {
		this.messages.setScriptDialogTitle(dialog, title);
	}

	@Override
	public CScriptDialogButton createScriptDialogButton(final CScriptDialog dialog, final String text,
			final char hotkey) {
		return this.messages.createScriptDialogButton(dialog, text, hotkey);
	}

	@Override
	public void displayScriptDialog(final CScriptDialog dialog, final boolean show) {
		this.messages.displayScriptDialog(dialog, show);
	}

	@Override
	public CTimerDialog createTimerDialog(final CTimer timer) {
		return this.messages.createTimerDialog(timer);
	}

	@Override
	public void removeTimerDialog(final CTimerDialog dialog) {
		this.messages.removeTimerDialog(dialog);
	}

	@Override
	public void setLeaderboard(final CLeaderboard leaderboard) {
		this.messages.setLeaderboard(leaderboard);
	}

	@Override
	public void flashQuestDialogButton() {
		this.menus.flashQuestDialogButton();
	}

	@Override
	public void forceQuestDialogUpdate() {
		this.menus.forceQuestDialogUpdate();
	}

	@Override
	public void pingMinimap(final float x, final float y, final float duration) {
		this.minimapPanel.pingMinimap(x, y, duration);
	}

	@Override
	public void pingMinimap(final float x, final float y, final float duration, final int red, final int green,
			final int blue, final boolean extraEffects) {
		this.minimapPanel.pingMinimap(x, y, duration, red, green, blue, extraEffects);
	}

	@Override
	public void playMusic(final String tracks, final boolean random, final int index) {
		// playMusic starts at 0 ms, while playMusicEx starts at fromMillis.
		this.musicPlayer.playMusic(tracks, random, index, 0);
	}

	/** The fade in is not heard: the track starts at its volume. */
	@Override
	public void playMusicEx(final String tracks, final boolean random, final int index, final int fromMillis,
			final int fadeInMillis) {
		this.musicPlayer.playMusic(tracks, random, index, fromMillis);
	}

	/** The fade out is not heard: the music holds at once, until resumed. */
	@Override
	public void stopMusic(final boolean fadeOut) {
		this.musicPlayer.pause();
	}

	@Override
	public void resumeMusic() {
		this.musicPlayer.resume();
	}

	@Override
	public void setMapMusic(final String tracks, final boolean random, final int index) {
		this.musicPlayer.setMapMusic(tracks, random, index);
	}

	@Override
	public void playMapMusic() {
		this.musicPlayer.playMapMusic();
	}

	@Override
	public void setMusicVolume(final int volume) {
		this.musicPlayer.setScriptVolume(volume);
	}

	@Override
	public void setMusicPlayPosition(final int millis) {
		this.musicPlayer.setPlayPosition(millis);
	}

	@Override
	public void dialogueSoundStarted(final String fileName) {
		// The cinematic learns how long the line lasts from the duration of the script's sound
		// file.
		this.cinematics.dialogueSoundStarted(this.war3MapViewer.getScriptSoundFile(fileName).getDuration());
	}

	@Override
	public void enableUserUI(final boolean enable) {
		this.cinematics.enableUserUI(enable);
	}

	@Override
	public void enableUserControl(final boolean enable) {
		this.cinematics.enableUserControl(enable);
	}

	@Override
	public void showInterface(final boolean show, final float fadeDuration) {
		this.cinematics.showInterface(show, fadeDuration);
	}

	@Override
	public void clearTextMessages() {
		this.messages.clearTextMessages();
	}

	@Override
	public void setCinematicScene(final int portraitUnitId, final CPlayerColor color, final String speakerTitle,
			final String text, final float sceneDuration, final float voiceoverDuration) {
		this.cinematics.setCinematicScene(portraitUnitId, color, speakerTitle, text, sceneDuration,
				voiceoverDuration);
	}

	@Override
	public void endCinematicScene() {
		this.cinematics.endCinematicScene();
	}

	@Override
	public void forceCinematicSubtitles(final boolean forceSubtitles) {
		this.cinematics.forceCinematicSubtitles(forceSubtitles);
	}

	@Override
	public void hideCinematicPanels(final boolean hide) {
		this.cinematics.hideCinematicPanels(hide);
	}

	@Override
	public UIFrame getOriginFrame(final int originFrameType, final int index) {
		return this.originFrames.get(originFrameType, index);
	}

	@Override
	public UIFrame getNamedFrame(final String name) {
		return this.originFrames.getNamed(name);
	}

	@Override
	public void setScriptFocus(final UIFrame frame, final boolean focus) {
		// Focus goes only to focusable frames. Unfocusing acts only on the frame that holds focus,
		// so one frame cannot clear another's.
		if (focus && (frame instanceof FocusableFrame)) {
			takeScriptFocus((FocusableFrame) frame);
		}
		else if (!focus && (this.scriptFocus == frame)) {
			takeScriptFocus(null);
		}
	}

	@Override
	public void setFrameEventSink(final FrameEventSink sink) {
		this.frameEvents = sink;
	}

	/** The script lets the player select units, or not (complain: whether a try says so). */
	public void enableSelect(final boolean enable, final boolean complain) {
		this.war3MapViewer.scriptUiState.setSelectionEnabled(enable);
	}

	/** The script lets the player select by dragging a box, or not. */
	public void enableDragSelect(final boolean enable, final boolean ui) {
		setSelectionFlag(DRAG_SELECTION, enable);
	}

	/** The script lets the units under the pointer show their highlight, or not. */
	public void enablePreSelect(final boolean enable, final boolean ui) {
		setSelectionFlag(HOVER_SELECTION, enable);
	}

	private void setSelectionFlag(final int flag, final boolean enable) {
		// Enabling clears the flag's bit and disabling sets it. With flags off 33 (1 | 32),
		// enabling drag leaves 32, and disabling hover again keeps 32.
		this.selectionFlagsOff = enable ? (this.selectionFlagsOff & ~flag) : (this.selectionFlagsOff | flag);
	}

	/** The minimap's ally and creep filter buttons can be pressed, or not. */
	public void enableMinimapFilterButtons(final boolean allyFilter, final boolean creepFilter) {
		this.minimapPanel.enableFilterButtons(allyFilter, creepFilter);
	}

	/** Whether the minimap shows the creep camps. */
	public boolean getCreepCampFilterState() {
		// Read from the global options rather than from the minimap panel.
		return GameOptions.get().isMinimapCreeps();
	}

	public void setCreepCampFilterState(final boolean on) {
		this.minimapPanel.setCreepCampFilterState(on);
	}

	public void setReservedLocalHeroButtons(final int slots) {
		this.groups.setReservedLocalHeroButtons(slots);
	}

	/** The key of the name (as the keyboard names it, such as "F10") is pressed and let go. */
	public void forceUIKey(final String key) {
		// An unknown name makes Keys.valueOf give -1, so null and unknown names do nothing.
		// Otherwise keyDown always comes before keyUp.
		final int keycode = key == null ? -1 : Keys.valueOf(key.toUpperCase(Locale.ROOT));
		if (keycode != -1) {
			keyDown(keycode);
			keyUp(keycode);
		}
	}

	/** Opens the game menu's load dialog. */
	public void displayLoadDialog() {
		this.menus.displayLoadDialog();
	}

	/** The selected unit of the interface, or null. */
	public RenderUnit getSelectedUnit() {
		return this.selectedUnit;
	}

	/** The screen point of a button of the command card, from the top left; false for an empty one. */
	public boolean commandCardScreenPoint(final int column, final int row, final int[] point) {
		// Coordinates outside the 4 by 3 grid and unusable buttons (empty, hidden or disabled)
		// give false and leave point untouched.
		if ((row < 0) || (row >= COMMAND_CARD_ROWS) || (column < 0) || (column >= COMMAND_CARD_COLUMNS)) {
			return false;
		}
		final CommandCardIcon icon = this.commandCard[row][column];
		if (!icon.isUsable()) {
			return false;
		}
		final Rectangle bounds = icon.getRenderBounds();
		// The button's centre is projected to screen pixels, whose y runs upward. Subtracting from
		// the window height makes y count from the top: 100 in an 800-high window gives 700.
		final Vector2 screen = this.uiViewport.project(new Vector2(bounds.x + (bounds.width / 2),
				bounds.y + (bounds.height / 2)));
		point[0] = Math.round(screen.x);
		point[1] = Gdx.graphics.getHeight() - Math.round(screen.y);
		return true;
	}

	// ---------------- what the touch scheme asks (input/touch) ----------------

	@Override
	public boolean hasActiveCommand() {
		return this.activeCommand != null;
	}

	@Override
	public void cancelPointerDrag() {
		this.input.cancelPointerDrag();
	}

	@Override
	public boolean hasOrderableSelection() {
		return this.input.hasOrderableSelection();
	}

	@Override
	public int selectionRoles() {
		return this.input.selectionRoles();
	}

	@Override
	public boolean isOverClickableUi(final int screenX, final int screenY) {
		return this.input.isOverClickableUi(screenX, screenY);
	}

	@Override
	public boolean isOverInterface(final int screenX, final int screenY) {
		return this.input.isOverInterface(screenX, screenY);
	}

	@Override
	public PointKind pointKindAt(final int screenX, final int screenY) {
		return this.input.pointKindAt(screenX, screenY);
	}

	@Override
	public boolean isOwnOrderTargetAt(final int screenX, final int screenY) {
		return this.input.isOwnOrderTargetAt(screenX, screenY);
	}

	@Override
	public boolean isCarryingItem() {
		return this.draggingItem != null;
	}

	@Override
	public void cancelCarriedItem() {
		if (this.draggingItem != null) {
			this.commands.setDraggingItem(null);
			this.commands.clearAndRepopulateCommandCard();
		}
	}

	/** Whether a worker's building is being placed: its build command is aimed. */
	@Override
	public boolean isPlacingBuilding() {
		return this.activeCommand instanceof AbstractCAbilityBuild;
	}

	/** Whether the button of the command card at the screen point switches an autocast. */
	@Override
	public boolean isOverAutocastButton(final int screenX, final int screenY) {
		final CommandCardIcon icon = iconAt(this.commandCard, screenX, screenY);
		return (icon != null) && (icon.getAutoCastOrderId() != 0);
	}

	@Override
	public boolean isOverInventorySlot(final int screenX, final int screenY) {
		return inventorySlotAt(screenX, screenY) >= 0;
	}

	/** The slot of the inventory at the screen point, -1 for none. */
	@Override
	public int inventorySlotAt(final int screenX, final int screenY) {
		final CommandCardIcon icon = iconAt(this.inventoryIcons, screenX, screenY);
		if (icon == null) {
			return -1;
		}
		// The grid is searched for the icon that was hit; row 1, column 1 gives 1 × 2 + 1 = 3.
		for (int row = 0; row < this.inventoryIcons.length; row++) {
			for (int column = 0; column < this.inventoryIcons[row].length; column++) {
				if (this.inventoryIcons[row][column] == icon) {
					return (row * this.inventoryIcons[row].length) + column;
				}
			}
		}
		return -1;
	}

	/** The shown button of the grid at the screen point (from the top left), or null. */
	private CommandCardIcon iconAt(final CommandCardIcon[][] grid, final int screenX, final int screenY) {
		// Screen pixels from the top left are unprojected into the viewport's world, where the
		// render bounds live. The first visible button that contains the point, in row order,
		// wins.
		final Vector2 point = this.uiViewport.unproject(new Vector2(screenX, screenY));
		for (final CommandCardIcon[] row : grid) {
			for (final CommandCardIcon icon : row) {
				if (icon.isVisibleOnScreen() && icon.getRenderBounds().contains(point.x, point.y)) {
					return icon;
				}
			}
		}
		return null;
	}

	@Override
	public int touchOverlaySlotAt(final int screenX, final int screenY) {
		return this.groups.touchOverlaySlotAt(screenX, screenY);
	}

	@Override
	public void assignControlGroupSlot(final int slot, final boolean append) {
		this.groups.assignControlGroupSlot(slot, append);
	}

	@Override
	public void selectControlGroupSlot(final int slot) {
		this.groups.selectControlGroupSlot(slot);
	}

	@Override
	public void dragControlGroupSlot(final int slot, final int screenX, final int screenY, final boolean released) {
		this.groups.dragControlGroupSlot(slot, screenX, screenY, released);
	}

	@Override
	public boolean skipCinematic() {
		return this.cinematics.skipCinematic();
	}

	@Override
	public void attackMoveAt(final int screenX, final int screenY) {
		this.input.attackMoveAt(screenX, screenY);
	}

	@Override
	public void worldToScreen(final float[] world, final float[] screen) {
		this.input.worldToScreen(world, screen);
	}

	@Override
	public void screenToWorld(final int screenX, final int screenY, final float[] world) {
		this.input.screenToWorld(screenX, screenY, world);
	}

	@Override
	public void endTouchHover() {
		this.input.endTouchHover();
	}

	// ---------------- the command card ----------------

	@Override
	public void onClick(final int abilityHandleId, final int orderId, final boolean queue) {
		this.commands.onClick(abilityHandleId, orderId, queue);
	}

	@Override
	public void openMenu(final int orderId) {
		this.commands.openMenu(orderId);
	}

	// ---------------- the icons of the selected units ----------------

	@Override
	public void multiSelectIconPress(final int iconIndex) {
	}

	@Override
	public void multiSelectIconRelease(final int iconIndex) {
	}

	/** A click on a unit of the selection selects it alone; with shift, it leaves the selection. */
	@Override
	public void multiSelectIconClicked(final int iconIndex) {
		// An index past the selection's end does nothing.
		if (iconIndex >= this.selectedUnits.size()) {
			return;
		}
		final RenderUnit unit = this.selectedUnits.get(iconIndex);
		final List<RenderUnit> selection = new ArrayList<>();
		// With shift, the clicked unit is removed from a copy of the selection. Without it, the
		// new selection is that unit alone.
		if (MeleeUIInput.isShiftDown()) {
			selection.addAll(this.selectedUnits);
			selection.remove(unit);
		}
		else {
			selection.add(unit);
		}
		// The viewer's selection and the input's are set to the same list, so the two agree.
		this.war3MapViewer.doSelectUnit(selection);
		this.input.selectUnits(selection);
	}

	// ---------------- the interface's part of a save ----------------

	@Override
	public SavedInterfaceState captureInterfaceState() {
		final SavedInterfaceState state = new SavedInterfaceState();
		state.cameraX = this.cameraManager.target.x;
		state.cameraY = this.cameraManager.target.y;
		state.userUIEnabled = this.userUIEnabled;
		state.userControlEnabled = this.userControlEnabled;
		state.interfaceShown = this.cinematics.isInterfaceShown();
		state.cinematicPanelsHidden = this.cinematics.isCinematicPanelsHidden();
		state.allyColorFilterState = this.war3MapViewer.getAllyColorFilter().getState();
		state.allyFilterButtonEnabled = this.minimapPanel.allyFilterEnabled;
		state.creepFilterButtonEnabled = this.minimapPanel.creepFilterEnabled;
		// Control groups and the selection are stored as handle ids, and restoring finds the units
		// again by those ids.
		state.controlGroupHandleIds = new int[this.controlGroups.size()][];
		for (int i = 0; i < this.controlGroups.size(); i++) {
			state.controlGroupHandleIds[i] = handleIds(this.controlGroups.get(i));
		}
		state.selectedUnitHandleIds = handleIds(this.selectedUnits);
		// The dialog lists are copied into new lists, so later additions to or removals from the
		// live lists leave the saved state as it was.
		state.scriptDialogs = new ArrayList<>(this.scriptDialogs);
		state.timerDialogs = new ArrayList<>(this.timerDialogs);
		this.cinematics.captureScene(state);
		return state;
	}

	@Override
	public void restoreInterfaceState(final SavedInterfaceState state) {
		this.cameraManager.jumpTo(state.cameraX, state.cameraY);
		this.cinematics.enableUserUI(state.userUIEnabled);
		this.cinematics.enableUserControl(state.userControlEnabled);
		this.cinematics.hideCinematicPanels(state.cinematicPanelsHidden);
		this.war3MapViewer.getAllyColorFilter().setState(state.allyColorFilterState);
		this.minimapPanel.enableFilterButtons(state.allyFilterButtonEnabled, state.creepFilterButtonEnabled);
		// Groups are rebuilt from ids. Ids with no unit or no render peer are dropped, so a group
		// may come back smaller, or empty.
		this.controlGroups.clear();
		if (state.controlGroupHandleIds != null) {
			for (final int[] group : state.controlGroupHandleIds) {
				this.controlGroups.add(renderUnits(group));
			}
		}
		final List<RenderUnit> selection = renderUnits(state.selectedUnitHandleIds);
		// Like a click, the restored selection goes to both the viewer and the input.
		this.war3MapViewer.doSelectUnit(selection);
		this.input.selectUnits(selection);
		this.cinematics.restoreScene(state);
	}

	private static int[] handleIds(final List<RenderUnit> units) {
		final int[] ids = new int[units.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = units.get(i).getSimulationUnit().getHandleId();
		}
		return ids;
	}

	private List<RenderUnit> renderUnits(final int[] handleIds) {
		final List<RenderUnit> units = new ArrayList<>();
		// A null array is treated as empty.
		for (final int handleId : handleIds == null ? new int[0] : handleIds) {
			final CUnit unit = this.war3MapViewer.simulation.getUnit(handleId);
			final RenderUnit peer = unit == null ? null : this.war3MapViewer.getRenderPeer(unit);
			if (peer != null) {
				units.add(peer);
			}
		}
		return units;
	}

	// ---------------- the selected unit's state ----------------

	/**
	 * Runs the update of a state of the selected units once a step, after the step (a unit's
	 * state changes many times in one).
	 */
	void unitStateChanged(final OncePerStep sent, final int path, final Runnable update) {
		// first() holds only for the first call with this path in the current game tick, so ten
		// life changes in one step queue a single update.
		if (sent.first(path, this.war3MapViewer.simulation.getGameTurnTick())) {
			afterSimulation(update);
		}
	}

	/** Runs the task once the simulation's step that is running has ended. */
	void afterSimulation(final Runnable task) {
		// Tasks run at the start of the next update, in the order they were added.
		this.afterSimulation.add(task);
	}

	private void selectedUnitChanged(final int path, final Runnable update) {
		unitStateChanged(this.selectedUnitSent, path, () -> {
			// The selected unit is checked when the task runs rather than now, because the
			// selection may have been cleared before the next frame.
			if (this.selectedUnit != null) {
				update.run();
			}
		});
	}

	private void reloadSelectedUnit() {
		// Not merged per step: each call queues one more full reload of the panel.
		afterSimulation(() -> {
			if (this.selectedUnit != null) {
				this.infoPanel.reloadSelectedUnitUI(this.selectedUnit);
			}
		});
	}

	@Override
	public void lifeChanged() {
		selectedUnitChanged(0, () -> {
			// A selected unit that died is deselected instead of having its life shown.
			if (this.selectedUnit.getSimulationUnit().isDead()) {
				this.input.selectUnit(null);
			}
			else {
				this.infoPanel.lifeChanged();
			}
		});
	}

	@Override
	public void manaChanged() {
		selectedUnitChanged(1, this.infoPanel::manaChanged);
	}

	@Override
	public void hideStateChanged() {
		selectedUnitChanged(2, this.infoPanel::hideStateChanged);
	}

	@Override
	public void abilitiesChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void attacksChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void heroStatsChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void inventoryChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void ordersChanged() {
		// Each change of orders queues a rebuild of the whole card.
		afterSimulation(this.commands::clearAndRepopulateCommandCard);
	}

	@Override
	public void queueChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void rallyPointChanged() {
		// The selected unit is read when the task runs, so it may be null by then.
		afterSimulation(() -> this.commands.repositionWaypointFlags(this.selectedUnit));
	}

	@Override
	public void upgradesChanged() {
		reloadSelectedUnit();
	}

	@Override
	public void waypointsChanged() {
		afterSimulation(() -> this.commands.repositionWaypointFlags(this.selectedUnit));
	}

	// ---------------- the local player's state ----------------

	@Override
	public void goldChanged() {
		// The resource bar and the command card change in the same task, so both show the new gold
		// in the same frame.
		afterSimulation(() -> {
			this.menus.goldChanged();
			this.commands.clearAndRepopulateCommandCard();
		});
	}

	@Override
	public void lumberChanged() {
		afterSimulation(() -> {
			this.menus.lumberChanged();
			this.commands.clearAndRepopulateCommandCard();
		});
	}

	@Override
	public void foodChanged() {
		afterSimulation(this.menus::foodChanged);
	}

	@Override
	public void upkeepChanged() {
		afterSimulation(this.menus::upkeepChanged);
	}

	@Override
	public void heroDeath() {
	}

	@Override
	public void heroTokensChanged() {
	}

	@Override
	public void allianceChanged(final int otherPlayerId, final CAllianceType type, final boolean value) {
		// Any alliance change, of any player and any kind, refreshes the allies button.
		afterSimulation(this.menus::updateAlliesButton);
	}

	// ---------------- what the pieces ask of the interface ----------------

	/**
	 * Whether the script lets the player select units the way asked: 1 drag selection, 32 the
	 * pointer's hover.
	 */
	boolean isSelectionOn(final int flag) {
		// Both the script's global switch and the kind's bit must allow it. With selection on and
		// flags off 32, flag 1 is on and flag 32 is off.
		return this.war3MapViewer.scriptUiState.isSelectionEnabled() && ((this.selectionFlagsOff & flag) == 0);
	}

	/**
	 * Whether the simulation, not the player, drives the interface: a replay being watched, or a
	 * command of the game's turns being carried out.
	 */
	boolean isSimulationDriven() {
		return this.simulationDriven || this.war3MapViewer.isReplayPlayback();
	}

	/**
	 * Runs what a command of the game's turns does to the interface: what it changes there, such
	 * as the selection that a trigger makes, goes out as no command of the local player.
	 */
	void runSimulationDriven(final Runnable task) {
		// The previous value is restored in finally, so nested calls keep the outer setting and an
		// exception cannot leave the flag set.
		final boolean driven = this.simulationDriven;
		this.simulationDriven = true;
		try {
			task.run();
		}
		finally {
			this.simulationDriven = driven;
		}
	}

	/**
	 * A player's chat message came through the game's turns: it shows with the sender's name when
	 * the local player is among those it went to (everyone, the sender's allies, the observers, or
	 * the one player named). The local player's own line showed as it was sent, and the lines of
	 * turns played through unseen, as a LAN game catching up plays them again, do not show.
	 */
	void receivedChat(final int playerIndex, final int recipient, final int privatePlayerIndex,
			final String message) {
		final MeleeChat.Recipient[] recipients = MeleeChat.Recipient.values();
		// Lines from the local player, lines with a recipient number outside Recipient's
		// constants, and lines that arrive while the viewer fast-forwards are dropped before the
		// sender is looked up.
		if ((playerIndex == this.localPlayer.getId()) || (recipient < 0) || (recipient >= recipients.length)
				|| this.war3MapViewer.isFastForwarding()) {
			return;
		}
		final CPlayer sender = this.war3MapViewer.simulation.getPlayer(playerIndex);
		final boolean received;
		switch (recipients[recipient]) {
		case ALLIES:
			// For allies, the sender must grant the local player a PASSIVE alliance; the reverse
			// direction is not checked.
			received = sender.hasAlliance(this.localPlayer.getId(), CAllianceType.PASSIVE);
			break;
		case OBSERVERS:
			received = this.localPlayer.isObserver();
			break;
		case PLAYER:
			received = privatePlayerIndex == this.localPlayer.getId();
			break;
		// Every other recipient reaches every player.
		default:
			received = true;
		}
		if (received) {
			// In a LAN game each line that is shown is also written to the log.
			if (lanPlay() != null) {
				Log.warn("LAN: chat from " + sender.getName() + ": " + message);
			}
			this.chat.showReceived(sender, recipients[recipient], message);
		}
	}

	/** Gives the keyboard to a frame of the script (null to take it back). */
	void takeScriptFocus(final FocusableFrame frame) {
		// Giving focus to its holder again does nothing, so no lost and gained pair is sent.
		// Otherwise the old holder hears onFocusLost before the new one hears onFocusGained.
		if (this.scriptFocus == frame) {
			return;
		}
		if (this.scriptFocus != null) {
			this.scriptFocus.onFocusLost();
		}
		this.scriptFocus = frame;
		if (frame != null) {
			frame.onFocusGained();
		}
	}

	/** Whether the script listens to the local player's mouse events of that kind. */
	boolean localPlayerListens(final JassGameEventsWar3 event) {
		return this.localPlayer.isListening(event);
	}

	/** Whether a dialog covers the minimap at that point of the interface. */
	boolean isMinimapCovered(final float x, final float y) {
		// A visible escape menu counts as covering the minimap whatever the point.
		return this.questDialog.contains(x, y) || this.chat.dialogContains(x, y) || this.messageLog.contains(x, y)
				|| this.allianceDialog.contains(x, y) || this.smashEscMenu.isVisible();
	}

	// ---------------- the hero arena (the touch layout HERO_ARENA) ----------------

	/** Whether the arena's bar shows: the arena layout is on and both sides have heroes. */
	boolean arenaBarActive() {
		return arenaMade() && this.arenaRoster.isArena();
	}

	boolean arenaSchemeOn() {
		// With no touch router installed, the arena is off.
		final TouchInputRouter router = TouchInputRouter.installedRouter();
		return (router != null) && (router.touchLayout() == TouchLayout.HERO_ARENA);
	}

	/**
	 * Makes the arena's roster, its source in the game and its bar, with the skin's textures, the
	 * interface's font and strings, the first time the arena layout is on; whether it is on.
	 */
	private boolean arenaMade() {
		// Every arena entry point goes through here. The arena pieces are made lazily, only once
		// main() has run and only while the HERO_ARENA layout is on, and once made they are kept.
		if (!arenaSchemeOn() || (this.rootFrame == null)) {
			return false;
		}
		if (this.arenaBar == null) {
			final FrameTemplateEnvironment strings = this.rootFrame.getTemplates();
			final ArenaSkin skin = new ArenaSkin(this.rootFrame, this.war3MapViewer.isPackageInterface());
			this.arenaRoster = new HeroArenaRoster();
			this.arenaSource = new SimHeroArenaSource(this.war3MapViewer.simulation, this.localPlayer::getId,
					this.war3MapViewer.simulation.getPlayers().size(), this.timerDialogs);
			this.arenaBar = new HeroArenaBar(this.uiViewport, this.war3MapViewer::isPackageInterface,
					this::computeArenaLimit, this.rootFrame.generateFont(ARENA_FONT_SIZE),
					new HeroArenaBar.Texts() {
						@Override
						public String backIn(final String time) {
							// The strings come from the localized templates; ARENA_BACK_IN is used
							// as a format that receives the time text.
							return String.format(Locale.ROOT, strings.getDecoratedString("ARENA_BACK_IN"), time);
						}

						@Override
						public String dead() {
							return strings.getDecoratedString("ARENA_DEAD");
						}

						@Override
						public String levelOf(final int level) {
							// INFOPANEL_LEVEL writes its number as %u, which is turned into %d so
							// that String.format accepts it.
							return String.format(Locale.ROOT,
									strings.getDecoratedString("INFOPANEL_LEVEL").replace("%u", "%d"), level);
						}

						@Override
						public String unknownHero() {
							return strings.getDecoratedString("ARENA_UNKNOWN_HERO");
						}
					}, skin);
			this.thumbRing = new ThumbRingView(this.uiViewport, this.war3MapViewer::isPackageInterface, skin);
			this.heroStick = new HeroStick(new HeroStick.Orders() {
				@Override
				public void move(final float x, final float y) {
					arenaSteer(x, y);
				}

				@Override
				public boolean busy() {
					// The stick counts as busy while the lock holds a target, that is, a non-zero
					// handle.
					return MeleeUI.this.arenaLock.target() != 0;
				}

				@Override
				public void stop() {
					final CUnit hero = arenaHero();
					if (hero != null) {
						// Stop goes out as an immediate order with ability 0 and is never queued.
						MeleeUI.this.unitOrderListener.issueImmediateOrder(hero.getHandleId(), 0,
								MeleeUICommands.ORDER_STOP, false);
					}
				}

				@Override
				public void letGoWhileBusy() {
					arenaResumeAttack();
				}
			});
		}
		return true;
	}

	/** A move of the stick: the arena hero goes toward the point, still locked on its target. */
	private void arenaSteer(final float x, final float y) {
		final CUnit hero = arenaHero();
		if (hero == null) {
			return;
		}
		final CAbilityAttack attack = hero.getFirstAbilityOfType(CAbilityAttack.class);
		final CAbilityMove move = hero.getFirstAbilityOfType(CAbilityMove.class);
		// The flag is true only around the issue calls, so arenaHeroOrdered returns early for the
		// stick's own orders and the lock survives the steering.
		this.arenaSteering = true;
		// Attack-move needs the attack ability. Without it, or when not attack-moving, the hero
		// moves with its move ability, and with neither ability no order goes out.
		if (this.arenaStickAttacks && (attack != null)) {
			this.unitOrderListener.issuePointOrder(hero.getHandleId(), attack.getHandleId(), ORDER_ATTACK, x, y, false);
		}
		else if (move != null) {
			this.unitOrderListener.issuePointOrder(hero.getHandleId(), move.getHandleId(), ORDER_MOVE, x, y, false);
		}
		this.arenaSteering = false;
		// The lock is told of the steering after the flag is cleared.
		this.arenaLock.steered();
	}

	/** The stick let go while the hero was locked on a target: it attacks it again if the lock holds. */
	private void arenaResumeAttack() {
		final CUnit hero = arenaHero();
		final CAbilityAttack attack = hero == null ? null : hero.getFirstAbilityOfType(CAbilityAttack.class);
		if (attack == null) {
			return;
		}
		// released() returns the target to attack again, judged by sight, life and range through
		// arenaTargets, or 0 when the lock has let go.
		final int target = this.arenaLock.released(arenaTargets(hero));
		if (target != 0) {
			this.unitOrderListener.issueTargetOrder(hero.getHandleId(), attack.getHandleId(), ORDER_ATTACK, target,
					false);
		}
	}

	/** What the lock asks of the hero's targets: in sight, alive, and how far. */
	private ArenaTargetLock.Targets arenaTargets(final CUnit hero) {
		return new ArenaTargetLock.Targets() {
			@Override
			public float acquisitionRange() {
				return hero.getAcquisitionRange();
			}

			@Override
			public boolean attackable(final int targetHandleId) {
				final CUnit target = MeleeUI.this.war3MapViewer.simulation.getUnit(targetHandleId);
				// A target counts only if it exists, is alive, and the local player can see it.
				return (target != null) && !target.isDead()
						&& target.isVisible(MeleeUI.this.war3MapViewer.simulation, MeleeUI.this.localPlayer.getId());
			}

			@Override
			public float distance(final int targetHandleId) {
				// The simulation's distance is a double and is narrowed to float for the lock.
				return (float) hero.distance(MeleeUI.this.war3MapViewer.simulation.getUnit(targetHandleId));
			}
		};
	}

	/**
	 * The arena's part of a frame: the roster scans the game when due, the camera follows the hero,
	 * and the lock lets go of a target that the hero can no longer attack or that ran away.
	 */
	private void updateArena(final long now) {
		// Cleared first on every frame, so arenaLockedUnit is null whenever the arena is off, has
		// no hero, or has no lock.
		this.arenaLocked = null;
		if (!arenaMade()) {
			return;
		}
		this.arenaRoster.update(this.arenaSource, now);
		final CUnit hero = arenaHero();
		if (hero == null) {
			// Without a hero, the lock forgets its target.
			this.arenaLock.clear();
			return;
		}
		if (this.arenaFollow) {
			// While following is on, the camera jumps to the hero every frame. Following is
			// switched on by stick moves, hero button presses and centring.
			this.cameraManager.jumpTo(hero.getX(), hero.getY());
		}
		// check() tells whether the lock still holds. The locked unit's render peer is kept for
		// drawing the lock's marker.
		if (this.arenaLock.check(arenaTargets(hero))) {
			this.arenaLocked = this.war3MapViewer.getRenderPeer(this.war3MapViewer.simulation.getUnit(this.arenaLock.target()));
		}
	}

	/**
	 * Draws the arena bar, and the thumb ring while there is a hero to steer: its knob under the
	 * finger, or, while a hero of the bar is held, that hero's icon pointing from the player's hero
	 * toward it on the screen.
	 */
	private void renderArena(final SpriteBatch batch) {
		final long now = System.currentTimeMillis();
		// The bar is drawn only while both sides have heroes. The ring below needs only a hero of
		// the local player.
		if (arenaBarActive()) {
			this.arenaBar.render(batch, this.arenaRoster, this::arenaIcon, now, this.arenaHeld);
		}
		final CUnit hero = arenaMade() ? arenaHero() : null;
		if (hero == null) {
			return;
		}
		final float[] finger = new float[2];
		// Fills finger with the touch point and tells whether a finger holds the ring.
		final boolean held = TouchInputRouter.ringFinger(finger);
		final HeroArenaRoster.Slot pressed = arenaSlot(this.arenaHeld);
		final boolean heroPressed = (pressed != null) && pressed.known && (pressed.unit != null);
		float dirX = 0;
		float dirY = 0;
		// While a known slot of the bar is held, the direction is the screen vector from the
		// player's hero to that hero: a hero at (300, 400) and the other at (500, 250) give (200,
		// -150).
		if (heroPressed) {
			final CUnit other = (CUnit) pressed.unit;
			final float[] from = new float[2];
			final float[] to = new float[2];
			worldToScreen(new float[] { hero.getX(), hero.getY(), 0 }, from);
			worldToScreen(new float[] { other.getX(), other.getY(), 0 }, to);
			dirX = to[0] - from[0];
			dirY = to[1] - from[1];
		}
		this.thumbRing.layout(TouchInputRouter.hudScale());
		this.thumbRing.render(batch, held, finger[0], finger[1],
				heroPressed ? arenaIcon(pressed.unit, pressed.dead) : null, heroPressed, dirX, dirY, now);
	}

	/** The slot of the arena bar by its index (allies from 0, enemies from SIDE_STRIDE); null for none. */
	private HeroArenaRoster.Slot arenaSlot(final int slot) {
		if ((slot < 0) || !arenaBarActive()) {
			return null;
		}
		// Slots at or past SIDE_STRIDE are enemies. With a stride of 10, slot 12 is the enemy at
		// index 2 and slot 3 is the ally at index 3.
		final boolean enemy = slot >= HeroArenaBar.SIDE_STRIDE;
		final int index = slot % HeroArenaBar.SIDE_STRIDE;
		// An index past that side's hero count gives null instead of a slot.
		if (index >= (enemy ? this.arenaRoster.enemyCount() : this.arenaRoster.allyCount())) {
			return null;
		}
		return enemy ? this.arenaRoster.enemy(index) : this.arenaRoster.ally(index);
	}

	/** The ring's place on the screen while there is a hero to steer: its centre and radius in pixels. */
	@Override
	public boolean touchRing(final float[] ring) {
		if (!arenaMade() || (arenaHero() == null)) {
			return false;
		}
		// The layout is redone with the current HUD scale before the box is read, so the box
		// matches what renderArena draws.
		this.thumbRing.layout(TouchInputRouter.hudScale());
		this.thumbRing.box(ring);
		return true;
	}

	/**
	 * The ring's push, right and up on the screen: the hero heads that way on the ground, the camera
	 * following it; a zero push lets go.
	 */
	@Override
	public void touchStick(final float dx, final float dy, final boolean attackMove) {
		final CUnit hero = arenaMade() ? arenaHero() : null;
		if (hero == null) {
			return;
		}
		// Recorded even on a release, so the stick's later orders use the latest choice.
		this.arenaStickAttacks = attackMove;
		// A zero push only releases the stick and gives no move order.
		if ((dx == 0) && (dy == 0)) {
			this.heroStick.release();
			return;
		}
		final float[] screen = new float[2];
		worldToScreen(new float[] { hero.getX(), hero.getY(), 0 }, screen);
		final float[] ahead = new float[3];
		// The push is projected STICK_PIXELS from the hero's screen point, with y counted upward,
		// then flipped to a top-origin pixel for screenToWorld. A hero at screen (400, 300) pushed
		// (0, 0.5) in an 800-high canvas samples pixel (400, 800 - 350 = 450).
		screenToWorld(Math.round(screen[0] + (dx * STICK_PIXELS)),
				Math.round(this.war3MapViewer.canvas.getHeight() - (screen[1] + (dy * STICK_PIXELS))), ahead);
		this.arenaFollow = true;
		// The stick gets the ground offset from the hero to the sampled point and the hero's
		// position, stamped with the current time.
		this.heroStick.update(System.currentTimeMillis(), ahead[0] - hero.getX(), ahead[1] - hero.getY(), hero.getX(),
				hero.getY());
	}

	/** A hero's icon on the arena bar: its type's, greyed while it is dead. */
	private Texture arenaIcon(final Object unit, final boolean dead) {
		// Roster units are cast to CUnit. A type with no icon data gives null, and a dead hero
		// gets the disabled icon.
		final IconUI icons = this.war3MapViewer.getAbilityDataUI().getUnitUI(((CUnit) unit).getTypeId());
		return icons == null ? null : (dead ? icons.getIconDisabled() : icons.getIcon());
	}

	/** The local player's hero that the arena plays: the one last ordered or selected, else the first alive. */
	CUnit arenaHero() {
		if (this.localPlayer == null) {
			return null;
		}
		CUnit first = null;
		for (final CUnit hero : this.localPlayer.getHeroes()) {
			// Skipped: units without hero data, illusions, the dead, and heroes whose player index
			// is not the local player's.
			if ((hero.getHeroData() == null) || hero.isIllusion() || hero.isDead()
					|| (hero.getPlayerIndex() != this.localPlayer.getId())) {
				continue;
			}
			// The remembered hero wins while it is alive. Otherwise the first eligible hero in
			// getHeroes order is used, so a dead favourite hands over without arenaHeroId being
			// cleared.
			if (hero.getHandleId() == this.arenaHeroId) {
				return hero;
			}
			if (first == null) {
				first = hero;
			}
		}
		return first;
	}

	/** A unit was ordered or selected: a hero of the local player becomes the arena's hero. */
	private void arenaActed(final int handleId) {
		if (this.localPlayer == null) {
			return;
		}
		for (final CUnit hero : this.localPlayer.getHeroes()) {
			// An order or selection of a living hero of the local player makes it the arena hero.
			// Other handles leave arenaHeroId unchanged.
			if ((hero.getHandleId() == handleId) && !hero.isDead()) {
				this.arenaHeroId = handleId;
			}
		}
	}

	/** An order of the arena hero: a target order through its attack locks on the target, any other lets go. */
	private void arenaHeroOrdered(final int issuer, final int abilityHandleId, final int targetHandleId) {
		final CUnit hero = arenaHero();
		// Ignored when the issuer is not the arena hero, and for orders the stick is giving at
		// this moment.
		if ((hero == null) || (hero.getHandleId() != issuer) || this.arenaSteering) {
			return;
		}
		final CAbilityAttack attack = hero.getFirstAbilityOfType(CAbilityAttack.class);
		// Only a target order through the hero's own attack ability locks on. A point order, or a
		// target order of another ability, lets the lock go.
		if ((targetHandleId != 0) && (attack != null) && (attack.getHandleId() == abilityHandleId)) {
			this.arenaLock.attacked(targetHandleId);
		}
		else {
			this.arenaLock.otherOrder();
		}
	}

	boolean isOverArena(final int screenX, final int screenY) {
		return arenaBarActive() && this.arenaBar.contains(this.arenaRoster, screenX, screenY);
	}

	/** A press on a hero of the local player, by its button or on the arena bar, has the camera follow it. */
	void arenaHeroButtonPressed(final CUnit hero) {
		// Only the local player's heroes are affected, and only under the arena layout.
		if (arenaSchemeOn() && (hero.getPlayerIndex() == this.localPlayer.getId())) {
			this.arenaHeroId = hero.getHandleId();
			this.arenaFollow = true;
		}
	}

	/** The unit that the arena hero is locked on, whose bars show with the lock's marker; null for none. */
	RenderUnit arenaLockedUnit() {
		return this.arenaLocked;
	}

	float arenaBarBottom() {
		return arenaBarActive() ? this.arenaBar.bottom(this.arenaRoster) : Float.NaN;
	}

	/** Where the multiboard goes beside the arena bar: the bar's top, its right edge and its bottom. */
	boolean arenaBoardSpot(final float[] spot) {
		if (!arenaBarActive()) {
			return false;
		}
		spot[0] = this.arenaBar.top(this.arenaRoster);
		spot[1] = this.arenaBar.enemyRight(this.arenaRoster);
		spot[2] = this.arenaBar.bottom(this.arenaRoster);
		return true;
	}

	/** How high the control groups rise from the bottom: under the arena bar and the board beside it. */
	double arenaTopLimit() {
		if (!arenaBarActive()) {
			return Double.NaN;
		}
		float limit = this.arenaBar.bottom(this.arenaRoster);
		// The lower of the bar's bottom and a shown multiboard's bottom is the limit.
		if (this.multiboard.isShowing()) {
			limit = Math.min(limit, this.multiboard.getBottom());
		}
		return limit;
	}

	/** The bottom of the upper button bar, that the arena bar stays under; NaN without one. */
	double computeArenaLimit() {
		// A missing or hidden upper bar gives NaN, meaning no limit.
		return (this.upperButtonBar == null) || !this.upperButtonBar.isVisible() ? Double.NaN
				: this.upperButtonBar.getRenderBounds().y;
	}

	@Override
	public int touchArenaSlotAt(final int screenX, final int screenY) {
		return arenaBarActive() ? this.arenaBar.slotAt(this.arenaRoster, screenX, screenY) : -1;
	}

	@Override
	public void touchArenaHold(final int slot) {
		this.arenaHeld = slot;
	}

	/**
	 * A tap on a hero of the arena bar: a hero of the player's side is pressed as its hero button
	 * (selected, and the player's own followed by the camera); an enemy hero in sight is attacked by
	 * the arena hero, which locks on it.
	 */
	@Override
	public void touchArenaTap(final int slot) {
		final HeroArenaRoster.Slot tapped = arenaSlot(slot);
		if ((tapped == null) || !tapped.known || (tapped.unit == null)) {
			return;
		}
		final CUnit unit = (CUnit) tapped.unit;
		// Ally slots act as hero button presses and give no order.
		if (!tapped.enemy) {
			this.groups.heroButtonPressed(unit);
			return;
		}
		final CUnit hero = arenaHero();
		final CAbilityAttack attack = hero == null ? null : hero.getFirstAbilityOfType(CAbilityAttack.class);
		// An enemy is attacked only when the arena hero has an attack ability and the enemy is in
		// sight now and alive. The order is not queued.
		if ((attack != null) && tapped.visibleNow && !tapped.dead) {
			this.unitOrderListener.issueTargetOrder(hero.getHandleId(), attack.getHandleId(), ORDER_ATTACK,
					unit.getHandleId(), false);
		}
	}

	/** Selects the arena hero for a tap's order; false when there is none or selecting is off. */
	@Override
	public boolean touchSelectArenaHero() {
		final CUnit hero = arenaSchemeOn() ? arenaHero() : null;
		final RenderUnit peer = hero == null ? null : this.war3MapViewer.getRenderPeer(hero);
		// Only the script's global selection switch is checked, not the drag or hover bits.
		if ((peer == null) || !this.war3MapViewer.scriptUiState.isSelectionEnabled()) {
			return false;
		}
		final List<RenderWidget> selection = List.of(peer);
		// The input and the viewer receive the same one-hero selection.
		this.input.selectWidgets(selection);
		this.war3MapViewer.doSelectUnit(selection);
		return true;
	}

	@Override
	public void touchCenterOnHero() {
		final CUnit hero = arenaHero();
		if (hero != null) {
			// Centring also turns following on, so the camera stays on the hero afterwards.
			this.cameraManager.jumpTo(hero.getX(), hero.getY());
			this.arenaFollow = true;
		}
	}

	/** The top of the console at that x, for what stands over it; NaN where none stands. */
	float consoleRightTop(final float x, final float bandTop) {
		// The console's top edge is converted back to design-screen units.
		return GameUI.unconvertY(this.uiViewport, this.consoleUI.getFramePointY(FramePoint.TOP));
	}

	/** Whether a bar over a unit may show there: off the console and the upper bar. */
	boolean worldBarClip(final Rectangle clip) {
		// A bar may show only where it stays under the top HUD and lies higher than 0.13 of the
		// design height above the console's bottom.
		return !worldBarUnderTopHud(clip)
				&& (clip.y > this.consoleUI.getRenderBounds().y + GameUI.convertY(this.uiViewport, 0.13f));
	}

	/** Whether the bounds reach under the upper bar and resource bar. */
	boolean worldBarUnderTopHud(final Rectangle bounds) {
		// True when the bounds' top edge passes the upper bar's bottom; with no upper bar, the
		// result is false.
		return (this.upperButtonBar != null) && ((bounds.y + bounds.height) > this.upperButtonBar.getRenderBounds().y);
	}

	/** Places the portrait's scene over the portrait's place in the console, or where the script moved it. */
	void positionPortrait() {
		this.infoPanel.positionPortrait();
	}

	/** A board (multiboard or leaderboard) is drawn in the layer that this returns, which is taken back after. */
	UIFrame enterBoardLayer() {
		return this.rootFrame;
	}

	void leaveBoardLayer(final UIFrame layer) {
	}

	boolean isScriptDialogShown() {
		for (final CScriptDialog dialog : this.scriptDialogs) {
			if (dialog.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/** Whether a script's dialog that shows holds the game, as it does in a game of one player. */
	boolean isScriptDialogPause() {
		// Holds only in single player, with a pausing dialog set and visible.
		return isSinglePlayerGame() && (this.pausingScriptDialog != null) && this.pausingScriptDialog.isVisible();
	}

	/** A game of one human player with no LAN or network behind it. */
	boolean isSinglePlayerGame() {
		// No network game and no LAN play behind the turns.
		return !this.war3MapViewer.isNetworkGame() && (lanPlay() == null);
	}

	/** The LAN game being played, or null. */
	LanPlay lanPlay() {
		// Only a lockstep turn manager carries a LAN play.
		return this.war3MapViewer.getGameTurnManager() instanceof LockstepTurnManager
				? ((LockstepTurnManager) this.war3MapViewer.getGameTurnManager()).play()
				: null;
	}

	PortraitLipSync lipSync() {
		// Made on first use.
		if (this.lipSync == null) {
			this.lipSync = new PortraitLipSync(this.war3MapViewer.faceFxLibrary(), this.dataSource);
		}
		return this.lipSync;
	}

	/** Remembers the moment to come back to in a replay. */
	void markThisMoment() {
		this.messages.showGameMessage(this.rootFrame.getTemplates().getDecoratedString("REPLAY_MOMENT_MARKED"), 3f);
	}

	/** Opens the editor of the touch layout of the interface over the game. */
	void openTouchLayoutEditor() {
		if (this.hudLayoutEditor == null) {
			// Made once and reused; begin() runs on every open. Each layout change lays the whole
			// frame tree out again.
			this.hudLayoutEditor = new HudLayoutEditor(this.rootFrame, this.uiViewport,
					this.war3MapViewer::isPackageInterface, new HudLayoutEditor.Host() {
						@Override
						public void layoutChanged() {
							MeleeUI.this.rootFrame.positionBounds(MeleeUI.this.rootFrame, MeleeUI.this.uiViewport);
						}

						@Override
						public void closed() {
						}
					});
		}
		this.hudLayoutEditor.begin();
	}

	/** Leaves the game: the screen goes back to the menu, or on to the game exit's next level. */
	void quitMission() {
		// The game's end is shown before the quit listener leaves the screen.
		this.war3MapViewer.showGameEnd();
		this.quitListener.run();
	}

	/** Ends the game: with its end screen, the score screen shows, whose button leaves; else it is left at once. */
	@Override
	public void endGame(final boolean endScreen) {
		// Either way the game's end is shown. Only the end screen keeps the player in the game
		// until the score screen's button is pressed.
		if (endScreen) {
			this.war3MapViewer.showGameEnd();
			this.scoreScreen.show();
		}
		else {
			quitMission();
		}
	}

	/** The world's frames follow the cinematic's letterbox. */
	void updateWorldFrameViewport() {
		positionPortrait();
	}

	void showChatLine(final String line) {
		this.messages.showChatMessage(line, 10f);
	}

	/** The portrait shows the selected widget's portrait model in its own scene, talking when it answers. */
	final class Portrait {
		/** Until this time (in milliseconds) the portrait keeps its face toward the viewer. */
		long faceLockTime;
		MdxComplexInstance modelInstance;
		private final PortraitCameraManager portraitCameraManager = new PortraitCameraManager();
		/**
		 * A scratch set reused by talk, so that no new set is allocated for each line.
		 */
		private final EnumSet<SecondaryTag> recycleSet = EnumSet.noneOf(SecondaryTag.class);
		private EnumSet<SecondaryTag> secondaryTags = SequenceUtils.EMPTY;
		/**
		 * Milliseconds of talk left; at zero or below, the portrait is idle.
		 */
		private long talkMillisLeft;

		Portrait() {
			// The portrait has its own camera on its own scene, apart from the world's.
			this.portraitCameraManager.setupCamera(MeleeUI.this.portraitScene);
		}

		void setSelectedUnit(final RenderUnit unit) {
			// A unit's portrait model shows in its owner's team colour. Items and destructables
			// use colour 0.
			setModel(unit == null ? null : unit.getTypeData().getPortraitModel(),
					unit == null ? 0 : unit.playerIndex);
		}

		void setSelectedItem(final RenderItem item) {
			setModel(item == null ? null : item.getTypeData().getModel(), 0);
		}

		void setSelectedDestructable(final RenderDestructable destructable) {
			setModel(destructable == null ? null : destructable.getPortraitModel(), 0);
		}

		void setCinematicTalkingHead(final MdxModel model, final int teamColor, final EnumSet<SecondaryTag> tags,
				final float showDuration, final UnitSound sound, final float voiceoverDuration) {
			setModel(model, teamColor);
			this.secondaryTags = tags;
			talk(sound, voiceoverDuration);
		}

		private void setModel(final MdxModel model, final int teamColor) {
			if (this.modelInstance != null) {
				// The old instance is detached before a new one is made, so only one model lives
				// in the portrait scene.
				this.modelInstance.detach();
				this.modelInstance = null;
			}
			// The tags reset on every model change. setCinematicTalkingHead sets its own tags
			// after this call, and playIdle has already run with the empty tags.
			this.secondaryTags = SequenceUtils.EMPTY;
			if (model != null) {
				this.modelInstance = (MdxComplexInstance) model.addInstance();
				this.modelInstance.setTeamColor(teamColor);
				this.modelInstance.setScene(MeleeUI.this.portraitScene);
				playIdle();
			}
			// The camera receives the new instance and model, or null when there is no model.
			this.portraitCameraManager.setModelInstance(this.modelInstance, model);
		}

		/** Plays the talk of the portrait for the sound's length and the voiceover's. */
		void talk(final UnitSound sound, final float voiceoverDuration) {
			if (this.modelInstance == null) {
				return;
			}
			// The talk lasts the sound's last played length plus the voiceover, so 1.5 s and 2 s
			// give 3500 ms. A missing sound counts as 0.
			this.talkMillisLeft = (long) (((sound == null ? 0 : sound.getLastPlayedDuration()) + voiceoverDuration)
					* 1000);
			this.recycleSet.clear();
			this.recycleSet.addAll(this.secondaryTags);
			this.recycleSet.add(SecondaryTag.TALK);
			// A portrait talk sequence with the current tags is tried first, falling back to a
			// stand talk.
			if (SequenceUtils.randomSequence(this.modelInstance, PrimaryTag.PORTRAIT, this.recycleSet, true) == null) {
				SequenceUtils.randomSequence(this.modelInstance, PrimaryTag.STAND, this.recycleSet, true);
			}
		}

		private void playIdle() {
			// A portrait sequence with the current tags is tried first, falling back to a stand
			// sequence.
			if (SequenceUtils.randomSequence(this.modelInstance, PrimaryTag.PORTRAIT, this.secondaryTags,
					true) == null) {
				SequenceUtils.randomSequence(this.modelInstance, PrimaryTag.STAND, this.secondaryTags, true);
			}
		}

		void update(final float deltaTime) {
			// The camera updates even when there is no model.
			this.portraitCameraManager.updateCamera();
			if (this.modelInstance == null) {
				return;
			}
			if (this.talkMillisLeft > 0) {
				// The talk counts down by frame time, and the idle sequence returns when it runs
				// out.
				this.talkMillisLeft -= (long) (deltaTime * 1000);
				if (this.talkMillisLeft <= 0) {
					playIdle();
				}
			}
			else if (this.modelInstance.sequenceEnded) {
				playIdle();
			}
		}
	}
}
