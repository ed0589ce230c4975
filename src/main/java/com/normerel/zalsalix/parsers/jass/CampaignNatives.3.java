package com.normerel.zalsalix.parsers.jass;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.viewer5.handlers.mdx.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;

final class CampaignNatives {
	private final War3MapViewer viewer;
	private final ZalsalixUI ui;
	private final CSimulation simulation;
	private final LocalUiLink link;

	/**
	 * Each listed native is registered as a no-op that returns null.
	 */
	private void ignored(String... names) {
		for (final String name : names) {
			add(name, (args, globals, trigger) -> null);
		}
	}

	private static int integer(final List<JassValue> args, final int offset) {
		// Reads argument `offset` as an integer through the shared visitor. A non-integer value is
		// handled by the visitor, not here.
		return args.get(offset).visit(IntegerJassValueVisitor.getInstance());
	}

	private static int color(final List<JassValue> args, final int offset) {
		// Packs four integer arguments into one int, with the first in the top byte. Each is
		// masked to 8 bits, so out-of-range values wrap: 255, 128, 0, 64 gives 0xFF800040, while
		// 256 becomes 0 and -1 becomes 255.
		return ((integer(args, offset) & 0xFF) << 24) | ((integer(args, offset + 1) & 0xFF) << 16)
				| ((integer(args, offset + 2) & 0xFF) << 8) | (integer(args, offset + 3) & 0xFF);
	}

	private static float colorByte(final List<JassValue> args, final int offset) {
		// Clamps instead of wrapping, then scales to [0, 1]. So 300 gives 1.0, -5 gives 0.0, and
		// 128 gives about 0.502.
		return Math.max(0, Math.min(255, integer(args, offset))) / 255f;
	}

	private static boolean bool(
			final List<JassValue> args,
			final int offset) {
		return args.get(offset).visit(BooleanJassValueVisitor.getInstance());
	}

	private static HandleJassValue deformationHandle(final HandleJassType type,
			final CTerrainDeformations.Deformation deformation) {
		// A deformation in slot 0 yields a handle with a null payload, so the script sees it as a
		// null handle.
		return new HandleJassValue(type, deformation.getSlot() == 0 ? null : deformation);
	}

	private GameCameraManager camera() {
		return this.ui.getCameraManager();
	}

	/**
	 * Swaps a classic/reforged campaign path for the other edition's path when the running map belongs to the
	 * other edition or the given path is missing.
	 */
	private String campaignEditionLevel(final String path) {
		if (path == null) {
			return null;
		}
		final Locale locale = Locale.ROOT;
		// Lowercase with the root locale so folder matching does not depend on the user's locale.
		// Forward slashes become backslashes so both separator styles match the same markers.
		final String normalizedPath = path.toLowerCase(locale).replace('/', '\\');
		final boolean classic = normalizedPath.contains("campaign\\classic\\");
		if (classic || normalizedPath.contains("campaign\\reforged\\")) {
			final DataSource dataSource = this.viewer.dataSource;
			// This is only reached when the path lies under one of the two edition folders. A null
			// result means there is nothing to swap to, and the path is returned unchanged.
			final String otherPath = otherCampaignEditionLevel(dataSource, path, normalizedPath, classic);
			if (otherPath != null) {
				final String mapFileName = this.viewer.getMapFileName();
				// A null map file name becomes an empty string, so neither edition flag is set.
				final String normalizedMapFileName = mapFileName == null ? ""
						: mapFileName.toLowerCase(locale).replace('/', '\\');
				final boolean playingClassic = normalizedMapFileName.contains("campaign\\classic\\");
				final boolean playingReforged = normalizedMapFileName.contains("campaign\\reforged\\");
				// Use the other edition's path in three cases: the running map is in the classic
				// folder and the path is not, the running map is in the reforged folder and the
				// path is classic, or the given path does not exist. If the map name is in neither
				// folder, only the last case applies.
				if ((playingClassic && !classic) || (playingReforged && classic) || !dataSource.has(path)) {
					return otherPath;
				}
			}
		}
		return path;
	}

	/**
	 * This is a fixed lookup: 1→1, 2→3, 3→2, 4→4, 7→0. Any other input gives -1.
	 */
	private static int classicCampaignOfRace(final int race) {
		switch (race) {
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
			return 2;
		case 4:
			return 4;
		case 7:
			return 0;
		default:
			return -1;
		}
	}

	private boolean isCampaignMission() {
		final String mapFileName = this.viewer.getMapFileName();
		final String normalizedMapFileName = mapFileName == null ? ""
				: mapFileName.toLowerCase(Locale.ROOT).replace('/', '\\');
		// A map under either edition folder always counts. Otherwise the answer depends on whether
		// a campaign is playing and lists this map by its original, unnormalized name.
		if (!normalizedMapFileName.contains("campaign\\classic\\")
				&& !normalizedMapFileName.contains("campaign\\reforged\\")) {
			final War3Campaign campaign = War3Campaign.playing();
			return campaign != null && campaign.hasMap(mapFileName);
		}
		return true;
	}

	interface EffectChangePreparer {
		EffectChange prepare(List<JassValue> args);
	}

	interface EffectChange {
		void apply(RenderSpellEffect effect);
	}

	private JassValue prepareEffectChange(final EffectChangePreparer preparer, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope trigger) {
		final ScriptEffect handle = object(args, 0);
		if (handle != null) {
			// The preparer reads its own list copy right away, on the calling side. Only the
			// resulting change is deferred to the command queue. A null change sends nothing.
			final EffectChange change = preparer.prepare(new ArrayList<>(args));
			if (change != null) {
				this.link.commands().send(() -> applyChangeToLiveEffect(handle, change));
			}
		}
		return null;
	}

	private static void applyChangeToLiveEffect(final ScriptEffect effect, final EffectChange change) {
		// The live effect may be gone by the time the queued command runs. In that case the change
		// is dropped without error.
		final RenderSpellEffect liveEffect = effect.getLiveEffect();
		if (liveEffect != null) {
			change.apply(liveEffect);
		}
	}

	/**
	 * STRUCTURE and HERO come from unit type flags. Every other constant matches only when a
	 * classification has the identical enum name, and no match gives false.
	 */
	private static boolean isOfType(final CUnitType unitType, final CUnitTypeJass type) {
		switch (type) {
		case STRUCTURE: {
			return unitType.isBuilding();
		}
		case HERO: {
			return unitType.isHero();
		}
		default: {
			for (final CUnitClassification classification : unitType.getClassifications()) {
				if (classification.name().equals(type.name())) {
					return true;
				}
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Any race not listed, including future enum constants, maps to race 7.
	 */
	private CRace jassRace(
			final CUnitRace race) {
		final CRaceManager raceManager = viewer.getGameData().getRaceManager();
		switch (race) {
		case HUMAN:
			return raceManager.getRace(1);
		case ORC:
			return raceManager.getRace(2);
		case UNDEAD:
			return raceManager.getRace(3);
		case NIGHTELF:
			return raceManager.getRace(4);
		case DEMON:
			return raceManager.getRace(5);
		default:
			return raceManager.getRace(7);
		}
	}

	private void addMinimapIcon(final ScriptMinimapIcon icon) {
		this.viewer.getScriptMinimapIcons().add(icon);
	}

	private JassValue setAllyColorFilterState(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		this.viewer.getAllyColorFilter().setState(integer(args, 0));
		return null;
	}

	private JassValue getAllyColorFilterState(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(this.viewer.getAllyColorFilter().getState());
	}

	private JassValue setSourceNoiseDefault(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		setSourceNoise(real(args, 0), real(args, 1), false);
		return null;
	}

	private JassValue setTargetNoiseDefault(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		setTargetNoise(real(args, 0), real(args, 1), false);
		return null;
	}

	private JassValue setSourceNoiseWithFlag(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		setSourceNoise(real(args, 0), real(args, 1), bool(args, 2));
		return null;
	}

	private JassValue setTargetNoiseWithFlag(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		setTargetNoise(real(args, 0), real(args, 1), bool(args, 2));
		return null;
	}

	private JassValue targetXValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().targetX()));
	}

	private JassValue targetYValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().targetY()));
	}

	private JassValue targetZValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().targetZ()));
	}

	private JassValue eyeXValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().eyeX()));
	}

	private JassValue eyeYValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().eyeY()));
	}

	private JassValue eyeZValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(local(link.view().eyeZ()));
	}

	private JassValue targetPointHandle(final HandleJassType type, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final LocalUiLink.View view = link.view();
		// Only X and Y go into the point; Z from the view is dropped.
		return new HandleJassValue(type, new AbilityPointTarget(local(view.targetX()), local(view.targetY())));
	}

	private JassValue eyePointHandle(final HandleJassType type, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final LocalUiLink.View view = link.view();
		// Only X and Y go into the point; Z from the view is dropped.
		return new HandleJassValue(type, new AbilityPointTarget(local(view.eyeX()), local(view.eyeY())));
	}

	private void setCameraSmoothing(final float amount) {
		camera().setSmoothingFactor(amount);
	}

	private JassValue sendCameraSmoothing(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float amount = real(args, 0);
		// The value is read from the arguments now and applied later through the camera channel.
		link.sendCamera(() -> setCameraSmoothing(amount));
		return null;
	}

	private void loadCinematicCamera(final String modelPath) {
		final String cooked = War3MapViewer.mdx(modelPath);
		// Checks for the cooked .mdx path or its .mdl variant before loading, so a missing model
		// leaves the camera untouched. Only the model's first camera is used, and a model without
		// cameras changes nothing.
		if (this.viewer.dataSource.has(cooked) || this.viewer.dataSource.has(War3MapViewer.mdl(cooked))) {
			final MdxModel model = this.viewer.loadModelMdx(modelPath);
			if (model != null && !model.getCameras().isEmpty()) {
				camera().setCinematicCamera((Camera) model.getCameras().get(0), model);
			}
		}
	}

	private JassValue sendCameraModel(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String modelPath = string(args, 0);
		// A null or empty path sends no camera command.
		if (modelPath != null && !modelPath.isEmpty()) {
			link.sendCamera(() -> loadCinematicCamera(modelPath), 60);
		}
		return null;
	}

	private void setCameraRotateMode(final float angleOfAttack, final float radius, final float rotationRate,
			final float rollRate) {
		camera().setRotateMode(angleOfAttack, radius, rotationRate, rollRate);
	}

	private JassValue sendCameraRotate(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float angleOfAttack = real(args, 0);
		final float radius = real(args, 1);
		final float rotationRate = real(args, 2);
		final float duration = real(args, 3);
		link.sendCamera(() -> setCameraRotateMode(angleOfAttack, radius, rotationRate, duration), duration);
		return null;
	}

	private void setCameraOrientController(final CUnit unit, final float offsetX, final float offsetY) {
		// A null unit is passed on as a null render peer instead of being looked up.
		camera().setOrientController(unit == null ? null : this.viewer.getRenderPeer(unit), offsetX, offsetY);
	}

	private JassValue sendCameraOrient(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(args, 0);
		final float offsetX = real(args, 1);
		final float offsetY = real(args, 2);
		link.sendCamera(() -> setCameraOrientController(unit, offsetX, offsetY));
		return null;
	}

	/**
	 * When the link is queued, the camera command runs later, so it gets a field-by-field snapshot
	 * and later script edits to the same setup do not reach it. Any field added to
	 * CustomCameraSetup must be copied here too, or queued applies will fall back to the
	 * constructor's value. When the link is not queued, the caller's object is used as is.
	 */
	private CustomCameraSetup appliedSetup(final CustomCameraSetup setup) {
		if (!link.isQueued()) {
			return setup;
		}
		final var copy = new CustomCameraSetup(setup.getAoa(), setup.getFov(), setup.getRotation(), setup.getRoll(),
				setup.getDistance(), setup.getFarZ(), setup.getNearZ(), setup.getHeight());
		copy.setField(CCameraField.LOCAL_PITCH, setup.getLocalPitch());
		copy.setField(CCameraField.LOCAL_YAW, setup.getLocalYaw());
		copy.setField(CCameraField.LOCAL_ROLL, setup.getLocalRoll());
		copy.setDestPositionX(setup.getDestPositionX());
		copy.setDestPositionY(setup.getDestPositionY());
		copy.setLabel(setup.getLabel());
		copy.setCameraType(setup.getCameraType());
		return copy;
	}

	private void applyCameraSetup(final CustomCameraSetup setup, final boolean skipSmoothing,
			final float smoothingDuration) {
		camera().applyCameraSetupForceDuration(setup, skipSmoothing, smoothingDuration);
	}

	private JassValue sendCameraSetup(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CustomCameraSetup setup = object(args, 0);
		if (setup != null) {
			// The snapshot is taken here, on the script side, and the lambda captures only the
			// snapshot, never the script's handle.
			final CustomCameraSetup queued = appliedSetup(setup);
			final boolean skipSmoothing = bool(args, 1);
			final float duration = real(args, 2);
			link.sendCamera(() -> applyCameraSetup(queued, skipSmoothing, duration), duration);
		}
		return null;
	}

	/**
	 * Wraps a leaderboard setter so that a null board in argument 0 is ignored. The setter gets
	 * the full argument list, board included.
	 */
	private static JassFunction boardSetter(final BiConsumer<CLeaderboard, List<JassValue>> effect) {
		return (args, globals, trigger) -> {
			final CLeaderboard board = object(args, 0);
			if (board != null) {
				effect.accept(board, args);
			}
			return null;
		};
	}

	/**
	 * Argument 1 is passed as the directory and argument 2 as the title. Neither is checked before
	 * the call, and a null cache does nothing.
	 */
	private static JassFunction flush(final CacheFlush operation) {
		return (args, globals, trigger) -> {
			final CGameCache cache = object(args, 0);
			if (cache != null) {
				operation.flush(cache, string(args, 1), string(args, 2));
			}
			return null;
		};
	}

	private static JassValue setMissionAvailable(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		CCampaignProgress.setMissionAvailable(integer(args, 0), integer(args, 1), bool(args, 2));
		return null;
	}

	private static JassValue setCampaignAvailable(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		CCampaignProgress.setCampaignAvailable(integer(args, 0), bool(args, 1));
		return null;
	}

	private static JassValue setOpeningCinematicAvailable(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		CCampaignProgress.setOpeningCinematicAvailable(integer(args, 0), bool(args, 1));
		return null;
	}

	private static JassValue setEndingCinematicAvailable(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		CCampaignProgress.setEndingCinematicAvailable(integer(args, 0), bool(args, 1));
		return null;
	}

	private JassValue playModelCinematic(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		this.viewer.playModelCinematic(string(args, 0));
		return null;
	}

	private JassValue playModelCinematicAtPosition(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		this.viewer.playModelCinematicAtPosition(string(args, 0), real(args, 1), real(args, 2), real(args, 3),
				real(args, 4));
		return null;
	}

	private JassValue preloadModelCinematic(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return BooleanJassValue.of(this.viewer.preloadModelCinematic(string(args, 0)));
	}

	private JassValue getModelCinematicShotCount(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(this.viewer.getModelCinematicShotCount());
	}

	private JassValue getModelCinematicCurrentShot(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(this.viewer.getModelCinematicCurrentShot());
	}

	private JassValue getModelCinematicRemainingTime(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(this.viewer.getModelCinematicRemainingTime());
	}

	private JassValue setModelCinematicsEnabled(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		this.viewer.setModelCinematicsEnabled(bool(args, 0));
		return null;
	}

	private JassValue queueCinematic(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		this.simulation.queueCinematic(string(args, 0));
		return null;
	}

	private static JassValue callRender(final JassFunction body, final List<JassValue> argumentHandles,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return body.call(argumentHandles, globalScope, triggerScope);
	}

	private JassValue registerRender(final String name, final JassFunction body,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The body runs through the link's render hook under the given name. Whatever the link
		// returns is cast to JassValue.
		return (JassValue) link.onRender(name, () -> callRender(body, argumentHandles, globalScope, triggerScope));
	}

	private static JassValue callAfterCommand(final JassFunction body, final List<JassValue> argumentHandles,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return body.call(argumentHandles, globalScope, triggerScope);
	}

	private JassValue commandAfterCommand(final String name, final JassFunction body,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The body runs through the command channel under the given name, and its result is cast
		// to JassValue.
		return (JassValue) link.commands().call(name,
				() -> callAfterCommand(body, argumentHandles, globalScope, triggerScope));
	}

	interface CacheFlush {
		void flush(CGameCache cache, String directory, String title);
	}

	interface EffectSetter {
		void set(RenderSpellEffect effect, List<JassValue> args);
	}

	private static EffectChange createEffectChange(final EffectSetter setter, final List<JassValue> args) {
		return effect -> setEffectFromArgs(setter, args, effect);
	}

	private static void setEffectFromArgs(final EffectSetter setter, final List<JassValue> args,
			final RenderSpellEffect effect) {
		setter.set(effect, args);
	}

	private static JassValue readEffectReal(final ToDoubleFunction<RenderSpellEffect> reader,
			final List<JassValue> args, final GlobalScope globals, final TriggerExecutionScope trigger) {
		final ScriptEffect handle = object(args, 0);
		final RenderSpellEffect effect = handle == null ? null : handle.getLiveEffect();
		// A null handle or an effect with no live render effect both read as 0.
		return RealJassValue.of(effect == null ? 0 : reader.applyAsDouble(effect));
	}

	interface UbersplatAction {
		void run(SimulationRenderComponentUbersplat splat, List<JassValue> args);
	}

	private static JassValue runUbersplatAction(final UbersplatAction action,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// A null splat handle in argument 0 skips the action.
		final SimulationRenderComponentUbersplat splat = object(argumentHandles, 0);
		if (splat != null) {
			action.run(splat, argumentHandles);
		}
		return null;
	}
}
