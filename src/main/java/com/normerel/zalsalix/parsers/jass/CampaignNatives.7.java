package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerChatEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.toggle.MeleeToggleUI;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

final class CampaignNatives {
	private final JassProgram program;
	private final War3MapViewer viewer;
	private final ZalsalixUI ui;
	private final CSimulation simulation;
	private final LocalUiLink link;
	private final SoundVoices voices;

	/**
	 * Always returns false; the arguments are ignored.
	 */
	private static JassValue alwaysFalseA(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	/**
	 * Always returns false; the arguments are ignored.
	 */
	private static JassValue alwaysFalseB(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	/**
	 * Always returns false; the arguments are ignored.
	 */
	private static JassValue alwaysFalseC(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return BooleanJassValue.FALSE;
	}

	private static JassValue setUnitDecays(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			// The flag is inverted, so passing true turns decay off for the unit.
			unit.setDecays(!bool(arguments, 1));
		}
		return null;
	}

	private JassValue resetUnitCooldowns(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			// The reset runs from a zero-timeout simulation timer, not directly inside the trigger
			// call.
			final CTimer timer = new CTimer() {
				@Override
				public void onFire(final CSimulation simulation) {
					unit.resetCooldowns();
				}
			};
			timer.setTimeoutTime(0);
			timer.start(this.simulation);
		}
		return null;
	}

	private JassValue setSharedVision(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		if ((unit != null) && (player != null)) {
			this.simulation.setUnitSharedVision(unit, player, bool(arguments, 2));
		}
		return null;
	}

	// Clears the guard position of every unit owned by the given player.
	private JassValue removeAllGuardPositions(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		if (player != null) {
			// Units created but not yet fully added are included. Ownership is matched by
			// comparing the unit's player index with the player id.
			for (final CUnit unit : this.simulation.getUnitsIncludingNew()) {
				if (unit.getPlayerIndex() == player.getId()) {
					unit.removeGuardPosition();
				}
			}
		}
		return null;
	}

	private static JassValue summonedUnitHandle(final HandleJassType handleJassType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		// The unit comes from the execution scope of the trigger that is running.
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
		// Arguments 2 and 3 are x and y. They are packed into a location handle, so the call
		// matches the item and location form of the native.
		final AbilityPointTarget point = new AbilityPointTarget(real(arguments, 2), real(arguments, 3));
		final List<JassValue> locArguments = Arrays.asList(arguments.get(0), arguments.get(1),
				new HandleJassValue(type("location"), point));
		final Integer locNative = globalScope.getNativeId("UnitUseItemPointLoc");
		// A declared UnitUseItemPointLoc is preferred; otherwise the undeclared native of that
		// name is called with the same arguments.
		if (locNative != null) {
			globalScope.getNativeById(locNative).call(locArguments, globalScope, triggerExecutionScope);
		}
		else {
			this.program.getJassNativeManager().getUndeclaredNative("UnitUseItemPointLoc").call(locArguments,
					globalScope, triggerExecutionScope);
		}
		// The delegated call's result is discarded, so this always returns false.
		return BooleanJassValue.FALSE;
	}

	private JassValue addPlayerChatEvent(final HandleJassType eventType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final Trigger trigger = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		if ((trigger == null) || (player == null)) {
			// With no trigger or no player, no event is registered, and a handle wrapping null is
			// returned instead of a Java null.
			return new HandleJassValue(eventType, null);
		}
		// The chat text to match goes through the map string table. Argument 3 is passed to the
		// event unchanged.
		final CPlayerChatEvent event = new CPlayerChatEvent(globalScope, player, trigger, mapString(arguments, 2),
				bool(arguments, 3));
		// The event is owned by the player it was registered on.
		player.addEvent(event);
		return new HandleJassValue(eventType, event);
	}

	private static JassValue getChatString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The chat string from the running trigger's scope, passed through noneIfNull before
		// wrapping.
		return new StringJassValue(
				noneIfNull(CommonTriggerExecutionScope.of(triggerExecutionScope).getChatString()));
	}

	private static JassValue getChatStringMatched(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return new StringJassValue(
				noneIfNull(CommonTriggerExecutionScope.of(triggerExecutionScope).getChatStringMatched()));
	}

	private static JassValue isUnitInvulnerable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		// A null unit counts as not invulnerable.
		return BooleanJassValue.of((unit != null) && unit.isInvulnerable());
	}

	private static JassValue setUnitMaximumLife(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			// The integer argument is passed straight through as the new maximum life.
			unit.setMaximumLife(integer(arguments, 1));
		}
		return null;
	}

	private static JassValue setAbilityDisabled(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbility ability = abilityOf(object(arguments, 0), integer(arguments, 1));
		if (ability != null) {
			// The disable is tagged as trigger-caused, with argument 2 choosing disable or enable.
			ability.setDisabled(bool(arguments, 2), CAbilityDisableType.TRIGGER);
			// Argument 3 hides the icon: true makes it not show.
			ability.setIconShowing(!bool(arguments, 3));
		}
		return null;
	}

	private static JassValue setAbilityIconHidden(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbility ability = abilityOf(object(arguments, 0), integer(arguments, 1));
		if (ability != null) {
			ability.setIconShowing(!bool(arguments, 2));
		}
		return null;
	}

	private JassValue setConstructionPercent(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if ((unit != null) && unit.isConstructing()) {
			// The percent argument is an integer scaled to a fraction, so 50 becomes 0.5. With a
			// build time of 60 the progress is set to 30.
			final float percentage = integer(arguments, 1) / 100.0f;
			unit.setConstructionProgress(unit.getUnitType().getBuildTime() * percentage);
			// Life is set to the fraction plus 0.1 of maximum life, capped at maximum life. For 50
			// percent and 400 maximum life this gives 0.6 * 400 = 240. From 90 percent upward the
			// cap applies, so 100 percent gives 400, not 440.
			unit.setLife(this.simulation,
				Math.min(unit.getMaximumLife(), (0.1f + percentage) * unit.getMaximumLife()));
		}
		return null;
	}

	private JassValue setUpgradePercent(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if ((unit != null) && unit.isUpgrading()) {
			// Progress is measured against the build time of the type being upgraded to, not the
			// unit's current type. For 40 percent and a build time of 80 this gives 32.
			unit.setConstructionProgress(this.simulation.getUnitData().getUnitType(unit.getUpgradeIdType())
				.getBuildTime() * integer(arguments, 1) / 100.0f);
		}
		return null;
	}

	private static JassValue setHandicapDamage(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		if (player != null) {
			player.setHandicapDamage(real(arguments, 1));
		}
		return null;
	}

	private static JassValue getHandicapDamage(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CPlayer player = object(arguments, 0);
		// A null player reads as a damage handicap of 0.0.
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
		// A null player reads as a revive time handicap of 0.0.
		return RealJassValue.of(player == null ? 0.0 : player.getHandicapReviveTime());
	}

	private JassValue setUnitCanSleep(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setCanSleep(bool(arguments, 1));
			// After the flag changes, a unit that may no longer sleep is woken. A unit that may
			// sleep has its night sleep state checked again.
			if (!unit.canSleep()) {
				unit.wakeFromNaturalSleep(this.simulation);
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
		// A null unit is reported as unable to sleep.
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

	private JassValue setUnitName(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = object(arguments, 0);
		final String name = mapString(arguments, 1);
		// A null or empty name leaves the unit's current name in place.
		if ((unit != null) && (name != null) && !name.isEmpty()) {
			unit.setName(name);
		}
		return null;
	}

	private JassValue setRandomSeed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Reseeds the simulation's random source with the integer argument.
		this.simulation.setRandomSeed(integer(arguments, 0));
		return null;
	}

	private void setSkyModel(final String skyModelPath) {
		this.viewer.setSkyModel(skyModelPath);
	}

	private JassValue sendSkyModel(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final String path = string(arguments, 0);
		// The path is read from the arguments now; only the viewer change runs later, inside the
		// closure given to the link.
		this.link.send(63, () -> setSkyModel(path));
		return null;
	}

	private static JassValue roundReal(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Math.round on a float returns an int, with halves rounded up: 2.5 gives 3 and -2.5 gives
		// -2.
		return IntegerJassValue.of(Math.round(real(arguments, 0)));
	}

	private JassValue getSkinString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// A null key is passed through noneIfNull first. When there is no GameUI or no skin field
		// for it, the key itself is returned.
		final String key = noneIfNull(string(arguments, 0));
		final GameUI gameUI = this.viewer.getGameUI();
		return new StringJassValue(gameUI != null && gameUI.hasSkinField(key) ? gameUI.getSkinField(key) : key);
	}

	private void enableSelectUi(final boolean enable, final boolean complain) {
		final MeleeUI meleeUi = meleeUI();
		if (meleeUi != null) {
			meleeUi.enableSelect(enable, complain);
		}
	}

	private JassValue sendSelectEnable(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Both flags are read before sending, so the closure holds plain values, not the argument
		// list.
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

	private JassValue getCreepCampFilterUi(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final MeleeUI meleeUi = meleeUI();
		// False when the current UI is not a melee UI.
		return BooleanJassValue.of(meleeUi != null && meleeUi.getCreepCampFilterState());
	}

	private JassValue setDoodadAnimation(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Arguments 0 to 2 are the coordinates and argument 3 is the raw doodad id. The id is
		// turned into its War3ID string form, and no rectangle is passed.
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
		// In the rectangle form the coordinates are zero and fromBeginning is always false.
		this.viewer.setDoodadAnimation(id, baseRect, 0, 0, 0, false, animation);
	}

	private JassValue setDoodadAnimationInRect(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final Rectangle baseRect = object(arguments, 0);
		if (baseRect != null) {
			final String id = new War3ID(integer(arguments, 1)).toString();
			final String animation = noneIfNull(string(arguments, 2));
			// The rectangle is copied field by field before it is captured. The deferred doodad
			// change then uses these values even if the script's rectangle is changed later.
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

	private JassValue sendReservedHeroButtons(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The count is read now and applied to the melee UI later, if one exists.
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

	private JassValue sendUIKey(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The key is read now; forcing it is skipped when there is no melee UI.
		final String key = string(arguments, 0);
		this.link.send(63, () -> forceUIKeyUi(key));
		return null;
	}

	private void setOcclusion(final boolean occlusion) {
		// Only the view setting is changed; nothing else is refreshed here.
		this.viewer.viewSettings.occlusion = occlusion;
	}

	private JassValue sendWorldFlag1(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		this.link.send(63, () -> setOcclusion(enable));
		return null;
	}

	private void setWorldFogBoundary(final boolean fogBorder) {
		this.viewer.viewSettings.worldFogBoundary = fogBorder;
		// The setting is always stored in viewSettings, but it is pushed to the terrain only when
		// terrain exists.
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

	private void setWaterDeforms(final boolean enable) {
		this.viewer.viewSettings.waterDeforms = enable;
	}

	private JassValue sendWorldFlag3(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final boolean enable = bool(arguments, 0);
		this.link.send(63, () -> setWaterDeforms(enable));
		return null;
	}

	private void applySourceNoise(final float nearAmplitude, final float nearVariance, final boolean flag) {
		camera().setSourceNoise(nearAmplitude, nearVariance, flag);
	}

	private void applyTargetNoise(final float farAmplitude, final float farVariance, final boolean flag) {
		camera().setTargetNoise(farAmplitude, farVariance, flag);
	}

	private float local(final float value) {
		// Passes the value through the viewer's replayed local value.
		return this.viewer.replayedLocalValue(value);
	}

	/**
	 * Turns the native's arguments into an action that is then applied to the sound.
	 */
	interface SoundChange {
		Consumer<CSound> read(List<JassValue> arguments);
	}

	private JassValue applySoundChange(final SoundChange change, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			// A null sound handle leaves everything unchanged, and the change is not read from the
			// arguments.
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
		// Local copy so both type checks test the same reference.
		final ZalsalixUI ui = this.ui;
		if (ui instanceof MeleeToggleUI) {
			return ((MeleeToggleUI) ui).getMeleeUI();
		}
		if (ui instanceof MeleeUI) {
			return (MeleeUI) ui;
		}
		return null;
	}

}
