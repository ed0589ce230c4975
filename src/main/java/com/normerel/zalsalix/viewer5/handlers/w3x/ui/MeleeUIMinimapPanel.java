/*
 * Drives the minimap side of the melee UI: it builds the minimap from map, team and icon textures,
 * wires the minimap toggle buttons to saved GameOptions, and shows timed pings and creep-camp
 * markers on it. Pings come from player signals, attack alerts and the public pingMinimap calls.
 * Each ping takes a pooled sprite frame that runs birth, stand and death sequences, and
 * updateMinimapPings advances them every frame while clipping the shared ping scene to the
 * minimap. updateCreepCamps recomputes at most once per second: it groups neutral-aggressive
 * creeps into camps by distance and remembers each camp until its area is visible with no creep
 * left. unitAttacked filters attacks by alliance, screen position and a per-player time and range
 * window before it plays an alert and pings.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.SafeParse;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.ReplaceableIds;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

final class MeleeUIMinimapPanel {
	/**
	 * Sequence indices on the ping model: 0 to 2 are the birth, stand and death sequences for
	 * attack and plain pings, and 3 to 5 are the ones player signals use.
	 */
	private static final int MINIMAP_PING_BIRTH = 0;
	private static final int MINIMAP_PING_STAND = 1;
	private static final int MINIMAP_PING_DEATH = 2;
	private static final int MINIMAP_ALLY_PING_BIRTH = 3;
	private static final int MINIMAP_ALLY_PING_STAND = 4;
	private static final int MINIMAP_ALLY_PING_DEATH = 5;
	private static final float MINIMAP_PING_SCALE = 1.0f;
	private static final float MINIMAP_CREEP_CAMP_SCALE = 1.0f;
	/**
	 * Seconds a ping stays in its opening and looping sequences before its death sequence starts.
	 */
	private static final float MINIMAP_SIGNAL_SECONDS = 4.6f;
	private static final float ATTACK_PING_SECONDS = 4.6f;
	/**
	 * Interval in milliseconds between full creep-camp recomputations in updateCreepCamps.
	 */
	private static final long CREEP_CAMPS_REFRESH_MILLIS = 1000L;

	/**
	 * Pings still on screen, whether live or dying; updateMinimapPings removes them once their
	 * death sequence ends.
	 */
	private final List<MinimapPing> minimapPings = new ArrayList<>();
	/**
	 * Hidden frames from finished pings, reused by pingMinimap before any new frame is created.
	 */
	private final ArrayDeque<SpriteFrame> freeMinimapPings = new ArrayDeque<>();
	/**
	 * The redraw callbacks start as no-ops and are replaced by setupMinimapToggle when the
	 * matching button exists, so the setters can run them even if no button was ever wired.
	 */
	private Runnable minimapTerrainRedraw = MeleeUIMinimapPanel::noOpRedraw0;
	private Runnable minimapCreepRedraw = MeleeUIMinimapPanel::noOpRedraw1;
	private Runnable formationRedraw = MeleeUIMinimapPanel::noOpRedraw2;
	/**
	 * Marker frame i shows knownCreepCamps entry i; frames are only added, and spare ones are
	 * hidden.
	 */
	private final List<SpriteFrame> creepCampFrames = new ArrayList<>();
	/**
	 * Skin last loaded into the frame at the same index, so a model is reloaded only when the camp
	 * changes between weak and tough.
	 */
	private final List<String> creepCampModels = new ArrayList<>();
	/**
	 * Each entry is {x, y, summed creep level, visibility flag}, with the position averaged over
	 * the camp's creeps.
	 */
	private final List<float[]> knownCreepCamps = new ArrayList<>();
	/**
	 * Creeps already fed into camp grouping, so each one helps form a new camp at most once.
	 */
	private final Set<CUnit> accountedCreeps = new HashSet<>();
	private final Vector3 minimapCornerTemp = new Vector3();
	/**
	 * Per player index, {game time in seconds, x, y} of the last attack alert raised for that
	 * player's units.
	 */
	private final Map<Integer, float[]> lastAttackAlerts = new HashMap<>();
	/**
	 * A negative value means the Misc settings have not been read yet; the first alert that gets
	 * past the early checks reads them.
	 */
	private float attackNotifyDelay = -1f;
	private float attackNotifyRange;
	/**
	 * Game time in milliseconds at which camps are next recomputed; setting it to 0 forces a
	 * recomputation on the next update.
	 */
	private long creepCampsRefreshMillis;
	/**
	 * Becomes true once the known camps have been seeded, which happens only once.
	 */
	private boolean creepCampsStarted;
	boolean allyFilterEnabled = true;
	boolean creepFilterEnabled = true;
	private Scene pingScene;
	final MeleeUI ui;

	public MeleeUIMinimapPanel(final MeleeUI meleeUI) {
		this.ui = meleeUI;
	}

	private static void noOpRedraw2() {
	}

	/**
	 * Red unless the PingColor data overrides the PingAttackColor entry.
	 */
	private int[] attackPingColor() {
		return pingColor("PingAttackColor", 255, 0, 0);
	}

	/**
	 * Builds a texture frame that fills the button, using the skin texture named by skinKey; the
	 * frame is named after the button plus the key.
	 */
	private UIFrame createMinimapButtonTexture(final SimpleButtonFrame button, final String skinKey) {
		final TextureFrame texture = new TextureFrame(button.getName() + skinKey, button, false,
				TextureFrame.DEFAULT_TEX_COORDS);
		texture.setTexture(ui.rootFrame.getSkinField(skinKey), ui.rootFrame);
		texture.setSetAllPoints(true);
		return texture;
	}

	/**
	 * Squared distance, so callers compare it against a squared radius and avoid a square root.
	 */
	private static float distanceSquared(final float[] a, final float x, final float y) {
		final float dx = a[0] - x;
		final float dy = a[1] - y;
		return dx * dx + dy * dy;
	}

	/**
	 * Groups points into connected clusters: a point joins a cluster when it lies within the
	 * radius of any member, so a chain can reach beyond the radius. For example, with radius 832,
	 * points at x = 0, 500 and 1000 form one camp at x = 500 even though the ends are 1000 apart.
	 * Each result is {mean x, mean y, sum of levels, max of the fourth value}. An empty list gives
	 * an empty result, and every pair of points is compared, so the cost grows with the square of
	 * the count.
	 */
	private static List<float[]> groupCreepCamps(final List<float[]> points, final float radiusSquared) {
		final List<float[]> camps = new ArrayList<>();
		final int[] assigned = new int[points.size()];
		Arrays.fill(assigned, -1);
		// poll takes from the head while add appends, so points are visited in FIFO order; the
		// order does not change the sums.
		final ArrayDeque<Integer> stack = new ArrayDeque<>();
		for (int i = 0; i < points.size(); i++) {
			if (assigned[i] != -1) {
				continue;
			}
			final int campNumber = camps.size();
			assigned[i] = campNumber;
			stack.add(i);
			float sx = 0, sy = 0, sl = 0, sv = 0;
			int count = 0;
			while (!stack.isEmpty()) {
				final float[] current = points.get(stack.poll());
				sx += current[0];
				sy += current[1];
				sl += current[2];
				sv = Math.max(sv, current[3]);
				count++;
				for (int j = 0; j < points.size(); j++) {
					// The current point is already assigned, so it never re-enters its own
					// cluster.
					if (assigned[j] == -1 && distanceSquared(current, points.get(j)[0], points.get(j)[1]) <= radiusSquared) {
						assigned[j] = campNumber;
						stack.add(j);
					}
				}
			}
			// count is at least 1, because each cluster starts from its seed point.
			camps.add(new float[] { sx / count, sy / count, sl, sv });
		}
		return camps;
	}

	/**
	 * A camp counts as known when any remembered camp centre lies within the radius of its centre.
	 */
	private boolean isKnownCreepCamp(final float[] camp, final float radiusSquared) {
		for (final float[] known : knownCreepCamps) {
			if (distanceSquared(known, camp[0], camp[1]) <= radiusSquared) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Projects the ground point at (x, y) through the world camera and tests it against the window
	 * bounds, edges included. It writes into MeleeUI's shared static vectors, overwriting their
	 * previous contents.
	 */
	private boolean isOnScreen(final float worldX, final float worldY) {
		final Vector3 worldSpot = MeleeUI.clickLocationTemp;
		worldSpot.set(worldX, worldY, ui.war3MapViewer.terrain.getGroundHeight(worldX, worldY));
		ui.war3MapViewer.worldScene.camera.worldToScreen(MeleeUI.screenCoordsVector, worldSpot);
		return MeleeUI.screenCoordsVector.x >= 0 && MeleeUI.screenCoordsVector.x <= Gdx.graphics.getWidth()
				&& MeleeUI.screenCoordsVector.y >= 0 && MeleeUI.screenCoordsVector.y <= Gdx.graphics.getHeight();
	}

	/**
	 * Index 0 means "on", matching the state suppliers in createMinimapButtons that return 0 when
	 * the option is set.
	 */
	private void setFormationMovementFromIndex(final int stateIndex) {
		setFormationMovement(stateIndex == 0);
	}

	private void setMinimapTerrainFromIndex(final int stateIndex) {
		setMinimapTerrain(stateIndex == 0);
	}

	private void setMinimapCreepsFromIndex(final int stateIndex) {
		setMinimapCreeps(stateIndex == 0);
	}

	private static void noOpRedraw0() {
	}

	private static void noOpRedraw1() {
	}

	/**
	 * Clamps the state into the range of states before picking a name. For example, the terrain
	 * button in state 1 gets the "MiniMapTerrainButtonInactive" textures with the Enabled, Pushed
	 * and Disabled suffixes.
	 */
	private void applyToggleBackdrops(final IntSupplier state, final String[] states, final SimpleButtonFrame button) {
		final String stateName = states[Math.max(0, Math.min(state.getAsInt(), states.length - 1))];
		// Formation buttons name their pushed backdrop with an "EnabledPushed" suffix.
		final boolean formationBackdrops = stateName.startsWith("MiniMapFormation");
		final String pushedSuffix = formationBackdrops ? "EnabledPushed" : "Pushed";
		button.setControlBackdrop(createMinimapButtonTexture(button, stateName + "Enabled"));
		button.setControlPushedBackdrop(createMinimapButtonTexture(button, stateName + pushedSuffix));
		button.setControlDisabledBackdrop(createMinimapButtonTexture(button, stateName + "Disabled"));
	}

	/**
	 * Repositions the button after the redraw so the newly created backdrop frames get laid out.
	 */
	private void runAndReposition(final Runnable redraw, final SimpleButtonFrame button) {
		redraw.run();
		button.positionBounds(ui.rootFrame, ui.uiViewport);
	}

	/**
	 * The next state is (max(0, state) + 1) modulo the state count: with three ally states, 2
	 * wraps to 0, and a negative state is treated as 0 and gives 1. apply runs before redraw, so
	 * the backdrops are rebuilt from the new state.
	 */
	private static void cycleToggle(final IntConsumer apply, final IntSupplier state, final String[] states,
			final Runnable redraw) {
		final int next = (Math.max(0, state.getAsInt()) + 1) % states.length;
		apply.accept(next);
		redraw.run();
	}

	/**
	 * Parses an "a,r,g,b" field with 0 to 255 channels and the alpha first; missing data or any
	 * other part count returns the fallback.
	 */
	private static Color minimapColor(final Element world, final String key, final Color fallback) {
		if (world != null && world.hasField(key)) {
			final String[] parts = world.getField(key).split(",");
			if (parts.length == 4) {
				return new Color(SafeParse.parseInt(parts[1]) / 255f, SafeParse.parseInt(parts[2]) / 255f,
						SafeParse.parseInt(parts[3]) / 255f, SafeParse.parseInt(parts[0]) / 255f);
			}
		}
		return fallback;
	}

	/**
	 * Returns the fallback when the data or the key is absent.
	 */
	private static float minimapField(final Element world, final String key, final float fallback) {
		if (world != null && world.hasField(key)) {
			return world.getFieldFloatValue(key);
		}
		return fallback;
	}

	/**
	 * Starts from the given defaults and replaces red, green and blue with parts 1 to 3 of an
	 * "a,r,g,b" entry. Each channel passes its default to SafeParse.parseInt, and entries without
	 * four parts are ignored.
	 */
	private int[] pingColor(final String key, final int red, final int green, final int blue) {
		final HashedGameObject pingColors = ui.war3MapViewer.miscData.get("PingColor");
		final int[] color = { red, green, blue };
		if (pingColors != null && pingColors.hasField(key)) {
			final String[] parts = pingColors.getField(key).split(",");
			if (parts.length == 4) {
				for (int i = 0; i < 3; i++) {
					color[i] = SafeParse.parseInt(parts[i + 1], color[i]);
				}
			}
		}
		return color;
	}

	/**
	 * Does nothing under a headless backend. Otherwise it reuses a pooled frame or creates one in
	 * the ping scene. It places the frame at the minimap position for the world point and starts
	 * the birth sequence. updateMinimapPings later switches to the stand sequence when a sequence
	 * ends and to the death sequence after expiry. The expiry time is taken from
	 * System.currentTimeMillis.
	 */
	private void pingMinimap(final float x, final float y, final float seconds, final int red, final int green,
			final int blue, final int birthSequence, final int standSequence, final int deathSequence) {
		if (Gdx.app.getType() == ApplicationType.HeadlessDesktop) {
			return;
		}
		SpriteFrame frame = freeMinimapPings.pollFirst();
		if (frame == null) {
			frame = (SpriteFrame) ui.rootFrame.createFrameByType("SPRITE", "SmashMinimapPing", ui.rootFrame, "", 0);
			frame.setScene(pingScene());
			ui.rootFrame.setSpriteFrameModel(frame, ui.rootFrame.getSkinField("MinimapIndicator"));
			frame.setZDepth(0.5f);
			frame.setModelScale(MINIMAP_PING_SCALE);
		}
		frame.setVertexColor(new Color(red / 255f, green / 255f, blue / 255f, 1f));
		frame.setFramePointX(FramePoint.LEFT, ui.meleeUIMinimap.toMinimapX(x));
		frame.setFramePointY(FramePoint.BOTTOM, ui.meleeUIMinimap.toMinimapY(y));
		frame.setSequence(birthSequence);
		frame.setVisible(true);
		final MinimapPing ping = new MinimapPing();
		ping.frame = frame;
		ping.sequence = standSequence;
		ping.deathSequence = deathSequence;
		ping.expireMillis = System.currentTimeMillis() + (long) (seconds * 1000f);
		minimapPings.add(ping);
	}

	/**
	 * Creates the ping scene once, with alpha blending and an empty clip rectangle that
	 * placePingScene fills each frame.
	 */
	private Scene pingScene() {
		if (pingScene == null) {
			pingScene = ui.war3MapViewer.addSimpleScene();
			pingScene.alpha = true;
			pingScene.clip = new Rectangle();
		}
		return pingScene;
	}

	/**
	 * Copies visibility and projection from the UI scene, then maps the minimap display area into
	 * the host camera rectangle to clip pings. If there is no minimap, the clip is left unchanged.
	 */
	private void placePingScene() {
		final Scene hosting = ui.uiScene;
		pingScene.show = hosting.show;
		pingScene.camera.copyProjection(hosting.camera);
		final MeleeUIMinimap minimap = ui.meleeUIMinimap;
		if (minimap == null) {
			return;
		}
		final Rectangle area = minimap.getDisplayArea();
		final ExtendViewport viewport = ui.uiViewport;
		final Rectangle hostRect = hosting.camera.rect;
		// The 0.8 by 0.6 frame span is scaled by how far the viewport is extended. For example, a
		// ratio of 1.25 makes the span 1.0 wide with an offset of -0.1, keeping it centred. Each
		// edge is then mapped linearly onto hostRect.
		final float unitsPerWorld = viewport.getWorldWidth() / viewport.getMinWorldWidth();
		final float unitsPerWorldVertical = viewport.getWorldHeight() / viewport.getMinWorldHeight();
		final float frameWorldWidth = 0.8f * unitsPerWorld;
		final float frameWorldHeight = 0.6f * unitsPerWorldVertical;
		final float offsetX = (0.8f - frameWorldWidth) / 2f;
		final float offsetY = (0.6f - frameWorldHeight) / 2f;
		final float left = hostRect.x
				+ (GameUI.unconvertX(viewport, area.x) - offsetX) / frameWorldWidth * hostRect.width;
		final float bottom = hostRect.y
				+ (GameUI.unconvertY(viewport, area.y) - offsetY) / frameWorldHeight * hostRect.height;
		final float right = hostRect.x
				+ (GameUI.unconvertX(viewport, area.x + area.width) - offsetX) / frameWorldWidth * hostRect.width;
		final float top = hostRect.y
				+ (GameUI.unconvertY(viewport, area.y + area.height) - offsetY) / frameWorldHeight * hostRect.height;
		pingScene.clip.set(left, bottom, right - left, top - bottom);
	}

	/**
	 * Defaults are a 30 second delay and a range of 1250, replaced by any AttackNotifyDelay or
	 * AttackNotifyRange entry in the Misc data.
	 */
	private void readAttackNotifySettings() {
		final HashedGameObject misc = ui.war3MapViewer.miscData.get("Misc");
		attackNotifyDelay = 30f;
		attackNotifyRange = 1250f;
		if (misc != null) {
			if (misc.hasField("AttackNotifyDelay")) {
				attackNotifyDelay = misc.getFieldFloatValue("AttackNotifyDelay");
			}
			if (misc.hasField("AttackNotifyRange")) {
				attackNotifyRange = misc.getFieldFloatValue("AttackNotifyRange");
			}
		}
	}

	/**
	 * Reads channels 1 to 3 of the field as 0 to 1 floats; a missing key gives pure blue at
	 * fallbackBlue, so 50 gives about (0, 0, 0.196). world must not be null, and createMinimap
	 * checks this before calling.
	 */
	private static float[] rgb(final Element world, final String key, final int fallbackBlue) {
		if (!world.hasField(key)) {
			return new float[] { 0f, 0f, fallbackBlue / 255f };
		}
		return new float[] { world.getFieldValue(key, 1) / 255.0f, world.getFieldValue(key, 2) / 255.0f,
				world.getFieldValue(key, 3) / 255.0f };
	}

	/**
	 * Missing frames, and frames that are not buttons, are ignored.
	 */
	private void setButtonEnabled(final String buttonFrameName, final boolean enabled) {
		final UIFrame button = ui.rootFrame.getFrameByName(buttonFrameName, 0);
		if (button instanceof SimpleButtonFrame) {
			((SimpleButtonFrame) button).setEnabled(enabled);
		}
	}

	/**
	 * If the button is missing, nothing is wired and the owner's previous redraw stays in place.
	 * Otherwise the backdrops are applied at once, the redraw is handed to the owner, and a click
	 * cycles the state. The order of states must match the indices the state supplier returns.
	 */
	private void setupMinimapToggle(final String buttonName, final IntSupplier state, final IntConsumer apply,
			final Consumer<Runnable> setRedraw, final String... states) {
		final SimpleButtonFrame button = (SimpleButtonFrame) ui.rootFrame.getFrameByName(buttonName, 0);
		if (button == null) {
			return;
		}
		final Runnable applyBackdrops = () -> applyToggleBackdrops(state, states, button);
		final Runnable redraw = () -> runAndReposition(applyBackdrops, button);
		applyBackdrops.run();
		setRedraw.accept(redraw);
		button.setOnClick(() -> cycleToggle(apply, state, states, redraw));
	}

	public void applyFilterButtonsEnabled() {
		setButtonEnabled("MiniMapAllyButton", allyFilterEnabled);
		setButtonEnabled("MiniMapCreepButton", creepFilterEnabled);
	}

	/**
	 * Cancels any pending targeted command first, by clearing the unit, the command, the order id
	 * and any dragged item and rebuilding the command card, so the next map click is read as a
	 * signal.
	 */
	public void beginMinimapSignal() {
		if (ui.activeCommand != null) {
			ui.activeCommandUnit = null;
			ui.activeCommand = null;
			ui.activeCommandOrderId = -1;
			if (ui.draggingItem != null) {
				ui.commands.setDraggingItem(null);
			}
			ui.commands.clearAndRepopulateCommandCard();
		}
		ui.minimapSignalTargeting = true;
	}

	public MeleeUIMinimap createMinimap(final War3MapViewer viewer) {
		// The display area is in UI units, scaled by the width and height ratio corrections.
		final Rectangle displayArea = new Rectangle(18.75f * ui.widthRatioCorrection,
				13.75f * ui.heightRatioCorrection, 278.75f * ui.widthRatioCorrection,
				276.25f * ui.heightRatioCorrection);
		Texture terrainTexture = null;
		// A TGA image is preferred over a BLP one. If the TGA fails to load, the error is logged
		// and the terrain texture stays null, as it does when neither file exists.
		if (viewer.dataSource.has("war3mapMap.tga")) {
			try {
				terrainTexture = ImageUtils
						.getTextureNoColorCorrection(TgaFile.readTGAPixels("war3mapMap.tga", viewer.dataSource.getResourceAsStream("war3mapMap.tga")));
			}
			catch (final IOException e) {
				Log.error("Could not load minimap TGA file");
				Log.error(e);
			}
		}
		else if (viewer.dataSource.has("war3mapMap.blp")) {
			terrainTexture = ImageUtils.getAnyExtensionTexture(viewer.dataSource, "war3mapMap.blp");
		}
		// Loads one team-colour texture per possible player slot.
		final int maxPlayers = ui.war3MapViewer.getGameData().getMaxPlayers();
		final Texture[] teamTextures = new Texture[maxPlayers];
		for (int i = 0; i < maxPlayers; i++) {
			teamTextures[i] = ImageUtils.getAnyExtensionTexture(viewer.dataSource,
					ReplaceableIds.getTeamTexturePath(viewer.dataSource, 1, i));
		}
		// The icon textures are passed to MeleeUIMinimap in this fixed order.
		final Texture[] iconTextures = new Texture[] {
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "UI\\MiniMap\\minimap-gold.blp"),
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "UI\\MiniMap\\minimap-neutralbuilding.blp"),
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "UI\\MiniMap\\minimap-hero.blp"),
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "UI\\MiniMap\\minimap-gold-entangled.blp"),
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "UI\\MiniMap\\minimap-gold-haunted.blp"),
				ImageUtils.getAnyExtensionTexture(viewer.mapMpq, "Textures\\white.blp") };

		final Rectangle playableMapArea = viewer.terrain.getPlayableMapArea();
		final MeleeUIMinimap meleeUIMinimap = new MeleeUIMinimap(displayArea, playableMapArea, terrainTexture,
				teamTextures, iconTextures);
		meleeUIMinimap.setMaskedAreasPartiallyVisible(viewer.isMaskedAreasPartiallyVisible());
		// Creep fog colours are set only when FogOfWar data exists; otherwise the minimap keeps
		// its own colours.
		final Element fogOfWar = viewer.miscData == null ? null : viewer.miscData.get("FogOfWar");
		if (fogOfWar != null) {
			meleeUIMinimap.setCreepColors(rgb(fogOfWar, "FogColorCreepNormal", 50),
					rgb(fogOfWar, "FogColorCreepAllied", 50));
		}
		return meleeUIMinimap;
	}

	public void createMinimapButtons() {
		ui.minimapButtonBar = ui.rootFrame.createSimpleFrame("MinimapButtonBar", ui.consoleUI, 0);
		final SimpleButtonFrame signalButton = (SimpleButtonFrame) ui.rootFrame.getFrameByName("MinimapSignalButton",
				0);
		if (signalButton != null) {
			signalButton.setOnClick(this::beginMinimapSignal);
			ui.tooltips.setFrameTooltip(signalButton, "MINIMAPSIGNALTOOLTIP");
		}
		// Each state supplier returns 0 when its option is on, matching the order of the state
		// names given after it.
		final GameOptions options = GameOptions.get();
		setupMinimapToggle("MiniMapTerrainButton", () -> options.isMinimapTerrain() ? 0 : 1,
				this::setMinimapTerrainFromIndex, r -> this.minimapTerrainRedraw = r,
				"MiniMapTerrainButtonActive", "MiniMapTerrainButtonInactive");
		final AllyColorFilter allyFilter = ui.war3MapViewer.getAllyColorFilter();
		// The ally filter receives the redraw as a listener, so a change to the filter state from
		// elsewhere also updates the button.
		setupMinimapToggle("MiniMapAllyButton", allyFilter::getState,
				this::setAllyColorFilterByPlayer, allyFilter::addListener,
				"MiniMapAllyButtonOff", "MiniMapAllyButtonInactive", "MiniMapAllyButtonActive");
		setupMinimapToggle("MiniMapCreepButton", () -> options.isMinimapCreeps() ? 0 : 1,
				this::setMinimapCreepsFromIndex, r -> this.minimapCreepRedraw = r,
				"MiniMapCreepButtonActive", "MiniMapCreepButtonInactive");
		setupMinimapToggle("FormationButton", () -> options.isFormationMovement() ? 0 : 1,
				this::setFormationMovementFromIndex, r -> this.formationRedraw = r,
				"MiniMapFormationOnButton", "MiniMapFormationOffButton");
		ui.tooltips.setFrameTooltip(ui.rootFrame.getFrameByName("MiniMapTerrainButton", 0),
				"MINIMAPTERRAINTOOLTIP");
		ui.tooltips.setFrameTooltip(ui.rootFrame.getFrameByName("MiniMapAllyButton", 0), "MINIMAPALLYCOLORTOOLTIP");
		ui.tooltips.setFrameTooltip(ui.rootFrame.getFrameByName("MiniMapCreepButton", 0),
				"MINIMAPCREEPCOLORTOOLTIP");
		ui.tooltips.setFrameTooltip(ui.rootFrame.getFrameByName("FormationButton", 0), "FORMATION_TOOLTIP");
		applyFilterButtonsEnabled();
	}

	public void enableFilterButtons(final boolean allyEnabled, final boolean creepEnabled) {
		this.allyFilterEnabled = allyEnabled;
		this.creepFilterEnabled = creepEnabled;
		applyFilterButtonsEnabled();
	}

	/**
	 * Alt inverts the formation setting only while the formation toggle option is on; for example,
	 * formation on, toggle on and Alt held give false.
	 */
	public boolean isFormationOrder() {
		return GameOptions.get().isFormationMovement() != (GameOptions.get().isFormationToggle() && MeleeUIInput.isAltDown());
	}

	/**
	 * Only alerts for the local player move the quick camera position.
	 */
	public void noteAlertPosition(final int playerIndex, final float x, final float y) {
		if (playerIndex == ui.war3MapViewer.getLocalPlayerIndex()) {
			ui.getCameraManager().setQuickPosition(x, y);
		}
	}

	/**
	 * Ends targeting, shows the signal locally, then passes it to the order listener.
	 */
	public void sendMinimapSignal(final float x, final float y) {
		ui.minimapSignalTargeting = false;
		showMinimapSignal(ui.war3MapViewer.getLocalPlayerIndex(), x, y);
		ui.unitOrderListener.minimapSignal(x, y);
	}

	/**
	 * The index is taken modulo 3 to fit the three ally-filter states. The new state is saved and
	 * set on the filter, whose listeners include the button redraw.
	 */
	public void setAllyColorFilterByPlayer(final int playerIndex) {
		final int newState = playerIndex % 3;
		GameOptions.get().setAllyFilter(newState);
		GameOptions.get().save();
		ui.war3MapViewer.getAllyColorFilter().setState(newState);
	}

	/**
	 * Unlike setMinimapCreeps, this does not save the options. Resetting the refresh time makes
	 * the next updateCreepCamps call recompute the camps.
	 */
	public void setCreepCampFilterState(final boolean on) {
		GameOptions.get().setMinimapCreeps(on);
		creepCampsRefreshMillis = 0L;
		minimapCreepRedraw.run();
	}

	public void setFormationMovement(final boolean on) {
		GameOptions.get().setFormationMovement(on);
		GameOptions.get().save();
		formationRedraw.run();
	}

	public void setMinimapCreeps(final boolean on) {
		GameOptions.get().setMinimapCreeps(on);
		GameOptions.get().save();
		creepCampsRefreshMillis = 0L;
		minimapCreepRedraw.run();
	}

	/**
	 * Needs meleeUIMinimap to exist, because the terrain visibility is set on it directly.
	 */
	public void setMinimapTerrain(final boolean on) {
		GameOptions.get().setMinimapTerrain(on);
		GameOptions.get().save();
		ui.meleeUIMinimap.setTerrainVisible(on);
		minimapTerrainRedraw.run();
	}

	public void showMinimapSignal(final int playerIndex, final float x, final float y) {
		// The colour is packed as RGBA, so shifts of 24, 16 and 8 take red, green and blue;
		// 0xFF0303FF gives 255, 3, 3.
		final int rgba = MeleeChat.playerTextColorRgba(ui.war3MapViewer.simulation.getPlayer(playerIndex).getColor());
		pingMinimap(x, y, MINIMAP_SIGNAL_SECONDS, rgba >>> 24 & 0xff, rgba >>> 16 & 0xff, rgba >>> 8 & 0xff,
				MINIMAP_ALLY_PING_BIRTH, MINIMAP_ALLY_PING_STAND, MINIMAP_ALLY_PING_DEATH);
		ui.war3MapViewer.getUiSounds().getSound("MapPing").play(ui.uiScene.audioContext, 0, 0, 0);
	}

	/**
	 * Attacks from the owner's own units, or from players the owner is passive-allied with, are
	 * ignored. Alerts cover the local player's units, units of players sharing control with the
	 * local player, and units of human players still playing who are mutually passive-allied with
	 * the local player. Buildings alert only if they have the alarm ability, and units already on
	 * screen never alert.
	 */
	public void unitAttacked(final CUnit hurtUnit, final CUnit attacker) {
		final CSimulation simulation = ui.war3MapViewer.simulation;
		final int localPlayerIndex = ui.war3MapViewer.getLocalPlayerIndex();
		final int playerIndex = hurtUnit.getPlayerIndex();
		final CBasePlayer player = simulation.getPlayer(playerIndex);
		if (attacker.getPlayerIndex() == playerIndex
				|| player.hasAlliance(attacker.getPlayerIndex(), CAllianceType.PASSIVE)) {
			return;
		}
		final boolean ownUnit = playerIndex == localPlayerIndex
				|| player.hasAlliance(localPlayerIndex, CAllianceType.SHARED_CONTROL);
		final boolean computerAlert = ownUnit || (player.getController() == CMapControl.USER
				&& player.getSlotState() == CPlayerSlotState.PLAYING
				&& player.hasAlliance(localPlayerIndex, CAllianceType.PASSIVE)
				&& simulation.getPlayer(localPlayerIndex).hasAlliance(playerIndex, CAllianceType.PASSIVE));
		if (!computerAlert || (hurtUnit.isBuilding() && hurtUnit.getAbilityByRawcode(CUnitData.ALARM_ABILITY_ID) == null)) {
			return;
		}
		if (isOnScreen(hurtUnit.getX(), hurtUnit.getY())) {
			return;
		}
		if (attackNotifyDelay < 0f) {
			readAttackNotifySettings();
		}
		// Game time in seconds, at 0.05 seconds per turn tick.
		final float gameTime = simulation.getGameTurnTick() * 0.05f;
		final float[] lastAlert = lastAttackAlerts.get(playerIndex);
		if (lastAlert != null) {
			final float dx = hurtUnit.getX() - lastAlert[1];
			final float dy = hurtUnit.getY() - lastAlert[2];
			// Alerts for the same owner are suppressed when they fall within both the delay and
			// the range of the last one. With the defaults, an alert at 100 s at (0, 0) suppresses
			// one at 120 s at (1000, 0), since 1e6 is at most 1.5625e6, but not one at (2000, 0).
			if (gameTime - lastAlert[0] < attackNotifyDelay && dx * dx + dy * dy <= attackNotifyRange * attackNotifyRange) {
				return;
			}
		}
		lastAttackAlerts.put(playerIndex, new float[] { gameTime, hurtUnit.getX(), hurtUnit.getY() });
		final boolean building = hurtUnit.isBuilding();
		String soundKey;
		if (ownUnit) {
			soundKey = building ? "TownAttackSound" : "UnderAttackSound";
		}
		else {
			soundKey = building ? "AllyTownUnderAttackSound" : "AllyUnderAttackSound";
			// Alerts for allied units also show a ten-second game message, with the owner's name
			// put in place of %s.
			final String alert = ui.rootFrame.getErrorString(building ? "Allytownattack" : "Allyunderattack");
			if (alert != null && !alert.isEmpty()) {
				ui.messages.showGameMessage(alert.replace("%s", player.getName()), 10f);
			}
		}
		if (ui.rootFrame.hasSkinField(soundKey)) {
			final UnitSound sound = ui.war3MapViewer.getUiSounds()
					.getSound(ui.rootFrame.getSkinField(soundKey));
			if (sound != null) {
				sound.play(ui.uiScene.audioContext, 0, 0, 0);
			}
		}
		final int[] attackColor = attackPingColor();
		pingMinimap(hurtUnit.getX(), hurtUnit.getY(), ATTACK_PING_SECONDS, attackColor[0], attackColor[1],
				attackColor[2], MINIMAP_PING_BIRTH, MINIMAP_PING_STAND, MINIMAP_PING_DEATH);
		ui.getCameraManager().setQuickPosition(hurtUnit.getX(), hurtUnit.getY());
	}

	/**
	 * Hides every marker when the option, the minimap, the melee map or partial masked visibility
	 * is off, or when the score screen is up. Between refreshes it only restarts marker animations
	 * that have ended. Before seeding, it waits until the first turn tick has passed.
	 */
	public void updateCreepCamps(final long gameTimeMillis) {
		final GameOptions options = GameOptions.get();
		final boolean available = options.isMinimapCreeps() && ui.meleeUIMinimap.isVisible()
				&& !ui.scoreScreen.isVisible()
				&& ui.war3MapViewer.isMeleeMap()
				&& ui.war3MapViewer.isMaskedAreasPartiallyVisible();
		if (!available) {
			for (final SpriteFrame frame : creepCampFrames) {
				frame.setVisible(false);
			}
			return;
		}
		if (gameTimeMillis < creepCampsRefreshMillis) {
			for (final SpriteFrame frame : creepCampFrames) {
				if (frame.isVisible() && frame.isSequenceEnded()) {
					frame.setSequence(0);
				}
			}
			return;
		}
		final CSimulation simulation = ui.war3MapViewer.simulation;
		if (!creepCampsStarted && simulation.getGameTurnTick() == 0) {
			return;
		}
		creepCampsRefreshMillis = gameTimeMillis + CREEP_CAMPS_REFRESH_MILLIS;
		final HashedGameObject misc = ui.war3MapViewer.miscData.get("Misc");
		final Element minimap = ui.war3MapViewer.miscData.get("Minimap");
		// The camp radius is 32 units per pathing cell, so the default of 26 cells gives 832.
		float campDistance = 32f * 26f;
		if (misc != null && misc.hasField("CreepCampPathingCellDistance")) {
			campDistance = 32f * misc.getFieldFloatValue("CreepCampPathingCellDistance");
		}
		final float radiusSquared = campDistance * campDistance;
		final int localPlayerIndex = ui.war3MapViewer.getLocalPlayerIndex();
		final boolean observerView = ui.war3MapViewer.isObserverView();
		final List<CUnit> creeps = new ArrayList<>();
		final List<float[]> currentPoints = new ArrayList<>();
		// Only living, unhidden, non-building neutral-aggressive units count. The fourth value is
		// 1 when observing or when the unit is visible to the local player.
		for (final CUnit unit : simulation.getUnits()) {
			if (unit.isDead() || unit.isHidden() || unit.isBuilding()
					|| !simulation.isNeutralAggressive(unit.getPlayerIndex())) {
				continue;
			}
			creeps.add(unit);
			currentPoints.add(new float[] { unit.getX(), unit.getY(), unit.getUnitType().getLevel(),
					(observerView || unit.isVisible(simulation, localPlayerIndex)) ? 1f : 0f });
		}
		final float middleThreshold = minimapField(minimap, "MinimapMiddleCampThreshold", 10f);
		final float toughThreshold = minimapField(minimap, "MinimapToughCampThreshold", 20f);
		final float middleScale = minimapField(minimap, "MinimapMiddleCampScale", 1.3f);
		final Color weakColor = minimapColor(minimap, "MinimapWeakCampColor", new Color(0f, 0.78431374f, 0f, 1f));
		final Color middleColor = minimapColor(minimap, "MinimapMiddleCampColor", new Color(1f, 0.5019608f, 0f, 1f));
		final Color toughColor = minimapColor(minimap, "MinimapToughCampColor", new Color(0.8627451f, 0f, 0f, 1f));

		if (!creepCampsStarted) {
			creepCampsStarted = true;
			// Seed the known camps from the initial creeps, or from the current creeps if none were kept.
			final List<float[]> startingCreeps = ui.war3MapViewer.takeInitialCreeps();
			final List<float[]> startingPoints = new ArrayList<>();
			for (final float[] row : startingCreeps.isEmpty() ? currentPoints : startingCreeps) {
				// Seeded points are always treated as visible.
				startingPoints.add(new float[] { row[0], row[1], row[2], 1f });
			}
			knownCreepCamps.addAll(groupCreepCamps(startingPoints, radiusSquared));
		}

		// Only creeps not counted before can form new camps; those start with no level.
		final List<float[]> newPoints = new ArrayList<>();
		for (int i = 0; i < creeps.size(); i++) {
			if (accountedCreeps.add(creeps.get(i))) {
				newPoints.add(currentPoints.get(i));
			}
		}
		// Dead creeps are dropped only after new ones are recorded, so the set holds only living
		// units between updates.
		accountedCreeps.removeIf(CUnit::isDead);
		for (final float[] camp : groupCreepCamps(newPoints, radiusSquared)) {
			if (!isKnownCreepCamp(camp, radiusSquared)) {
				// A new camp gets level 0, so it shows with the weak colour and scale.
				camp[2] = 0f;
				knownCreepCamps.add(camp);
			}
		}

		// Remembered camps disappear once that camp is visible yet has no creep left.
		final CPlayerFogOfWar fog = ui.war3MapViewer.getFogOfWar();
		final PathingGrid pathing = simulation.getPathingGrid();
		final Iterator<float[]> camps = knownCreepCamps.iterator();
		while (camps.hasNext()) {
			final float[] camp = camps.next();
			final boolean visible = fog != null && CFogState.VISIBLE.equals(fog.getFogState(simulation,
					pathing.getFogOfWarIndexX(camp[0]), pathing.getFogOfWarIndexY(camp[1])));
			if (visible && creeps.stream().noneMatch(c -> distanceSquared(camp, c.getX(), c.getY()) <= radiusSquared)) {
				camps.remove();
			}
		}
		// The level is the sum of the creep levels in the camp. With the default thresholds, three
		// level-5 creeps (15) give a middle camp, orange at 1.3 scale, and 22 gives the tough skin
		// in red.
		for (int i = 0; i < knownCreepCamps.size(); i++) {
			final float[] camp = knownCreepCamps.get(i);
			final float x = camp[0];
			final float y = camp[1];
			final int level = (int) camp[2];
			// Frames are created on demand, so marker i always exists for camp i.
			while (creepCampFrames.size() <= i) {
				final SpriteFrame frame = (SpriteFrame) ui.rootFrame.createFrameByType("SPRITE",
						"SmashMinimapCreepCamp", ui.rootFrame, "", 0);
				frame.setZDepth(0.5f);
				creepCampFrames.add(frame);
				creepCampModels.add(null);
			}
			final SpriteFrame frame = creepCampFrames.get(i);
			final boolean tough = level >= toughThreshold;
			final String skin = ui.rootFrame
					.getSkinField(tough ? "MinimapCreepCampTough" : "MinimapCreepCamp");
			if (!skin.equals(creepCampModels.get(i))) {
				ui.rootFrame.setSpriteFrameModel(frame, skin);
				creepCampModels.set(i, skin);
			}
			final boolean middle = !tough && level >= middleThreshold;
			frame.setModelScale(MINIMAP_CREEP_CAMP_SCALE * (middle ? middleScale : 1f));
			frame.setVertexColor(tough ? toughColor : middle ? middleColor : weakColor);
			frame.setFramePointX(FramePoint.LEFT, ui.meleeUIMinimap.toMinimapX(x / 1f));
			frame.setFramePointY(FramePoint.BOTTOM, ui.meleeUIMinimap.toMinimapY(y / 1f));
			// A newly shown marker restarts its animation from the beginning.
			if (!frame.isVisible()) {
				frame.setSequence(0);
				frame.setVisible(true);
			}
		}
		// Frames beyond the camp count belong to camps that were removed, so they are hidden.
		for (int i = knownCreepCamps.size(); i < creepCampFrames.size(); i++) {
			creepCampFrames.get(i).setVisible(false);
		}
	}

	/**
	 * Projects the four screen corners, (0,0), (w,0), (w,h) and (0,h) in that order, onto the
	 * plane at the camera target height. Each corner is written as an x, y pair into the array the
	 * minimap holds.
	 */
	public void updateMinimapCameraFootprint() {
		final float[] footprint = ui.meleeUIMinimap.getCameraFootprint();
		final int screenWidth = Gdx.graphics.getWidth();
		final int screenHeight = Gdx.graphics.getHeight();
		for (int i = 0; i < 4; i++) {
			final int screenX = (i == 1 || i == 2) ? screenWidth : 0;
			final int screenY = (i >= 2) ? screenHeight : 0;
			ui.war3MapViewer.getClickLocationOnZPlane(minimapCornerTemp, screenX, screenY, ui.cameraManager.target.z);
			footprint[i * 2] = minimapCornerTemp.x;
			footprint[i * 2 + 1] = minimapCornerTemp.y;
		}
	}

	/**
	 * Each live ping replays its stand sequence whenever the current one ends, so birth plays
	 * first. At expiry it switches to death. Once death ends, the frame is hidden and returned to
	 * the pool.
	 */
	public void updateMinimapPings(final long gameTimeMillis) {
		if (pingScene != null) {
			placePingScene();
		}
		final Iterator<MinimapPing> iterator = minimapPings.iterator();
		while (iterator.hasNext()) {
			final MinimapPing ping = iterator.next();
			if (ping.dying) {
				if (ping.frame.isSequenceEnded()) {
					ping.frame.setVisible(false);
					freeMinimapPings.add(ping.frame);
					iterator.remove();
				}
			}
			else if (gameTimeMillis >= ping.expireMillis) {
				ping.dying = true;
				ping.frame.setSequence(ping.deathSequence);
			}
			else if (ping.frame.isSequenceEnded()) {
				ping.frame.setSequence(ping.sequence);
			}
		}
	}

	/**
	 * State for one ping: its frame, its expiry time in milliseconds, the looping and death
	 * sequence indices, and whether the death sequence has begun.
	 */
	private static final class MinimapPing {
		private SpriteFrame frame;
		private long expireMillis;
		private int sequence;
		private int deathSequence;
		private boolean dying;
	}
	/**
	 * Green unless the PingColor data overrides its own PingColor entry.
	 */
	private int[] pingColor() {
		return pingColor("PingColor", 0, 255, 0);
	}

	/**
	 * The birth sequence serves as both the opening and the looping sequence until expiry.
	 */
	public void pingMinimap(final float x, final float y, final float seconds, final int red, final int green,
			final int blue, final boolean immediate) {
		pingMinimap(x, y, seconds, red, green, blue, MINIMAP_PING_BIRTH, MINIMAP_PING_BIRTH, MINIMAP_PING_DEATH);
	}

	/**
	 * The stand sequence serves as both the opening and the looping sequence, in the default or
	 * configured ping colour.
	 */
	public void pingMinimap(final float x, final float y, final float seconds) {
		final int[] color = pingColor();
		pingMinimap(x, y, seconds, color[0], color[1], color[2], MINIMAP_PING_STAND, MINIMAP_PING_STAND,
				MINIMAP_PING_DEATH);
	}
}
