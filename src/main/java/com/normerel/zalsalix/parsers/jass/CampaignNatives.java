/*
 * Binds script-callable native names to Java handlers through the program's native manager, so
 * that a script call ends in the simulation, the viewer, the static campaign-progress and save
 * stores, a game cache, or a task handed to the local UI link. The static register entry builds
 * one instance over a program, viewer and UI and runs the grouped register methods in a fixed
 * sequence, while registerGameCacheStore builds one with no viewer or UI and adds only the
 * game-cache store natives. Handlers read positional arguments through the small integer, real,
 * bool, string and object readers and return a script value or null. Natives that defer work
 * capture their arguments into locals, copied objects or a copied list before anything is handed
 * over. The per-player leaderboard map and the camera noise state are the values this class keeps
 * between calls.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CStoredUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CheckpointSaves;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerChatEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitInRangeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.toggle.MeleeToggleUI;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

/**
 * Registers the campaign-side natives on a JASS program. Each native is wrapped by one of the add
 * helpers, which decides how and when its body runs.
 * JASS natives for campaign progress, save files, game caches, destructables and spell effects.
 * Natives that touch rendering forward their work through the UI link instead of changing render
 * objects directly.
 * JASS natives for campaign game caches, leaderboards, minimap pings, icons and indicators, and
 * sound rendering. Work that touches the UI or viewer is queued through the link rather than run
 * on the calling thread.
 * Native implementations for campaign-specific script functions. Argument index 0 is the target
 * handle wherever one is taken, and a null target turns the call into a no-op or a default result.
 * These are Jass natives for campaign, game cache, camera, effect, destructable and related calls.
 * Many are stubs that return null or a fixed default, so scripts that call them keep running.
 */
final class CampaignNatives {
	/**
	 * Native manager of this program is where every name ends up; useItemAtPoint also asks it for
	 * an undeclared native when the global scope has no id for the name.
	 */
	private final JassProgram program;
	/**
	 * Taken once at construction; type() resolves handle type names such as unit, location or
	 * leaderboard through it when the register methods run.
	 */
	private final GlobalScope globals;
	/**
	 * Null when the instance comes from registerGameCacheStore, so only natives registered on that
	 * path may run without a viewer, and reloadGameCaches checks for null before touching it.
	 */
	private final War3MapViewer viewer;
	private final ZalsalixUI ui;
	/**
	 * Null exactly when the viewer is null, since it is read from the viewer in the constructor.
	 */
	private final CSimulation simulation;
	/**
	 * Every deferred task in this class goes through this link, whether as a send, a camera send,
	 * a render hook or a command-channel call.
	 */
	private final LocalUiLink link;
	/**
	 * Sound setters, stacked-sound registration, attachment and file length queries all go through
	 * this object rather than touching CSound playback directly.
	 */
	private final SoundVoices voices;

	/**
	 * Keyed by player id; PlayerSetLeaderboard puts or removes entries, PlayerGetLeaderboard reads
	 * them, and DestroyLeaderboard removes every entry that points at the destroyed board.
	 */
	private final Map<Integer, CLeaderboard> playerLeaderboards = new HashMap<>();

	/**
	 * Holds the last source and target noise magnitudes so that each noise native can tell the
	 * link whether the camera is still shaking after the change.
	 */
	private final CameraNoiseState noise = new CameraNoiseState();

	/**
	 * Derives the simulation, link and voices from the viewer and UI once; the link and voices are
	 * still built when both are null, as on the store-only path.
	 */
	private CampaignNatives(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
		this.program = program;
		this.globals = program.getGlobalScope();
		this.viewer = viewer;
		this.ui = ui;
		this.simulation = viewer == null ? null : viewer.simulation;
		this.link = LocalUiLink.of(viewer, ui);
		this.voices = new SoundVoices(viewer, ui, link);
	}

	/**
	 * Runs against one ubersplat with the raw native arguments, so each action reads its own
	 * parameters from args.
	 * The action receives the full argument list. Index 0 is the ubersplat itself, so extra values
	 * start at index 1.
	 */
	interface UbersplatAction {
		void run(SimulationRenderComponentUbersplat ubersplat, List<JassValue> args);
	}

	/**
	 * The ubersplat native runs inside the link's render hook, and runUbersplatAction resolves
	 * argument 0 there and skips the action when that handle is null.
	 */
	private void addUbersplatAction(String name, UbersplatAction action) {
		addRender(name,
				(args, globalScope, triggerScope) -> runUbersplatAction(action, args, globalScope, triggerScope));
	}

	/**
	 * Every registration path in this class ends here, so the name given is exactly the name
	 * scripts call.
	 */
	private void add(final String name, final JassFunction runnable) {
		this.program.getJassNativeManager().createNative(name, runnable);
	}

	/**
	 * Like addRender, but the body runs through the link's command channel under the native's
	 * name.
	 */
	private void addAfterCommands(final String name, final JassFunction runnable) {
		add(name, (args, globalScope, triggerScope) -> commandAfterCommand(name, runnable, args, globalScope,
				triggerScope));
	}

	/**
	 * A change whose arguments have already been read. Applying it needs only the effect.
	 * A change to one render spell effect. The factory methods return null instead of a change when
	 * their handle argument is null.
	 */
	interface EffectChange {
		void apply(RenderSpellEffect effect);
	}

	/**
	 * EffectSetter has a single abstract method, so a lambda or method reference taking an effect
	 * and a script argument list can be passed wherever an EffectSetter is expected, such as into
	 * addEffectSetter. The annotation makes the compiler reject a second abstract method, which
	 * would stop those lambdas from compiling.
	 * Gets the effect and the raw arguments together, so it reads its values while it applies
	 * them.
	 */
	@FunctionalInterface
	interface EffectSetter {
		void set(final RenderSpellEffect effect, List<JassValue> jassValueList);
	}

	/**
	 * Reads the native arguments once and returns the change to apply. Argument handling therefore
	 * stays out of the per-effect step.
	 * Splits reading from applying: prepare reads the arguments now and returns a change that can
	 * be applied to an effect later.
	 */
	interface EffectChangePreparer {
		EffectChange prepare(List<JassValue> args);
	}

	/**
	 * The setter is not called at call time: the returned change holds the copied argument list
	 * and calls the setter with it when the change is finally applied to a live effect.
	 */
	private void addEffectSetter(String name, EffectSetter setter) {
		addEffectChange(name, args -> createEffectChange(setter, args));
	}

	/**
	 * Arguments go to prepare, and the resulting change is applied to the ScriptEffect of
	 * argument 0 through the link's commands.
	 */
	private void addEffectChange(String name, EffectChangePreparer preparer) {
		add(name, (args, globalScope, triggerScope) -> prepareEffectChange(preparer, args, globalScope,
				triggerScope));
	}

	/**
	 * The body runs through the link's render hook under the native's name.
	 */
	private void addRender(final String name, final JassFunction runnable) {
		add(name,
				(args, globalScope, triggerScope) -> registerRender(name, runnable, args, globalScope, triggerScope));
	}

	/**
	 * The reader runs through the link's command channel under the native's name; the script gets
	 * 0 when argument 0 is null or the effect has no live render effect.
	 */
	private void addEffectGetter(String name, ToDoubleFunction<RenderSpellEffect> getter) {
		addAfterCommands(name,
				(args, globalScope, triggerScope) -> readEffectReal(getter, args, globalScope, triggerScope));
	}

	/**
	 * Scans the unit's abilities in order and returns the first whose alias equals the integer id
	 * wrapped as a War3ID; a null unit or no match gives null, which the ability natives treat as
	 * a no-op.
	 */
	private static CAbility abilityOf(final CUnit unit, final int ability) {
		if (unit != null) {
			final War3ID abilityTypeId = new War3ID(ability);
			for (final CAbility possibleAbility : unit.getAbilities()) {
				if (abilityTypeId.equals(possibleAbility.getAlias())) {
					return possibleAbility;
				}
			}
		}
		return null;
	}

	/**
	 * Each name becomes a native that ignores its arguments and returns null, so scripts calling
	 * these names resolve and carry on.
	 */
	private void ignored(String... names) {
		for (final String name : names) {
			add(name, (args, globals, trigger) -> null);
		}
	}

	/**
	 * Reads through the integer visitor; unlike string and object, this reader has no branch for a
	 * null entry in the list.
	 */
	private static int integer(final List<JassValue> args, final int offset) {
		return args.get(offset).visit(IntegerJassValueVisitor.getInstance());
	}

	/**
	 * Packs four integer arguments into one int, the first into the top byte and the fourth into
	 * the low byte, masking each to eight bits. Example: 255, 128, 0, 64 gives 0xFF800040, and 300
	 * contributes only 300 & 0xFF = 44.
	 */
	private static int color(final List<JassValue> args, final int offset) {
		return ((integer(args, offset) & 0xFF) << 24) | ((integer(args, offset + 1) & 0xFF) << 16)
				| ((integer(args, offset + 2) & 0xFF) << 8) | (integer(args, offset + 3) & 0xFF);
	}

	/**
	 * Clamps to 0..255 before dividing, so 300 gives 1.0, -5 gives 0 and 128 gives about 0.502.
	 */
	private static float colorByte(final List<JassValue> args, final int offset) {
		return Math.max(0, Math.min(255, integer(args, offset))) / 255f;
	}

	private static boolean bool(
			final List<JassValue> args,
			final int offset) {
		return args.get(offset).visit(BooleanJassValueVisitor.getInstance());
	}

	/**
	 * A deformation whose slot is 0 is returned to the script as a null handle of the given type
	 * rather than as the object.
	 */
	private static HandleJassValue deformationHandle(final HandleJassType type,
			final CTerrainDeformations.Deformation deformation) {
		return new HandleJassValue(type, deformation.getSlot() == 0 ? null : deformation);
	}

	/**
	 * Fetched on each use; every caller in this class reaches it from a task handed to the link,
	 * not on the calling thread.
	 */
	private GameCameraManager camera() {
		return this.ui.getCameraManager();
	}

	/**
	 * Swaps a classic/reforged campaign path for the other edition's path when the running map belongs to the
	 * other edition or the given path is missing.
	 */
	private String campaignEditionLevel(final String path) {
		// A null path passes through unchanged, so callers may hand in an absent argument.
		if (path == null) {
			return null;
		}
		// Offsets found in the lower-cased, backslash copy are later applied to the given path,
		// which relies on lower-casing and slash replacement keeping every character at its index;
		// the root locale keeps the lower-casing independent of the user's locale.
		final Locale locale = Locale.ROOT;
		final String normalizedPath = path.toLowerCase(locale).replace('/', '\\');
		// classic marks a path under the classic folder; a path is only considered further if it
		// sits under either edition folder.
		final boolean classic = normalizedPath.contains("campaign\\classic\\");
		if (classic || normalizedPath.contains("campaign\\reforged\\")) {
			final DataSource dataSource = this.viewer.dataSource;
			// otherPath is null when the level name cannot be cut out or no twin file exists in
			// the data source, and then the given path is returned.
			final String otherPath = otherCampaignEditionLevel(dataSource, path, normalizedPath, classic);
			if (otherPath != null) {
				final String mapFileName = this.viewer.getMapFileName();
				// A missing map file name becomes the empty string, which matches neither edition
				// folder, so only the existence check below can trigger a swap.
				final String normalizedMapFileName = mapFileName == null ? ""
						: mapFileName.toLowerCase(locale).replace('/', '\\');
				final boolean playingClassic = normalizedMapFileName.contains("campaign\\classic\\");
				final boolean playingReforged = normalizedMapFileName.contains("campaign\\reforged\\");
				// Swaps when the running map sits in the other edition's folder or the requested
				// file is absent. Example: a classic level requested while the running map is
				// under campaign\reforged\ returns the reforged twin found above.
				if ((playingClassic && !classic) || (playingReforged && classic) || !dataSource.has(path)) {
					return otherPath;
				}
			}
		}
		// Paths outside both edition folders, and paths without a twin, come back exactly as
		// given.
		return path;
	}

	/**
	 * Maps a race id to a classic menu campaign index, for example race id 3 to index 2; any id
	 * not listed yields -1, which the caller treats as leave the menu unchanged.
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

	/**
	 * A map counts as a campaign mission when its normalized file name lies under either edition
	 * folder or the currently playing campaign lists it.
	 */
	private boolean isCampaignMission() {
		final String mapFileName = this.viewer.getMapFileName();
		final String normalizedMapFileName = mapFileName == null ? ""
				: mapFileName.toLowerCase(Locale.ROOT).replace('/', '\\');
		if (!normalizedMapFileName.contains("campaign\\classic\\")
				&& !normalizedMapFileName.contains("campaign\\reforged\\")) {
			// Only consulted for maps outside both edition folders; with no campaign playing the
			// answer is false.
			final War3Campaign campaign = War3Campaign.playing();
			return campaign != null && campaign.hasMap(mapFileName);
		}
		return true;
	}

	/**
	 * Nothing is prepared or sent for a null effect handle, and the native always returns null to
	 * the script.
	 */
	private JassValue prepareEffectChange(final EffectChangePreparer preparer, final List<JassValue> args,
			final GlobalScope globals, final TriggerExecutionScope trigger) {
		final ScriptEffect handle = object(args, 0);
		if (handle != null) {
			// The copy keeps the list that a prepared change reads at apply time apart from the
			// caller's argument list.
			final EffectChange change = preparer.prepare(new ArrayList<>(args));
			// scriptPositionChange and teamColorChange return null when their handle argument is
			// null, and then no command is sent at all.
			if (change != null) {
				this.link.commands().send(() -> applyChangeToLiveEffect(handle, change));
			}
		}
		return null;
	}

	/**
	 * Runs on the link's side; when the script effect has no live render effect by then, the
	 * change is dropped without error.
	 */
	private static void applyChangeToLiveEffect(final ScriptEffect effect, final EffectChange change) {
		final RenderSpellEffect liveEffect = effect.getLiveEffect();
		if (liveEffect != null) {
			change.apply(liveEffect);
		}
	}

	/**
	 * Structure and hero are answered by the unit type's own flags; every other type is matched by
	 * name against the unit type's classifications.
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
			// Matching compares enum constant names, so a CUnitTypeJass constant only matches when
			// a CUnitClassification constant carries the identical name.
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
	 * Looks the race up by fixed id in the game data's race manager; every unit race not listed,
	 * including any added later, falls through to id 7.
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

	/**
	 * Registered through addRender, so the viewer's filter state changes inside the link's render
	 * hook.
	 */
	private JassValue setAllyColorFilterState(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		this.viewer.getAllyColorFilter().setState(integer(args, 0));
		return null;
	}

	private JassValue getAllyColorFilterState(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(this.viewer.getAllyColorFilter().getState());
	}

	/**
	 * The plain noise natives pass false as the vertOnly flag; the Ex variants read it from
	 * argument 2.
	 */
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

	/**
	 * Camera getters read the link's view and pass each coordinate through local, which hands it
	 * to the viewer's replayedLocalValue before the script sees it.
	 */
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

	/**
	 * Builds a fresh location handle from the view's target x and y on every call; the z
	 * coordinate is not carried into the location.
	 */
	private JassValue targetPointHandle(final HandleJassType type, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final LocalUiLink.View view = link.view();
		return new HandleJassValue(type, new AbilityPointTarget(local(view.targetX()), local(view.targetY())));
	}

	/**
	 * Same as the target variant but built from the eye position.
	 */
	private JassValue eyePointHandle(final HandleJassType type, final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final LocalUiLink.View view = link.view();
		return new HandleJassValue(type, new AbilityPointTarget(local(view.eyeX()), local(view.eyeY())));
	}

	private void setCameraSmoothing(final float amount) {
		camera().setSmoothingFactor(amount);
	}

	/**
	 * The amount is read on the calling side, and only the captured float crosses into the camera
	 * task.
	 */
	private JassValue sendCameraSmoothing(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float amount = real(args, 0);
		link.sendCamera(() -> setCameraSmoothing(amount));
		return null;
	}

	/**
	 * Loads only when the data source has the .mdx form of the path or its .mdl variant; a model
	 * without cameras is ignored, otherwise its first camera becomes the cinematic camera.
	 */
	private void loadCinematicCamera(final String modelPath) {
		final String cooked = War3MapViewer.mdx(modelPath);
		if (this.viewer.dataSource.has(cooked) || this.viewer.dataSource.has(War3MapViewer.mdl(cooked))) {
			final MdxModel model = this.viewer.loadModelMdx(modelPath);
			if (model != null && !model.getCameras().isEmpty()) {
				camera().setCinematicCamera(model.getCameras().get(0), model);
			}
		}
	}

	/**
	 * Null or empty model paths send nothing, so scripts can pass an empty string without a load
	 * being attempted.
	 */
	private JassValue sendCameraModel(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String modelPath = string(args, 0);
		if (modelPath != null && !modelPath.isEmpty()) {
			link.sendCamera(() -> loadCinematicCamera(modelPath), 60);
		}
		return null;
	}

	private void setCameraRotateMode(final float angleOfAttack, final float radius, final float rotationRate,
			final float rollRate) {
		camera().setRotateMode(angleOfAttack, radius, rotationRate, rollRate);
	}

	/**
	 * All four reals are read before sending; the fourth is used both inside the rotate call and
	 * as sendCamera's second argument.
	 */
	private JassValue sendCameraRotate(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float angleOfAttack = real(args, 0);
		final float radius = real(args, 1);
		final float rotationRate = real(args, 2);
		final float duration = real(args, 3);
		link.sendCamera(() -> setCameraRotateMode(angleOfAttack, radius, rotationRate, duration), duration);
		return null;
	}

	/**
	 * A null unit passes null to the camera manager; otherwise the unit's render peer from the
	 * viewer is handed over with the offsets.
	 */
	private void setCameraOrientController(final CUnit unit, final float offsetX, final float offsetY) {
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
	 * When the link queues tasks, the queued apply gets a snapshot so later script edits to the
	 * same camera setup object cannot change what is applied; unqueued links use the object as is.
	 */
	private CustomCameraSetup appliedSetup(final CustomCameraSetup setup) {
		if (!link.isQueued()) {
			return setup;
		}
		// Every field read here must stay in step with CustomCameraSetup: a field not copied would
		// be lost on queued applies, though it would survive on unqueued ones.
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

	/**
	 * Argument 1 skips smoothing and argument 2 is the duration, which is passed both to the apply
	 * and to sendCamera; a null setup sends nothing.
	 */
	private JassValue sendCameraSetup(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CustomCameraSetup setup = object(args, 0);
		if (setup != null) {
			final CustomCameraSetup queued = appliedSetup(setup);
			final boolean skipSmoothing = bool(args, 1);
			final float duration = real(args, 2);
			link.sendCamera(() -> applyCameraSetup(queued, skipSmoothing, duration), duration);
		}
		return null;
	}

	/**
	 * Resolves argument 0 to a leaderboard and hands the board plus the full argument list to the
	 * setter, so every setter reads its own values from index 1 on; a null board makes the native
	 * a no-op.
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
	 * Argument 0 is the cache and arguments 1 and 2 are the mission key and key handed to the
	 * operation; a null cache makes the native a no-op.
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

	/**
	 * Campaign-progress writes go straight to the static CCampaignProgress store on the calling
	 * thread; argument 0 and 1 are integers and argument 2 the availability flag.
	 */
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

	/**
	 * Registered through addRender, so this and the other model-cinematic viewer calls below run
	 * inside the link's render hook.
	 */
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

	/**
	 * Returns the viewer's preload result as the script boolean.
	 */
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

	/**
	 * Goes to the simulation rather than the viewer and is registered with plain add, so it runs
	 * directly on the calling side.
	 */
	private JassValue queueCinematic(final List<JassValue> args,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		this.simulation.queueCinematic(string(args, 0));
		return null;
	}

	private static JassValue callRender(final JassFunction body, final List<JassValue> argumentHandles,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return body.call(argumentHandles, globalScope, triggerScope);
	}

	/**
	 * The script receives link.onRender's return value, which is how getters registered through
	 * addRender deliver their result.
	 */
	private JassValue registerRender(final String name, final JassFunction body,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The body runs through the link's render hook under the given name.
		return link.onRender(name, () -> callRender(body, argumentHandles, globalScope, triggerScope));
	}

	private static JassValue callAfterCommand(final JassFunction body, final List<JassValue> argumentHandles,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return body.call(argumentHandles, globalScope, triggerScope);
	}

	/**
	 * As with registerRender, the script receives what commands().call returns.
	 */
	private JassValue commandAfterCommand(final String name, final JassFunction body,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The body runs through the command channel under the given name.
		return link.commands().call(name,
				() -> callAfterCommand(body, argumentHandles, globalScope, triggerScope));
	}

	/**
	 * One operation per Flush* native: the cache comes from argument 0 and the two keys from
	 * arguments 1 and 2, supplied by flush().
	 */
	interface CacheFlush {
		void flush(CGameCache target, String missionKey, String key);
	}

	/**
	 * The setter and the copied list are captured together, so argument values are read only when
	 * the change is applied.
	 */
	private static EffectChange createEffectChange(final EffectSetter setter, final List<JassValue> args) {
		return effect -> setEffectFromArgs(setter, args, effect);
	}

	private static void setEffectFromArgs(final EffectSetter setter, final List<JassValue> args,
			final RenderSpellEffect effect) {
		setter.set(effect, args);
	}

	/**
	 * A null handle and a handle without a live effect both read as 0, so the script cannot tell
	 * them from a real coordinate of 0.
	 */
	private static JassValue readEffectReal(final ToDoubleFunction<RenderSpellEffect> reader,
			final List<JassValue> args, final GlobalScope globals, final TriggerExecutionScope trigger) {
		final ScriptEffect handle = object(args, 0);
		final RenderSpellEffect effect = handle == null ? null : handle.getLiveEffect();
		return RealJassValue.of(effect == null ? 0 : reader.applyAsDouble(effect));
	}

	/**
	 * Ubersplat actions receive the full list, so their own values start at index 1.
	 */
	private static JassValue runUbersplatAction(final UbersplatAction action,
			final List<JassValue> argumentHandles, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final SimulationRenderComponentUbersplat splat = object(argumentHandles, 0);
		if (splat != null) {
			action.run(splat, argumentHandles);
		}
		return null;
	}

  /**
   * Outside campaign missions the call is ignored, and the getter below reports false there
   * regardless of the stored state.
   */
  private JassValue nativeSetCustomCampaignButtonVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    if (isCampaignMission()) {
      CCampaignProgress.setCustomCampaignButtonVisible(integer(args, 0), bool(args, 1));
    }
    return null;
  }

  private JassValue nativeIsCustomCampaignButtonVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    return BooleanJassValue
      .of(isCampaignMission() && CCampaignProgress.isCustomCampaignButtonVisible(integer(args, 0)));
  }

  /**
   * The restart flag is set on the viewer before the game ends without a score screen, so it is
   * already in place when the end is processed.
   */
  private void restartAsNextLevel() {
    this.viewer.setRestartAsNextLevel();
    this.ui.endGame(false);
  }

  /**
   * Registered as ReloadGame; the restart is deferred through runAfterPendingSave instead of
   * running at once.
   */
  private JassValue nativeRestartAsNextLevelAfterSave(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    this.viewer.runAfterPendingSave(this::restartAsNextLevel);
    return null;
  }

  /**
   * Only a melee UI, direct or inside the toggle UI, can show the load dialog; any other UI makes
   * the task do nothing.
   */
  private void showLoadDialog() {
    MeleeUI meleeUI = meleeUI();
    if (meleeUI != null) {
      meleeUI.displayLoadDialog();
    }
  }

  private JassValue nativeSendShowLoadDialog(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    this.link.send(61, this::showLoadDialog);
    return null;
  }

  private static JassValue nativeSetTutorialCleared(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CCampaignProgress.setTutorialCleared(bool(args, 0));
    return null;
  }

  private static JassValue nativeSetMenuCampaignIndex(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CCampaignProgress.setMenuCampaignIndex(integer(args, 0));
    return null;
  }

  /**
   * A null race, or a race id that classicCampaignOfRace does not list, leaves the classic menu
   * index untouched.
   */
  private static JassValue nativeSetClassicMenuCampaignIndexForRace(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CRace race = object(args, 0);
    int campaign = race == null ? -1 : classicCampaignOfRace(race.getId());
    if (campaign != -1) {
      CCampaignProgress.setClassicMenuCampaignIndex(campaign);
    }
    return null;
  }

  private JassValue nativeForceCampaignSelectScreen(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    this.viewer.getGameExit().forceCampaignSelectScreen();
    return null;
  }

  /**
   * The next level and the score-screen flag are set on the game exit before ending the game, and
   * the same flag decides whether endGame shows the score screen; setNextLevel's second argument
   * is null here.
   */
  private void endGameWithNextLevel(String mapName, boolean showScoreScreen) {
    viewer.getGameExit().setNextLevel(mapName, null);
    viewer.getGameExit().setNextLevelScoreScreen(showScoreScreen);
    ui.endGame(showScoreScreen);
  }

  /**
   * The map name goes through campaignEditionLevel first, so a level in the other edition's folder
   * is swapped for its twin before the change is deferred past any pending save.
   */
  private JassValue nativeSetNextLevelAfterPendingSave(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    String mapName = campaignEditionLevel(string(args, 0));
    boolean showScoreScreen = bool(args, 1);
    viewer.runAfterPendingSave(
      () -> endGameWithNextLevel(mapName, showScoreScreen));
    return null;
  }

  /**
   * A null name becomes the empty string before CSaveStorage resolves the save file.
   */
  private static JassValue nativeHasSavedGame(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    return BooleanJassValue
      .of(CSaveStorage.savedGame(noneIfNull(string(args, 0))).exists());
  }

  /**
   * Returns false without copying when the source save does not exist.
   */
  private static JassValue nativeCopySavedGame(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle source = CSaveStorage.savedGame(noneIfNull(string(args, 0)));
    if (!source.exists()) {
      return BooleanJassValue.FALSE;
    }
    // libGDX reports copy failures as GdxRuntimeException; it is logged to standard error and the
    // script gets false instead of an exception.
    try {
      source.copyTo(CSaveStorage.savedGame(noneIfNull(string(args, 1))));
      return BooleanJassValue.TRUE;
    } catch (GdxRuntimeException e) {
      System.err.println("CopySaveGame failed: " + e.getMessage());
      return BooleanJassValue.FALSE;
    }
  }

  /**
   * Returns false when the folder cannot be resolved or is not a directory; otherwise the result
   * of deleteDirectory is passed through.
   */
  private static JassValue nativeDeleteSaveFolder(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle folder = CSaveStorage.saveFolder(noneIfNull(string(args, 0)));
    if (folder == null || !folder.isDirectory()) {
      return BooleanJassValue.FALSE;
    }
    return BooleanJassValue.of(folder.deleteDirectory());
  }

  /**
   * Refuses with false, touching nothing, when either folder is unresolved, the source is not a
   * directory or the target already exists, so an existing target folder is not overwritten.
   */
  private static JassValue nativeRenameSaveFolder(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle source = CSaveStorage.saveFolder(noneIfNull(string(args, 0)));
    FileHandle target = CSaveStorage.saveFolder(noneIfNull(string(args, 1)));
    if ((source == null) || (target == null) || !source.isDirectory() || target.exists()) {
      return BooleanJassValue.FALSE;
    }
    try {
      source.moveTo(target);
    } catch (GdxRuntimeException e) {
      System.err.println("RenameSaveDirectory failed: " + e.getMessage());
      return BooleanJassValue.FALSE;
    }
    // Success is judged after the move by whether the target now is a directory.
    return BooleanJassValue.of(target.isDirectory());
  }

  /**
   * The save is only requested from the viewer; the native returns before any file is written.
   */
  private JassValue nativeRequestSaveGameFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.requestSaveGame(CSaveStorage.savedGame(noneIfNull(string(args, 0))));
    return null;
  }

  private JassValue nativeRequestLoadGameFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.requestLoadGame(CSaveStorage.savedGame(noneIfNull(string(args, 0))), true);
    return null;
  }

  /**
   * The save request comes first, and the file that record evicts from the checkpoint list is the
   * one handed to CheckpointSaves.delete.
   */
  private JassValue nativeSaveGameAndRecordCheckpoint(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle save = CSaveStorage.savedGame(noneIfNull(string(args, 0)));
    viewer.requestSaveGame(save);
    // recording a checkpoint may evict an older one, whose file is deleted here
    CheckpointSaves.delete(viewer.scriptUiState.getCheckpointSaves().record(save));
    return null;
  }

  private JassValue nativeSetRestartMissionDisabledFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.setRestartMissionDisabled(bool(args, 0));
    return null;
  }

  private JassValue nativeDoNotSaveReplayFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.doNotSaveReplay();
    return null;
  }

  /**
   * Argument 0 is the type id as an integer, followed by four reals and a final integer passed in
   * order to createDestructable.
   */
  private JassValue nativeCreateDestructableFromScript(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    CDestructable destructable = this.simulation.createDestructable(new War3ID(integer(args, 0)), real(args, 1),
        real(args, 2), real(args, 3), real(args, 4), integer(args, 5));
    // created dead
    destructable.setLife(this.simulation, 0.0f);
    return new HandleJassValue(returnType, destructable);
  }

  /**
   * The Z form takes five reals before the final integer, all passed in order to
   * createDestructableZ.
   */
  private JassValue nativeCreateDestructableZFromScript(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    final CDestructable destructable = this.simulation.createDestructableZ(new War3ID(integer(args, 0)),
        real(args, 1), real(args, 2), real(args, 3), real(args, 4), real(args, 5), integer(args, 6));
    // created dead
    destructable.setLife(this.simulation, 0.0f);
    return new HandleJassValue(returnType, destructable);
  }

  /**
   * Only MdxComplexInstance render instances take the color; a null destructable, a missing render
   * peer or another instance type is skipped.
   */
  private void setDestructableVertexColor(CDestructable d, float r, float g, float b, float a) {
    final RenderDoodad doodad = (d == null) ? null : this.viewer.getRenderPeer(d);
    if (doodad != null && doodad.instance instanceof MdxComplexInstance) {
      ((MdxComplexInstance) doodad.instance).setVertexColor(r, g, b, a);
    }
  }

  /**
   * Each channel is divided by 255 without clamping, so 255 gives 1.0 and 510 gives 2.0; the null
   * check on the destructable happens inside the queued task.
   */
  private JassValue nativeSendDestructableVertexColor(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    float r = integer(args, 1) / 255f;
    float g = integer(args, 2) / 255f;
    float b = integer(args, 3) / 255f;
    float a = integer(args, 4) / 255f;
    link.send(63,
      () -> setDestructableVertexColor(d, r, g, b, a));
    return null;
  }

  /**
   * Changes the simulation object directly on the calling side; a null destructable is ignored.
   */
  private JassValue nativeSetDestructableMaxLife(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      d.setMaxLife(this.simulation, real(args, 1));
    }
    return null;
  }

  /**
   * A null destructable reads as height 0.
   */
  private static JassValue nativeGetDestructableOccluderHeight(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    return RealJassValue.of(d == null ? 0.0 : d.getOccluderHeight());
  }

  private static JassValue nativeSetDestructableOccluderHeight(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      d.setOccluderHeight(real(args, 1));
    }
    return null;
  }

  /**
   * Hidden is the inverse of the visible flag; a destructable without a render peer is skipped.
   */
  private void setDestructableVisible(CDestructable d, boolean visible) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.setHidden(!visible);
    }
  }

  /**
   * Null destructables send nothing, so the queued task never receives null.
   */
  private JassValue nativeSendDestructableVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      boolean visible = bool(args, 1);
      link.send(63, () -> setDestructableVisible(d, visible));
    }
    return null;
  }

  private void queueDestructableAnimation(CDestructable d, String animation) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.queueAnimation(animation);
    }
  }

  /**
   * A null animation name becomes the empty string before it is captured.
   */
  private JassValue nativeSendDestructableAnimation(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      String animation = noneIfNull(string(args, 1));
      link.send(63, () -> queueDestructableAnimation(d, animation));
    }
    return null;
  }

  private void setDestructableAnimationSpeed(CDestructable d, float speed) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.setAnimationSpeed(speed);
    }
  }

  private JassValue nativeSendDestructableAnimationSpeed(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      float speed = real(args, 1);
      link.send(63, () -> setDestructableAnimationSpeed(d, speed));
    }
    return null;
  }

  /**
   * Effect setters read argument 1 onward only when applied; each passes null for the position
   * components it does not set, and every position setter here except the height one passes false
   * as the last flag.
   */
  private static void applyScriptPositionX(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(real(args, 1), null, null, false);
  }

  private static void applyScriptPositionY(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, real(args, 1), null, false);
  }

  private static void applyScriptPositionZ(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, null, real(args, 1), false);
  }

  /**
   * Same as the Z setter except that the final flag is true.
   */
  private static void applyScriptPositionZFlagged(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, null, real(args, 1), true);
  }

  private static void applyScriptPositionXYZ(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(real(args, 1), real(args, 2), real(args, 3), false);
  }

  /**
   * Reads the location when the native runs, capturing x and y, so a later change to the location
   * object does not alter the queued change; a null location yields no change.
   */
  private static EffectChange scriptPositionChange(List<JassValue> args) {
    AbilityPointTarget point = object(args, 1);
    if (point == null) {
      return null;
    }
    float x = point.x;
    float y = point.y;
    return effect -> effect.setScriptPosition(x, y, null, false);
  }

  private static void applyUniformScale(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptScale(real(args, 1));
  }

  /**
   * Keeps the instance's current alpha, index 3 of vertexColor, and replaces the other three with
   * clamped byte fractions; arguments 255, 128, 0 give 1.0, about 0.502 and 0.
   */
  private static void applyVertexColor(RenderSpellEffect effect, List<JassValue> args) {
    float alpha = effect.getModelInstance().vertexColor[3];
    effect.getModelInstance().setVertexColor(colorByte(args, 1), colorByte(args, 2), colorByte(args, 3), alpha);
  }

  /**
   * Alpha is clamped to 0..255 and divided by 255, so 64 gives about 0.251.
   */
  private static void applyVertexAlpha(RenderSpellEffect effect, List<JassValue> args) {
    effect.getModelInstance().setVertexAlpha(colorByte(args, 1));
  }

  /**
   * The player's color is read when the native runs, so a later color change of that player does
   * not affect this queued change.
   */
  private static EffectChange teamColorChange(List<JassValue> args) {
    CPlayer player = object(args, 1);
    if (player == null) {
      return null;
    }
    int color = player.getColor();
    return effect -> effect.getModelInstance().setTeamColor(color);
  }

  /**
   * The real in argument 1 is handed to the model instance as its animation speed.
   */
  private static void applyAnimationSpeed(RenderSpellEffect effect, List<JassValue> args) {
    effect.getModelInstance().setAnimationSpeed(real(args, 1));
  }

  private static void applyScriptTime(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptTime(real(args, 1));
  }

  /**
   * Sets all three angles from arguments 1 to 3 in one call.
   */
  private static void applyScriptOrientation(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(real(args, 1), real(args, 2), real(args, 3));
  }

  /**
   * The single-angle setters rebuild the full orientation from the effect's current angles with
   * one replaced; yaw reads the script pitch and roll, while pitch and roll read getYaw for the
   * first angle.
   */
  private static void applyScriptYaw(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(real(args, 1), effect.getScriptPitch(), effect.getScriptRoll());
  }

  private static void applyScriptPitch(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(effect.getYaw(), real(args, 1), effect.getScriptRoll());
  }

  private static void applyScriptRoll(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(effect.getYaw(), effect.getScriptPitch(), real(args, 1));
  }

  /**
   * Arguments 1 and 2 are the mission and key and argument 3 the unit; a new CStoredUnit is made
   * from the unit at call time and the cache's own boolean is returned, with false for a null
   * cache or unit.
   */
  private static JassValue nativeStoreUnitInCache(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    CUnit unit = object(args, 3);
    if (cache == null || unit == null) {
      return BooleanJassValue.FALSE;
    }
    return BooleanJassValue.of(
      cache.storeUnit(string(args, 1), string(args, 2), new CStoredUnit(unit)));
  }

  /**
   * A null cache, a missing entry or a null player gives a null unit handle; otherwise the stored
   * unit is restored for that player's id at the three reals from arguments 4 to 6.
   */
  private JassValue nativeRestoreUnitFromCache(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    CStoredUnit storedUnit = cache == null ? null : cache.getUnit(string(args, 1), string(args, 2));
    CPlayer player = object(args, 3);
    if (storedUnit == null || player == null) {
      return new HandleJassValue(returnType, null);
    }
    return new HandleJassValue(
      returnType,
      storedUnit.restore(this.simulation, player.getId(), real(args, 4), real(args, 5), real(args, 6)));
  }

  /**
   * Clears the whole cache; FlushStoredMission below clears only the mission named in argument 1.
   */
  private static JassValue nativeFlushGameCache(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.flush();
    }
    return null;
  }

  private static JassValue nativeFlushGameCacheMission(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.flushMission(string(args, 1));
    }
    return null;
  }

  /**
   * Store natives key by mission then key; a null cache is ignored and the script receives nothing
   * back.
   */
  private static JassValue nativeStoreCacheInteger(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeInteger(string(args, 1), string(args, 2), integer(args, 3));
    }
    return null;
  }

  private static JassValue nativeStoreCacheReal(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeReal(string(args, 1), string(args, 2), real(args, 3));
    }
    return null;
  }

  private static JassValue nativeStoreCacheBoolean(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeBoolean(string(args, 1), string(args, 2), bool(args, 3));
    }
    return null;
  }

  /**
   * Unlike the other stores, this one returns the cache's result, or false when the cache is null.
   */
  private static JassValue nativeStoreCacheString(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    return BooleanJassValue.of(cache != null
        && cache.storeString(string(args, 1), string(args, 2), string(args, 3)));
  }

  /**
   * A null cache and a missing entry both read as 0, so a stored 0 looks the same;
   * HaveStoredInteger is how a script tells them apart.
   */
  private static JassValue nativeGetCacheInteger(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Integer integer = cache == null ? null : cache.getInteger(string(args, 1), string(args, 2));
    return IntegerJassValue.of(integer != null ? integer : 0);
  }

  /**
   * A null cache or missing entry reads as 0.0.
   */
  private static JassValue nativeGetCacheReal(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Float value = cache == null ? null : cache.getReal(string(args, 1), string(args, 2));
    return RealJassValue.of(value != null ? value : 0.0);
  }

  /**
   * A null cache, a missing entry and a stored false all read as false.
   */
  private static JassValue nativeGetCacheBoolean(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Boolean value = cache == null ? null : cache.getBoolean(string(args, 1), string(args, 2));
    return BooleanJassValue.of(value != null && value);
  }

	/**
	 * Missing cache or entry gives a string value holding null, whereas the number and boolean
	 * getters fall back to zero or false.
	 */
	private static JassValue gameCacheGetString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		final String value = (cache == null) ? null
				: cache.getString(string(arguments, 1), string(arguments, 2));
		return new StringJassValue(value);
	}

	/**
	 * The Have natives test presence by comparing the getter result to null, so a stored 0 or
	 * false still counts as present.
	 */
	private static JassValue gameCacheHasInteger(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getInteger(string(arguments, 1), string(arguments, 2)) != null));
	}

	private static JassValue gameCacheHasReal(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getReal(string(arguments, 1), string(arguments, 2)) != null));
	}

	private static JassValue gameCacheHasBoolean(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getBoolean(string(arguments, 1), string(arguments, 2)) != null));
	}

	/**
	 * Strings ask the cache's hasString instead of comparing getString with null.
	 */
	private static JassValue gameCacheHasString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue.of(cache != null && cache.hasString(string(arguments, 1), string(arguments, 2)));
	}

	private static JassValue gameCacheHasUnit(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getUnit(string(arguments, 1), string(arguments, 2)) != null));
	}

	/**
	 * Each call creates a new cache object named by argument 0.
	 */
	private static JassValue createGameCache(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final String campaignFileName = string(arguments, 0);
		// A missing or empty name yields the null handle.
		if ((campaignFileName == null) || campaignFileName.isEmpty()) {
			return type.getNullValue();
		}
		return new HandleJassValue(type, new CGameCache(campaignFileName));
	}

	/**
	 * False for a null cache; otherwise the cache's own save result.
	 */
	private static JassValue saveGameCache(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue.of((cache != null) && cache.save());
	}

	/**
	 * In a network game the reload is refused with false before anything is read; otherwise the
	 * viewer, when present, notes the solo probe and every cache is reloaded from disk.
	 */
	private JassValue reloadGameCaches(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		if ((this.viewer != null) && this.viewer.isNetworkGame()) {
			return BooleanJassValue.FALSE;
		}
		if (this.viewer != null) {
			this.viewer.noteSoloProbe();
		}
		CGameCache.reloadAllFromDisk();
		return BooleanJassValue.TRUE;
	}

	/**
	 * The new empty leaderboard is registered with the simulation's handle id allocator;
	 * DestroyLeaderboard releases it again.
	 */
	private JassValue createLeaderboard(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(type, this.simulation.getHandleIdAllocator().assign(new CLeaderboard()));
	}

	private void clearLeaderboardDisplay() {
		this.ui.setLeaderboard(null);
	}

	/**
	 * The board is hidden and emptied before it leaves the per-player map and the UI, and its
	 * handle id is released last, after the UI task has been sent.
	 */
	private JassValue destroyLeaderboard(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		if (leaderboard != null) {
			leaderboard.setDisplayed(false);
			leaderboard.clear();
			// Removes every player entry that holds this exact board, compared by identity, so
			// PlayerGetLeaderboard returns null for them afterwards.
			this.playerLeaderboards.values().removeIf(value -> value == leaderboard);
			this.link
					.send(63, this::clearLeaderboardDisplay);
			this.simulation.getHandleIdAllocator().release(leaderboard);
		}
		return null;
	}

	/**
	 * Passing null here clears the UI's leaderboard.
	 */
	private void showLeaderboard(final CLeaderboard leaderboard) {
		this.ui.setLeaderboard(leaderboard);
	}

	/**
	 * The flag comes from argument 1; the UI receives the board only when it ended up displayed
	 * and null otherwise, so hiding a board clears the UI's leaderboard.
	 */
	private void setLeaderboardDisplayed(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setDisplayed(bool(arguments, 1));
		final CLeaderboard displayed = leaderboard.isDisplayed() ? leaderboard : null;
		this.link.send(63, () -> this.showLeaderboard(displayed));
	}

	private static JassValue isLeaderboardDisplayed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return BooleanJassValue.of((leaderboard != null) && leaderboard.isDisplayed());
	}

	/**
	 * A null board reads as 0 items.
	 */
	private static JassValue getLeaderboardItemCount(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return IntegerJassValue.of((leaderboard != null) ? leaderboard.getItemCount() : 0);
	}

	/**
	 * Argument 1 is the item count handed to the board.
	 */
	private static void setLeaderboardSizeByItemCount(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setSizeByItemCount(integer(arguments, 1));
	}

	/**
	 * The label in argument 1 is resolved through the map's string table and null becomes empty;
	 * argument 2 is the value and argument 3 the player, stored as id -1 when null.
	 */
	private void addLeaderboardItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		final CPlayer player = object(arguments, 3);
		leaderboard.addItem(noneIfNull(mapString(arguments, 1)), integer(arguments, 2),
				(player == null) ? -1 : player.getId());
	}

	private static void removeLeaderboardItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.removeItem(integer(arguments, 1));
	}

	/**
	 * A null player leaves the board unchanged.
	 */
	private static void removeLeaderboardPlayerItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		final CPlayer player = object(arguments, 1);
		if (player != null) {
			leaderboard.removePlayerItem(player.getId());
		}
	}

	private static void clearLeaderboard(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.clear();
	}

	/**
	 * The sort natives pass the boolean in argument 1 straight to the board.
	 */
	private static void sortLeaderboardByValue(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByValue(bool(arguments, 1));
	}

	private static void sortLeaderboardByPlayer(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByPlayer(bool(arguments, 1));
	}

	private static void sortLeaderboardByLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByLabel(bool(arguments, 1));
	}

	/**
	 * False when either handle is null.
	 */
	private static JassValue leaderboardHasPlayerItem(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		return BooleanJassValue.of((leaderboard != null) && (player != null) && leaderboard.hasPlayerItem(player.getId()));
	}

	/**
	 * Returns -1 when either handle is null; otherwise the board's own lookup by player id.
	 */
	private static JassValue getLeaderboardPlayerIndex(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		return IntegerJassValue
				.of((leaderboard != null) && (player != null) ? leaderboard.getPlayerIndex(player.getId()) : -1);
	}

	/**
	 * The label is resolved through the map's string table and may be null.
	 */
	private void setLeaderboardLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setLabel(mapString(arguments, 1));
	}

	/**
	 * A null board reads as the empty string.
	 */
	private static JassValue getLeaderboardLabel(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return new StringJassValue(leaderboard == null ? "" : leaderboard.getLabel());
	}

	/**
	 * A null leaderboard removes the player's entry; a null player changes nothing.
	 */
	private JassValue setPlayerLeaderboard(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = object(arguments, 0);
		final CLeaderboard leaderboard = object(arguments, 1);
		if (player != null) {
			if (leaderboard == null) {
				this.playerLeaderboards.remove(player.getId());
			}
			else {
				this.playerLeaderboards.put(player.getId(), leaderboard);
			}
		}
		return null;
	}

	/**
	 * Returns a null handle for a null player or a player without an entry.
	 */
	private JassValue getPlayerLeaderboard(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayer player = object(arguments, 0);
		return new HandleJassValue(type,
				player == null ? null : this.playerLeaderboards.get(player.getId()));
	}

	/**
	 * Argument 1 to 4 are packed by color into one int for the board.
	 */
	private static void setLeaderboardLabelColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setLabelColor(color(arguments, 1));
	}

	private static void setLeaderboardValueColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setValueColor(color(arguments, 1));
	}

	private static void setLeaderboardStyle(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setStyle(bool(arguments, 1), bool(arguments, 2), bool(arguments, 3), bool(arguments, 4));
	}

	/**
	 * Argument 1 is the item index and argument 2 the new value.
	 */
	private static void setLeaderboardItemValue(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemValue(integer(arguments, 1), integer(arguments, 2));
	}

	/**
	 * Argument 1 is the item index; the label comes through the string table, with null turned
	 * into the empty string.
	 */
	private void setLeaderboardItemLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemLabel(integer(arguments, 1), noneIfNull(mapString(arguments, 2)));
	}

	/**
	 * Argument 1 is the item index followed by three booleans passed in order.
	 */
	private static void setLeaderboardItemStyle(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemStyle(integer(arguments, 1), bool(arguments, 2), bool(arguments, 3),
				bool(arguments, 4));
	}

	/**
	 * Argument 1 is the item index and arguments 2 to 5 are packed by color.
	 */
	private static void setLeaderboardItemLabelColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemLabelColor(integer(arguments, 1), color(arguments, 2));
	}

	private static void setLeaderboardItemValueColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemValueColor(integer(arguments, 1), color(arguments, 2));
	}

	private void pingMinimap(final float x, final float y, final float duration) {
		this.ui.pingMinimap(x, y, duration);
	}

	/**
	 * x, y and duration are read on the calling side and only the captured floats reach the UI
	 * task.
	 */
	private JassValue sendMinimapPing(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float x = real(arguments, 0);
		final float y = real(arguments, 1);
		final float duration = real(arguments, 2);
		this.link.send(63, () -> pingMinimap(x, y, duration));
		return null;
	}

	/**
	 * All seven arguments are read before sending, so the task uses the values from the call,
	 * including the final boolean passed to the UI ping.
	 */
	private JassValue pingMinimapWithStyle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float x = real(arguments, 0);
		final float y = real(arguments, 1);
		final float duration = real(arguments, 2);
		final int red = integer(arguments, 3);
		final int green = integer(arguments, 4);
		final int blue = integer(arguments, 5);
		final boolean extraReportDelay = bool(arguments, 6);
		this.link.send(63,
				() -> this.ui.pingMinimap(x, y, duration, red, green, blue, extraReportDelay));
		return null;
	}

	/**
	 * Hands the indicator request unchanged to the viewer.
	 */
	private void addUnitIndicator(final CUnit unit, final int showCommand, final int color,
			final int duration, final int indicatorId) {
		this.viewer.addIndicator(unit, showCommand, color, duration, indicatorId);
	}

	/**
	 * A null unit sends nothing; otherwise the four integers from arguments 1 to 4 are captured
	 * and sent.
	 */
	private JassValue addUnitIndicatorCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			final int showCommand = integer(arguments, 1);
			final int color = integer(arguments, 2);
			final int duration = integer(arguments, 3);
			final int indicatorId = integer(arguments, 4);
			this.link.send(63,
					() -> this.addUnitIndicator(unit, showCommand, color, duration, indicatorId));
		}
		return null;
	}

	private void addWidgetIndicator(final CWidget widget, final int showCommand, final int color,
			final int duration, final int indicatorId) {
		this.viewer.addIndicator(widget, showCommand, color, duration, indicatorId);
	}

	/**
	 * Same as the unit form but for any widget handle.
	 */
	private JassValue addWidgetIndicatorCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CWidget widget = object(arguments, 0);
		if (widget != null) {
			final int showCommand = integer(arguments, 1);
			final int color = integer(arguments, 2);
			final int duration = integer(arguments, 3);
			final int indicatorId = integer(arguments, 4);
			this.link.send(63,
					() -> this.addWidgetIndicator(widget, showCommand, color, duration, indicatorId));
		}
		return null;
	}

	/**
	 * Position comes from arguments 0 and 1, so the icon's own arguments start at index 2.
	 */
	private JassValue createPointMinimapIcon(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return newMinimapIcon(type, real(arguments, 0), real(arguments, 1), null, arguments, 2);
	}

	/**
	 * A null location places the icon at 0, 0; the icon's own arguments start at index 1.
	 */
	private JassValue createMinimapIconAtTarget(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final AbilityPointTarget target = object(arguments, 0);
		final float x = target == null ? 0f : target.x;
		final float y = target == null ? 0f : target.y;
		return newMinimapIcon(type, x, y, null, arguments, 1);
	}

	/**
	 * A null unit returns a null handle and sends nothing; otherwise the unit goes with position
	 * 0, 0 and the icon's own arguments start at index 1.
	 */
	private JassValue createMinimapIconForUnit(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit == null) {
			return new HandleJassValue(type, null);
		}
		return newMinimapIcon(type, 0f, 0f, unit, arguments, 1);
	}

	/**
	 * Changes the icon object directly on the calling side; a null icon is ignored.
	 */
	private static JassValue setMinimapIconVisible(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			icon.setVisible(bool(arguments, 1));
		}
		return null;
	}

	private static JassValue setMinimapIconOrphanDestroy(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			icon.setOrphanDestroy(bool(arguments, 1));
		}
		return null;
	}

	private void removeMinimapIcon(final ScriptMinimapIcon icon) {
		this.viewer.getScriptMinimapIcons().remove(icon);
	}

	/**
	 * Only the removal from the viewer's icon list is sent; a null icon sends nothing.
	 */
	private JassValue destroyMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			this.link.send(63, () -> removeMinimapIcon(icon));
		}
		return null;
	}

	private void applyAltMinimapIcon(final String iconPath) {
		this.viewer.setAltMinimapIcon(iconPath);
	}

	/**
	 * The icon path is captured as given, null included.
	 */
	private JassValue sendAltMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String iconPath = string(arguments, 0);
		this.link.send(63, () -> applyAltMinimapIcon(iconPath));
		return null;
	}

	/**
	 * Sets the unit's flag directly; a null unit is ignored.
	 */
	private static JassValue setUnitUsesAltMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setUsesAltMinimapIcon(bool(arguments, 1));
		}
		return null;
	}

	private void registerStackedSound(final boolean channel, final float xPos, final float yPos,
			final CSound sound) {
		this.viewer.getStackedSounds().register(sound, channel, xPos, yPos);
	}

	/**
	 * channel, x and y are read before the sound goes to voices.render, whose callback registers
	 * the rendered sound with the viewer's stacked sounds.
	 */
	private JassValue renderSoundOn(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			final boolean channel = bool(arguments, 1);
			final float xPos = real(arguments, 2);
			final float yPos = real(arguments, 3);
			this.voices.render(sound,
					renderedSound -> registerStackedSound(channel, xPos, yPos, renderedSound));
		}
		return null;
	}

	private void unregisterStackedSound(final boolean channel, final float xPos, final float yPos,
			final CSound sound) {
		this.viewer.getStackedSounds().unregister(sound, channel, xPos, yPos);
	}

	/**
	 * Mirrors RegisterStackedSound with the same argument layout but unregisters the rendered
	 * sound.
	 */
	private JassValue renderSoundOff(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			final boolean channel = bool(arguments, 1);
			final float xPos = real(arguments, 2);
			final float yPos = real(arguments, 3);
			this.voices.render(sound,
					renderedSound -> unregisterStackedSound(channel, xPos, yPos, renderedSound));
		}
		return null;
	}

	private void setCinematicAudio(final boolean enabled) {
		this.viewer.getSoundMixer().setCinematicAudio(enabled);
	}

	/**
	 * The flag is captured and applied to the viewer's sound mixer in the sent task.
	 */
	private JassValue setCinematicAudioCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final boolean enabled = bool(arguments, 0);
		this.link.send(63, () -> setCinematicAudio(enabled));
		return null;
	}

	private JassValue applySoundVoice(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			this.voices.apply(sound, appliedSound -> {
			});
		}
		return null;
	}

	private SoundLabelParams getSoundLabelParams(final String soundName) {
		return this.viewer.getSoundLabelParams(soundName);
	}

	private static void applySoundLabelParams(final SoundLabelParams params, final CSound sound) {
		params.applyTo(sound);
	}

	/**
	 * Argument 1 is the label name; the lookup happens once when the native runs, and the returned
	 * action only applies the resolved params to the sound later.
	 */
	private Consumer soundLabelParamsConsumer(final List<JassValue> arguments) {
		final String soundName = string(arguments, 1);
		// Uses the cached params when present, otherwise resolves them on the render side.
		final SoundLabelParams params = this.viewer.cachedSoundLabelParams(soundName);
		final SoundLabelParams resolved = params != null ? params
				: this.link.onRender("SoundLabelParams", () -> getSoundLabelParams(soundName));
		return (Consumer<CSound>) sound -> applySoundLabelParams(resolved, sound);

	}

	private static void setSoundVolume(final int volume, final CSound sound) {
		sound.setVolume(volume);
	}

	/**
	 * Volume is read now as an integer and captured, and the sound arrives later through
	 * voices.apply.
	 */
	private static Consumer soundVolumeConsumer(final List<JassValue> arguments) {
		final int volume = integer(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundVolume(volume, sound);
	}

	private static void setSoundPitch(final float pitch, final CSound sound) {
		sound.setPitch(pitch);
	}

	/**
	 * Pitch is read now as a real and captured for the later apply.
	 */
	private static Consumer soundPitchConsumer(final List<JassValue> arguments) {
		final float pitch = real(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundPitch(pitch, sound);
	}

	private static void setSoundChannel(final int channel, final CSound sound) {
		sound.setChannel(channel);
	}

	/**
	 * Channel is read now as an integer and captured for the later apply.
	 */
	private static Consumer soundChannelConsumer(final List<JassValue> arguments) {
		final int channel = integer(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundChannel(channel, sound);
	}

private static void applySoundPosition(final float x, final float y, final float z, final CSound sound) {
	sound.setPosition(x, y, z);
}

/**
 * x, y and z come from arguments 1 to 3 and are captured when the native runs.
 */
private static Consumer<CSound> soundPositionSetter(final List<JassValue> arguments) {
	final float x = real(arguments, 1);
	final float y = real(arguments, 2);
	final float z = real(arguments, 3);
	return sound -> applySoundPosition(x, y, z, sound);
}

private static void applySoundPlayPosition(final int millis, final CSound sound) {
	sound.setPlayPosition(millis);
}

/**
 * The play position from argument 1 is captured as an integer.
 */
private static Consumer<CSound> soundPlayPositionSetter(final List<JassValue> arguments) {
	final int millis = integer(arguments, 1);
	return sound -> applySoundPlayPosition(millis, sound);
}

private static void applySoundVelocity(final float x, final float y, final float z, final CSound sound) {
	sound.setVelocity(x, y, z);
}

/**
 * Velocity components come from arguments 1 to 3 and are captured when the native runs.
 */
private static Consumer<CSound> soundVelocitySetter(final List<JassValue> arguments) {
	final float x = real(arguments, 1);
	final float y = real(arguments, 2);
	final float z = real(arguments, 3);
	return sound -> applySoundVelocity(x, y, z, sound);
}

/**
 * Arguments 1 and 2 are captured as the minimum and maximum distances.
 */
private static Consumer<CSound> soundDistancesSetter(final List<JassValue> arguments) {
	final float minDistance = real(arguments, 1);
	final float maxDistance = real(arguments, 2);
	return sound -> sound.setDistances(minDistance, maxDistance);
}

private static void applySoundDistanceCutoff(final float cutoff, final CSound sound) {
	sound.setDistanceCutoff(cutoff);
}

/**
 * The cutoff in argument 1 is captured for the later apply.
 */
private static Consumer<CSound> soundDistanceCutoffSetter(final List<JassValue> arguments) {
	final float cutoff = real(arguments, 1);
	return sound -> applySoundDistanceCutoff(cutoff, sound);
}

/**
 * Argument 1 and 2 are angles and argument 3 an integer volume, all captured at call time.
 */
private static Consumer<CSound> soundConeAnglesSetter(final List<JassValue> arguments) {
	final float inside = real(arguments, 1);
	final float outside = real(arguments, 2);
	final int outsideVolume = integer(arguments, 3);
	return sound -> sound.setConeAngles(inside, outside, outsideVolume);
}

private static void applySoundConeOrientation(final float x, final float y, final float z, final CSound sound) {
	sound.setConeOrientation(x, y, z);
}

/**
 * Orientation components come from arguments 1 to 3.
 */
private static Consumer<CSound> soundConeOrientationSetter(final List<JassValue> arguments) {
	final float x = real(arguments, 1);
	final float y = real(arguments, 2);
	final float z = real(arguments, 3);
	return sound -> applySoundConeOrientation(x, y, z, sound);
}

/**
 * Returns true when a sound was given and its key set, false for a null sound; a null key is
 * stored as the empty string.
 */
private static JassValue setSoundDialogueSpeakerName(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	boolean returnValue = false;
	if (sound != null) {
		returnValue = true;
		sound.setDialogueSpeakerNameKey(noneIfNull(string(arguments, 1)));
	}
	return BooleanJassValue.of(returnValue);
}

/**
 * Same contract as the speaker-name setter, applied to the text key.
 */
private static JassValue setSoundDialogueText(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	boolean returnValue = false;
	if (sound != null) {
		returnValue = true;
		sound.setDialogueTextKey(noneIfNull(string(arguments, 1)));
	}
	return BooleanJassValue.of(returnValue);
}

/**
 * A null sound reads as the empty string.
 */
private static JassValue getSoundDialogueSpeakerName(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	return new StringJassValue(sound == null ? "" : sound.getDialogueSpeakerNameKey());
}

private static JassValue getSoundDialogueText(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	return new StringJassValue(sound == null ? "" : sound.getDialogueTextKey());
}

/**
 * Nothing happens unless both the sound and the unit are present.
 */
private JassValue attachSoundToUnit(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	final CUnit unit = object(arguments, 1);
	if ((sound != null) && (unit != null)) {
		this.voices.attach(sound, unit);
	}
	return null;
}

/**
 * Playing state is judged against the simulation's current game turn tick; a null sound is not
 * playing.
 */
private JassValue isSoundPlaying(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	return BooleanJassValue.of((sound != null) && sound.isPlaying(this.simulation.getGameTurnTick()));
}

/**
 * The file length from voices is scaled by 1000 and rounded, so 2.5 gives 2500; a null path gives
 * 0 without asking voices.
 */
private JassValue getSoundLengthMillis(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final String path = string(arguments, 0);
	return IntegerJassValue.of(path == null ? 0 : Math.round(this.voices.lengthOfFile(path) * 1000f));
}

private void applyMusicVolume(final int volume) {
	this.ui.setMusicVolume(volume);
}

/**
 * The volume is read now and applied to the UI in the sent task.
 */
private JassValue setMusicVolumeAction(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final int volume = integer(arguments, 0);
	this.link.send(63, () -> applyMusicVolume(volume));
	return null;
}

/**
 * A null sound is reported as not loading.
 */
private static JassValue isSoundLoading(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	return BooleanJassValue.of((sound != null) && sound.isLoading());
}

private void applyVolumeGroupScale(final CSoundVolumeGroup group, final float scale) {
	this.viewer.getSoundMixer().setGroupScale(group, scale);
}

/**
 * A null group sends nothing; the real in argument 1 is captured and handed to the mixer as the
 * group scale.
 */
private JassValue setVolumeGroupScale(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSoundVolumeGroup group = object(arguments, 0);
	if (group != null) {
		final float scalePercent = real(arguments, 1);
		this.link.send(63, () -> applyVolumeGroupScale(group, scalePercent));
	}
	return null;
}

private void applyVolumeGroupReset() {
	this.viewer.getSoundMixer().reset();
}

/**
 * Resets every group of the viewer's sound mixer in the sent task.
 */
private JassValue resetVolumeGroups(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	this.link.send(63, () -> applyVolumeGroupReset());
	return null;
}

private void applyNoMapMusic() {
	this.ui.setMapMusic(null, false, 0);
}

/**
 * Clears the music by setting it to null with false and 0 in the sent task.
 */
private JassValue clearMapMusic(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	this.link.send(63, () -> applyNoMapMusic());
	return null;
}

private static JassValue hasSoundObject(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	return BooleanJassValue.of(object(arguments, 0) != null);
}

/**
 * Argument 0 to 3 are reals, 4 an integer and 5 a boolean, passed in order to crater; a
 * deformation in slot 0 comes back as a null handle.
 */
private JassValue craterDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.crater(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), integer(arguments, 4), bool(arguments, 5)));
}

/**
 * Ripple takes four reals, two integers, three reals and a boolean, in that order.
 */
private JassValue rippleDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.ripple(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), integer(arguments, 4), integer(arguments, 5), real(arguments, 6),
			real(arguments, 7), real(arguments, 8), bool(arguments, 9)));
}

/**
 * Wave takes eight reals followed by two integers.
 */
private JassValue waveDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.wave(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), real(arguments, 4), real(arguments, 5), real(arguments, 6),
			real(arguments, 7), integer(arguments, 8), integer(arguments, 9)));
}

/**
 * Random takes five reals followed by two integers.
 */
private JassValue randomDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.random(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), real(arguments, 4), integer(arguments, 5), integer(arguments, 6)));
}

/**
 * The deformation from argument 0 and the integer from argument 1 go to stop unchanged, null
 * included.
 */
private JassValue stopDeformation(final CTerrainDeformations deformations, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final CTerrainDeformations.Deformation deformation = object(arguments, 0);
	deformations.stop(this.simulation, deformation, integer(arguments, 1));
	return null;
}

private JassValue stopAllDeformations(final CTerrainDeformations deformations, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	deformations.stopAll(this.simulation);
	return null;
}

/**
 * Returns null so the call fits the value-returning lambda passed to onRender.
 */
private Object hideAndRemoveTimerDialog(final CTimerDialog dialog) {
	dialog.setVisible(false);
	this.ui.removeTimerDialog(dialog);
	return null;
}

/**
 * Hiding and removal run in the render hook, and the handle id is released on the calling side
 * after onRender returns; a null dialog does neither.
 */
private JassValue destroyTimerDialog(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CTimerDialog dialog = object(arguments, 0);
	if (dialog != null) {
		this.link.onRender("DestroyTimerDialog", () -> hideAndRemoveTimerDialog(dialog));
		this.simulation.getHandleIdAllocator().release(dialog);
	}
	return null;
}

/**
 * Colors are packed by color from arguments 1 to 4; the dialog is changed directly.
 */
private static JassValue setTimerDialogTitleColor(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CTimerDialog dialog = object(arguments, 0);
	if (dialog != null) {
		dialog.setTitleColor(color(arguments, 1));
	}
	return null;
}

private static JassValue setTimerDialogTimeColor(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CTimerDialog dialog = object(arguments, 0);
	if (dialog != null) {
		dialog.setTimeColor(color(arguments, 1));
	}
	return null;
}

private RenderUbersplat createUbersplatRender(final SimulationRenderComponentUbersplat.State state) {
	return this.viewer.createUbersplat(state);
}

/**
 * The state is filled from the nine arguments before any id is allocated.
 */
private JassValue createUbersplat(final HandleJassType type, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final SimulationRenderComponentUbersplat.State state = new SimulationRenderComponentUbersplat.State();
	state.x = real(arguments, 0);
	state.y = real(arguments, 1);
	state.name = string(arguments, 2);
	state.red = integer(arguments, 3);
	state.green = integer(arguments, 4);
	state.blue = integer(arguments, 5);
	state.alpha = integer(arguments, 6);
	state.forcePaused = bool(arguments, 7);
	state.noBirthTime = bool(arguments, 8);
	// An ubersplat id is allocated only when the name is present and the viewer knows it;
	// otherwise the state carries -1.
	if ((state.name != null) && this.viewer.hasSimulationUberSplat(state.name)) {
		state.handleId = this.simulation.getHandleIdAllocator().createUbersplatId();
	}
	else {
		state.handleId = -1;
	}
	// An image id is taken only after an ubersplat id was allocated, so a state with handleId -1
	// never holds an allocated image id.
	if (state.handleId != -1) {
		state.imageId = this.simulation.getHandleIdAllocator().createImageId();
	}

	// The script's handle wraps whatever onRender returns for the render-side creation, not the
	// state object itself.
	return new HandleJassValue(type, this.link.onRender("CreateUbersplat", () -> createUbersplatRender(state)));
}

/**
 * Ids are freed only while the state is not yet destroyed, so a second destroy does not free them
 * twice; splat.destroy itself is called every time.
 */
private void destroyUbersplat(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	final SimulationRenderComponentUbersplat.State state = splat.getState();
	if ((state != null) && !state.destroyed) {
		this.simulation.getHandleIdAllocator().freeUbersplatId(state.handleId);
		this.simulation.getHandleIdAllocator().freeImageId(state.imageId);
	}
	splat.destroy();
}

private static void resetUbersplat(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	splat.reset();
}

private static void finishUbersplat(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	splat.finish();
}

/**
 * The boolean in argument 1 is passed to show.
 */
private static void showUbersplat(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	splat.show(bool(arguments, 1));
}

private static void setUbersplatRender(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	splat.setRender(bool(arguments, 1));
}

private static void setUbersplatRenderAlways(final SimulationRenderComponentUbersplat splat,
		final List<JassValue> arguments) {
	splat.setRenderAlways(bool(arguments, 1));
}

/**
 * Argument 1 is the player whose id is passed with the boolean from argument 2; both handles must
 * be present.
 */
private static JassValue setUnitRescuable(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final CPlayer player = object(arguments, 1);
	if ((unit != null) && (player != null)) {
		unit.setRescuable(player.getId(), bool(arguments, 2));
	}
	return null;
}

private static JassValue setUnitRescueRange(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	if (unit != null) {
		unit.setRescueRange(real(arguments, 1));
	}
	return null;
}

/**
 * The flag is inverted: SetUnitPathing with true sets pathing disabled to false.
 */
private static JassValue setUnitPathingDisabled(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	if (unit != null) {
		unit.setPathingDisabled(!bool(arguments, 1));
	}
	return null;
}

/**
 * The filter in argument 3 may be null; the event is created only for a present trigger and unit,
 * registered with the simulation and returned, otherwise a null event handle comes back.
 */
private JassValue createUnitInRangeEvent(final HandleJassType type, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final Trigger trigger = object(arguments, 0);
	final CUnit unit = object(arguments, 1);
	final TriggerBooleanExpression filter = object(arguments, 3);
	if ((trigger != null) && (unit != null)) {
		final CUnitInRangeEvent unitEvent = new CUnitInRangeEvent(globalScope, this.simulation, unit,
				real(arguments, 2), trigger, filter);
		this.simulation.addUnitInRangeEvent(unitEvent);
		return new HandleJassValue(type, unitEvent);
	}
	return new HandleJassValue(type, null);
}

/**
 * Reads the speed from the unit type rather than the unit, and 0 for a null unit.
 */
private static JassValue getUnitSpeed(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	return RealJassValue.of(unit == null ? 0.0 : unit.getUnitType().getSpeed());
}

/**
 * The unit type's race is translated by jassRace; a null unit gives a null race handle.
 */
private JassValue getUnitRace(final HandleJassType type, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	return new HandleJassValue(type, unit == null ? null : jassRace(unit.getUnitType().getRace()));
}

/**
 * The unit type is looked up by the integer id in argument 0; an unknown id or a null type handle
 * gives false.
 */
private JassValue isUnitOfType(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(integer(arguments, 0)));
	final CUnitTypeJass type = object(arguments, 1);
	return BooleanJassValue.of((unitType != null) && (type != null) && isOfType(unitType, type));
}

private JassValue isUnitTypeHero(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(integer(arguments, 0)));
	return BooleanJassValue.of((unitType != null) && unitType.isHero());
}

/**
 * A null unit or a unit without hero data gives the string type's null value, while an illusion
 * hero gives the empty string.
 */
private static JassValue getHeroProperName(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	if ((unit == null) || (unit.getHeroData() == null)) {
		return JassType.STRING.getNullValue();
	}
	final CAbilityHero hero = unit.isIllusion() ? null : unit.getHeroData();
	return new StringJassValue(hero == null ? "" : noneIfNull(hero.getProperName()));
}

/**
 * A null player counts 0; otherwise the loop walks every unit including newly created ones.
 */
private JassValue countUnitsOfPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CPlayer player = object(arguments, 0);
	if (player == null) {
		return IntegerJassValue.ZERO;
	}
	final boolean includeIncomplete = bool(arguments, 1);
	int count = 0;
	for (final CUnit unit : this.simulation.getUnitsIncludingNew()) {
		// Dead units only count during a false death, and animated corpses never count.
		if ((unit.getPlayerIndex() == player.getId()) && (!unit.isDead() || unit.isFalseDeath())
				&& !unit.isAnimatedCorpse()) {
			// Buildings are not counted themselves, and units under construction count only when
			// incomplete units are included.
			if (!unit.isBuilding() && (includeIncomplete || !unit.isConstructing())) {
				count++;
			}
			// Queued training is counted for any matching unit, buildings included. Example: a
			// player with two finished footmen and a barracks training three gets 2 with the flag
			// false and 5 with it true.
			if (includeIncomplete) {
				// units still waiting in the training queue slots
				for (int i = 0; i < 7; i++) {
					if (unit.getQueuedTrainingUnitTypeId(i) != null) {
						count++;
					}
				}
			}
		}
	}
	return IntegerJassValue.of(count);
}

/**
 * An item counts as owned here when it holds a contained unit.
 */
private static JassValue itemHasContainedUnit(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CItem item = object(arguments, 0);
	return BooleanJassValue.of((item != null) && (item.getContainedUnit() != null));
}

/**
 * Only positive amounts reach stripLevels; zero, negative amounts or a non-hero give false.
 */
private JassValue stripHeroLevels(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final CAbilityHero heroData = unit == null ? null : unit.getHeroData();
	final int amount = integer(arguments, 1);
	if ((heroData != null) && (amount > 0)) {
		return BooleanJassValue.of(heroData.stripLevels(this.simulation, unit, amount));
	}
	return BooleanJassValue.FALSE;
}

/**
 * Revival needs a present unit and point, hero data and a dead unit; otherwise false and nothing
 * changes.
 */
private JassValue reviveHero(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final AbilityPointTarget point = object(arguments, 1);
	if ((unit != null) && (point != null) && (unit.getHeroData() != null) && unit.isDead()) {
		unit.reviveHeroAtPoint(this.simulation, point.x, point.y, bool(arguments, 2));
		return BooleanJassValue.TRUE;
	}
	return BooleanJassValue.FALSE;
}

/**
 * A null unit is ignored.
 */
private JassValue wakeUpUnit(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	if (unit != null) {
		unit.wakeUp(this.simulation);
	}
	return null;
}

private static JassValue isUnitNaturallyAsleep(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	return BooleanJassValue.of((unit != null) && unit.isNaturallyAsleep());
}

	private static JassValue alwaysFalseA(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	private static JassValue alwaysFalseB(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	private static JassValue alwaysFalseC(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	/**
	 * The flag is inverted: suspending decay with true sets decays to false.
	 */
	private static JassValue setUnitDecays(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setDecays(!bool(arguments, 1));
		}
		return null;
	}

	/**
	 * The reset is not done inline: a timer is created per call and the reset happens when the
	 * simulation fires it.
	 */
	private JassValue resetUnitCooldowns(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			final CTimer timer = new CTimer() {
				@Override
				public void onFire(final CSimulation simulation) {
					unit.resetCooldowns();
				}
			};
			// A zero timeout makes the timer due at once, and start registers it with this
			// simulation.
			timer.setTimeoutTime(0);
			timer.start(this.simulation);
		}
		return null;
	}

	/**
	 * Unit and player must both be present; argument 2 turns shared vision on or off.
	 */
	private JassValue setSharedVision(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		if ((unit != null) && (player != null)) {
			unit.setVisionShared(this.simulation, player, bool(arguments, 2));
		}
		return null;
	}

	// Clears the guard position of every unit owned by the given player.
	private JassValue removeAllGuardPositions(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		if (player != null) {
			// Includes units created this tick, since the walk uses getUnitsIncludingNew.
			for (final CUnit unit : this.simulation.getUnitsIncludingNew()) {
				if (unit.getPlayerIndex() == player.getId()) {
					unit.removeGuardPosition();
				}
			}
		}
		return null;
	}

	/**
	 * These three read the unit from the current trigger execution scope, so they only return a
	 * unit inside a trigger run that set one.
	 */
	private static JassValue summonedUnitHandle(final HandleJassType handleJassType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return new HandleJassValue(handleJassType,
				CommonTriggerExecutionScope.of(triggerExecutionScope).getSummonedUnit());
	}

	private static JassValue summoningUnitHandle(final HandleJassType handleJassType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return new HandleJassValue(handleJassType,
				CommonTriggerExecutionScope.of(triggerExecutionScope).getSummoningUnit());
	}

	private static JassValue revivingUnitHandle(final HandleJassType handleJassType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		return new HandleJassValue(handleJassType,
				CommonTriggerExecutionScope.of(triggerExecutionScope).getRevivingUnit());
	}

	// Delegates to the location variant, UnitUseItemPointLoc.
	private JassValue useItemAtPoint(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The x and y at arguments 2 and 3 become a new location, which replaces them as the third
		// argument of the delegated call.
		final AbilityPointTarget point = new AbilityPointTarget(real(arguments, 2), real(arguments, 3));
		final List<JassValue> locArguments = Arrays.asList(arguments.get(0), arguments.get(1),
				new HandleJassValue(type("location"), point));
		// The declared native in the global scope is preferred; the native manager's undeclared
		// lookup is used only when the scope has no id for the name.
		final Integer locNative = globalScope.getNativeId("UnitUseItemPointLoc");
		final JassValue result;
		if (locNative != null) {
			result = globalScope.getNativeById(locNative).call(locArguments, globalScope, triggerExecutionScope);
		}
		else {
			result = this.program.getJassNativeManager().getUndeclaredNative("UnitUseItemPointLoc").call(locArguments,
					globalScope, triggerExecutionScope);
		}
		// The delegated call's result is returned, or false when it gives no value.
		return result == null ? BooleanJassValue.FALSE : result;
	}

	/**
	 * Trigger and player must both be present, or a null event handle is returned; the text in
	 * argument 2 is resolved through the map's string table and argument 3 is passed as given.
	 */
	private JassValue addPlayerChatEvent(final HandleJassType eventType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final Trigger trigger = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		if ((trigger == null) || (player == null)) {
			return new HandleJassValue(eventType, null);
		}
		final CPlayerChatEvent event = new CPlayerChatEvent(globalScope, player, trigger, mapString(arguments, 2),
				bool(arguments, 3));
		player.addEvent(event);
		return new HandleJassValue(eventType, event);
	}

	/**
	 * Read from the trigger execution scope; null becomes the empty string.
	 */
	private static JassValue getChatString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return new StringJassValue(
				noneIfNull(CommonTriggerExecutionScope.of(triggerExecutionScope).getChatString()));
	}

	private static JassValue getChatStringMatched(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return new StringJassValue(
				noneIfNull(CommonTriggerExecutionScope.of(triggerExecutionScope).getChatStringMatched()));
	}

	/**
	 * A null unit is not invulnerable.
	 */
	private static JassValue isUnitInvulnerable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		return BooleanJassValue.of((unit != null) && unit.isInvulnerable());
	}

	/**
	 * Maximum life is read as an integer from argument 1.
	 */
	private static JassValue setUnitMaximumLife(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setMaximumLife(integer(arguments, 1));
		}
		return null;
	}

	/**
	 * Argument 2 sets the trigger-type disable, and argument 3 hides the icon, so true there sets
	 * icon showing to false.
	 */
	private static JassValue setAbilityDisabled(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbility ability = abilityOf(object(arguments, 0), integer(arguments, 1));
		if (ability != null) {
			ability.setDisabled(bool(arguments, 2), CAbilityDisableType.TRIGGER);
			ability.setIconShowing(!bool(arguments, 3));
		}
		return null;
	}

	/**
	 * Argument 2 hides the icon; an unknown ability or null unit is ignored.
	 */
	private static JassValue setAbilityIconHidden(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbility ability = abilityOf(object(arguments, 0), integer(arguments, 1));
		if (ability != null) {
			ability.setIconShowing(!bool(arguments, 2));
		}
		return null;
	}

	/**
	 * Works only on units under construction; argument 1 is a whole percent. Example: 50 with
	 * build time 60 and maximum life 500 sets progress 30 and life min(500, 0.6 * 500) = 300,
	 * while 95 would give 525 and is capped at 500.
	 */
	private JassValue setConstructionPercent(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if ((unit != null) && unit.isConstructing()) {
			final float percentage = integer(arguments, 1) / 100.0f;
			unit.setConstructionProgress(unit.getUnitType().getBuildTime() * percentage);
			unit.setLife(this.simulation,
				Math.min(unit.getMaximumLife(), (0.1f + percentage) * unit.getMaximumLife()));
		}
		return null;
	}

	/**
	 * Works only on upgrading units; progress is the build time of the upgrade's unit type times
	 * the percent over 100, so 60 and 25 give 15.
	 */
	private JassValue setUpgradePercent(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if ((unit != null) && unit.isUpgrading()) {
			unit.setConstructionProgress(this.simulation.getUnitData().getUnitType(unit.getUpgradeIdType())
				.getBuildTime() * integer(arguments, 1) / 100.0f);
		}
		return null;
	}

	/**
	 * Handicap setters change the player directly; null players are ignored.
	 */
	private static JassValue setHandicapDamage(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		if (player != null) {
			player.setHandicapDamage(real(arguments, 1));
		}
		return null;
	}

	/**
	 * A null player reads as 0.
	 */
	private static JassValue getHandicapDamage(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		return RealJassValue.of(player == null ? 0.0 : player.getHandicapDamage());
	}

	private static JassValue setHandicapReviveTime(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		if (player != null) {
			player.setHandicapReviveTime(real(arguments, 1));
		}
		return null;
	}

	private static JassValue getHandicapReviveTime(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		return RealJassValue.of(player == null ? 0.0 : player.getHandicapReviveTime());
	}

	/**
	 * After setting the flag, a unit that can no longer sleep is woken at once, while one that can
	 * sleep has its night sleep re-evaluated.
	 */
	private JassValue setUnitCanSleep(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setCanSleep(bool(arguments, 1));
			if (!unit.canSleep()) {
				unit.wakeUp(this.simulation);
			}
			else {
				unit.updateNightSleep(this.simulation);
			}
		}
		return null;
	}

	private static JassValue unitCanSleep(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		return BooleanJassValue.of((unit != null) && unit.canSleep());
	}

	private static JassValue setUnitTotalDefense(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setTotalDefense(real(arguments, 1));
		}
		return null;
	}

	/**
	 * Names are resolved through the string table; a null or empty result leaves the name
	 * unchanged.
	 */
	private JassValue setUnitName(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		final String name = mapString(arguments, 1);
		if ((unit != null) && (name != null) && !name.isEmpty()) {
			unit.setName(name);
		}
		return null;
	}

	/**
	 * Seeds the simulation's random source with argument 0.
	 */
	private JassValue setRandomSeed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		this.simulation.setRandomSeed(integer(arguments, 0));
		return null;
	}

	private void setSkyModel(final String skyModelPath) {
		this.viewer.setSkyModel(skyModelPath);
	}

	/**
	 * The path is captured as given and applied to the viewer in the sent task.
	 */
	private JassValue sendSkyModel(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final String path = string(arguments, 0);
		this.link.send(63, () -> setSkyModel(path));
		return null;
	}

	/**
	 * Math.round on a float rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
	 */
	private static JassValue roundReal(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return IntegerJassValue.of(Math.round(real(arguments, 0)));
	}

	/**
	 * A null key becomes empty; the key itself is returned when there is no game UI or it has no
	 * such skin field.
	 */
	private JassValue getSkinString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final String key = noneIfNull(string(arguments, 0));
		final GameUI gameUI = this.viewer.getGameUI();
		return new StringJassValue(gameUI != null && gameUI.hasSkinField(key) ? gameUI.getSkinField(key) : key);
	}

	/**
	 * These UI helpers run on the link's side and do nothing when the UI is not a melee UI.
	 */
	private void enableSelectUi(final boolean enable, final boolean complain) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.enableSelect(enable, complain);
		}
	}

	/**
	 * Both flags are read on the calling side and captured for the task.
	 */
	private JassValue sendSelectEnable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		final boolean complain = bool(arguments, 1);
		this.link.send(63, () -> enableSelectUi(enable, complain));
		return null;
	}

	private void enableDragSelectUi(final boolean state, final boolean ui) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.enableDragSelect(state, ui);
		}
	}

	private JassValue sendDragSelectEnable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean state = bool(arguments, 0);
		final boolean ui = bool(arguments, 1);
		this.link.send(63, () -> enableDragSelectUi(state, ui));
		return null;
	}

	private void enablePreSelectUi(final boolean enable, final boolean ui) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.enablePreSelect(enable, ui);
		}
	}

	private JassValue sendPreSelectEnable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		final boolean ui = bool(arguments, 1);
		this.link.send(63, () -> enablePreSelectUi(enable, ui));
		return null;
	}

	private void enableMinimapFilterUi(final boolean enable, final boolean ui) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.enableMinimapFilterButtons(enable, ui);
		}
	}

	private JassValue sendMinimapFilterEnable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		final boolean ui = bool(arguments, 1);
		this.link.send(63, () -> enableMinimapFilterUi(enable, ui));
		return null;
	}

	private void setCreepCampFilterUi(final boolean state) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.setCreepCampFilterState(state);
		}
	}

	private JassValue sendCreepCampFilter(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean state = bool(arguments, 0);
		this.link.send(63, () -> setCreepCampFilterUi(state));
		return null;
	}

	/**
	 * Registered through addRender; a non-melee UI reports false.
	 */
	private JassValue getCreepCampFilterUi(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final MeleeUI meleeUi = meleeUI();
		return BooleanJassValue.of(meleeUi != null && meleeUi.getCreepCampFilterState());
	}

	/**
	 * The integer type id in argument 3 is turned into its War3ID string; a null rectangle is
	 * passed together with the x, y, z point.
	 */
	private JassValue setDoodadAnimation(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final String id = new War3ID(integer(arguments, 3)).toString();
		final float x = real(arguments, 0);
		final float y = real(arguments, 1);
		final float z = real(arguments, 2);
		final boolean fromBeginning = bool(arguments, 4);
		final String animation = noneIfNull(string(arguments, 5));
		this.link.send(63,
			() -> this.viewer.setDoodadAnimation(id, null, x, y, z, fromBeginning, animation));
		return null;
	}

	private void applyDoodadAnimation(final String id, final Rectangle baseRect, final String animation) {
		this.viewer.setDoodadAnimation(id, baseRect, 0, 0, 0, false, animation);
	}

	/**
	 * The rectangle is copied field by field, so later script changes to the same rect object
	 * cannot change what the queued task uses; a null rect sends nothing.
	 */
	private JassValue setDoodadAnimationInRect(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final Rectangle baseRect = object(arguments, 0);
		if (baseRect != null) {
			final String id = new War3ID(integer(arguments, 1)).toString();
			final String animation = noneIfNull(string(arguments, 2));
			final Rectangle rect = new Rectangle();
			rect.x = baseRect.x;
			rect.y = baseRect.y;
			rect.width = baseRect.width;
			rect.height = baseRect.height;
			this.link.send(63, () -> applyDoodadAnimation(id, rect, animation));
		}
		return null;
	}

	private void setReservedLocalHeroButtonsUi(final int reservedLocalHeroButtons) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.setReservedLocalHeroButtons(reservedLocalHeroButtons);
		}
	}

	/**
	 * The count is read now and applied to the melee UI in the sent task.
	 */
	private JassValue sendReservedHeroButtons(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final int reservedLocalHeroButtons = integer(arguments, 0);
		this.link.send(63, () -> setReservedLocalHeroButtonsUi(reservedLocalHeroButtons));
		return null;
	}

	private void forceUIKeyUi(final String key) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.forceUIKey(key);
		}
	}

	/**
	 * The key is captured as given, null included.
	 */
	private JassValue sendUIKey(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final String key = string(arguments, 0);
		this.link.send(63, () -> forceUIKeyUi(key));
		return null;
	}

	/**
	 * The viewer's view settings field is written directly in the sent task.
	 */
	private void setOcclusion(final boolean occlusion) {
		this.viewer.viewSettings.occlusion = occlusion;
	}

	private JassValue sendWorldFlag1(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		this.link.send(63, () -> setOcclusion(enable));
		return null;
	}

	/**
	 * The terrain, when present, gets the same flag so it stays in step with the view settings.
	 */
	private void setWorldFogBoundary(final boolean fogBorder) {
		this.viewer.viewSettings.worldFogBoundary = fogBorder;
		if (this.viewer.terrain != null) {
			this.viewer.terrain.setWorldFogBoundary(fogBorder);
		}
	}

	private JassValue sendWorldFlag4(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		this.link.send(63, () -> setWorldFogBoundary(enable));
		return null;
	}

	/**
	 * Only the view settings flag is written here.
	 */
	private void setWaterDeforms(final boolean enable) {
		this.viewer.viewSettings.waterDeforms = enable;
	}

	private JassValue sendWorldFlag3(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		this.link.send(63, () -> setWaterDeforms(enable));
		return null;
	}

	/**
	 * Applies source noise on the camera manager; runs from the task sent by setSourceNoise.
	 */
	private void applySourceNoise(final float nearAmplitude, final float nearVariance, final boolean flag) {
		camera().setSourceNoise(nearAmplitude, nearVariance, flag);
	}

	private void applyTargetNoise(final float farAmplitude, final float farVariance, final boolean flag) {
		camera().setTargetNoise(farAmplitude, farVariance, flag);
	}

	/**
	 * Every camera coordinate returned to scripts passes through here.
	 */
	private float local(final float value) {
		return this.viewer.replayedLocalValue(value);
	}

	/**
	 * Turns the native's arguments into a deferred change; the sound itself is supplied later by
	 * the caller.
	 * Turns the native's arguments into an action that is then applied to the sound.
	 */
	interface SoundChange {
		Consumer<CSound> read(List<JassValue> args);
	}

	/**
	 * A null sound skips the read entirely, so the change's argument reading only happens for
	 * present sounds.
	 */
	private JassValue applySoundChange(final SoundChange change, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			this.voices.apply(sound, change.read(arguments));
		}
		return null;
	}

	// Resolves a trigger string reference through the map's string table.
	private String mapString(final List<JassValue> arguments, final int index) {
		return this.viewer.getGameUI().getTrigStr(string(arguments, index));
	}

	// Returns the melee UI, unwrapping the toggle UI if needed; null for any other UI.
	private MeleeUI meleeUI() {
		final ZalsalixUI ui = this.ui;
		if (ui instanceof MeleeToggleUI) {
			return ((MeleeToggleUI) ui).getMeleeUI();
		}
		if (ui instanceof MeleeUI) {
			return (MeleeUI) ui;
		}
		return null;
	}

	/**
	 * Game cache natives are registered first, then the sync natives from GameCacheSyncNatives,
	 * then the remaining groups in the order listed.
	 */
	public static void register(final JassProgram jassProgram, final War3MapViewer viewer, final ZalsalixUI ui) {
		final CampaignNatives natives = new CampaignNatives(jassProgram, viewer, ui);
		natives.registerGameCache();
		GameCacheSyncNatives.register(jassProgram, viewer, ui);
		natives.registerCampaign();
		natives.registerSounds();
		natives.registerCamera();
		natives.registerWorld();
		natives.registerEffects();
		natives.registerAllyColorFilter();
		natives.registerMinimapAndIndicators();
		natives.registerUnits();
		natives.registerDestructables();
		natives.registerLeaderboards();
		natives.registerTimerDialogs();
	}

	/**
	 * Both registered through addRender, so the filter is read and written inside the link's
	 * render hook.
	 */
	private void registerAllyColorFilter() {
		addRender("SetAllyColorFilterState", this::setAllyColorFilterState);
		addRender("GetAllyColorFilterState", this::getAllyColorFilterState);
	}

	/**
	 * Campaign-progress and save-file natives use plain add and run at once; viewer-touching ones
	 * use addRender.
	 */
	private void registerCampaign() {
		add("SetMissionAvailable", CampaignNatives::setMissionAvailable);
		add("SetCampaignAvailable", CampaignNatives::setCampaignAvailable);
		add("SetOpCinematicAvailable", CampaignNatives::setOpeningCinematicAvailable);
		add("SetEdCinematicAvailable", CampaignNatives::setEndingCinematicAvailable);
		addRender("PlayModelCinematic", this::playModelCinematic);
		addRender("BlzPlayModelCinematicGameAtPosition", this::playModelCinematicAtPosition);
		addRender("BlzPreloadModelCinematicGame", this::preloadModelCinematic);
		addRender("BlzGetModelCinematicGameShotCount", this::getModelCinematicShotCount);
		addRender("BlzGetModelCinematicGameCurrentShot", this::getModelCinematicCurrentShot);
		addRender("BlzGetModelCinematicGameRemainingTime", this::getModelCinematicRemainingTime);
		addRender("BlzSetCinematicEnabledDE", this::setModelCinematicsEnabled);
		add("PlayCinematic", this::queueCinematic);
		add("SetCustomCampaignButtonVisible", this::nativeSetCustomCampaignButtonVisible);
		add("GetCustomCampaignButtonVisible", this::nativeIsCustomCampaignButtonVisible);
		addRender("ReloadGame", this::nativeRestartAsNextLevelAfterSave);
		add("DisplayLoadDialog", this::nativeSendShowLoadDialog);
		add("SetTutorialCleared", CampaignNatives::nativeSetTutorialCleared);
		add("SetCampaignMenuRaceEx", CampaignNatives::nativeSetMenuCampaignIndex);
		add("SetCampaignMenuRace", CampaignNatives::nativeSetClassicMenuCampaignIndexForRace);
		addRender("ForceCampaignSelectScreen", this::nativeForceCampaignSelectScreen);
		addRender("ChangeLevel", this::nativeSetNextLevelAfterPendingSave);
		add("SaveGameExists", CampaignNatives::nativeHasSavedGame);
		add("CopySaveGame", CampaignNatives::nativeCopySavedGame);
		add("RemoveSaveDirectory", CampaignNatives::nativeDeleteSaveFolder);
		add("RenameSaveDirectory", CampaignNatives::nativeRenameSaveFolder);
		addRender("SaveGame", this::nativeRequestSaveGameFromScript);
		addRender("LoadGame", this::nativeRequestLoadGameFromScript);
		addRender("SaveGameCheckpoint", this::nativeSaveGameAndRecordCheckpoint);
		addRender("DisableRestartMission", this::nativeSetRestartMissionDisabledFromScript);
		addRender("DoNotSaveReplay", this::nativeDoNotSaveReplayFromScript);
	}

	/**
	 * The destructable handle type is resolved once and captured by every creator below.
	 */
	private void registerDestructables() {
		final HandleJassType destructableType = type("destructable");

		add("CreateDeadDestructable", (argList, sourceLocal, targetGlobal) -> nativeCreateDestructableFromScript(destructableType,
				argList, sourceLocal, targetGlobal));
		add("CreateDeadDestructableZ", (argList, sourceLocal, targetGlobal) -> nativeCreateDestructableZFromScript(destructableType,
				argList, sourceLocal, targetGlobal));
		// Name fragments decide the argument layout: a Z after the base name adds z, PitchRoll
		// adds two skipped reals, and WithSkin adds a skin id after the variation.
		final String[] destructableFunctions = {
				"BlzCreateDeadDestructableWithSkin", "BlzCreateDeadDestructableZWithSkin",
				"BlzCreateDeadDestructablePitchRoll", "BlzCreateDeadDestructableZPitchRoll",
				"BlzCreateDeadDestructableWithSkinPitchRoll", "BlzCreateDeadDestructableZWithSkinPitchRoll",
				"BlzCreateDeadDestructableWithColor", "BlzCreateDeadDestructableZWithColor",
				"BlzCreateDeadDestructableWithSkinColor", "BlzCreateDeadDestructableZWithSkinColor",
				"BlzCreateDeadDestructablePitchRollWithColor", "BlzCreateDeadDestructableZPitchRollWithColor",
				"BlzCreateDeadDestructableWithSkinPitchRollColor", "BlzCreateDeadDestructableZWithSkinPitchRollColor" };
		for (final String functionName : destructableFunctions) {
			// The plain skin variant does not start with the Z prefix, so it stays a
			// two-coordinate creator.
			final boolean isZCreator = functionName.startsWith("BlzCreateDeadDestructableZ");
			final boolean isPitchRoll = functionName.contains("PitchRoll");
			final boolean isSkin = functionName.contains("WithSkin");
			// Example layout for the Z, skin and pitch-roll variant: type 0, x 1, y 2, z 3, facing
			// 4, pitch and roll 5 and 6, scale 7, variation 8, skin 9; the plain color variant
			// ends at variation 5.
			add(functionName, (argList, sourceLocal, targetGlobal) -> {
				int argsIndex = 0;
				int typeId = integer(argList, argsIndex);
				argsIndex += 1;
				final float x = real(argList, argsIndex);
				argsIndex += 1;
				final float y = real(argList, argsIndex);
				argsIndex += 1;
				final float z;
				if (isZCreator) {
					z = real(argList, argsIndex);
					argsIndex += 1;
				}
				else {
					z = 0;
				}
				final float faceRadians = real(argList, argsIndex);
				argsIndex += 1;
				if (isPitchRoll) {
					// pitch and roll are skipped
					argsIndex += 2;
				}
				final float scale = real(argList, argsIndex);
				argsIndex += 1;
				final int variation = integer(argList, argsIndex);
				argsIndex += 1;
				if (isSkin) {
					// the skin id replaces the type id; color arguments are ignored
					typeId = integer(argList, argsIndex);
				}
				final CDestructable destructable;
				if (isZCreator) {
					destructable = this.simulation.createDestructableZ(new War3ID(typeId), x, y, z, faceRadians,
							scale, variation);
				}
				else {
					destructable = this.simulation.createDestructable(new War3ID(typeId), x, y, faceRadians,
							scale, variation);
				}
				// Every creator in this loop returns the destructable with life 0.
				destructable.setLife(this.simulation, 0);
				return new HandleJassValue(destructableType, destructable);
			});
		}
		add("SetDestructableVertexColor", this::nativeSendDestructableVertexColor);

		add("SetDestructableMaxLife", this::nativeSetDestructableMaxLife);
		add("GetDestructableOccluderHeight", CampaignNatives::nativeGetDestructableOccluderHeight);
		add("SetDestructableOccluderHeight", CampaignNatives::nativeSetDestructableOccluderHeight);
		add("ShowDestructable", this::nativeSendDestructableVisible);
		add("QueueDestructableAnimation", this::nativeSendDestructableAnimation);
		add("SetDestructableAnimationSpeed", this::nativeSendDestructableAnimationSpeed);
	}

	/**
	 * Getters go through the command channel; setters are deferred until applied to the live
	 * effect.
	 */
	private void registerEffects() {
		addEffectGetter("BlzGetLocalSpecialEffectX", (localEffect) -> {
			return localEffect.getX();
		});
		addEffectGetter("BlzGetLocalSpecialEffectY", (localEffect) -> {
			return localEffect.getY();
		});
		addEffectGetter("BlzGetLocalSpecialEffectZ", (localEffect) -> {
			return localEffect.getZ();
		});
		addEffectSetter("BlzSetSpecialEffectX", CampaignNatives::applyScriptPositionX);
		addEffectSetter("BlzSetSpecialEffectY", CampaignNatives::applyScriptPositionY);
		addEffectSetter("BlzSetSpecialEffectZ", CampaignNatives::applyScriptPositionZ);
		addEffectSetter("BlzSetSpecialEffectHeight", CampaignNatives::applyScriptPositionZFlagged);
		addEffectSetter("BlzSetSpecialEffectPosition", CampaignNatives::applyScriptPositionXYZ);
		addEffectChange("BlzSetSpecialEffectPositionLoc", CampaignNatives::scriptPositionChange);
		addEffectSetter("BlzSetSpecialEffectScale", CampaignNatives::applyUniformScale);
		addEffectSetter("BlzSetSpecialEffectColor", CampaignNatives::applyVertexColor);
		addEffectSetter("BlzSetSpecialEffectAlpha", CampaignNatives::applyVertexAlpha);
		addEffectChange("BlzSetSpecialEffectColorByPlayer", CampaignNatives::teamColorChange);
		addEffectSetter("BlzSetSpecialEffectTimeScale", CampaignNatives::applyAnimationSpeed);
		addEffectSetter("BlzSetSpecialEffectTime", CampaignNatives::applyScriptTime);
		addEffectSetter("BlzSetSpecialEffectOrientation", CampaignNatives::applyScriptOrientation);
		addEffectSetter("BlzSetSpecialEffectYaw", CampaignNatives::applyScriptYaw);
		addEffectSetter("BlzSetSpecialEffectPitch", CampaignNatives::applyScriptPitch);
		addEffectSetter("BlzSetSpecialEffectRoll", CampaignNatives::applyScriptRoll);
	}

	/**
	 * The location type is resolved once for the two location getters.
	 */
	private void registerCamera() {
		final HandleJassType locationType = type("location");

		add("CameraSetSourceNoise", this::setSourceNoiseDefault);
		add("CameraSetTargetNoise", this::setTargetNoiseDefault);
		add("CameraSetSourceNoiseEx", this::setSourceNoiseWithFlag);
		add("CameraSetTargetNoiseEx", this::setTargetNoiseWithFlag);
		add("GetCameraTargetPositionX", this::targetXValue);
		add("GetCameraTargetPositionY", this::targetYValue);
		add("GetCameraTargetPositionZ", this::targetZValue);
		add("GetCameraEyePositionX", this::eyeXValue);
		add("GetCameraEyePositionY", this::eyeYValue);
		add("GetCameraEyePositionZ", this::eyeZValue);
		add("GetCameraTargetPositionLoc", (argList, sourceLocal, targetGlobal) -> targetPointHandle(locationType, argList, sourceLocal,
				targetGlobal));
		add("GetCameraEyePositionLoc", (argList, sourceLocal, targetGlobal) -> eyePointHandle(locationType, argList, sourceLocal,
				targetGlobal));
		add("CameraSetSmoothingFactor", this::sendCameraSmoothing);
		// Both names resolve but do nothing and return null.
		ignored("CameraSetDepthOfFieldScale", "CameraSetFocalDistance");
		add("SetCinematicCamera", this::sendCameraModel);
		add("SetCameraRotateMode", this::sendCameraRotate);
		add("SetCameraOrientController", this::sendCameraOrient);
		add("BlzCameraSetupApplyForceDurationSmooth", this::sendCameraSetup);
	}

	/**
	 * Store natives come first, then the unit store and restore natives that need the unit handle
	 * type.
	 */
	private void registerGameCache() {
		registerGameCacheStore();

		final HandleJassType unitType = type("unit");
		add("StoreUnit", CampaignNatives::nativeStoreUnitInCache);
		// Arguments 1 and 2 are the mission and key, 3 the owner, and 4 to 6 are x, y and facing
		// in degrees.
		add("RestoreUnit", (argList, sourceLocal, targetGlobal) -> nativeRestoreUnitFromCache(unitType, argList,
				sourceLocal, targetGlobal));
	}

	/**
	 * This is also the whole registration of the store-only instance, so none of these natives may
	 * need the UI, and reloadGameCaches alone consults the viewer after checking it for null.
	 */
	private void registerGameCacheStore() {
		final HandleJassType gameCacheType = type("gamecache");
		// The cache handle is the store's table of the file name argument.
		add("InitGameCache", (argList, sourceLocal, targetGlobal) -> createGameCache(gameCacheType, argList,
				sourceLocal, targetGlobal));
		add("SaveGameCache", CampaignNatives::saveGameCache);
		add("ReloadGameCachesFromDisk", this::reloadGameCaches);
		add("FlushGameCache", CampaignNatives::nativeFlushGameCache);
		add("FlushStoredMission", CampaignNatives::nativeFlushGameCacheMission);
		add("StoreInteger", CampaignNatives::nativeStoreCacheInteger);
		add("StoreReal", CampaignNatives::nativeStoreCacheReal);
		add("StoreBoolean", CampaignNatives::nativeStoreCacheBoolean);
		add("StoreString", CampaignNatives::nativeStoreCacheString);
		add("GetStoredInteger", CampaignNatives::nativeGetCacheInteger);
		add("GetStoredReal", CampaignNatives::nativeGetCacheReal);
		add("GetStoredBoolean", CampaignNatives::nativeGetCacheBoolean);
		add("GetStoredString", CampaignNatives::gameCacheGetString);
		add("HaveStoredInteger", CampaignNatives::gameCacheHasInteger);
		add("HaveStoredReal", CampaignNatives::gameCacheHasReal);
		add("HaveStoredBoolean", CampaignNatives::gameCacheHasBoolean);
		add("HaveStoredString", CampaignNatives::gameCacheHasString);
		add("HaveStoredUnit", CampaignNatives::gameCacheHasUnit);
		// Each flush native is built from the matching CGameCache method.
		add("FlushStoredInteger", flush(CGameCache::flushInteger));
		add("FlushStoredReal", flush(CGameCache::flushReal));
		add("FlushStoredBoolean", flush(CGameCache::flushBoolean));
		add("FlushStoredString", flush(CGameCache::flushString));
		add("FlushStoredUnit", flush(CGameCache::flushUnit));
	}

	/**
	 * The icon reads three integers from argsIndex, a string at argsIndex + 3 and a fog state at
	 * argsIndex + 4.
	 */
	private HandleJassValue newMinimapIcon(final HandleJassType minimapIconType, final float x, final float y,
			final CUnit unit, final List<JassValue> argList, final int argsIndex) {
		final Object fogState = object(argList, argsIndex + 4);
		// falls back to 7 when the argument is neither a fog state nor a converted constant
		final int fogStateId = fogState instanceof CFogState ? ((CFogState) fogState).getId()
				: fogState instanceof ConvertedConstant ? ((ConvertedConstant) fogState).getValue() : 7;
		// The new icon is returned to the script at once, while adding it to the viewer's list is
		// sent through the link.
		final ScriptMinimapIcon icon = new ScriptMinimapIcon(x, y, unit, integer(argList, argsIndex),
				integer(argList, argsIndex + 1), integer(argList, argsIndex + 2), string(argList, argsIndex + 3),
				fogStateId);
		this.link.send(63, () -> addMinimapIcon(icon));
		return new HandleJassValue(minimapIconType, icon);
	}

	/**
	 * Turns absent script strings into the empty string before they reach caches, sounds or
	 * labels.
	 */
	private static String noneIfNull(final String value) {
		return value == null ? "" : value;
	}

	/**
	 * A null list entry gives null; otherwise the object visitor's result is cast to whatever type
	 * the caller assigns it to, so a wrong handle type fails at that assignment.
	 */
	private static <T> T object(final List<JassValue> argList, final int index) {
		final JassValue value = argList.get(index);
		if (value == null) {
			return null;
		}
		return value.visit(ObjectJassValueVisitor.getInstance());
	}

	// Builds the path of the same level in the other campaign edition, if the data source has it
	private static String otherCampaignEditionLevel(final DataSource source, final String levelPath,
			final String searchPath, final boolean classic) {
		final String editionFolder;
		if (classic) {
			editionFolder = "campaign\\classic\\";
		}
		else {
			editionFolder = "campaign\\reforged\\";
		}
		// Example for Maps/Campaign/Reforged/Human03.w3x: the folder is found at 5 in the
		// normalized copy, the name starts at 23, and the result is Maps/ plus
		// Campaign\Classic\Human03.
		final int folderIndex = searchPath.indexOf(editionFolder);
		final int nameStart = editionFolder.length() + folderIndex;
		final int extensionIndex = levelPath.lastIndexOf('.');
		// No dot after the folder, or a missing dot giving -1, means there is no name to cut out
		// and no twin.
		if (extensionIndex <= nameStart) {
			return null;
		}
		// folderStart equals folderIndex, so the prefix before the edition folder keeps its given
		// separators.
		final int folderStart = nameStart - editionFolder.length();
		final String basePath = levelPath.substring(0, folderStart) + "Campaign\\"
				+ (classic ? "Reforged\\" : "Classic\\") + levelPath.substring(nameStart, extensionIndex);
		// A classic source looks only for a .w3x reforged twin; a reforged source tries .w3m
		// before .w3x, and the first existing one wins.
		final String[] extensions;
		if (classic) {
			extensions = new String[] { ".w3x" };
		}
		else {
			extensions = new String[] { ".w3m", ".w3x" };
		}
		for (final String extension : extensions) {
			if (source.has(basePath + extension)) {
				return basePath + extension;
			}
		}
		return null;
	}

	/**
	 * Reads through the real visitor and narrows to float; a null entry is not handled here.
	 */
	private static float real(final List<JassValue> argList, final int index) {
		return argList.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	/**
	 * Builds an instance without viewer or UI, so simulation is null, and registers only the store
	 * natives.
	 */
	public static void registerGameCacheStore(final JassProgram program) {
		new CampaignNatives(program, null, null).registerGameCacheStore();
	}

	/**
	 * Resolves handle types by name from the global scope at registration time.
	 */
	private HandleJassType type(final String name) {
		return this.globals.getHandleType(name);
	}

	/**
	 * A null entry gives null, unlike integer and real.
	 */
	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	/**
	 * The magnitude is recorded before sending, so isShaking already reflects this call when it is
	 * passed to the link.
	 */
	private void setSourceNoise(final float magnitude, final float velocity, final boolean vertOnly) {
		this.noise.setSource(magnitude);
		this.link.sendCameraShake(() -> applySourceNoise(magnitude, velocity, vertOnly), this.noise.isShaking());
	}

	private void setTargetNoise(final float magnitude, final float velocity, final boolean vertOnly) {
		this.noise.setTarget(magnitude);
		this.link.sendCameraShake(() -> applyTargetNoise(magnitude, velocity, vertOnly), this.noise.isShaking());
	}

	/** Registers a native whose first argument is a sound that receives the change read from the arguments. */
	private void soundSetter(final String name, final SoundChange change) {
		add(name, (arguments, globalScope, triggerScope) -> applySoundChange(change, arguments, globalScope,
				triggerScope));
	}

	/**
	 * Pings and indicators are sent through the link; icon creation returns the icon at once.
	 */
	private void registerMinimapAndIndicators() {
		add("PingMinimap", this::sendMinimapPing);
		add("PingMinimapEx", this::pingMinimapWithStyle);
		add("UnitAddIndicator", this::addUnitIndicatorCommand);
		add("AddIndicator", this::addWidgetIndicatorCommand);

		final HandleJassType minimapIcon = type("minimapicon");
		add("CreateMinimapIcon", (arguments, globalScope, triggerScope) -> createPointMinimapIcon(minimapIcon, arguments, globalScope,
				triggerScope));
		add("CreateMinimapIconAtLoc", (arguments, globalScope, triggerScope) -> createMinimapIconAtTarget(minimapIcon, arguments, globalScope,
				triggerScope));
		add("CreateMinimapIconOnUnit", (arguments, globalScope, triggerScope) -> createMinimapIconForUnit(minimapIcon, arguments, globalScope,
				triggerScope));
		add("SetMinimapIconVisible", CampaignNatives::setMinimapIconVisible);
		add("SetMinimapIconOrphanDestroy", CampaignNatives::setMinimapIconOrphanDestroy);
		add("DestroyMinimapIcon", this::destroyMinimapIcon);
		add("SetAltMinimapIcon", this::sendAltMinimapIcon);
		add("UnitSetUsesAltIcon", CampaignNatives::setUnitUsesAltMinimapIcon);
	}

	/**
	 * Board setters go through boardSetter so a null board is a no-op; queries answer defaults for
	 * null handles.
	 */
	private void registerLeaderboards() {
		final HandleJassType leaderboardType = type("leaderboard");

		add("CreateLeaderboard", (arguments, globalScope, triggerScope) -> createLeaderboard(leaderboardType, arguments,
				globalScope, triggerScope));
		add("DestroyLeaderboard", this::destroyLeaderboard);
		add("LeaderboardDisplay", boardSetter(this::setLeaderboardDisplayed));
		add("IsLeaderboardDisplayed", CampaignNatives::isLeaderboardDisplayed);
		add("LeaderboardGetItemCount", CampaignNatives::getLeaderboardItemCount);
		add("LeaderboardSetSizeByItemCount", boardSetter(CampaignNatives::setLeaderboardSizeByItemCount));
		add("LeaderboardAddItem", boardSetter(this::addLeaderboardItem));
		add("LeaderboardRemoveItem", boardSetter(CampaignNatives::removeLeaderboardItem));
		add("LeaderboardRemovePlayerItem", boardSetter(CampaignNatives::removeLeaderboardPlayerItem));
		add("LeaderboardClear", boardSetter(CampaignNatives::clearLeaderboard));
		add("LeaderboardSortItemsByValue", boardSetter(CampaignNatives::sortLeaderboardByValue));
		add("LeaderboardSortItemsByPlayer", boardSetter(CampaignNatives::sortLeaderboardByPlayer));
		add("LeaderboardSortItemsByLabel", boardSetter(CampaignNatives::sortLeaderboardByLabel));
		add("LeaderboardHasPlayerItem", CampaignNatives::leaderboardHasPlayerItem);
		add("LeaderboardGetPlayerIndex", CampaignNatives::getLeaderboardPlayerIndex);
		add("LeaderboardSetLabel", boardSetter(this::setLeaderboardLabel));
		add("LeaderboardGetLabelText", CampaignNatives::getLeaderboardLabel);
		add("PlayerSetLeaderboard", this::setPlayerLeaderboard);
		add("PlayerGetLeaderboard", (arguments, globalScope, triggerScope) -> getPlayerLeaderboard(leaderboardType, arguments,
				globalScope, triggerScope));
		add("LeaderboardSetLabelColor", boardSetter(CampaignNatives::setLeaderboardLabelColor));
		add("LeaderboardSetValueColor", boardSetter(CampaignNatives::setLeaderboardValueColor));
		add("LeaderboardSetStyle", boardSetter(CampaignNatives::setLeaderboardStyle));
		add("LeaderboardSetItemValue", boardSetter(CampaignNatives::setLeaderboardItemValue));
		add("LeaderboardSetItemLabel", boardSetter(this::setLeaderboardItemLabel));
		add("LeaderboardSetItemStyle", boardSetter(CampaignNatives::setLeaderboardItemStyle));
		add("LeaderboardSetItemLabelColor", boardSetter(CampaignNatives::setLeaderboardItemLabelColor));
		add("LeaderboardSetItemValueColor", boardSetter(CampaignNatives::setLeaderboardItemValueColor));
	}

	/**
	 * Deformations come from the simulation when this runs, which is from registerWorld, so it
	 * needs a non-null simulation.
	 */
	private void registerTerrainDeformations() {
		final HandleJassType deformType = type("terraindeformation");
		final CTerrainDeformations ground = this.simulation.getTerrainDeformations();
		add("TerrainDeformCrater", (arguments, globalScope, triggerScope) -> craterDeformation(deformType, ground, arguments, globalScope,
				triggerScope));
		add("TerrainDeformRipple", (arguments, globalScope, triggerScope) -> rippleDeformation(deformType, ground, arguments, globalScope,
				triggerScope));
		add("TerrainDeformWave", (arguments, globalScope, triggerScope) -> waveDeformation(deformType, ground, arguments, globalScope,
				triggerScope));
		add("TerrainDeformRandom", (arguments, globalScope, triggerScope) -> randomDeformation(deformType, ground, arguments, globalScope,
				triggerScope));
		add("TerrainDeformStop", (arguments, globalScope, triggerScope) -> stopDeformation(ground, arguments, globalScope, triggerScope));
		add("TerrainDeformStopAll", (arguments, globalScope, triggerScope) -> stopAllDeformations(ground, arguments, globalScope,
				triggerScope));
	}

	private void registerTimerDialogs() {
		add("DestroyTimerDialog", this::destroyTimerDialog);
		addRender("TimerDialogSetTitleColor", CampaignNatives::setTimerDialogTitleColor);
		addRender("TimerDialogSetTimeColor", CampaignNatives::setTimerDialogTimeColor);
	}

	/**
	 * CreateUbersplat runs its creation in the render hook; all other ubersplat natives run their
	 * action there too.
	 */
	private void registerUbersplats() {
		final HandleJassType uberplatType = type("ubersplat");
		add("CreateUbersplat", (arguments, globalScope, triggerScope) -> createUbersplat(uberplatType, arguments, globalScope,
				triggerScope));
		addUbersplatAction("DestroyUbersplat", this::destroyUbersplat);
		addUbersplatAction("ResetUbersplat", CampaignNatives::resetUbersplat);
		addUbersplatAction("FinishUbersplat", CampaignNatives::finishUbersplat);
		addUbersplatAction("ShowUbersplat", CampaignNatives::showUbersplat);
		addUbersplatAction("SetUbersplatRender", CampaignNatives::setUbersplatRender);
		addUbersplatAction("SetUbersplatRenderAlways", CampaignNatives::setUbersplatRenderAlways);
	}

	private void registerUnits() {
		final HandleJassType raceType = type("race");
		add("SetUnitRescuable", CampaignNatives::setUnitRescuable);
		add("SetUnitRescueRange", CampaignNatives::setUnitRescueRange);
		add("SetUnitPathing", CampaignNatives::setUnitPathingDisabled);

		final HandleJassType eventType = type("event");
		add("TriggerRegisterUnitInRange", (arguments, globalScope, triggerScope) -> createUnitInRangeEvent(eventType, arguments,
				globalScope, triggerScope));
		add("GetUnitDefaultMoveSpeed", CampaignNatives::getUnitSpeed);
		add("GetUnitRace", (arguments, globalScope, triggerScope) -> getUnitRace(raceType, arguments, globalScope, triggerScope));
		add("IsUnitIdType", this::isUnitOfType);
		add("IsHeroUnitId", this::isUnitTypeHero);
		add("GetHeroProperName", CampaignNatives::getHeroProperName);
		add("GetPlayerUnitCount", this::countUnitsOfPlayer);
		add("IsItemOwned", CampaignNatives::itemHasContainedUnit);
		add("UnitStripHeroLevel", this::stripHeroLevels);
		add("ReviveHeroLoc", this::reviveHero);
		add("UnitWakeUp", this::wakeUpUnit);
		add("UnitIsSleeping", CampaignNatives::isUnitNaturallyAsleep);
		// Returns the result of setIgnoreAlarm from the unit in argument 0 with the boolean in
		// argument 1, reading both by direct casts.
		add("UnitIgnoreAlarm",
				(arguments, globalScope, triggerScope) -> BooleanJassValue
						.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
								.setIgnoreAlarm(((BooleanJassValue) arguments.get(1)).getValue())));
		add("UnitIgnoreAlarmToggled", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).isIgnoreAlarmToggled()));
		add("UnitSuspendDecay", CampaignNatives::setUnitDecays);
		add("UnitResetCooldown", this::resetUnitCooldowns);
		add("UnitShareVision", this::setSharedVision);

		add("RemoveAllGuardPositions", this::removeAllGuardPositions);

		final HandleJassType unitType = type("unit");
		add("GetSummonedUnit", (arguments, globalScope, triggerScope) -> summonedUnitHandle(unitType, arguments, globalScope,
				triggerScope));
		add("GetSummoningUnit", (arguments, globalScope, triggerScope) -> summoningUnitHandle(unitType, arguments, globalScope,
				triggerScope));
		add("GetRevivingUnit", (arguments, globalScope, triggerScope) -> revivingUnitHandle(unitType, arguments, globalScope,
				triggerScope));
		add("UnitUseItemPoint", this::useItemAtPoint);
		add("TriggerRegisterPlayerChatEvent", (arguments, globalScope, triggerScope) -> addPlayerChatEvent(eventType, arguments,
				globalScope, triggerScope));
		add("GetEventPlayerChatString", CampaignNatives::getChatString);
		add("GetEventPlayerChatStringMatched", CampaignNatives::getChatStringMatched);
		add("BlzIsUnitInvulnerable", CampaignNatives::isUnitInvulnerable);
		add("BlzSetUnitMaxHP", CampaignNatives::setUnitMaximumLife);
		add("BlzUnitDisableAbility", CampaignNatives::setAbilityDisabled);
		add("BlzUnitHideAbility", CampaignNatives::setAbilityIconHidden);
		add("UnitSetConstructionProgress", this::setConstructionPercent);
		add("UnitSetUpgradeProgress", this::setUpgradePercent);
		add("SetPlayerHandicapDamage", CampaignNatives::setHandicapDamage);
		add("GetPlayerHandicapDamage", CampaignNatives::getHandicapDamage);
		add("SetPlayerHandicapReviveTime", CampaignNatives::setHandicapReviveTime);
		add("GetPlayerHandicapReviveTime", CampaignNatives::getHandicapReviveTime);
		// UnitAddSleep and UnitAddSleepPerm have an identical effect, and so have the two queries.
		add("UnitAddSleep", this::setUnitCanSleep);
		add("UnitAddSleepPerm", this::setUnitCanSleep);
		add("UnitCanSleep", CampaignNatives::unitCanSleep);
		add("UnitCanSleepPerm", CampaignNatives::unitCanSleep);
		add("BlzSetUnitArmor", CampaignNatives::setUnitTotalDefense);
		add("BlzSetUnitName", this::setUnitName);
	}

	private void registerWorld() {
		add("SetRandomSeed", this::setRandomSeed);
		add("SetSkyModel", this::sendSkyModel);
		add("MathRound", CampaignNatives::roundReal);
		add("SkinManagerGetLocalPath", this::getSkinString);
		add("EnableSelect", this::sendSelectEnable);
		add("EnableDragSelect", this::sendDragSelectEnable);
		add("EnablePreSelect", this::sendPreSelectEnable);
		add("EnableMinimapFilterButtons", this::sendMinimapFilterEnable);
		add("SetCreepCampFilterState", this::sendCreepCampFilter);
		addRender("GetCreepCampFilterState", this::getCreepCampFilterUi);
		add("SetDoodadAnimation", this::setDoodadAnimation);
		add("SetDoodadAnimationRect", this::setDoodadAnimationInRect);
		add("SetReservedLocalHeroButtons", this::sendReservedHeroButtons);
		add("ForceUIKey", this::sendUIKey);
		registerUbersplats();
		registerTerrainDeformations();
		add("EnableOcclusion", this::sendWorldFlag1);
		add("EnableWorldFogBoundary", this::sendWorldFlag4);
		add("SetWaterDeforms", this::sendWorldFlag3);

		// These names resolve but do nothing and return null.
		ignored("SetTerrainFog", "SetUnitFog");
		ignored("SetIntroShotText", "SetIntroShotModel");
		ignored("SetHDWaterParamsEx", "PreloadRefresh", "PreloadEndEx");
	}

	private void registerSounds() {
		soundSetter("SetSoundParamsFromLabel", this::soundLabelParamsConsumer);
		soundSetter("SetSoundVolume", CampaignNatives::soundVolumeConsumer);
		soundSetter("SetSoundPitch", CampaignNatives::soundPitchConsumer);
		soundSetter("SetSoundChannel", CampaignNatives::soundChannelConsumer);
		soundSetter("SetSoundPosition", CampaignNatives::soundPositionSetter);
		soundSetter("SetSoundPlayPosition", CampaignNatives::soundPlayPositionSetter);
		soundSetter("SetSoundVelocity", CampaignNatives::soundVelocitySetter);
		soundSetter("SetSoundDistances", CampaignNatives::soundDistancesSetter);
		soundSetter("SetSoundDistanceCutoff", CampaignNatives::soundDistanceCutoffSetter);
		soundSetter("SetSoundConeAngles", CampaignNatives::soundConeAnglesSetter);
		soundSetter("SetSoundConeOrientation", CampaignNatives::soundConeOrientationSetter);
		add("SetDialogueSpeakerNameKey", CampaignNatives::setSoundDialogueSpeakerName);
		add("SetDialogueTextKey", CampaignNatives::setSoundDialogueText);
		add("GetDialogueSpeakerNameKey", CampaignNatives::getSoundDialogueSpeakerName);
		add("GetDialogueTextKey", CampaignNatives::getSoundDialogueText);
		add("AttachSoundToUnit", this::attachSoundToUnit);
		add("GetSoundIsPlaying", this::isSoundPlaying);
		add("GetSoundFileDuration", this::getSoundLengthMillis);
		add("SetThematicMusicVolume", this::setMusicVolumeAction);
		add("GetSoundIsLoading", CampaignNatives::isSoundLoading);
		add("VolumeGroupSetVolume", this::setVolumeGroupScale);
		add("VolumeGroupReset", this::resetVolumeGroups);
		add("ClearMapMusic", this::clearMapMusic);
		// Facial animation data has no effect here.
		for (final String name : new String[] { "SetSoundFacialAnimationLabel", "SetSoundFacialAnimationGroupLabel",
				"SetSoundFacialAnimationSetFilepath" }) {
			add(name, (arguments, globalScope, triggerScope) -> null);
		}
		add("RegisterStackedSound", this::renderSoundOn);
		add("UnregisterStackedSound", this::renderSoundOff);
		add("SetCinematicAudio", this::setCinematicAudioCommand);
		// This change ignores its arguments and applies CSound::killWhenDone to the sound.
		soundSetter("KillSoundWhenDone", arguments -> CSound::killWhenDone);
	}
}
