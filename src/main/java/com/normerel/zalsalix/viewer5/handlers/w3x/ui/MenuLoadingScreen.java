/*
 * Drives the map loading screen for previews and real loads. It builds the glue "Loading" frame
 * once, then fills one of two panels: the custom panel (background model, title, subtitle and
 * text) or the melee panel (map name, minimap and one slot per playing user or computer). When
 * enabled, it layers a ReforgedLoadingScreen overlay that hides the classic background and bar and
 * receives the same ratio, bar text, teams and LAN load states. A successful preview sets
 * previewingLoading, which lets showMap keep a background and bar position the preview already
 * filled. Bar progress is split so the preview stage fills at most the first quarter and the real
 * load the rest, never moving backwards. Once a load is marked done, a pulsing prompt waits for a
 * tap or for LAN players.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.launcher.LauncherSlot;
import com.normerel.zalsalix.launcher.lan.LanText;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.Force;
import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.units.StandardObjectData;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManagerEntry;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.zalsalix.uberserver.LobbyPlayerType;

/**
 * The loading screens - custom campaign art, melee loading panels, and the
 * Reforged loading overlay (preview, fill, and live progress).
 */
final class MenuLoadingScreen {
    private static final String PRESS_TO_CONTINUE = "PRESS ANY KEY TO CONTINUE";
    /**
     * Share of the bar the preview stage may fill. Preview ratio 1 gives a bar start of 0.25, and
     * setLoadingProgress then spreads the real load over 0.25 to 1.
     */
    private static final float PREVIEW_BAR_SHARE = 0.25f;
    /**
     * Period of the prompt's alpha pulse in seconds; tapPulse wraps modulo this value.
     */
    private static final float TAP_PULSE_SECONDS = 1.2f;
    private static final String TAP_TO_CONTINUE = "TAP TO CONTINUE";
    private final MenuUI menu;
    private LanGameStart lan;
    /**
     * Set once the done-loading prompt is dismissed; beginLoading and markMapStarted clear it so
     * the next load can wait again.
     */
    private boolean continueTapped;
    private SpriteFrame loadingBackground;
    private SpriteFrame loadingBar;
    /**
     * Highest ratio shown during the current load, so later progress can only move the bar
     * forward; showMap resets it to 0.
     */
    private float loadingBarShown;
    /**
     * Ratio where the real load begins: 0 without a preview, otherwise the last preview ratio
     * times PREVIEW_BAR_SHARE.
     */
    private float loadingBarStart;
    private StringFrame loadingBarText;
    /**
     * Original bar text color, captured on the first beginLoading so continueAfterLoading can undo
     * the yellow prompt color.
     */
    private Color loadingBarTextColor;
    private UIFrame loadingCustomPanel;
    private UIFrame loadingFrame;
    private boolean loadingMapDone;
    private UIFrame loadingMeleePanel;
    private AbstractRenderableFrame loadingMinimapImage;
    private TextureFrame loadingMinimapTexture;
    /**
     * Minimap texture read from the map file and owned here; it is disposed when replaced or
     * released. The built-in unknown-minimap texture is never stored in this field.
     */
    private Texture loadingMinimapUnmanagedTexture;
    /**
     * Texture the minimap frame currently shows, handed to the Reforged map overlay as its preview
     * image.
     */
    private Texture loadingPreviewTexture;
    private StringFrame loadingSubtitleText;
    private StringFrame loadingText;
    private StringFrame loadingTitleText;
    /**
     * Background path chosen by preview; showMap compares the melee background against it to avoid
     * refilling the same art.
     */
    private String previewedBackground;
    /**
     * True between a successful preview and the next showMap or abandon; render uses it to draw
     * the frame directly, and showMap uses it to keep the preview's fill and bar start.
     */
    private boolean previewingLoading;
    /**
     * Optional overlay, disposed through clearReforgedLoading before any replacement so two
     * overlays never coexist.
     */
    private ReforgedLoadingScreen reforgedLoading;
    /**
     * When false, every fillReforged* method and the campaign overlay step do nothing, so only the
     * classic frames show.
     */
    private boolean reforgedLoadingScreens;
    /**
     * Passed unchanged to ReforgedLoadingScreen.createForMap.
     */
    private int reforgedPortrait;
    /** Profile name shown for the local player in previews. */
    private String startupProfile;
    /**
     * Seconds into the current pulse; 0 also tells showTapToContinue that the prompt text and
     * color still need setting.
     */
    private float tapPulse;
    private boolean waitForTap;
    /**
     * Makes showWaitingForPlayers set its text and color only once per LAN game; setLanGame clears
     * it.
     */
    private boolean waitingTextShown;
    /**
     * Parallel lists with one entry per shown melee slot, in player-id order: the slot frame, its
     * player id and its level text frame. They are filled and cleared together so updateLanLoad
     * can index them with one counter.
     */
    private final List<UIFrame> loadingPlayerSlots = new ArrayList<>();
    private final List<Integer> loadingPlayerSlotNumbers = new ArrayList<>();
    private final List<StringFrame> loadingPlayerLevels = new ArrayList<>();
    /**
     * Last LAN load percent written for each player id. -2 is the reset value, so the first real
     * value differs from it and gets written.
     */
    private final int[] shownLanLoad = new int[ZalsalixConstants.MAX_PLAYERS];
    /**
     * Reused by render to restore the batch projection after drawing the overlay.
     */
    private final Matrix4 savedProjection = new Matrix4();

    public MenuLoadingScreen(final MenuUI menu) {
        this.menu = menu;
    }

    /**
     * Places the melee minimap at a fixed offset from the screen center,
     * 0.16 on each edge.
     */
    private void alignMinimapWithBackdrop() {
        // The minimap frame is re-anchored from scratch each time, so earlier frame points from
        // the template or a previous map do not remain.
        final AbstractRenderableFrame minimap = this.loadingMinimapImage;
        minimap.clearFramePointAssignments();
        minimap.setWidth(GameUI.convertX(this.menu.uiViewport, 0.16f));
        minimap.setHeight(GameUI.convertY(this.menu.uiViewport, 0.16f));
        // Anchors the minimap's left edge to the root center, shifted about 0.343 UI units left
        // and 0.0425 up, with both offsets converted to viewport pixels.
        minimap.addSetPoint(new SetPoint(FramePoint.LEFT, this.menu.rootFrame, FramePoint.CENTER,
                GameUI.convertX(this.menu.uiViewport, -0.34312502f), GameUI.convertY(this.menu.uiViewport, 0.0425f)));
        // Re-lays out the melee panel so the new size and anchor take effect before the next
        // render.
        this.loadingMeleePanel.positionBounds(this.menu.rootFrame, this.menu.uiViewport);
    }

    /**
     * On desktop, prefers the LOADING_PRESS_A_KEY template uppercased; otherwise, or when that
     * template is undefined, uses a smash string with an English fallback.
     */
    private String continueText() {
        // "Press A Key" on desktop, touch wording on other platforms.
        if (Gdx.app.getType() != ApplicationType.Desktop) {
            return menu.rootFrame.smashString("SMASH_TAP_TO_CONTINUE", TAP_TO_CONTINUE);
        }
        final String pressKey = this.menu.rootFrame.getTemplates().getDecoratedString("LOADING_PRESS_A_KEY");
        // A template lookup that returns its own key means no string is defined, so that case
        // falls through to the fallback just like null or empty.
        if ((pressKey != null) && !pressKey.isEmpty() && !"LOADING_PRESS_A_KEY".equals(pressKey)) {
            return pressKey.toUpperCase(Locale.ROOT);
        }
        return this.menu.rootFrame.smashString("SMASH_PRESS_TO_CONTINUE", PRESS_TO_CONTINUE);
    }

    /**
     * Template lookups echo the key when undefined; that echo is swapped for the caller's fallback
     * text.
     */
    private String decoratedString(final String key, final String fallback) {
        final String result = this.menu.rootFrame.getTemplates().getDecoratedString(key);
        return key.equals(result) ? fallback : result;
    }

    private void fillCampaignLoadingScreen(final DataTable miscGameData, final int campaignBackground,
            final War3MapW3i w3i, final WTS wts) {
        // LoadingScreens row id is the zero-padded campaign background index;
        // column 3 is the model, column 2 the sequence.
        final HashedGameObject loadingScreens = miscGameData.get("LoadingScreens");
        // Pads the index to two digits with zeros: 3 becomes "03", while 12 stays "12". Indexes of
        // three or more digits are left unpadded.
        final String key = String.format(Locale.ROOT, "%2s", Integer.toString(campaignBackground)).replace(' ', '0');
        // Row field 3 supplies the background model path and field 2 the sequence number to play
        // on it.
        fillLoadingScreen(loadingScreens.getField(key, 3), loadingScreens.getFieldValue(key, 2), w3i, wts);
        // When the overlay is created, it takes over, and the classic background and bar are
        // hidden; if creation returns null, the classic campaign screen stays visible.
        if (reforgedLoadingScreens) {
            this.reforgedLoading = ReforgedLoadingScreen.create(menu.dataSource, this.menu.rootFrame.getFontGenerator(),
                    campaignBackground, localRace(w3i), getStringWithWTS(wts, w3i.getLoadingScreenTitle()),
                    getStringWithWTS(wts, w3i.getLoadingScreenSubtitle()),
                    getStringWithWTS(wts, w3i.getLoadingScreenText()));
            if (this.reforgedLoading != null) {
                this.reforgedLoading.setBarText(reforgedLoadingString(), 1f);
                this.loadingBackground.setVisible(false);
                this.loadingBar.setVisible(false);
            }
        }
    }

    private void fillLoadingScreen(final String path, final int sequence, final War3MapW3i w3i, final WTS wts) {
        fillLoadingScreen(path, sequence, w3i, wts, null);
    }

    /**
     * Fills the loading panel, optionally resolving [path] against a map
     * data source - custom backgrounds are often map-embedded art rather
     * than game files.
     */
    private void fillLoadingScreen(final String path, final int sequence, final War3MapW3i w3i, final WTS wts,
                                   final DataSource mapDataSource) {
        // Fills the classic custom panel. Callers that add an overlay or switch to the melee panel
        // do so after this returns.
        final GameUI rootFrame = this.menu.rootFrame;
        // Disposes any earlier overlay first, because callers create their new overlay after this
        // fill.
        clearReforgedLoading();
        // Clears the menu screen's own model so only the loading background shows behind the
        // panel.
        this.menu.menuScreen.setModel(null, null);
        // With no map data source the path resolves through the game data; otherwise map-local art
        // is loaded through setSpriteFrameModelFrom.
        if (mapDataSource == null) {
            rootFrame.setSpriteFrameModel(this.loadingBackground, path);
        } else {
            setSpriteFrameModelFrom(mapDataSource, this.loadingBackground, path);
        }
        this.loadingBackground.setSequence(sequence);
        this.loadingBackground.setVisible(true);
        // Sizes the background as a backdrop at scale 1.
        this.menu.placeBackdrop(this.loadingBackground, 1f);
        rootFrame.setSpriteFrameModel(this.loadingBar, rootFrame.getSkinField("LoadingProgressBar"));
        this.loadingBar.setSequence(0);
        // Restarts the bar empty on sequence 0 for every fill, so a previous load's progress is
        // not carried over visually.
        this.loadingBar.setFrameByRatio(0f);
        this.loadingBar.setZDepth(0.25f);
        // Title, subtitle and text may be trigger-string references, so each is resolved through
        // the WTS table first.
        rootFrame.setText(this.loadingTitleText, getStringWithWTS(wts, w3i.getLoadingScreenTitle()));
        rootFrame.setText(this.loadingSubtitleText, getStringWithWTS(wts, w3i.getLoadingScreenSubtitle()));
        // Loading text stays at the top and grows downward as it wraps.
        this.loadingText.setJustifyV(TextJustify.TOP);
        rootFrame.setText(this.loadingText, getStringWithWTS(wts, w3i.getLoadingScreenText()));
        // Always shows the custom panel here; fillMapLoadingPanels may swap it for the melee panel
        // afterwards.
        this.loadingCustomPanel.setVisible(true);
        this.loadingMeleePanel.setVisible(false);
    }

    /**
     * Shared map-loading panel setup for campaign maps and previews. Returns
     * true for a melee-style load where loading players must be refilled.
     */
    private boolean fillMapLoadingPanels(final War3Map map, final War3MapW3i w3i, final WTS wts) {
        // Melee layout applies only when the map has no campaign background (-1) and w3i flag 4 is
        // set; every other map keeps the custom panel.
        final boolean melee = (w3i.getCampaignBackground() == -1) && w3i.hasFlag(4);
        this.loadingCustomPanel.setVisible(!melee);
        this.loadingMeleePanel.setVisible(melee);
        if (melee) {
            final GameUI rootFrame = this.menu.rootFrame;
            final StringFrame loadingMeleeMapName = (StringFrame) rootFrame.getFrameByName("LoadingMeleeMapName", 0);
            rootFrame.setText(loadingMeleeMapName, getStringWithWTS(wts, w3i.getName()));
            final StringFrame loadingMeleeGameTypeValue = (StringFrame) rootFrame
                    .getFrameByName("LoadingMeleeGameTypeValue", 0);
            rootFrame.setDecoratedText(loadingMeleeGameTypeValue, "MELEE");
            // The minimap texture must be set before aligning, since alignment re-lays out the
            // panel that holds it.
            setLoadingMinimap(map, w3i);
            alignMinimapWithBackdrop();
        }
        return melee;
    }

    private void fillReforgedMapLoadingScreen(final War3Map map, final War3MapW3i w3i, final WTS wts,
                                              final int localPlayerIndex) {
        // Builds the Reforged map overlay, with minimap preview and team list, for maps without a
        // campaign background.
        if (this.reforgedLoadingScreens) {
            // With flag 4 clear, fillMapLoadingPanels did not load this map's minimap, so it is
            // loaded here to give the overlay a preview texture.
            if (!w3i.hasFlag(4)) {
                setLoadingMinimap(map, w3i);
            }
            // An existing map overlay, such as one built during preview, is kept with its state
            // and only receives the current preview texture.
            if ((this.reforgedLoading != null) && this.reforgedLoading.isMapScreen()) {
                this.reforgedLoading.setPreview(this.loadingPreviewTexture);
            } else {
                clearReforgedLoading();
                this.reforgedLoading = ReforgedLoadingScreen.createForMap(menu.dataSource,
                        this.menu.rootFrame.getFontGenerator(), getStringWithWTS(wts, w3i.getName()),
                        getStringWithWTS(wts, w3i.getAuthor()),
                        decoratedString("LOADING_MAP_CREATED_BY", "Map Created By:"), this.loadingPreviewTexture,
                        this.reforgedPortrait);
                // If creation fails, the method returns before hiding anything, so the classic
                // background and bar stay as the fallback.
                if (this.reforgedLoading == null) {
                    return;
                }
                this.reforgedLoading.setLoadingTips(loadingTips());
            }
            this.loadingBackground.setVisible(false);
            this.loadingBar.setVisible(false);
            // A negative index skips teams; preview passes -1 and sets teams from launcher data
            // instead.
            if (localPlayerIndex >= 0) {
                this.reforgedLoading.setTeams(reforgedLoadingTeams(localPlayerIndex));
            }
        }
    }

    /**
     * Overlay placed over a model background: only the classic bar is hidden, so the background
     * model remains visible beneath it.
     */
    private void fillReforgedModelLoadingScreen(final War3MapW3i w3i, final WTS wts, final int localRace) {
        if (this.reforgedLoadingScreens) {
            clearReforgedLoading();
            this.reforgedLoading = ReforgedLoadingScreen.createOverModel(menu.dataSource,
                    this.menu.rootFrame.getFontGenerator(), localRace, getStringWithWTS(wts, w3i.getLoadingScreenTitle()),
                    getStringWithWTS(wts, w3i.getLoadingScreenSubtitle()),
                    getStringWithWTS(wts, w3i.getLoadingScreenText()));
            if (this.reforgedLoading != null) {
                this.reforgedLoading.setBarText(reforgedLoadingString(), 1f);
                this.loadingBar.setVisible(false);
            }
        }
    }

    /**
     * Returns the index of the first force whose player mask has the player's bit set; for
     * example, player 3 tests bit value 8. A player in no force counts as force 0.
     */
    private static int forceOf(final War3MapW3i w3i, final int playerId) {
        final List<Force> forces = w3i.getForces();
        for (int i = 0; i < forces.size(); i++) {
            if ((forces.get(i).getPlayerMasks() & (1L << playerId)) != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * NEWBIE and INSANE map to their own keys; every other value, including null, falls to the
     * normal computer key.
     */
    public static String getComputerSlotKey(final AIDifficulty aiDifficulty) {
        String difficultyText;
        if (aiDifficulty == AIDifficulty.NEWBIE) {
            difficultyText = "COMPUTER_NEWBIE";
        } else if (aiDifficulty == AIDifficulty.INSANE) {
            difficultyText = "COMPUTER_INSANE";
        } else { // Normal
            difficultyText = "COMPUTER_NORMAL";
        }
        return difficultyText;
    }

    /**
     * Uses the first race-manager entry whose preference the player has set. The four standard
     * races map to template keys, other entries pass their key through unchanged, and no
     * preference at all gives RANDOM.
     */
    private static String getRaceStringKey(final CBasePlayer currentPlayer) {
        for (int i = 0; i < ZalsalixConstants.RACE_MANAGER.getEntryCount(); i++) {
            final CRaceManagerEntry entry = ZalsalixConstants.RACE_MANAGER.get(i);
            if (currentPlayer.isRacePrefSet(
                    ZalsalixConstants.RACE_MANAGER.getRacePreferenceById(entry.getRacePrefId()))) {
                String raceStringKey;
                switch (entry.getKey()) {
                case "Human":
                    raceStringKey = "HUMAN";
                    break;
                case "Orc":
                    raceStringKey = "ORC";
                    break;
                case "NightElf":
                    raceStringKey = "NIGHT_ELF";
                    break;
                case "Undead":
                    raceStringKey = "UNDEAD";
                    break;
                default:
                    raceStringKey = entry.getKey();
                }
                return raceStringKey;
            }
        }
        return "RANDOM";
    }

    private static String getStringWithWTS(final WTS wts, final String toResolve) {
        return WTS.resolve(wts, toResolve);
    }

    /** New, empty team lists for computeIfAbsent. */
    private static List<ReforgedLoadingScreen.Player> newPreviewTeamList(final Integer key) {
        return new ArrayList<>();
    }

    private static List<ReforgedLoadingScreen.Player> newReforgedTeamList(final Integer key) {
        return new ArrayList<>();
    }

    /**
     * Unlike getRaceStringKey, this returns the race-manager key itself, which is used to pick a
     * race skin; "Default" means no race preference is set.
     */
    private static String loadingSkinKey(final CBasePlayer player) {
        String raceStringKey = "Default";
        for (int i = 0; i < ZalsalixConstants.RACE_MANAGER.getEntryCount(); i++) {
            final CRaceManagerEntry entry = ZalsalixConstants.RACE_MANAGER.get(i);
            if (player.isRacePrefSet(ZalsalixConstants.RACE_MANAGER.getRacePreferenceById(entry.getRacePrefId()))) {
                raceStringKey = entry.getKey();
                break;
            }
        }
        return raceStringKey;
    }

    /**
     * Tip rotation: the defined LOADING_STRING_* keys in ascending order,
     * falling back to the loading string when none are defined.
     */
    private List<String> loadingTips() {
        // Collects LOADING_STRING_0 through LOADING_STRING_17 in ascending order, skipping any key
        // whose lookup only echoes the key.
        final List<String> tips = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            final String key = "LOADING_STRING_" + i;
            final String tip = this.menu.rootFrame.getTemplates().getDecoratedString(key);
            if (!key.equals(tip)) {
                tips.add(tip);
            }
        }
        // Guarantees the overlay gets at least one tip.
        if (tips.isEmpty()) {
            tips.add(reforgedLoadingString());
        }
        return tips;
    }

    /**
     * Race of the first player with type 1, the type previewLoadingTeams treats as a user; 0 when
     * no such player exists.
     */
    private static int localRace(final War3MapW3i w3i) {
        for (final Player player : w3i.getPlayers()) {
            if (player.getType() == 1) {
                return player.getRace();
            }
        }
        return 0;
    }

    private static String mapLoadingModel(final War3MapW3i w3i) {
        final String model = w3i.getLoadingScreenModel();
        // A blank or whitespace-only model counts as none, so callers can test for null alone;
        // otherwise the trimmed path is returned.
        return ((model == null) || model.trim().isEmpty()) ? null : model.trim();
    }

    private static String meleeLoadingBackground(final War3Map map, final String raceStringKey) {
        // Loads the skin for the given race key and reads its melee background path.
        return GameUI.loadSkin(map, raceStringKey).getSkin().getField("LoadingMeleeBackground");
    }

    /**
     * Builds the overlay teams for a preview from the map's player list, reshaped by the launcher
     * slots when startup data is given.
     */
    private List<ReforgedLoadingScreen.Team> previewLoadingTeams(final War3MapW3i w3i, final WTS wts,
            final String startupData) {
        final GameUI rootFrame = this.menu.rootFrame;
        final List<Player> players = w3i.getPlayers();
        // With flag 4 set and flag 32 clear, every player gets its own team keyed by list position
        // instead of by force.
        final boolean ffaOverride = w3i.hasFlag(4) && !w3i.hasFlag(32);
        final TreeMap<Integer, List<ReforgedLoadingScreen.Player>> teamsByKey = new TreeMap<>();
        final List<LauncherSlot> slots = LauncherSlot.parse(startupData);
        // True once a user is placed. When startup data already names a user, no unnamed map user
        // slot is added as a second local player.
        boolean localFilled = LauncherSlot.firstUser(startupData) != null;
        final boolean sharedUserTeam = w3i.hasFlag(32) && w3i.hasFlag(64);
        // Bounds the loop by both the player limit and the map's list, so maps with fewer players
        // never index past the list.
        final int maxPlayers = Math.min(ZalsalixConstants.MAX_PLAYERS, players.size());
        boolean localShown = false;
        for (int pid = 0; pid < maxPlayers; pid++) {
            final Player player = players.get(pid);
            LobbyPlayerType lobbyType = null;
            // Without startup data, only types 1 and 2 are shown, as a user and a normal computer;
            // every other type gets no name and is skipped.
            if (player.getType() == 1) {
                lobbyType = LobbyPlayerType.USER;
            } else if (player.getType() == 2) {
                lobbyType = LobbyPlayerType.COMPUTER_NORMAL;
            }
            int race = player.getRace();
            int team = ffaOverride ? pid : forceOf(w3i, player.getId());
            int color = player.getId();
            if (startupData != null) {
                // The launcher slot list decides who is shown; a player it
                // doesn't name is only shown on shared-team maps.
                lobbyType = null;
                final LauncherSlot launcherSlot = LauncherSlot.of(slots, player.getId());
                // A map player the launcher does not name can still appear on shared-team maps
                // (flags 32 and 64): a computer always, and a user only while no user has been
                // placed yet.
                if ((launcherSlot == null) && sharedUserTeam) {
                    if (player.getType() == 1) {
                        lobbyType = localFilled ? null : LobbyPlayerType.USER;
                    } else if (player.getType() == 2) {
                        lobbyType = LobbyPlayerType.COMPUTER_NORMAL;
                    }
                    localFilled |= player.getType() == 1;
                }
                if (launcherSlot != null) {
                    try {
                        // The launcher's type string must match a LobbyPlayerType constant
                        // exactly; an unknown name throws and hides that player.
                        lobbyType = LobbyPlayerType.valueOf(launcherSlot.type);
                        localFilled |= lobbyType == LobbyPlayerType.USER;
                        // Race, team and color are combined with the map's values through
                        // LauncherSlot.orMap.
                        race = LauncherSlot.orMap(launcherSlot.race, race);
                        team = LauncherSlot.orMap(launcherSlot.team, team);
                        color = LauncherSlot.orMap(launcherSlot.color, color);
                    } catch (final IllegalArgumentException ignored) {
                        lobbyType = null;
                    }
                }
            }
            // The first user shown is the local player.
            final boolean local = (lobbyType == LobbyPlayerType.USER) && !localShown;
            // The local user gets the startup profile or, without one, the current profile; other
            // users get their resolved map name; computers get their difficulty template string;
            // any other type yields null.
            final String name = local ? this.startupProfile != null
                    ? this.startupProfile
                    : this.menu.profileManager.getCurrentProfile()
                    : lobbyType == LobbyPlayerType.USER ? getStringWithWTS(wts, player.getName())
                    : lobbyType == LobbyPlayerType.COMPUTER_NEWBIE
                    ? rootFrame.getTemplates().getDecoratedString("COMPUTER_NEWBIE")
                    : lobbyType == LobbyPlayerType.COMPUTER_NORMAL
                    ? rootFrame.getTemplates().getDecoratedString("COMPUTER_NORMAL")
                    : lobbyType == LobbyPlayerType.COMPUTER_INSANE
                    ? rootFrame.getTemplates().getDecoratedString("COMPUTER_INSANE") : null;
            if (name == null) {
                continue;
            }
            final String raceKey = raceStringKey(race);
            // The TreeMap keeps teams in ascending key order, which fixes the order of the
            // overlay's team list.
            teamsByKey.computeIfAbsent(team, (k) -> newPreviewTeamList(null))
                    .add(new ReforgedLoadingScreen.Player(name, color,
                            rootFrame.getTemplates().getDecoratedString(raceKey), reforgedRaceIcon(raceKey), local,
                            pid));
            localShown |= local;
        }
        return reforgedTeams(teamsByKey);
    }

    /**
     * Prefers the first launcher user's race; with no such user, -1 is passed so orMap can use the
     * map's local race instead.
     */
    private static int previewRace(final War3MapW3i w3i, final String startupData) {
        final LauncherSlot slot = LauncherSlot.firstUser(startupData);
        return LauncherSlot.orMap((slot == null) ? -1 : slot.race, localRace(w3i));
    }

    private static String previewSkinKey(final War3MapW3i w3i, final String startupData) {
        final int race = previewRace(w3i, startupData);
        // Race ids of 0 or below, or ids the race manager doesn't know, fall back to the "Default"
        // skin key.
        final CRace raceObj = (race > 0) ? ZalsalixConstants.RACE_MANAGER.getRace(race) : null;
        final CRaceManagerEntry entry = (raceObj == null) ? null : ZalsalixConstants.RACE_MANAGER.get(raceObj);
        return (entry == null) ? "Default" : entry.getKey();
    }

    /**
     * Maps a player's race preference back to the numbering used by raceStringKey, 1 to 4. Random
     * or unknown races use the map's local race.
     */
    private static int raceId(final CBasePlayer localPlayer, final int localRace) {
        final String raceStringKey = getRaceStringKey(localPlayer);
        switch (raceStringKey) {
        case "HUMAN":
            return 1;
        case "ORC":
            return 2;
        case "UNDEAD":
            return 3;
        case "NIGHT_ELF":
            return 4;
        default:
            return localRace;
        }
    }

    /**
     * Inverse of raceId for the four standard races; any other number, including 0, shows as
     * RANDOM.
     */
    private static String raceStringKey(final int race) {
        switch (race) {
        case 1:
            return "HUMAN";
        case 2:
            return "ORC";
        case 3:
            return "UNDEAD";
        case 4:
            return "NIGHT_ELF";
        default:
            return "RANDOM";
        }
    }

    private String reforgedLoadingString() {
        // Prefers the SMASH_LOADING language string, then the LOADING_STRING_0 template, then the
        // literal "Loading...".
        final String loading = this.menu.rootFrame.smashLanguageString("SMASH_LOADING");
        return (loading != null) ? loading : decoratedString("LOADING_STRING_0", "Loading...");
    }

    /**
     * Builds overlay teams from the live map config, keeping only playing user or computer slots,
     * the same filter setLoadingPlayers uses for the melee slots.
     */
    private List<ReforgedLoadingScreen.Team> reforgedLoadingTeams(final int localPlayerIndex) {
        final GameUI rootFrame = this.menu.rootFrame;
        final TreeMap<Integer, List<ReforgedLoadingScreen.Player>> teamsByKey = new TreeMap<>();
        for (int playerId = 0; playerId < ZalsalixConstants.MAX_PLAYERS; playerId++) {
            final CBasePlayer currentPlayer = this.menu.currentMapConfig.getPlayer(playerId);
            if ((currentPlayer.getSlotState() == CPlayerSlotState.PLAYING)
                    && ((currentPlayer.getController() == CMapControl.USER)
                            || (currentPlayer.getController() == CMapControl.COMPUTER))) {
                final String raceStringKey = getRaceStringKey(currentPlayer);
                final String playerName = currentPlayer.getController() == CMapControl.COMPUTER
                        ? rootFrame.getTemplates()
                                .getDecoratedString(getComputerSlotKey(currentPlayer.getAIDifficulty()))
                        : currentPlayer.getName();
                // Players are grouped by their configured team; the local flag is set only on the
                // slot matching the given index.
                teamsByKey.computeIfAbsent(currentPlayer.getTeam(), (k) -> newReforgedTeamList(null))
                        .add(new ReforgedLoadingScreen.Player(playerName, currentPlayer.getColor(),
                                rootFrame.getTemplates().getDecoratedString(raceStringKey), reforgedRaceIcon(raceStringKey),
                                playerId == localPlayerIndex, playerId));
            }
        }
        return reforgedTeams(teamsByKey);
    }

    /**
     * Icon index for the overlay: 0 to 3 for the standard races, and 4 for RANDOM or any other
     * key.
     */
    private static int reforgedRaceIcon(final String raceStringKey) {
        switch (raceStringKey) {
        case "HUMAN":
            return 0;
        case "ORC":
            return 1;
        case "UNDEAD":
            return 2;
        case "NIGHT_ELF":
            return 3;
        default:
            return 4;
        }
    }

    private List<ReforgedLoadingScreen.Team> reforgedTeams(
            final Map<Integer, List<ReforgedLoadingScreen.Player>> teamsByKey) {
        // Only the literal "%d" is replaced, so team key 0 becomes "Team 1"; other percent signs
        // in a translated format stay as written.
        final String teamFormat = decoratedString("LOADING_TEAM_NAME", "Team %d");
        final ArrayList<ReforgedLoadingScreen.Team> teams = new ArrayList<>();
        for (final Map.Entry<Integer, List<ReforgedLoadingScreen.Player>> team : teamsByKey.entrySet()) {
            teams.add(new ReforgedLoadingScreen.Team(teamFormat.replace("%d", Integer.toString(team.getKey() + 1)),
                    team.getValue()));
        }
        return teams;
    }

    private void setLoadingMinimap(final War3Map map, final War3MapW3i w3i) {
        // Disposes the previously owned map texture before loading another, so switching maps does
        // not leak it.
        if (this.loadingMinimapUnmanagedTexture != null) {
            this.loadingMinimapUnmanagedTexture.dispose();
            this.loadingMinimapUnmanagedTexture = null;
        }
        Texture minimapTexture;
        // With w3i flag 1 set, the built-in unknown-minimap image is used and not recorded as
        // owned, so it is never disposed here.
        if (w3i.hasFlag(1)) {
            minimapTexture = this.menu.rootFrame.loadTexture("ui\\widgets\\glues\\minimap-unknown.blp");
        } else {
            // Tries the map's preview image first and falls back to the map image if loading it
            // throws; if the fallback also fails, the exception reaches the caller.
            try {
                minimapTexture = ImageUtils.getAnyExtensionTexture(map, "war3mapPreview.blp");
            } catch (final Exception exc) {
                minimapTexture = ImageUtils.getAnyExtensionTexture(map, "war3mapMap.blp");
            }
            this.loadingMinimapUnmanagedTexture = minimapTexture;
        }

        this.loadingMinimapTexture.setTexture(minimapTexture);
        // Whichever texture was chosen also becomes the overlay's preview image.
        this.loadingPreviewTexture = minimapTexture;
    }

    /**
     * Rebuilds the melee player list from the current map config, creating one stacked slot per
     * playing user or computer.
     */
    private void setLoadingPlayers() {
        final GameUI rootFrame = this.menu.rootFrame;
        // Old slot frames are hidden rather than removed, so stale rows from an earlier map never
        // show.
        for (final UIFrame player : this.loadingPlayerSlots) {
            player.setVisible(false);
        }
        this.loadingPlayerSlots.clear();
        this.loadingPlayerSlotNumbers.clear();
        this.loadingPlayerLevels.clear();
        // Resets the shown LAN states so updateLanLoad rewrites every level on its next call.
        Arrays.fill(this.shownLanLoad, -2);
        final UIFrame owner = rootFrame.getFrameByName("LoadingMeleePlayerContainer", 0);
        UIFrame previousSlot = null;
        for (int playerId = 0; playerId < ZalsalixConstants.MAX_PLAYERS; playerId++) {
            final CBasePlayer currentPlayer = this.menu.currentMapConfig.getPlayer(playerId);
            if ((currentPlayer.getSlotState() == CPlayerSlotState.PLAYING)
                    && ((currentPlayer.getController() == CMapControl.USER)
                            || (currentPlayer.getController() == CMapControl.COMPUTER))) {
                // Creates the slot with playerId as its index, which lets the child lookups below
                // find this slot's name, race and level frames by the same id.
                final UIFrame loadingPlayerSlot = rootFrame.createFrame("LoadingPlayerSlot", owner, 0, playerId);
                ((AbstractUIFrame) owner).add(loadingPlayerSlot);
                // The first slot pins to the container's top-left, and each later slot hangs below
                // the previous one.
                if (previousSlot == null) {
                    loadingPlayerSlot.addSetPoint(new SetPoint(FramePoint.TOPLEFT, owner, FramePoint.TOPLEFT, 0f, 0f));
                } else {
                    loadingPlayerSlot
                            .addSetPoint(new SetPoint(FramePoint.TOPLEFT, previousSlot, FramePoint.BOTTOMLEFT, 0f, 0f));
                }
                final StringFrame loadingPlayerSlotName = (StringFrame) rootFrame
                        .getFrameByName("LoadingPlayerSlotName", playerId);
                final StringFrame loadingPlayerSlotRace = (StringFrame) rootFrame
                        .getFrameByName("LoadingPlayerSlotRace", playerId);
                final StringFrame loadingPlayerSlotLevel = (StringFrame) rootFrame
                        .getFrameByName("LoadingPlayerSlotLevel", playerId);
                // The level text starts empty; in LAN games updateLanLoad fills it with load
                // state.
                rootFrame.setText(loadingPlayerSlotLevel, "");
                if (this.lan != null) {
                    // In LAN games the level column shows each player's load
                    // state, placed at a fixed offset inside the slot.
                    loadingPlayerSlotLevel.clearFramePointAssignments();
                    loadingPlayerSlotLevel.addSetPoint(new SetPoint(FramePoint.LEFT, loadingPlayerSlot, FramePoint.LEFT,
                            GameUI.convertX(this.menu.uiViewport, 0.105f), 0f));
                    loadingPlayerSlotLevel.setWidth(GameUI.convertX(this.menu.uiViewport, 0.05f));
                }
                // Computers show their difficulty template, and users show their configured name.
                if (currentPlayer.getController() == CMapControl.COMPUTER) {
                    rootFrame.setDecoratedText(loadingPlayerSlotName,
                            getComputerSlotKey(currentPlayer.getAIDifficulty()));
                } else {
                    rootFrame.setText(loadingPlayerSlotName, currentPlayer.getName());
                }
                rootFrame.setDecoratedText(loadingPlayerSlotRace, getRaceStringKey(currentPlayer));
                this.loadingPlayerSlots.add(loadingPlayerSlot);
                this.loadingPlayerSlotNumbers.add(Integer.valueOf(playerId));
                this.loadingPlayerLevels.add(loadingPlayerSlotLevel);
                previousSlot = loadingPlayerSlot;
            }
        }
        // Container height is the slot count times 0.0217 UI units; for example, four slots give
        // 0.0868 before viewport conversion.
        owner.setHeight(GameUI.convertY(this.menu.uiViewport, 0.0217f) * this.loadingPlayerSlots.size());
        this.loadingMeleePanel.positionBounds(rootFrame, this.menu.uiViewport);
    }

    /**
     * Single entry point for bar progress, keeping the classic bar and any overlay in step.
     */
    private void setLoadingRatio(final float ratio) {
        this.loadingBar.setFrameByRatio(ratio);
        if (this.reforgedLoading != null) {
            this.reforgedLoading.setRatio(ratio);
        }
    }

    /**
     * Loads model-backed loading art with the map's own data source
     * temporarily active so model-local textures resolve like normal map
     * assets.
     */
    private void setSpriteFrameModelFrom(final DataSource mapDataSource, final SpriteFrame frame, final String path) {
        // Temporarily points the viewer at the map's data source so the model and its textures
        // resolve from map files.
        final DataSource previousDataSource = this.menu.viewer.dataSource;
        // Snapshot of the cache keys present before loading, used in the finally block below.
        final HashSet<Object> previouslyCachedModels = new HashSet<>(this.menu.viewer.fetchCache.keySet());
        this.menu.viewer.setDataSource(mapDataSource);
        try {
            this.menu.rootFrame.setSpriteFrameModel(frame, path);
        } catch (final RuntimeException exc) {
            Log.error("Unable to load the loading screen model " + path + ": " + exc);
            // A failed load leaves the frame without a model and lets the preview continue.
            frame.setModel(null);
        } finally {
            // The finally block always restores the previous data source, even when loading
            // throws.
            this.menu.viewer.setDataSource(previousDataSource);
            // Do not retain map-local model/texture path identities; preserve
            // files already cached before.
            this.menu.viewer.fetchCache.keySet().retainAll(previouslyCachedModels);
        }
    }

    /**
     * Drops all load and preview state. The null check allows a call before create has built any
     * frames.
     */
    public void abandon() {
        this.lan = null;
        this.loadingMapDone = false;
        this.continueTapped = false;
        this.previewingLoading = false;
        this.previewedBackground = null;
        if (this.loadingFrame != null) {
            this.loadingFrame.setVisible(false);
            this.loadingBar.setVisible(false);
            this.loadingBackground.setVisible(false);
        }
        clearReforgedLoading();
    }

    public void beginLoading() {
        this.loadingMapDone = false;
        this.continueTapped = false;
        this.tapPulse = 0f;
        // Records the template's bar text color once, before any prompt recolors it.
        if (this.loadingBarTextColor == null) {
            this.loadingBarTextColor = new Color(this.loadingBarText.getColor());
        }
        this.loadingFrame.setVisible(true);
        // The classic bar is shown only when no overlay is drawing its own.
        this.loadingBar.setVisible(this.reforgedLoading == null);
    }

    public void clearReforgedLoading() {
        if (this.reforgedLoading != null) {
            this.reforgedLoading.dispose();
            this.reforgedLoading = null;
        }
    }

    /**
     * Dismisses the done-loading prompt. It returns false, changing nothing, unless the map is
     * done, tap-waiting is enabled and no tap has been taken yet.
     */
    public boolean continueAfterLoading() {
        if (!isWaitingForTap()) {
            return false;
        }
        this.continueTapped = true;
        this.tapPulse = 0f;
        // Undoes the prompt's pulse alpha and yellow color, then restores the plain loading label
        // on both the bar and the overlay.
        this.loadingBarText.setAlpha(1f);
        if (this.loadingBarTextColor != null) {
            this.loadingBarText.setColor(this.loadingBarTextColor);
        }
        this.menu.rootFrame.setDecoratedText(this.loadingBarText, "LOADING_LOADING");
        if (this.reforgedLoading != null) {
            this.reforgedLoading.setBarText(reforgedLoadingString(), 1f);
        }
        return true;
    }

    /**
     * Builds the frames once; later calls return early, so the frame references stay valid across
     * loads.
     */
    public void create() {
        if (this.loadingFrame != null) {
            return;
        }
        final GameUI rootFrame = this.menu.rootFrame;
        this.loadingFrame = rootFrame.createFrame("Loading", rootFrame, 0, 0);
        ((AbstractRenderableFrame) this.loadingFrame).clearFramePointAssignments();
        this.menu.anchorGlueLayer(this.loadingFrame, FramePoint.CENTER);
        this.loadingFrame.setVisible(false);
        this.loadingCustomPanel = rootFrame.getFrameByName("LoadingCustomPanel", 0);
        this.loadingCustomPanel.setVisible(false);
        this.loadingTitleText = (StringFrame) rootFrame.getFrameByName("LoadingTitleText", 0);
        this.loadingSubtitleText = (StringFrame) rootFrame.getFrameByName("LoadingSubtitleText", 0);
        this.loadingText = (StringFrame) rootFrame.getFrameByName("LoadingText", 0);
        this.loadingBar = (SpriteFrame) rootFrame.getFrameByName("LoadingBar", 0);
        this.loadingBarText = (StringFrame) rootFrame.getFrameByName("LoadingBarText", 0);
        this.loadingBackground = (SpriteFrame) rootFrame.getFrameByName("LoadingBackground", 0);
        this.loadingMeleePanel = rootFrame.getFrameByName("LoadingMeleePanel", 0);
        this.loadingMeleePanel.setVisible(false);
        this.loadingMinimapImage = (AbstractRenderableFrame) rootFrame.getFrameByName("MinimapImage", 0);
        // The minimap texture frame is created under the root, then moved into the melee panel so
        // it shows and hides with that panel and fills the minimap image's bounds.
        this.loadingMinimapTexture = rootFrame.createTextureFrame("LoadingMinimapTexture", this.loadingMinimapImage,
                false, TextureFrame.DEFAULT_TEX_COORDS);
        rootFrame.remove(this.loadingMinimapTexture);
        ((SimpleFrame) this.loadingMeleePanel).add(this.loadingMinimapTexture);
        this.loadingMinimapTexture.setSetAllPoints(true);
    }

    /**
     * Unlike abandon, this assumes create has already run and keeps the done and tap flags
     * unchanged.
     */
    public void hide() {
        this.lan = null;
        this.loadingBar.setVisible(false);
        this.loadingFrame.setVisible(false);
        this.loadingBackground.setVisible(false);
        clearReforgedLoading();
    }

    /**
     * True while tap-waiting is enabled and no tap has been taken, even before the map has
     * finished loading.
     */
    public boolean holdsForTap() {
        return this.waitForTap && !this.continueTapped;
    }

    public boolean isMapDone() {
        return this.loadingMapDone;
    }

    public boolean isPreviewing() {
        return this.previewingLoading;
    }

    public boolean isReforgedLoadingScreens() {
        return this.reforgedLoadingScreens;
    }

    public boolean isShown() {
        // A preview counts as shown even before the frame itself is made visible.
        return this.previewingLoading || ((this.loadingFrame != null) && this.loadingFrame.isVisible());
    }

    public boolean isWaitForTap() {
        return this.waitForTap;
    }

    /**
     * The prompt is live only after markMapDone, with tap-waiting enabled and no tap yet.
     */
    public boolean isWaitingForTap() {
        return this.loadingMapDone && this.waitForTap && !this.continueTapped;
    }

    public void markMapDone() {
        this.loadingMapDone = true;
    }

    public void markMapStarted() {
        this.loadingMapDone = false;
        this.continueTapped = false;
    }

    /**
     * Fills the loading screen from a map file before the real load. It returns false, after
     * logging, if reading or filling throws.
     */
    public boolean preview(final String filePath, final String startupData) {
        try {
            final War3Map map = War3MapViewer.beginLoadingMap(this.menu.dataSource, filePath);
            final War3MapW3i w3i = map.readMapInformation();
            final int campaignBackground = w3i.getCampaignBackground();
            final WTS wts = Warcraft3MapObjectData.loadWTS(map);
            // Ensures the frames exist, since a preview can run before any real load.
            create();
            final String modelLoadingScreen = mapLoadingModel(w3i);
            // Branch order: a custom loading model wins, then any negative campaign background
            // uses the race skin's melee art, and otherwise the campaign table row is used.
            if (modelLoadingScreen != null) {
                this.previewedBackground = modelLoadingScreen;
                // Passes the map itself as the data source so map-embedded model art resolves.
                fillLoadingScreen(modelLoadingScreen, 0, w3i, wts, map);
                fillMapLoadingPanels(map, w3i, wts);
                fillReforgedModelLoadingScreen(w3i, wts, previewRace(w3i, startupData));
            } else if (campaignBackground < 0) {
                final String background = meleeLoadingBackground(map, previewSkinKey(w3i, startupData));
                this.previewedBackground = background;
                fillLoadingScreen(background, 0, w3i, wts);
                fillMapLoadingPanels(map, w3i, wts);
                fillReforgedMapLoadingScreen(map, w3i, wts, -1);
                if (this.reforgedLoading != null) {
                    // Teams come from the launcher slots here, because the map overlay was created
                    // with no local player index.
                    this.reforgedLoading.setTeams(previewLoadingTeams(w3i, wts, startupData));
                }
            } else {
                fillCampaignLoadingScreen(new StandardObjectData(map).getWorldEditData(), campaignBackground, w3i, wts);
            }
            this.loadingFrame.setVisible(true);
            this.loadingBar.setVisible(this.reforgedLoading == null);
            // From here on, showMap reuses this fill and render draws the frame directly.
            this.previewingLoading = true;
            return true;
        } catch (IOException | RuntimeException exc) {
            Log.error(exc);
            return false;
        }
    }

    /**
     * Frees GPU resources held for the loading screen: the overlay and the owned minimap texture.
     */
    public void releaseTextures() {
        clearReforgedLoading();
        if (this.loadingMinimapUnmanagedTexture != null) {
            // Detaches the texture from the frame before disposing it, so the frame no longer
            // refers to it.
            this.loadingMinimapTexture.setTexture((Texture) null);
            this.loadingMinimapUnmanagedTexture.dispose();
            this.loadingMinimapUnmanagedTexture = null;
            // The preview reference is cleared only together with an owned texture; the built-in
            // unknown-minimap texture stays referenced.
            this.loadingPreviewTexture = null;
        }
    }

    /**
     * Returns true when it drew the screen, and false when the caller should draw the frame as
     * part of the normal UI.
     */
    public boolean render(final SpriteBatch sceneBatch, final BitmapFont font, final GlyphLayout layout) {
        if ((this.reforgedLoading != null) && this.loadingFrame.isVisible()) {
            final int width = Gdx.graphics.getWidth();
            final int height = Gdx.graphics.getHeight();
            // Draw the overlay in screen pixels, then restore the batch's
            // previous projection.
            this.savedProjection.set(sceneBatch.getProjectionMatrix());
            // Builds a projection spanning the window in pixels, for example 0..1920 by 0..1080,
            // so the overlay lays out in screen coordinates.
            final Matrix4 screenProjection = new Matrix4();
            screenProjection.setToOrtho2D(0, 0, width, height);
            sceneBatch.setProjectionMatrix(screenProjection);
            this.reforgedLoading.render(sceneBatch, width, height);
            sceneBatch.setProjectionMatrix(this.savedProjection);
            return true;
        }
        // Without an overlay, a preview draws the whole loading frame directly.
        if (this.previewingLoading) {
            this.loadingFrame.render(sceneBatch, font, layout);
            return true;
        }
        return false;
    }

    /**
     * Starts LAN tracking, rearming the waiting text and clearing every shown load state.
     */
    public void setLanGame(final LanGameStart lan) {
        this.lan = lan;
        this.waitingTextShown = false;
        Arrays.fill(this.shownLanLoad, -2);
    }

    /**
     * Maps load progress onto the part of the bar after the preview share.
     * The bar never moves backwards within one load.
     */
    public void setLoadingProgress(final float ratio) {
        // Example: after a full preview the start is 0.25, so a reported ratio of 0.5 shows 0.25 +
        // 0.5 * 0.75 = 0.625. Math.max keeps any earlier, higher value.
        this.setLoadingRatio(this.loadingBarShown = Math.max(this.loadingBarShown,
                this.loadingBarStart + (ratio * (1f - this.loadingBarStart))));
    }

    /** Preview progress fills the bar's first quarter. */
    public void setPreviewProgress(final float ratio) {
        // Ignored outside a preview. The value also becomes the bar start: a ratio of 0.6 shows
        // and records 0.15.
        if (this.previewingLoading) {
            this.setLoadingRatio(this.loadingBarStart = ratio * PREVIEW_BAR_SHARE);
        }
    }

    public void setReforgedLoadingScreens(final boolean reforgedLoadingScreens) {
        this.reforgedLoadingScreens = reforgedLoadingScreens;
    }

    public void setReforgedPortrait(final int reforgedPortrait) {
        this.reforgedPortrait = reforgedPortrait;
    }

    public void setStartupProfile(final String profileName) {
        // An empty name is stored as null so previews fall back to the current profile.
        this.startupProfile = (profileName == null) || profileName.isEmpty() ? null : profileName;
    }

    public void setWaitForTap(final boolean waitForTap) {
        this.waitForTap = waitForTap;
    }

    /**
     * Prepares the screen for the real load, reusing preview work where it still matches.
     */
    public void showMap(final War3Map map, final War3MapW3i w3i, final DataTable miscGameData, final WTS wts,
                 final int localPlayerIndex) {
        // Forget the bar position shown by a preview before the real load
        // reports its first progress.
        this.loadingBarShown = 0f;
        final int campaignBackground = w3i.getCampaignBackground();
        final String modelLoadingScreen = mapLoadingModel(w3i);
        // Model background: refilled only without a preview, and the bar resumes at the preview's
        // start or at 0.
        if (modelLoadingScreen != null) {
            if (!this.previewingLoading) {
                fillLoadingScreen(modelLoadingScreen, 0, w3i, wts, map);
                this.loadingBarStart = 0f;
            }
            setLoadingRatio(this.loadingBarStart);
        } else if (campaignBackground == -1) {
            // The background comes from the local player's race skin, which may differ from the
            // race preview guessed.
            final String raceStringKey = loadingSkinKey(this.menu.currentMapConfig.getPlayer(localPlayerIndex));
            final String meleeLoadingBackground = meleeLoadingBackground(map, raceStringKey);
            // Refills unless a preview already built a map overlay, and even then skips the refill
            // when the preview showed this same background.
            if (!this.previewingLoading || (this.reforgedLoading == null) || !this.reforgedLoading.isMapScreen()) {
                if (!this.previewingLoading || !meleeLoadingBackground.equals(this.previewedBackground)) {
                    fillLoadingScreen(meleeLoadingBackground, 0, w3i, wts);
                }
            }
            if (!this.previewingLoading) {
                this.loadingBarStart = 0f;
            }
            setLoadingRatio(this.loadingBarStart);
        } else if (!this.previewingLoading) {
            fillCampaignLoadingScreen(miscGameData, campaignBackground, w3i, wts);
            this.loadingBarStart = 0f;
            setLoadingRatio(0f);
        }
        // Preview state ends here, so any later showMap does a full fill.
        this.previewingLoading = false;
        this.previewedBackground = null;
        // Panels are re-evaluated for the real load, and melee maps also get their player slots
        // from the map config.
        if (fillMapLoadingPanels(map, w3i, wts)) {
            setLoadingPlayers();
        }
        // Non-model maps with no campaign background get the map overlay with the real teams. A
        // model map gets a model overlay only if none survived from the preview.
        if (modelLoadingScreen == null) {
            if (campaignBackground == -1) {
                fillReforgedMapLoadingScreen(map, w3i, wts, localPlayerIndex);
            }
        } else if (this.reforgedLoading == null) {
            fillReforgedModelLoadingScreen(w3i, wts,
                    raceId(this.menu.currentMapConfig.getPlayer(localPlayerIndex), localRace(w3i)));
        }
    }

    /**
     * Called each frame while the prompt waits; the first call after a reset fills the bar and
     * sets the prompt text and color.
     */
    public void showTapToContinue(final float delta) {
        if (this.tapPulse == 0f) {
            setLoadingRatio(1f);
            this.menu.rootFrame.setText(this.loadingBarText, continueText());
            // Highlight the prompt in yellow.
            this.loadingBarText.setColor(new Color(0.99f, 0.827f, 0.0705f, 1f));
        }
        // Example: with delta 0.3 the pulse runs 0.3, 0.6, 0.9 and wraps to 0 at 1.2 seconds.
        this.tapPulse = (this.tapPulse + delta) % TAP_PULSE_SECONDS;
        // Pulse between ~0.2 and 1.0 so the blinking never vanishes mid-blink.
        final float alpha = 0.6f + (0.4f * (float) Math.cos((this.tapPulse / TAP_PULSE_SECONDS) * 2f * Math.PI));
        this.loadingBarText.setAlpha(alpha);
        if (this.reforgedLoading != null) {
            // The overlay receives the text and alpha every frame, so it pulses in step with the
            // classic label.
            this.reforgedLoading.setBarText(continueText(), alpha);
        }
    }

    /**
     * LAN variant of the prompt. It shares tapPulse with showTapToContinue, so both pulse on the
     * same clock.
     */
    public void showWaitingForPlayers(final float delta) {
        if (!this.waitingTextShown) {
            this.waitingTextShown = true;
            setLoadingRatio(1f);
            this.menu.rootFrame.setText(this.loadingBarText, LanText.waitingForPlayers());
            // Same yellow as the continue prompt.
            this.loadingBarText.setColor(new Color(0.99f, 0.827f, 0.0705f, 1f));
        }
        this.tapPulse = (this.tapPulse + delta) % TAP_PULSE_SECONDS;
        final float alpha = 0.6f + (0.4f * (float) Math.cos((this.tapPulse / TAP_PULSE_SECONDS) * 2f * Math.PI));
        this.loadingBarText.setAlpha(alpha);
        if (this.reforgedLoading != null) {
            this.reforgedLoading.setBarText(LanText.waitingForPlayers(), alpha);
        }
    }

    /**
     * Does nothing outside LAN games; slots are read through the melee slot lists filled by
     * setLoadingPlayers.
     */
    public void updateLanLoad() {
        if (this.lan != null) {
            for (int i = 0; i < this.loadingPlayerSlotNumbers.size(); i++) {
                final int slot = this.loadingPlayerSlotNumbers.get(i);
                final int percent = this.lan.loadPercentOfSlot(slot);
                // Only changed percentages are written, which avoids re-setting text every frame.
                if (this.shownLanLoad[slot] != percent) {
                    this.shownLanLoad[slot] = percent;
                    this.menu.rootFrame.setText(this.loadingPlayerLevels.get(i),
                            percent < 0 ? "" : LanText.loadState(percent));
                    if (this.reforgedLoading != null) {
                        this.reforgedLoading.setLoadState(slot, percent);
                    }
                }
            }
            // Push every known load state to the Reforged overlay.
            if (this.reforgedLoading != null) {
                for (int slot = 0; slot < this.shownLanLoad.length; slot++) {
                    if (this.shownLanLoad[slot] > -2) {
                        this.reforgedLoading.setLoadState(slot, this.shownLanLoad[slot]);
                    }
                }
            }
        }
    }
}
