package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * These are Jass natives for campaign, game cache, camera, effect, destructable and related calls.
 * Many are stubs that return null or a fixed default, so scripts that call them keep running.
 */
final class CampaignNatives {
	private final CSimulation simulation;
	private final LocalUiLink link;

	/**
	 * Each group registers its natives by name on the given program, and register is the only
	 * entry point.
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

	private void registerAllyColorFilter() {
		addRender("SetAllyColorFilterState", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		// This always reports state 0, whatever SetAllyColorFilterState was given.
		addRender("GetAllyColorFilterState", (argList, sourceLocal, targetGlobal) -> {
			return new IntegerJassValue(0);
		});
	}

	private void registerCampaign() {
		add("SetMissionAvailable", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCampaignAvailable", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetOpCinematicAvailable", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetEdCinematicAvailable", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("PlayModelCinematic", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("BlzPlayModelCinematicGameAtPosition", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("BlzPreloadModelCinematicGame", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		// The model cinematic queries return zero shots and zero remaining time, so loops waiting
		// on them end at once.
		addRender("BlzGetModelCinematicGameShotCount", (argList, sourceLocal, targetGlobal) -> {
			return new IntegerJassValue(0);
		});
		addRender("BlzGetModelCinematicGameCurrentShot", (argList, sourceLocal, targetGlobal) -> {
			return new IntegerJassValue(0);
		});
		addRender("BlzGetModelCinematicGameRemainingTime", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(0);
		});
		addRender("BlzSetCinematicEnabledDE", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("PlayCinematic", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCustomCampaignButtonVisible", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("GetCustomCampaignButtonVisible", (argList, sourceLocal, targetGlobal) -> {
			// This always reports the button as hidden.
			return BooleanJassValue.FALSE;
		});
		addRender("ReloadGame", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("DisplayLoadDialog", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetTutorialCleared", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCampaignMenuRaceEx", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCampaignMenuRace", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("ForceCampaignSelectScreen", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("ChangeLevel", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		// The save-file natives all report FALSE, so scripts see every save operation as failed or
		// absent.
		add("SaveGameExists", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.FALSE;
		});
		add("CopySaveGame", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.FALSE;
		});
		add("RemoveSaveDirectory", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.FALSE;
		});
		add("RenameSaveDirectory", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.FALSE;
		});
		addRender("SaveGame", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("LoadGame", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("SaveGameCheckpoint", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("DisableRestartMission", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		addRender("DoNotSaveReplay", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
	}

	private void registerDestructables() {
		final HandleJassType destructableType = type("destructable");

		// Arguments are type id, x, y, facing, scale and variation. Life is set to zero only after
		// creation, because it needs an existing object.
		add("CreateDeadDestructable", (argList, sourceLocal, targetGlobal) -> {
			final CDestructable destructable = simulation.createDestructable(new War3ID(integer(argList, 0)),
					real(argList, 1), real(argList, 2), real(argList, 3), real(argList, 4), integer(argList, 5));
			destructable.setLife(simulation, 0);
			return new HandleJassValue(destructableType, destructable);
		});
		// This is the same as CreateDeadDestructable, but with a z argument after y, which shifts
		// facing, scale and variation one index later.
		add("CreateDeadDestructableZ", (argList, sourceLocal, targetGlobal) -> {
			final CDestructable destructable = simulation.createDestructableZ(new War3ID(integer(argList, 0)),
					real(argList, 1),
					real(argList, 2), real(argList, 3), real(argList, 4), real(argList, 5),
					integer(argList, 6));
			destructable.setLife(simulation, 0);
			return new HandleJassValue(destructableType, destructable);
		});
		final String[] destructableFunctions = {
				"BlzCreateDeadDestructableWithSkin", "BlzCreateDeadDestructableZWithSkin",
				"BlzCreateDeadDestructablePitchRoll", "BlzCreateDeadDestructableZPitchRoll",
				"BlzCreateDeadDestructableWithSkinPitchRoll", "BlzCreateDeadDestructableZWithSkinPitchRoll",
				"BlzCreateDeadDestructableWithColor", "BlzCreateDeadDestructableZWithColor",
				"BlzCreateDeadDestructableWithSkinColor", "BlzCreateDeadDestructableZWithSkinColor",
				"BlzCreateDeadDestructablePitchRollWithColor", "BlzCreateDeadDestructableZPitchRollWithColor",
				"BlzCreateDeadDestructableWithSkinPitchRollColor", "BlzCreateDeadDestructableZWithSkinPitchRollColor" };
		// The flags are worked out once per name, outside the lambda. Only names in the Z group
		// start with "BlzCreateDeadDestructableZ", because the others continue with "With" or
		// "Pitch".
		for (final String functionName : destructableFunctions) {
			final boolean isZCreator = functionName.startsWith("BlzCreateDeadDestructableZ");
			final boolean isPitchRoll = functionName.contains("PitchRoll");
			final boolean isSkin = functionName.contains("WithSkin");
			add(functionName, (argList, sourceLocal, targetGlobal) -> {
				// The argument layout is type id, x, y, [z], facing, [pitch, roll], scale,
				// variation, [skin], followed by any colors. For "ZWithSkinPitchRoll", scale is at
				// 7, variation at 8 and skin at 9. For "WithColor", scale is at 4 and variation at
				// 5.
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
					// Without the Z flag, z is never passed on, because createDestructable takes
					// no height.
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
				// The destructable is created alive and then set to zero life, so each of these
				// natives returns a dead destructable.
				destructable.setLife(this.simulation, 0);
				return new HandleJassValue(destructableType, destructable);
			});
		}
		add("SetDestructableVertexColor", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});

		add("SetDestructableMaxLife", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
		add("GetDestructableOccluderHeight", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return new RealJassValue(0);
		});
		add("SetDestructableOccluderHeight", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
		add("ShowDestructable", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
		add("QueueDestructableAnimation", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
		add("SetDestructableAnimationSpeed", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
	}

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
		addEffectSetter("BlzSetSpecialEffectX", (localEffect, argList) -> {
			// Argument 0 is the effect handle, so values for all effect setters start at index 1.
			localEffect.setX(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectY", (localEffect, argList) -> {
			localEffect.setY(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectZ", (localEffect, argList) -> {
			localEffect.setZ(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectHeight", (localEffect, argList) -> {
			localEffect.setHeight(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectPosition", (localEffect, argList) -> {
			localEffect.setX(real(argList, 1));
			localEffect.setY(real(argList, 2));
			localEffect.setZ(real(argList, 3));
		});
		// Only X and Y come from the location, and Z is left as it was.
		addEffectChange("BlzSetSpecialEffectPositionLoc", (localEffect, argList) -> {
			final Point2D.Float location = object(argList, 1);
			localEffect.setX(location.x);
			localEffect.setY(location.y);
		});
		addEffectSetter("BlzSetSpecialEffectScale", (localEffect, argList) -> {
			localEffect.setScale(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectColor", (localEffect, argList) -> {
			localEffect.setColor(integer(argList, 1), integer(argList, 2), integer(argList, 3));
		});
		addEffectSetter("BlzSetSpecialEffectAlpha", (localEffect, argList) -> {
			localEffect.setAlpha(integer(argList, 1));
		});
		addEffectChange("BlzSetSpecialEffectColorByPlayer", (localEffect, argList) -> {
			localEffect.setColorByPlayer(object(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectTimeScale", (localEffect, argList) -> {
			localEffect.setTimeScale(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectTime", (localEffect, argList) -> {
			localEffect.setTime(real(argList, 1));
		});
		// The orientation arguments are taken in yaw, pitch, roll order at indexes 1 to 3.
		addEffectSetter("BlzSetSpecialEffectOrientation", (localEffect, argList) -> {
			localEffect.setYaw(real(argList, 1));
			localEffect.setPitch(real(argList, 2));
			localEffect.setRoll(real(argList, 3));
		});
		addEffectSetter("BlzSetSpecialEffectYaw", (localEffect, argList) -> {
			localEffect.setYaw(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectPitch", (localEffect, argList) -> {
			localEffect.setPitch(real(argList, 1));
		});
		addEffectSetter("BlzSetSpecialEffectRoll", (localEffect, argList) -> {
			localEffect.setRoll(real(argList, 1));
		});
	}

	private void registerCamera() {
		final HandleJassType locationType = type("location");

		add("CameraSetSourceNoise", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("CameraSetTargetNoise", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("CameraSetSourceNoiseEx", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("CameraSetTargetNoiseEx", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		// The camera getters do not read a camera. Target and eye both report the world collision
		// center offset, and Z is the terrain height at that point.
		add("GetCameraTargetPositionX", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getWorldCollision().getCenterOffset()[0]);
		});
		add("GetCameraTargetPositionY", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getWorldCollision().getCenterOffset()[1]);
		});
		add("GetCameraTargetPositionZ", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getHeightAt(simulation.getWorldCollision().getCenterOffset()[0],
					simulation.getWorldCollision().getCenterOffset()[1]));
		});
		add("GetCameraEyePositionX", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getWorldCollision().getCenterOffset()[0]);
		});
		add("GetCameraEyePositionY", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getWorldCollision().getCenterOffset()[1]);
		});
		add("GetCameraEyePositionZ", (argList, sourceLocal, targetGlobal) -> {
			return new RealJassValue(simulation.getHeightAt(simulation.getWorldCollision().getCenterOffset()[0],
					simulation.getWorldCollision().getCenterOffset()[1]));
		});
		// A new location is built on every call, so callers never share one point.
		add("GetCameraTargetPositionLoc", (argList, sourceLocal, targetGlobal) -> {
			return new HandleJassValue(locationType,
					new Point2D.Float(simulation.getWorldCollision().getCenterOffset()[0],
							simulation.getWorldCollision().getCenterOffset()[1]));
		});
		add("GetCameraEyePositionLoc", (argList, sourceLocal, targetGlobal) -> {
			return new HandleJassValue(locationType,
					new Point2D.Float(simulation.getWorldCollision().getCenterOffset()[0],
							simulation.getWorldCollision().getCenterOffset()[1]));
		});
		add("CameraSetSmoothingFactor", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		// These names are registered as ignored rather than with a handler.
		ignored("CameraSetDepthOfFieldScale", "CameraSetFocalDistance");
		add("SetCinematicCamera", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCameraRotateMode", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("SetCameraOrientController", (argList, sourceLocal, targetGlobal) -> {
			return null;
		});
		add("BlzCameraSetupApplyForceDurationSmooth", (argList, sourceLocal, targetGlobal) -> {
			// TODO
			return null;
		});
	}

	private void registerGameCache() {
		registerGameCacheStore();

		final HandleJassType unitType = type("unit");
		add("StoreUnit", (argList, sourceLocal, targetGlobal) -> {
			// The unit is stored under a mission string and a key string, and the native returns
			// whether the cache accepted it.
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.storeUnit(string(argList, 1), string(argList, 2),
					(CUnit) object(argList, 3)));
		});
		// Arguments 1 and 2 are the mission and key. Argument 3 is passed through as an object,
		// and 4 to 6 are x, y and facing in degrees.
		add("RestoreUnit", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			final float x = real(argList, 4);
			final float y = real(argList, 5);
			final float facingDegrees = real(argList, 6);
			return new HandleJassValue(unitType, cache.restoreUnit(this.simulation, string(argList, 1),
					string(argList, 2), object(argList, 3), x, y, facingDegrees));
		});
	}

	private void registerGameCacheStore() {
		final HandleJassType gameCacheType = type("gamecache");
		// The cache handle comes from getGameCacheMap, keyed by the file name argument.
		add("InitGameCache", (argList, sourceLocal, targetGlobal) -> {
			final String campaignFile = string(argList, 0);
			return new HandleJassValue(gameCacheType, GameCacheMap.getGameCacheMap(campaignFile));
		});
		// This always reports success without calling anything on the cache.
		add("SaveGameCache", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.TRUE;
		});
		// This always reports failure, and nothing is reloaded.
		add("ReloadGameCachesFromDisk", (argList, sourceLocal, targetGlobal) -> {
			return BooleanJassValue.FALSE;
		});
		add("FlushGameCache", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			cache.flush();
			return null;
		});
		add("FlushStoredMission", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			cache.flushMission(string(argList, 1));
			return null;
		});
		add("StoreInteger", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			cache.storeInt(string(argList, 1), string(argList, 2), integer(argList, 3));
			return null;
		});
		add("StoreReal", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			cache.storeReal(string(argList, 1), string(argList, 2), real(argList, 3));
			return null;
		});
		add("StoreBoolean", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			// The boolean is read with the visitor directly, because there is no boolean argument
			// helper here.
			cache.storeBoolean(string(argList, 1), string(argList, 2),
					argList.get(3).visit(BooleanJassValueVisitor.getInstance()));
			return null;
		});
		add("StoreString", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.storeString(string(argList, 1), string(argList, 2),
					string(argList, 3)));
		});
		add("GetStoredInteger", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return new IntegerJassValue(cache.getInt(string(argList, 1), string(argList, 2)));
		});
		add("GetStoredReal", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return new RealJassValue(cache.getReal(string(argList, 1), string(argList, 2)));
		});
		add("GetStoredBoolean", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.getBoolean(string(argList, 1), string(argList, 2)));
		});
		add("GetStoredString", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			// getString may give null for a missing key, which noneIfNull turns into "".
			return new StringJassValue(noneIfNull(cache.getString(string(argList, 1), string(argList, 2))));
		});
		add("HaveStoredInteger", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.hasInt(string(argList, 1), string(argList, 2)));
		});
		add("HaveStoredReal", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.hasReal(string(argList, 1), string(argList, 2)));
		});
		add("HaveStoredBoolean", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.hasBoolean(string(argList, 1), string(argList, 2)));
		});
		add("HaveStoredString", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.hasString(string(argList, 1), string(argList, 2)));
		});
		add("HaveStoredUnit", (argList, sourceLocal, targetGlobal) -> {
			final GameCacheMap<CUnit> cache = object(argList, 0);
			return BooleanJassValue.of(cache.hasUnit(string(argList, 1), string(argList, 2)));
		});
		// Each flush native is built from the matching GameCacheMap method.
		add("FlushStoredInteger", flush(GameCacheMap::flushInt));
		add("FlushStoredReal", flush(GameCacheMap::flushReal));
		add("FlushStoredBoolean", flush(GameCacheMap::flushBoolean));
		add("FlushStoredString", flush(GameCacheMap::flushString));
		add("FlushStoredUnit", flush(GameCacheMap::flushUnit));
	}

	/**
	 * The three integers come from argsIndex to argsIndex + 2, the string from argsIndex + 3, and
	 * the fog state from argsIndex + 4.
	 */
	private HandleJassValue newMinimapIcon(final HandleJassType minimapIconType, final float x, final float y,
			final CUnit unit, final List<JassValue> argList, final int argsIndex) {
		final Object fogState = object(argList, argsIndex + 4);
		// falls back to 7 when the argument is neither a fog state nor a converted constant
		final int fogStateId = fogState instanceof CFogState ? ((CFogState) fogState).getId()
				: fogState instanceof ConvertedConstant ? ((ConvertedConstant) fogState).getValue() : 7;
		final ScriptMinimapIcon icon = new ScriptMinimapIcon(x, y, unit, integer(argList, argsIndex),
				integer(argList, argsIndex + 1), integer(argList, argsIndex + 2), string(argList, argsIndex + 3),
				fogStateId);
		// The UI gets the same icon object that is returned to the script, so both refer to one
		// instance.
		this.link.send(63, (gameUI, rootFrame, colorOverride) -> gameUI.addScriptIcon(icon));
		return new HandleJassValue(minimapIconType, icon);
	}

	/**
	 * A missing stored string reaches the script as "" rather than null.
	 */
	private static String noneIfNull(final String value) {
		return value == null ? "" : value;
	}

	/**
	 * A null argument returns null without visiting. The cast to T is unchecked, so a wrong type
	 * only fails where the result is used.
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
		final int folderIndex = searchPath.indexOf(editionFolder);
		final int nameStart = editionFolder.length() + folderIndex;
		final int extensionIndex = levelPath.lastIndexOf('.');
		// The indices come from searchPath but are applied to levelPath, so both paths must have
		// the same length and layout up to the file name, and searchPath is expected to contain
		// the lowercase edition folder. The method returns null when no extension follows the
		// folder.
		if (extensionIndex <= nameStart) {
			return null;
		}
		// folderStart equals folderIndex. For example, with levelPath "a\Campaign\Classic\L1.w3x",
		// folderIndex is 2, nameStart is 19 (the folder is 17 characters), extensionIndex is 21,
		// and basePath becomes "a\Campaign\Reforged\L1".
		final int folderStart = nameStart - editionFolder.length();
		final String basePath = levelPath.substring(0, folderStart) + "Campaign\\"
				+ (classic ? "Reforged\\" : "Classic\\") + levelPath.substring(nameStart, extensionIndex);
		// From classic, only ".w3x" is tried. From the other edition, ".w3m" is tried before
		// ".w3x", and the first extension the data source has wins.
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
	 * Every real is narrowed to float here, whatever the precision of the Jass value.
	 */
	private static float real(final List<JassValue> argList, final int index) {
		return argList.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

}
