package com.normerel.zalsalix.parsers.jass;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainDeformations;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitInRangeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;
import java.util.List;
import java.util.function.Consumer;

/**
 * Native implementations for campaign-specific script functions. Argument index 0 is the target
 * handle wherever one is taken, and a null target turns the call into a no-op or a default result.
 */
final class CampaignNatives {
private final War3MapViewer viewer;
private final ZalsalixUI ui;
private final CSimulation simulation;
private final LocalUiLink link;
private final SoundVoices voices;

private static void applySoundPosition(final float x, final float y, final float z, final CSound sound) {
	sound.setPosition(x, y, z);
}

/**
 * The coordinates are read when the setter is built, so the consumer applies the values from this
 * call even if it runs later.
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
 * The offset in milliseconds is captured now and applied whenever the consumer runs.
 */
private static Consumer<CSound> soundPlayPositionSetter(final List<JassValue> arguments) {
	final int millis = integer(arguments, 1);
	return sound -> applySoundPlayPosition(millis, sound);
}

private static void applySoundVelocity(final float x, final float y, final float z, final CSound sound) {
	sound.setVelocity(x, y, z);
}

private static Consumer<CSound> soundVelocitySetter(final List<JassValue> arguments) {
	final float x = real(arguments, 1);
	final float y = real(arguments, 2);
	final float z = real(arguments, 3);
	return sound -> applySoundVelocity(x, y, z, sound);
}

/**
 * Both distances are captured together so one consumer applies them in a single setDistances call.
 */
private static Consumer<CSound> soundDistancesSetter(final List<JassValue> arguments) {
	final float minDistance = real(arguments, 1);
	final float maxDistance = real(arguments, 2);
	return sound -> sound.setDistances(minDistance, maxDistance);
}

private static void applySoundDistanceCutoff(final float cutoff, final CSound sound) {
	sound.setDistanceCutoff(cutoff);
}

private static Consumer<CSound> soundDistanceCutoffSetter(final List<JassValue> arguments) {
	final float cutoff = real(arguments, 1);
	return sound -> applySoundDistanceCutoff(cutoff, sound);
}

/**
 * The inside angle, the outside angle and the outside volume are all captured before the sound is
 * known.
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

private static Consumer<CSound> soundConeOrientationSetter(final List<JassValue> arguments) {
	final float x = real(arguments, 1);
	final float y = real(arguments, 2);
	final float z = real(arguments, 3);
	return sound -> applySoundConeOrientation(x, y, z, sound);
}

/**
 * Returns true only when the sound exists. A null key is passed through noneIfNull rather than
 * stored as null.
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
 * A missing sound reads as an empty key instead of null.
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
 * Attaching needs both handles; if either is missing nothing happens.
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

private JassValue isSoundPlaying(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	// Playing state is judged against the current game turn tick, so the answer depends on when in
	// the simulation this is asked.
	return BooleanJassValue.of((sound != null) && sound.isPlaying(this.simulation.getGameTurnTick()));
}

private JassValue getSoundLengthMillis(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final String path = string(arguments, 0);
	// The file length is scaled by 1000 and rounded: 2.5 becomes 2500 and 1.2345 becomes 1235. A
	// null path gives 0 without touching the voices.
	return IntegerJassValue.of(path == null ? 0 : Math.round(this.voices.lengthOfFile(path) * 1000f));
}

private void applyMusicVolume(final int volume) {
	this.ui.setMusicVolume(volume);
}

private JassValue setMusicVolumeAction(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final int volume = integer(arguments, 0);
	// The volume is read on the script side and applied to the UI only when the link delivers the
	// message.
	this.link.send(63, () -> applyMusicVolume(volume));
	return null;
}

private static JassValue isSoundLoading(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CSound sound = object(arguments, 0);
	return BooleanJassValue.of((sound != null) && sound.isLoading());
}

private void applyVolumeGroupScale(final CSoundVolumeGroup group, final float scale) {
	this.viewer.getSoundMixer().setGroupScale(group, scale);
}

private JassValue setVolumeGroupScale(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	// The scale is read only when the group exists, and it is applied later through the link.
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

private JassValue resetVolumeGroups(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	// The mixer reset is queued through the link like the other UI-side sound changes.
	this.link.send(63, () -> applyVolumeGroupReset());
	return null;
}

private void applyNoMapMusic() {
	this.ui.setMapMusic(null, false, 0);
}

private JassValue clearMapMusic(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	// Clearing map music means a null track with looping off.
	this.link.send(63, () -> applyNoMapMusic());
	return null;
}

private static JassValue hasSoundObject(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	return BooleanJassValue.of(object(arguments, 0) != null);
}

private JassValue craterDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.crater(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), integer(arguments, 4), bool(arguments, 5)));
}

private JassValue rippleDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.ripple(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), integer(arguments, 4), integer(arguments, 5), real(arguments, 6),
			real(arguments, 7), real(arguments, 8), bool(arguments, 9)));
}

private JassValue waveDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.wave(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), real(arguments, 4), real(arguments, 5), real(arguments, 6),
			real(arguments, 7), integer(arguments, 8), integer(arguments, 9)));
}

private JassValue randomDeformation(final HandleJassType type, final CTerrainDeformations deformations,
		final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	return deformationHandle(type, deformations.random(this.simulation, real(arguments, 0), real(arguments, 1),
			real(arguments, 2), real(arguments, 3), real(arguments, 4), integer(arguments, 5), integer(arguments, 6)));
}

private JassValue stopDeformation(final CTerrainDeformations deformations, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	// A null deformation is passed to stop unchanged.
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
 * Returns null only so the method can serve as the onRender callback.
 */
private Object hideAndRemoveTimerDialog(final CTimerDialog dialog) {
	dialog.setVisible(false);
	this.ui.removeTimerDialog(dialog);
	return null;
}

private JassValue destroyTimerDialog(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CTimerDialog dialog = object(arguments, 0);
	if (dialog != null) {
		// Hiding and removing the dialog are deferred to the render side, but the handle id is
		// released at once, so the id may be reused before the dialog leaves the screen.
		this.link.onRender("DestroyTimerDialog", () -> hideAndRemoveTimerDialog(dialog));
		this.simulation.getHandleIdAllocator().release(dialog);
	}
	return null;
}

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
	// A missing or unknown splat name gets handle id -1; the render side still receives the state
	// and must cope with that value.
	if ((state.name != null) && this.viewer.hasSimulationUberSplat(state.name)) {
		state.handleId = this.simulation.getHandleIdAllocator().createUbersplatId();
	}
	else {
		state.handleId = -1;
	}
	// An image id is allocated only alongside a real ubersplat id, so a -1 handle never holds an
	// image id that would need freeing.
	if (state.handleId != -1) {
		state.imageId = this.simulation.getHandleIdAllocator().createImageId();
	}

	// The render object is built later through onRender, so the returned handle wraps whatever
	// onRender returns, not a finished splat.
	return new HandleJassValue(type, this.link.onRender("CreateUbersplat", () -> createUbersplatRender(state)));
}

private void destroyUbersplat(final SimulationRenderComponentUbersplat splat, final List<JassValue> arguments) {
	final SimulationRenderComponentUbersplat.State state = splat.getState();
	// The destroyed flag guards the ids: calling destroy twice frees each id once, while
	// splat.destroy() still runs every time.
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

private static JassValue setUnitRescuable(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final CPlayer player = object(arguments, 1);
	if ((unit != null) && (player != null)) {
		// Rescuability is stored per player id, so each player is set separately.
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

private static JassValue setUnitPathingDisabled(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	if (unit != null) {
		// The script flag is negated before it is stored: passing true results in
		// setPathingDisabled(false).
		unit.setPathingDisabled(!bool(arguments, 1));
	}
	return null;
}

private JassValue createUnitInRangeEvent(final HandleJassType type, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final Trigger trigger = object(arguments, 0);
	final CUnit unit = object(arguments, 1);
	// The filter may be null; only the trigger and the unit are required.
	final TriggerBooleanExpression filter = object(arguments, 3);
	if ((trigger != null) && (unit != null)) {
		final CUnitInRangeEvent unitEvent = new CUnitInRangeEvent(globalScope, this.simulation, unit,
				real(arguments, 2), trigger, filter);
		// The event is registered with the simulation before its handle is returned; a missing
		// trigger or unit yields a handle wrapping null and registers nothing.
		this.simulation.addUnitInRangeEvent(unitEvent);
		return new HandleJassValue(type, unitEvent);
	}
	return new HandleJassValue(type, null);
}

private static JassValue getUnitSpeed(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	// A null unit reports speed 0. Otherwise the unit type's speed is returned, not any per-unit
	// value.
	return RealJassValue.of(unit == null ? 0.0 : unit.getUnitType().getSpeed());
}

private JassValue getUnitRace(final HandleJassType type, final List<JassValue> arguments,
		final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	return new HandleJassValue(type, unit == null ? null : jassRace(unit.getUnitType().getRace()));
}

private JassValue isUnitOfType(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	// The integer is treated as a raw War3ID, and an unknown id makes the result false.
	final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(integer(arguments, 0)));
	final CUnitTypeJass type = object(arguments, 1);
	return BooleanJassValue.of((unitType != null) && (type != null) && isOfType(unitType, type));
}

private JassValue isUnitTypeHero(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(integer(arguments, 0)));
	return BooleanJassValue.of((unitType != null) && unitType.isHero());
}

private static JassValue getHeroProperName(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	// A null unit or a unit without hero data yields the script null string, not an empty string.
	if ((unit == null) || (unit.getHeroData() == null)) {
		return JassType.STRING.getNullValue();
	}
	// Illusions of heroes return an empty string instead of their proper name.
	final CAbilityHero hero = unit.isIllusion() ? null : unit.getHeroData();
	return new StringJassValue(hero == null ? "" : noneIfNull(hero.getProperName()));
}

private JassValue countUnitsOfPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CPlayer player = object(arguments, 0);
	if (player == null) {
		return IntegerJassValue.ZERO;
	}
	final boolean includeIncomplete = bool(arguments, 1);
	int count = 0;
	// Units created this turn are included. Dead units count only if their death is a false death,
	// and animated corpses never count.
	for (final CUnit unit : this.simulation.getUnitsIncludingNew()) {
		if ((unit.getPlayerIndex() == player.getId()) && (!unit.isDead() || unit.isFalseDeath())
				&& !unit.isAnimatedCorpse()) {
			// Buildings never count themselves, but their training queues still do. With
			// includeIncomplete true, one finished non-building unit plus a building with two
			// queued entries gives 3; with false it gives 1.
			if (!unit.isBuilding() && (includeIncomplete || !unit.isConstructing())) {
				count++;
			}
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

private static JassValue itemHasContainedUnit(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CItem item = object(arguments, 0);
	return BooleanJassValue.of((item != null) && (item.getContainedUnit() != null));
}

private JassValue stripHeroLevels(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final CAbilityHero heroData = unit == null ? null : unit.getHeroData();
	final int amount = integer(arguments, 1);
	// Zero or negative amounts return false without calling stripLevels.
	if ((heroData != null) && (amount > 0)) {
		return BooleanJassValue.of(heroData.stripLevels(this.simulation, unit, amount));
	}
	return BooleanJassValue.FALSE;
}

private JassValue reviveHero(final List<JassValue> arguments, final GlobalScope globalScope,
		final TriggerExecutionScope triggerScope) {
	final CUnit unit = object(arguments, 0);
	final AbilityPointTarget point = object(arguments, 1);
	// Only dead units with hero data are revived; the call reports true whenever revival was
	// attempted.
	if ((unit != null) && (point != null) && (unit.getHeroData() != null) && unit.isDead()) {
		unit.reviveHeroAtPoint(this.simulation, point.x, point.y, bool(arguments, 2));
		return BooleanJassValue.TRUE;
	}
	return BooleanJassValue.FALSE;
}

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
}
