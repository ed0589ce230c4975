package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMinimapIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTimerDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Consumer;

final class CampaignNatives {
	/**
	 * Source and target shakes both write into this one state object, so the shaking flag passed
	 * with each camera update depends on both calls, not just the latest one.
	 */
	private final CameraNoiseState noise = new CameraNoiseState();
	private final GlobalScope globals;
	private final CSimulation simulation;
	private final LocalUiLink link;

	public static void registerGameCacheStore(final JassProgram program) {
		// Only the program is supplied; the other two constructor arguments are null. Anything
		// registered through this path must not touch the simulation or the UI link when it is
		// called.
		new CampaignNatives(program, null, null).registerGameCacheStore();
	}

	/**
	 * The name must match a handle type already declared in the globals; the lookup happens once,
	 * at registration time.
	 */
	private HandleJassType type(final String name) {
		return this.globals.getHandleType(name);
	}

	/**
	 * A null argument gives null rather than an exception. Callers that use the result directly
	 * must cope with null, as ForceUIKey does.
	 */
	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	/**
	 * The noise state is updated before the shake is sent. Java evaluates the arguments in order,
	 * so isShaking() already sees the new source magnitude. If these two steps were swapped, the
	 * flag would describe the previous shake. The lambda holds the shared noise object, not a
	 * snapshot, so the camera reads whatever state it has when the lambda runs.
	 */
	private void setSourceNoise(final float magnitude, final float velocity, final boolean vertOnly) {
		this.noise.setSource(magnitude);
		this.link.sendCameraShake(
				camera -> camera.setSourceNoise(this.noise, magnitude, velocity, vertOnly),
				this.noise.isShaking());
	}

	/**
	 * Same order as setSourceNoise: the target magnitude is stored first, so the isShaking()
	 * passed alongside reflects this call.
	 */
	private void setTargetNoise(final float magnitude, final float velocity, final boolean vertOnly) {
		this.noise.setTarget(magnitude);
		this.link.sendCameraShake(
				camera -> camera.setTargetNoise(this.noise, magnitude, velocity, vertOnly),
				this.noise.isShaking());
	}

	/**
	 * Receives the cache together with both key strings, so a single flush shape can serve
	 * mission-level and key-level flushes.
	 */
	interface CacheFlush {
		void flush(CGameCache target, String missionKey, String key);
	}

	/**
	 * Turns the native's arguments into a deferred change; the sound itself is supplied later by
	 * the caller.
	 */
	interface SoundChange {
		Consumer<CSound> read(List<JassValue> args);
	}

	/**
	 * Gets the effect and the raw arguments together, so it reads its values while it applies
	 * them.
	 */
	interface EffectSetter {
		void set(RenderSpellEffect effect, List<JassValue> args);
	}

	interface EffectChange {
		void apply(RenderSpellEffect effect);
	}

	/**
	 * Splits reading from applying: prepare reads the arguments now and returns a change that can
	 * be applied to an effect later.
	 */
	interface EffectChangePreparer {
		EffectChange prepare(List<JassValue> args);
	}

	/** Registers a native whose first argument is a sound that receives the change read from the arguments. */
	private void soundSetter(final String name, final SoundChange change) {
		add(name, (arguments, globalScope, triggerScope) -> {
			// The change is built from the arguments before the sound handle is cast. Each
			// SoundChange in registerSounds copies its values into locals and captures only those.
			// The consumer handed to the link therefore never holds the argument list.
			final Consumer<CSound> consumer = change.read(arguments);
			// Argument 0 must be a sound handle. Any other object makes this cast throw
			// ClassCastException, after the change has already been read.
			final CSound sound = (CSound) ((HandleJassValue) arguments.get(0)).getObject();
			this.link.changeSound(sound, consumer);
			return null;
		});
	}

	/**
	 * The action receives the full argument list. Index 0 is the ubersplat itself, so extra values
	 * start at index 1.
	 */
	interface UbersplatAction {
		void run(SimulationRenderComponentUbersplat ubersplat, List<JassValue> arguments);
	}

	private void registerMinimapAndIndicators() {
		add("PingMinimap", (arguments, globalScope, triggerScope) -> {
			// JASS reals arrive as doubles and are narrowed to float here. Precision beyond float
			// is lost; for example, 0.1 becomes about 0.100000001.
			this.link.pingMinimap((float) ((RealJassValue) arguments.get(0)).getValue(),
					(float) ((RealJassValue) arguments.get(1)).getValue(),
					(float) ((RealJassValue) arguments.get(2)).getValue());
			return null;
		});
		add("PingMinimapEx", (arguments, globalScope, triggerScope) -> {
			this.link.pingMinimapEx((float) ((RealJassValue) arguments.get(0)).getValue(),
					(float) ((RealJassValue) arguments.get(1)).getValue(),
					(float) ((RealJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((IntegerJassValue) arguments.get(4)).getValue(),
					((IntegerJassValue) arguments.get(5)).getValue(),
					((BooleanJassValue) arguments.get(6)).getValue());
			return null;
		});
		add("UnitAddIndicator", (arguments, globalScope, triggerScope) -> {
			// This differs from AddIndicator only in the cast: a widget that is not a CUnit makes
			// this native throw ClassCastException.
			final CUnit unit = (CUnit) ((HandleJassValue) arguments.get(0)).getObject();
			this.link.addIndicator(unit, ((IntegerJassValue) arguments.get(1)).getValue(),
					((IntegerJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((IntegerJassValue) arguments.get(4)).getValue());
			return null;
		});
		add("AddIndicator", (arguments, globalScope, triggerScope) -> {
			final CWidget widget = (CWidget) ((HandleJassValue) arguments.get(0)).getObject();
			this.link.addIndicator(widget, ((IntegerJassValue) arguments.get(1)).getValue(),
					((IntegerJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((IntegerJassValue) arguments.get(4)).getValue());
			return null;
		});

		// The handle type is resolved once and captured by the three creation natives below.
		final HandleJassType minimapIcon = type("minimapicon");
		add("CreateMinimapIcon",
				(arguments, globalScope, triggerScope) -> minimapIcon.create(this.simulation.createMinimapIcon(
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(),
						((IntegerJassValue) arguments.get(2)).getValue(),
						((IntegerJassValue) arguments.get(3)).getValue(),
						((IntegerJassValue) arguments.get(4)).getValue(), string(arguments, 5))));
		// One location handle replaces the x and y reals. The remaining arguments therefore sit
		// one index lower than in CreateMinimapIcon. The double coordinates are narrowed to float.
		add("CreateMinimapIconAtLoc", (arguments, globalScope, triggerScope) -> {
			final Point2D location = (Point2D) ((HandleJassValue) arguments.get(0)).getObject();
			return minimapIcon.create(this.simulation.createMinimapIcon((float) location.getX(),
					(float) location.getY(), ((IntegerJassValue) arguments.get(1)).getValue(),
					((IntegerJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(), string(arguments, 4)));
		});
		add("CreateMinimapIconOnUnit",
				(arguments, globalScope, triggerScope) -> minimapIcon.create(this.simulation.createMinimapIcon(
						(CUnit) ((HandleJassValue) arguments.get(0)).getObject(),
						((IntegerJassValue) arguments.get(1)).getValue(),
						((IntegerJassValue) arguments.get(2)).getValue(),
						((IntegerJassValue) arguments.get(3)).getValue(), string(arguments, 4))));
		add("SetMinimapIconVisible", (arguments, globalScope, triggerScope) -> {
			((CMinimapIcon) ((HandleJassValue) arguments.get(0)).getObject())
					.setVisible(((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("SetMinimapIconOrphanDestroy", (arguments, globalScope, triggerScope) -> {
			((CMinimapIcon) ((HandleJassValue) arguments.get(0)).getObject())
					.setOrphanDestroy(((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("DestroyMinimapIcon", (arguments, globalScope, triggerScope) -> {
			this.simulation.removeMinimapIcon((CMinimapIcon) ((HandleJassValue) arguments.get(0)).getObject());
			return null;
		});
		add("SetAltMinimapIcon", (arguments, globalScope, triggerScope) -> {
			this.link.setAltMinimapIcon(string(arguments, 0));
			return null;
		});
		add("UnitSetUsesAltIcon", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setUsesAltIcon(((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
	}

	private void registerLeaderboards() {
		final HandleJassType leaderboardType = type("leaderboard");

		// Each call creates a new leaderboard in the simulation and wraps it in a fresh handle.
		add("CreateLeaderboard",
				(arguments, globalScope, triggerScope) -> leaderboardType.create(this.simulation.createLeaderboard()));
		add("DestroyLeaderboard", (arguments, globalScope, triggerScope) -> {
			this.simulation.removeLeaderboard((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject());
			return null;
		});
		// Every boardSetter lambda reads its values from index 1 onward, leaving index 0 for the
		// leaderboard.
		add("LeaderboardDisplay", boardSetter(
				(b, a) -> b.setDisplayed(this.link, ((BooleanJassValue) a.get(1)).getValue())));
		add("IsLeaderboardDisplayed", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject()).isDisplayed()));
		add("LeaderboardGetItemCount", (arguments, globalScope, triggerScope) -> IntegerJassValue
				.of(((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject()).getItemCount()));
		add("LeaderboardSetSizeByItemCount",
				boardSetter((b, a) -> b.setSizeByItemCount(((IntegerJassValue) a.get(1)).getValue())));
		add("LeaderboardAddItem", boardSetter((b, a) -> b.addItem(this.link, string(a, 1),
				((IntegerJassValue) a.get(2)).getValue(), (CPlayerJass) ((HandleJassValue) a.get(3)).getObject())));
		// Items are addressed here by integer index, not by player; LeaderboardRemovePlayerItem
		// below removes by player.
		add("LeaderboardRemoveItem",
				boardSetter((b, a) -> b.removeItem(((IntegerJassValue) a.get(1)).getValue())));
		add("LeaderboardRemovePlayerItem",
				boardSetter((b, a) -> b.removePlayerItem((CPlayerJass) ((HandleJassValue) a.get(1)).getObject())));
		add("LeaderboardClear", boardSetter((b, a) -> b.clear()));
		add("LeaderboardSortItemsByValue",
				boardSetter((b, a) -> b.sortItemsByValue(((BooleanJassValue) a.get(1)).getValue())));
		add("LeaderboardSortItemsByPlayer",
				boardSetter((b, a) -> b.sortItemsByPlayer(((BooleanJassValue) a.get(1)).getValue())));
		add("LeaderboardSortItemsByLabel",
				boardSetter((b, a) -> b.sortItemsByLabel(((BooleanJassValue) a.get(1)).getValue())));
		// These two queries return values, so they are written as direct functions rather than
		// going through boardSetter.
		add("LeaderboardHasPlayerItem",
				(arguments, globalScope, triggerScope) -> BooleanJassValue
						.of(((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject())
								.hasPlayerItem((CPlayerJass) ((HandleJassValue) arguments.get(1)).getObject())));
		add("LeaderboardGetPlayerIndex",
				(arguments, globalScope, triggerScope) -> IntegerJassValue
						.of(((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject())
								.getPlayerIndex((CPlayerJass) ((HandleJassValue) arguments.get(1)).getObject())));
		add("LeaderboardSetLabel", boardSetter((b, a) -> b.setLabel(this.link, string(a, 1))));
		add("LeaderboardGetLabelText", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CLeaderboard) ((HandleJassValue) arguments.get(0)).getObject()).getLabel()));
		// The leaderboard argument is cast without a null check; whatever handle arrives is handed
		// to the simulation.
		add("PlayerSetLeaderboard", (arguments, globalScope, triggerScope) -> {
			this.simulation.setPlayerLeaderboard((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject(),
					(CLeaderboard) ((HandleJassValue) arguments.get(1)).getObject());
			return null;
		});
		// The result is wrapped in a leaderboard handle exactly as the simulation returns it.
		add("PlayerGetLeaderboard",
				(arguments, globalScope, triggerScope) -> leaderboardType.create(this.simulation
						.getPlayerLeaderboard((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject())));
		add("LeaderboardSetLabelColor",
				boardSetter((b, a) -> b.setLabelColor(((IntegerJassValue) a.get(1)).getValue(),
						((IntegerJassValue) a.get(2)).getValue(), ((IntegerJassValue) a.get(3)).getValue(),
						((IntegerJassValue) a.get(4)).getValue())));
		add("LeaderboardSetValueColor",
				boardSetter((b, a) -> b.setValueColor(((IntegerJassValue) a.get(1)).getValue(),
						((IntegerJassValue) a.get(2)).getValue(), ((IntegerJassValue) a.get(3)).getValue(),
						((IntegerJassValue) a.get(4)).getValue())));
		add("LeaderboardSetStyle", boardSetter((b, a) -> b.setStyle(((BooleanJassValue) a.get(1)).getValue(),
				((BooleanJassValue) a.get(2)).getValue(), ((BooleanJassValue) a.get(3)).getValue(),
				((BooleanJassValue) a.get(4)).getValue())));
		add("LeaderboardSetItemValue", boardSetter((b, a) -> b.setItemValue(
				((IntegerJassValue) a.get(1)).getValue(), ((IntegerJassValue) a.get(2)).getValue())));
		add("LeaderboardSetItemLabel", boardSetter(
				(b, a) -> b.setItemLabel(this.link, ((IntegerJassValue) a.get(1)).getValue(), string(a, 2))));
		add("LeaderboardSetItemStyle",
				boardSetter((b, a) -> b.setItemStyle(((IntegerJassValue) a.get(1)).getValue(),
						((BooleanJassValue) a.get(2)).getValue(), ((BooleanJassValue) a.get(3)).getValue(),
						((BooleanJassValue) a.get(4)).getValue())));
		add("LeaderboardSetItemLabelColor",
				boardSetter((b, a) -> b.setItemLabelColor(((IntegerJassValue) a.get(1)).getValue(),
						((IntegerJassValue) a.get(2)).getValue(), ((IntegerJassValue) a.get(3)).getValue(),
						((IntegerJassValue) a.get(4)).getValue(), ((IntegerJassValue) a.get(5)).getValue())));
		add("LeaderboardSetItemValueColor",
				boardSetter((b, a) -> b.setItemValueColor(((IntegerJassValue) a.get(1)).getValue(),
						((IntegerJassValue) a.get(2)).getValue(), ((IntegerJassValue) a.get(3)).getValue(),
						((IntegerJassValue) a.get(4)).getValue(), ((IntegerJassValue) a.get(5)).getValue())));
	}

	private void registerTerrainDeformations() {
		final HandleJassType deformType = type("terraindeformation");
		// The deformation holder is fetched once, at registration, so the simulation must already
		// exist here. Every terrain-deformation native keeps using this same instance.
		final CTerrainDeformations ground = this.simulation.getTerrainDeformations();
		add("TerrainDeformCrater",
				(arguments, globalScope, triggerScope) -> deformType.create(ground.createCrater(this.simulation,
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(),
						(float) ((RealJassValue) arguments.get(2)).getValue(),
						(float) ((RealJassValue) arguments.get(3)).getValue(),
						((IntegerJassValue) arguments.get(4)).getValue(),
						((BooleanJassValue) arguments.get(5)).getValue())));
		add("TerrainDeformRipple",
				(arguments, globalScope, triggerScope) -> deformType.create(ground.createRipple(this.simulation,
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(),
						(float) ((RealJassValue) arguments.get(2)).getValue(),
						(float) ((RealJassValue) arguments.get(3)).getValue(),
						((IntegerJassValue) arguments.get(4)).getValue(),
						((IntegerJassValue) arguments.get(5)).getValue(),
						(float) ((RealJassValue) arguments.get(6)).getValue(),
						(float) ((RealJassValue) arguments.get(7)).getValue(),
						(float) ((RealJassValue) arguments.get(8)).getValue(),
						((BooleanJassValue) arguments.get(9)).getValue())));
		add("TerrainDeformWave",
				(arguments, globalScope, triggerScope) -> deformType.create(ground.createWave(this.simulation,
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(),
						(float) ((RealJassValue) arguments.get(2)).getValue(),
						(float) ((RealJassValue) arguments.get(3)).getValue(),
						(float) ((RealJassValue) arguments.get(4)).getValue(),
						(float) ((RealJassValue) arguments.get(5)).getValue(),
						(float) ((RealJassValue) arguments.get(6)).getValue(),
						(float) ((RealJassValue) arguments.get(7)).getValue(),
						((IntegerJassValue) arguments.get(8)).getValue(),
						((IntegerJassValue) arguments.get(9)).getValue())));
		add("TerrainDeformRandom",
				(arguments, globalScope, triggerScope) -> deformType.create(ground.createRandom(this.simulation,
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(),
						(float) ((RealJassValue) arguments.get(2)).getValue(),
						(float) ((RealJassValue) arguments.get(3)).getValue(),
						(float) ((RealJassValue) arguments.get(4)).getValue(),
						((IntegerJassValue) arguments.get(5)).getValue(),
						((IntegerJassValue) arguments.get(6)).getValue())));
		add("TerrainDeformStop", (arguments, globalScope, triggerScope) -> {
			// The deformation handle is passed through as a plain object without a cast, together
			// with the integer from argument 1.
			ground.stop(this.simulation, ((HandleJassValue) arguments.get(0)).getObject(),
					((IntegerJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("TerrainDeformStopAll", (arguments, globalScope, triggerScope) -> {
			ground.stopAll(this.simulation);
			return null;
		});
	}

	private void registerTimerDialogs() {
		add("DestroyTimerDialog", (arguments, globalScope, triggerScope) -> {
			this.simulation.removeTimerDialog((CTimerDialog) ((HandleJassValue) arguments.get(0)).getObject());
			return null;
		});
		addRender("TimerDialogSetTitleColor", (arguments, globalScope, triggerScope) -> {
			((CTimerDialog) ((HandleJassValue) arguments.get(0)).getObject()).setTitleColor(
					((IntegerJassValue) arguments.get(1)).getValue(),
					((IntegerJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((IntegerJassValue) arguments.get(4)).getValue());
			return null;
		});
		addRender("TimerDialogSetTimeColor", (arguments, globalScope, triggerScope) -> {
			((CTimerDialog) ((HandleJassValue) arguments.get(0)).getObject()).setTimeColor(
					((IntegerJassValue) arguments.get(1)).getValue(),
					((IntegerJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((IntegerJassValue) arguments.get(4)).getValue());
			return null;
		});
	}

	private void registerUbersplats() {
		// The handle type is resolved once and captured by CreateUbersplat.
		final HandleJassType uberplatType = type("ubersplat");
		add("CreateUbersplat",
				(arguments, globalScope, triggerScope) -> uberplatType.create(this.simulation.createUbersplat(
						(float) ((RealJassValue) arguments.get(0)).getValue(),
						(float) ((RealJassValue) arguments.get(1)).getValue(), string(arguments, 2),
						((IntegerJassValue) arguments.get(3)).getValue(),
						((IntegerJassValue) arguments.get(4)).getValue(),
						((IntegerJassValue) arguments.get(5)).getValue(),
						((IntegerJassValue) arguments.get(6)).getValue(),
						((BooleanJassValue) arguments.get(7)).getValue(),
						((BooleanJassValue) arguments.get(8)).getValue())));
		// Destroy goes through the simulation rather than the splat itself, and it ignores every
		// argument after index 0.
		addUbersplatAction("DestroyUbersplat", (u, a) -> this.simulation.removeUbersplat(u));
		addUbersplatAction("ResetUbersplat", (u, a) -> u.reset());
		addUbersplatAction("FinishUbersplat", (u, a) -> u.finish());
		addUbersplatAction("ShowUbersplat", (u, a) -> u.setShown(((BooleanJassValue) a.get(1)).getValue()));
		addUbersplatAction("SetUbersplatRender", (u, a) -> u.setRender(((BooleanJassValue) a.get(1)).getValue()));
		addUbersplatAction("SetUbersplatRenderAlways",
				(u, a) -> u.setRenderAlways(((BooleanJassValue) a.get(1)).getValue()));
	}

	private void registerUnits() {
		// Resolved once here and captured by GetUnitRace below.
		final HandleJassType raceType = type("race");
		add("SetUnitRescuable", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setRescuable(
					(CPlayerJass) ((HandleJassValue) arguments.get(1)).getObject(),
					((BooleanJassValue) arguments.get(2)).getValue());
			return null;
		});
		add("SetUnitRescueRange", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setRescueRange((float) ((RealJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("SetUnitPathing", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setPathingEnabled(((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});

		// One event handle type is shared by the unit-in-range and player-chat registrations
		// below.
		final HandleJassType eventType = type("event");
		// Arguments in order: trigger, unit, range, filter. The global scope is passed on so the
		// registration can evaluate the filter later.
		add("TriggerRegisterUnitInRange", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = (Trigger) ((HandleJassValue) arguments.get(0)).getObject();
			final CUnit unit = (CUnit) ((HandleJassValue) arguments.get(1)).getObject();
			final float range = (float) ((RealJassValue) arguments.get(2)).getValue();
			final TriggerBooleanExpression filter = (TriggerBooleanExpression) ((HandleJassValue) arguments.get(3))
					.getObject();
			return eventType.create(this.simulation.registerUnitInRangeEvent(globalScope, trigger, unit, range, filter));
		});
		add("GetUnitDefaultMoveSpeed", (arguments, globalScope, triggerScope) -> RealJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).getUnitType().getSpeed()));
		add("GetUnitRace", (arguments, globalScope, triggerScope) -> raceType
				.create(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).getUnitType().getRace()));
		// The second argument's object is passed on uncast, so any handle is accepted at this
		// point.
		add("IsUnitIdType",
				(arguments, globalScope, triggerScope) -> BooleanJassValue.of(this.simulation.isUnitIdType(
						((IntegerJassValue) arguments.get(0)).getValue(),
						((HandleJassValue) arguments.get(1)).getObject())));
		add("IsHeroUnitId", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(this.simulation.isHeroUnitId(((IntegerJassValue) arguments.get(0)).getValue())));
		add("GetHeroProperName", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).getHeroProperName()));
		add("GetPlayerUnitCount",
				(arguments, globalScope, triggerScope) -> IntegerJassValue.of(this.simulation.getPlayerUnitCount(
						(CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject(),
						((BooleanJassValue) arguments.get(1)).getValue())));
		add("IsItemOwned", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CItem) ((HandleJassValue) arguments.get(0)).getObject()).isOwned()));
		add("UnitStripHeroLevel",
				(arguments, globalScope, triggerScope) -> BooleanJassValue
						.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).stripHeroLevels(
								this.simulation, ((IntegerJassValue) arguments.get(1)).getValue())));
		// Argument 1 must be a Point2D location. Its double coordinates are narrowed to float
		// before the revive call.
		add("ReviveHeroLoc", (arguments, globalScope, triggerScope) -> {
			final CUnit hero = (CUnit) ((HandleJassValue) arguments.get(0)).getObject();
			final Point2D location = (Point2D) ((HandleJassValue) arguments.get(1)).getObject();
			return BooleanJassValue.of(hero.reviveHero(this.simulation, (float) location.getX(),
					(float) location.getY(), ((BooleanJassValue) arguments.get(2)).getValue()));
		});
		add("UnitWakeUp", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).wakeUp(this.simulation);
			return null;
		});
		add("UnitIsSleeping", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).isSleeping()));
		// The return value is whatever the setter reports, not the flag that was passed in.
		add("UnitIgnoreAlarm",
				(arguments, globalScope, triggerScope) -> BooleanJassValue
						.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
								.setIgnoreAlarm(((BooleanJassValue) arguments.get(1)).getValue())));
		add("UnitIgnoreAlarmToggled", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).isIgnoreAlarmToggled()));
		add("UnitSuspendDecay", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setDecaySuspended(((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("UnitResetCooldown", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).resetCooldowns(this.simulation);
			return null;
		});
		add("UnitShareVision", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setVisionShared(this.simulation,
					(CPlayerJass) ((HandleJassValue) arguments.get(1)).getObject(),
					((BooleanJassValue) arguments.get(2)).getValue());
			return null;
		});

		add("RemoveAllGuardPositions", (arguments, globalScope, triggerScope) -> {
			this.simulation.removeAllGuardPositions((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject());
			return null;
		});

		// Resolved once here and shared by the three summoning and reviving getters.
		final HandleJassType unitType = type("unit");
		// These getters require the trigger scope to be a CommonTriggerExecutionScope. Called from
		// any other scope, the cast throws ClassCastException.
		add("GetSummonedUnit", (arguments, globalScope, triggerScope) -> unitType
				.create(((CommonTriggerExecutionScope) triggerScope).getSummonedUnit()));
		add("GetSummoningUnit", (arguments, globalScope, triggerScope) -> unitType
				.create(((CommonTriggerExecutionScope) triggerScope).getSummoningUnit()));
		add("GetRevivingUnit", (arguments, globalScope, triggerScope) -> unitType
				.create(((CommonTriggerExecutionScope) triggerScope).getRevivingUnit()));
		add("UnitUseItemPoint",
				(arguments, globalScope, triggerScope) -> BooleanJassValue
						.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).useItemPoint(this.simulation,
								(CItem) ((HandleJassValue) arguments.get(1)).getObject(),
								(float) ((RealJassValue) arguments.get(2)).getValue(),
								(float) ((RealJassValue) arguments.get(3)).getValue())));
		add("TriggerRegisterPlayerChatEvent", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = (Trigger) ((HandleJassValue) arguments.get(0)).getObject();
			final CPlayerJass player = (CPlayerJass) ((HandleJassValue) arguments.get(1)).getObject();
			return eventType.create(this.simulation.registerPlayerChatEvent(globalScope, trigger, player,
					string(arguments, 2), ((BooleanJassValue) arguments.get(3)).getValue()));
		});
		// Both chat getters read from the current trigger scope, so they only have data while a
		// chat event is being handled.
		add("GetEventPlayerChatString", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CommonTriggerExecutionScope) triggerScope).getChatMessage()));
		add("GetEventPlayerChatStringMatched", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CommonTriggerExecutionScope) triggerScope).getChatMessageMatched()));
		add("BlzIsUnitInvulnerable", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).isInvulnerable()));
		add("BlzSetUnitMaxHP", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setMaximumLife(((IntegerJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("BlzUnitDisableAbility", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setAbilityDisabled(
					((IntegerJassValue) arguments.get(1)).getValue(),
					((BooleanJassValue) arguments.get(2)).getValue(),
					((BooleanJassValue) arguments.get(3)).getValue());
			return null;
		});
		add("BlzUnitHideAbility", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setAbilityHidden(
					((IntegerJassValue) arguments.get(1)).getValue(),
					((BooleanJassValue) arguments.get(2)).getValue());
			return null;
		});
		add("UnitSetConstructionProgress", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setConstructionProgress(this.simulation,
					((IntegerJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("UnitSetUpgradeProgress", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setUpgradeProgress(this.simulation,
					((IntegerJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("SetPlayerHandicapDamage", (arguments, globalScope, triggerScope) -> {
			((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject())
					.setHandicapDamage((float) ((RealJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("GetPlayerHandicapDamage", (arguments, globalScope, triggerScope) -> RealJassValue
				.of(((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject()).getHandicapDamage()));
		add("SetPlayerHandicapReviveTime", (arguments, globalScope, triggerScope) -> {
			((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject())
					.setHandicapReviveTime((float) ((RealJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("GetPlayerHandicapReviveTime", (arguments, globalScope, triggerScope) -> RealJassValue
				.of(((CPlayerJass) ((HandleJassValue) arguments.get(0)).getObject()).getHandicapReviveTime()));
		// Shared by UnitAddSleep and UnitAddSleepPerm, so both names have an identical effect. The
		// two query natives below, however, read canSleep and canSleepPerm separately.
		final JassFunction addSleep = (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).setCanSleep(this.simulation,
					((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		};
		add("UnitAddSleep", addSleep);
		add("UnitAddSleepPerm", addSleep);
		add("UnitCanSleep", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).canSleep()));
		add("UnitCanSleepPerm", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CUnit) ((HandleJassValue) arguments.get(0)).getObject()).canSleepPerm()));
		add("BlzSetUnitArmor", (arguments, globalScope, triggerScope) -> {
			((CUnit) ((HandleJassValue) arguments.get(0)).getObject())
					.setDefense((float) ((RealJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("BlzSetUnitName", (arguments, globalScope, triggerScope) -> {
			// The new name may be null when argument 0 of the string helper resolves to null; it
			// is forwarded as is.
			this.link.setUnitName((CUnit) ((HandleJassValue) arguments.get(0)).getObject(), string(arguments, 1));
			return null;
		});
	}

	private void registerWorld() {
		add("SetRandomSeed", (arguments, globalScope, triggerScope) -> {
			this.simulation.setRandomSeed(((IntegerJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("SetSkyModel", (arguments, globalScope, triggerScope) -> {
			this.link.setSkyModel(string(arguments, 0));
			return null;
		});
		// Math.round on a double returns a long, and the int cast keeps only its low 32 bits.
		// Halves round up: 2.5 gives 3 and -2.5 gives -2. NaN gives 0. 3.0e9 rounds to 3000000000,
		// which becomes -1294967296 after the cast.
		add("MathRound", (arguments, globalScope, triggerScope) -> IntegerJassValue
				.of((int) Math.round(((RealJassValue) arguments.get(0)).getValue())));
		add("SkinManagerGetLocalPath",
				(arguments, globalScope, triggerScope) -> new StringJassValue(this.link.getLocalPath(string(arguments, 0))));
		add("EnableSelect", (arguments, globalScope, triggerScope) -> {
			this.link.enableSelect(((BooleanJassValue) arguments.get(0)).getValue(),
					((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("EnableDragSelect", (arguments, globalScope, triggerScope) -> {
			this.link.enableDragSelect(((BooleanJassValue) arguments.get(0)).getValue(),
					((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("EnablePreSelect", (arguments, globalScope, triggerScope) -> {
			this.link.enablePreSelect(((BooleanJassValue) arguments.get(0)).getValue(),
					((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("EnableMinimapFilterButtons", (arguments, globalScope, triggerScope) -> {
			this.link.enableMinimapFilterButtons(((BooleanJassValue) arguments.get(0)).getValue(),
					((BooleanJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("SetCreepCampFilterState", (arguments, globalScope, triggerScope) -> {
			this.link.setCreepCampFilterState(((BooleanJassValue) arguments.get(0)).getValue());
			return null;
		});
		addRender("GetCreepCampFilterState",
				(arguments, globalScope, triggerScope) -> BooleanJassValue.of(this.link.getCreepCampFilterState()));
		add("SetDoodadAnimation", (arguments, globalScope, triggerScope) -> {
			this.link.setDoodadAnimation((float) ((RealJassValue) arguments.get(0)).getValue(),
					(float) ((RealJassValue) arguments.get(1)).getValue(),
					(float) ((RealJassValue) arguments.get(2)).getValue(),
					((IntegerJassValue) arguments.get(3)).getValue(),
					((BooleanJassValue) arguments.get(4)).getValue(), string(arguments, 5),
					((BooleanJassValue) arguments.get(6)).getValue());
			return null;
		});
		add("SetDoodadAnimationRect", (arguments, globalScope, triggerScope) -> {
			this.link.setDoodadAnimationRect((Rectangle) ((HandleJassValue) arguments.get(0)).getObject(),
					((IntegerJassValue) arguments.get(1)).getValue(), string(arguments, 2),
					((BooleanJassValue) arguments.get(3)).getValue());
			return null;
		});
		add("SetReservedLocalHeroButtons", (arguments, globalScope, triggerScope) -> {
			this.link.setReservedLocalHeroButtons(((IntegerJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("ForceUIKey", (arguments, globalScope, triggerScope) -> {
			final String key = string(arguments, 0);
			// Null or empty strings are ignored. Otherwise only the first character is used,
			// upper-cased, so "abc" forces 'A'.
			if ((key != null) && !key.isEmpty()) {
				this.link.forceUIKey(Character.toUpperCase(key.charAt(0)));
			}
			return null;
		});
		// Splat and deformation natives are registered as part of the world group, so they become
		// available wherever registerWorld runs.
		registerUbersplats();
		registerTerrainDeformations();
		add("EnableOcclusion", (arguments, globalScope, triggerScope) -> {
			this.link.enableOcclusion(((BooleanJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("EnableWorldFogBoundary", (arguments, globalScope, triggerScope) -> {
			this.link.enableWorldFogBoundary(((BooleanJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("SetWaterDeforms", (arguments, globalScope, triggerScope) -> {
			this.link.setWaterDeforms(((BooleanJassValue) arguments.get(0)).getValue());
			return null;
		});

		ignored("SetTerrainFog", "SetUnitFog");
		ignored("SetIntroShotText", "SetIntroShotModel");
		ignored("SetHDWaterParamsEx", "PreloadRefresh", "PreloadEndEx");
	}

	private void registerSounds() {
		// The label is read here, at call time, and the returned consumer captures only that
		// string. The same pattern holds for every setter below: values are extracted eagerly, and
		// the sound is changed when the consumer runs.
		soundSetter("SetSoundParamsFromLabel", arguments -> {
			final String label = string(arguments, 1);
			return sound -> sound.setParamsFromLabel(this.simulation, label);
		});
		soundSetter("SetSoundVolume", arguments -> {
			final int volume = ((IntegerJassValue) arguments.get(1)).getValue();
			return sound -> sound.setVolume(volume);
		});
		soundSetter("SetSoundPitch", arguments -> {
			final float pitch = (float) ((RealJassValue) arguments.get(1)).getValue();
			return sound -> sound.setPitch(pitch);
		});
		soundSetter("SetSoundChannel", arguments -> {
			final int channel = ((IntegerJassValue) arguments.get(1)).getValue();
			return sound -> sound.setChannel(channel);
		});
		soundSetter("SetSoundPosition", arguments -> {
			final float x = (float) ((RealJassValue) arguments.get(1)).getValue();
			final float y = (float) ((RealJassValue) arguments.get(2)).getValue();
			final float z = (float) ((RealJassValue) arguments.get(3)).getValue();
			return sound -> sound.setPosition(x, y, z);
		});
		// The play position is an integer count of milliseconds, passed on unchanged.
		soundSetter("SetSoundPlayPosition", arguments -> {
			final int millisecs = ((IntegerJassValue) arguments.get(1)).getValue();
			return sound -> sound.setPlayPosition(millisecs);
		});
		soundSetter("SetSoundVelocity", arguments -> {
			final float x = (float) ((RealJassValue) arguments.get(1)).getValue();
			final float y = (float) ((RealJassValue) arguments.get(2)).getValue();
			final float z = (float) ((RealJassValue) arguments.get(3)).getValue();
			return sound -> sound.setVelocity(x, y, z);
		});
		soundSetter("SetSoundDistances", arguments -> {
			final float minDist = (float) ((RealJassValue) arguments.get(1)).getValue();
			final float maxDist = (float) ((RealJassValue) arguments.get(2)).getValue();
			return sound -> sound.setDistances(minDist, maxDist);
		});
		soundSetter("SetSoundDistanceCutoff", arguments -> {
			final float cutoff = (float) ((RealJassValue) arguments.get(1)).getValue();
			return sound -> sound.setDistanceCutoff(cutoff);
		});
		// The outside volume stays an integer while both angles are narrowed to float.
		soundSetter("SetSoundConeAngles", arguments -> {
			final float inside = (float) ((RealJassValue) arguments.get(1)).getValue();
			final float outside = (float) ((RealJassValue) arguments.get(2)).getValue();
			final int outsideVolume = ((IntegerJassValue) arguments.get(3)).getValue();
			return sound -> sound.setConeAngles(inside, outside, outsideVolume);
		});
		soundSetter("SetSoundConeOrientation", arguments -> {
			final float x = (float) ((RealJassValue) arguments.get(1)).getValue();
			final float y = (float) ((RealJassValue) arguments.get(2)).getValue();
			final float z = (float) ((RealJassValue) arguments.get(3)).getValue();
			return sound -> sound.setConeOrientation(x, y, z);
		});
		// Dialogue keys are stored on the sound directly here, not routed through the link as the
		// soundSetter natives are.
		add("SetDialogueSpeakerNameKey", (arguments, globalScope, triggerScope) -> {
			((CSound) ((HandleJassValue) arguments.get(0)).getObject())
					.setDialogueSpeakerNameKey(string(arguments, 1));
			return null;
		});
		add("SetDialogueTextKey", (arguments, globalScope, triggerScope) -> {
			((CSound) ((HandleJassValue) arguments.get(0)).getObject()).setDialogueTextKey(string(arguments, 1));
			return null;
		});
		add("GetDialogueSpeakerNameKey", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CSound) ((HandleJassValue) arguments.get(0)).getObject()).getDialogueSpeakerNameKey()));
		add("GetDialogueTextKey", (arguments, globalScope, triggerScope) -> new StringJassValue(
				((CSound) ((HandleJassValue) arguments.get(0)).getObject()).getDialogueTextKey()));
		// Attaching goes through the link; the sound and unit handles are passed on without
		// further checks.
		add("AttachSoundToUnit", (arguments, globalScope, triggerScope) -> {
			this.link.attachSoundToUnit((CSound) ((HandleJassValue) arguments.get(0)).getObject(),
					(CUnit) ((HandleJassValue) arguments.get(1)).getObject());
			return null;
		});
		add("GetSoundIsPlaying", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(this.link.isSoundPlaying((CSound) ((HandleJassValue) arguments.get(0)).getObject())));
		// The file name may be null if argument 0 is null; the duration comes back as an integer.
		add("GetSoundFileDuration", (arguments, globalScope, triggerScope) -> IntegerJassValue
				.of(this.link.getSoundFileDuration(string(arguments, 0))));
		add("SetThematicMusicVolume", (arguments, globalScope, triggerScope) -> {
			this.link.setThematicMusicVolume(((IntegerJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("GetSoundIsLoading", (arguments, globalScope, triggerScope) -> BooleanJassValue
				.of(((CSound) ((HandleJassValue) arguments.get(0)).getObject()).isLoading()));
		add("VolumeGroupSetVolume", (arguments, globalScope, triggerScope) -> {
			// The volume group handle is forwarded as a plain object without a cast.
			this.link.setVolumeGroupVolume(((HandleJassValue) arguments.get(0)).getObject(),
					(float) ((RealJassValue) arguments.get(1)).getValue());
			return null;
		});
		add("VolumeGroupReset", (arguments, globalScope, triggerScope) -> {
			this.link.resetVolumeGroups();
			return null;
		});
		add("ClearMapMusic", (arguments, globalScope, triggerScope) -> {
			this.link.clearMapMusic();
			return null;
		});
		// Facial animation data has no effect here.
		for (final String name : new String[] { "SetSoundFacialAnimationLabel", "SetSoundFacialAnimationGroupLabel",
				"SetSoundFacialAnimationSetFilepath" }) {
			add(name, (arguments, globalScope, triggerScope) -> null);
		}
		// Registering and unregistering take the same four arguments, so a matching unregister
		// must repeat the flag and both reals.
		add("RegisterStackedSound", (arguments, globalScope, triggerScope) -> {
			this.link.registerStackedSound((CSound) ((HandleJassValue) arguments.get(0)).getObject(),
					((BooleanJassValue) arguments.get(1)).getValue(),
					(float) ((RealJassValue) arguments.get(2)).getValue(),
					(float) ((RealJassValue) arguments.get(3)).getValue());
			return null;
		});
		add("UnregisterStackedSound", (arguments, globalScope, triggerScope) -> {
			this.link.unregisterStackedSound((CSound) ((HandleJassValue) arguments.get(0)).getObject(),
					((BooleanJassValue) arguments.get(1)).getValue(),
					(float) ((RealJassValue) arguments.get(2)).getValue(),
					(float) ((RealJassValue) arguments.get(3)).getValue());
			return null;
		});
		add("SetCinematicAudio", (arguments, globalScope, triggerScope) -> {
			this.link.setCinematicAudio(((BooleanJassValue) arguments.get(0)).getValue());
			return null;
		});
		add("KillSoundWhenDone", (arguments, globalScope, triggerScope) -> {
			this.link.killSoundWhenDone((CSound) ((HandleJassValue) arguments.get(0)).getObject());
			return null;
		});
	}

}
