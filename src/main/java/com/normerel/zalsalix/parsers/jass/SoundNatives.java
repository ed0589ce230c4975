/*
 * Binds the script's sound and music natives to the interpreter, turning script arguments into
 * calls on a shared voice registry, the melee UI, the sound mixer and the simulation. Sound
 * objects are made by SoundVoices and wrapped as handles of the "sound" type; starting, stopping
 * and changing the duration of a sound go back through that same registry. Music and
 * sound-environment natives do not act inline: each posts a task through link.send with code 63
 * and returns null at once. Spell sound natives call the simulation directly, with the raw ability
 * code wrapped in a War3ID.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;

import java.util.List;

final class SoundNatives extends CommonNatives {
	/**
	 * Shared by every sound native and by the viewer's restore callback, so a sound created by one
	 * native is the object later passed to start and apply.
	 */
	private final SoundVoices voices;

	public SoundNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
		voices = new SoundVoices(this.war3MapViewer, this.meleeUI, this.link);
		// The restore callback is registered only when a viewer exists; the registry itself is
		// built either way.
		if (this.war3MapViewer != null) {
			this.war3MapViewer.setSoundVoiceRestorer(this.voices::restoreVoices);
		}
	}

	@Override
	public void register() {
		// Resolved once, then captured by the three create natives so that every handle they
		// return carries the "sound" type.
		final HandleJassType soundType = type("sound");
		jassProgramVisitor.getJassNativeManager().createNative("NewSoundEnvironment", (arguments, globalScope, triggerScope) -> {
			String environmentName = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			// The name is read when the native runs, but the mixer is looked up and changed only
			// when the posted task runs.
			this.link.send(63, () -> this.war3MapViewer.getSoundMixer().setEnvironment(environmentName));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("CreateMIDISound", (arguments, globalScope, triggerScope) -> {
			String fileName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			int volume = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			int range = (arguments.get(2)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// The registry builds the MIDI sound from the file name, volume and range, and the
			// result is wrapped as a new sound handle for the script.
			return this.newHandle(soundType, this.voices.createMidi(fileName, volume, range));
		});
		jassProgramVisitor.getJassNativeManager().createNative("StartSound", (arguments, globalScope, triggerScope) -> {
			// A null sound handle makes StartSound do nothing; otherwise the simulation's current
			// game turn tick goes to the registry with the sound.
			CSound sound = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (sound != null) {
				this.voices.start(sound, simulation.getGameTurnTick());
			}
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("StopSound", (arguments, globalScope, triggerScope) -> {
			CSound sound = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			if (sound != null) {
				// Stopping goes through voices.apply instead of calling stop directly, the same
				// route SetSoundDuration uses.
				this.voices.apply(sound, CSound::stop);
			}
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("SetMapMusic", (arguments, globalScope, triggerScope) -> {
			final String musicName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			final boolean random = (arguments.get(1)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			final int index = (arguments.get(2)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// musicField runs inside the task, so the skin field lookup happens at delivery time,
			// not when the script calls the native.
			this.link.send(63, () -> this.meleeUI.setMapMusic(musicField(musicName), random, index));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("PlayMusic", (arguments, globalScope, triggerScope) -> {
			String musicName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			// PlayMusic and PlayThematicMusic post the same call, playMusic with true and 0, so
			// the two behave alike here.
			this.link.send(63, () -> this.meleeUI.playMusic(musicField(musicName), true, 0));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("PlayMusicEx", (arguments, globalScope, triggerScope) -> {
			String musicName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			int from = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			int fadeInTime = (arguments.get(2)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Both the start offset and the fade-in time come from the script; PlayThematicMusicEx
			// below passes -1 for fade-in instead.
			this.link.send(63, () -> this.meleeUI.playMusicEx(musicField(musicName), true, 0, from, fadeInTime));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("StopMusic", (arguments, globalScope, triggerScope) -> {
			boolean fadeOut = (arguments.get(0)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			this.link.send(63, () -> stopMusic(fadeOut));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("ResumeMusic", (arguments, globalScope, triggerScope) -> {
			this.link.send(63, () -> this.meleeUI.resumeMusic());
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("PlayThematicMusic", (arguments, globalScope, triggerScope) -> {
			String musicName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			this.link.send(63, () -> this.meleeUI.playMusic(musicField(musicName), true, 0));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("PlayThematicMusicEx", (arguments, globalScope, triggerScope) -> {
			String musicName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			int from = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Goes through the playMusicEx helper, which adds the fixed true, 0 and -1 arguments.
			this.link.send(63, () -> playMusicEx(musicName, from));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("EndThematicMusic", (arguments, globalScope, triggerScope) -> {
			this.link.send(63, () -> {
				// Both steps run in one task, so the music is stopped without a fade before map
				// music is started again.
				this.meleeUI.stopMusic(false);
				this.meleeUI.playMapMusic();
			});
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("SetMusicVolume", (arguments, globalScope, triggerScope) -> {
			int volume = (arguments.get(0)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			this.link.send(63, () -> this.meleeUI.setMusicVolume(volume));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("SetMusicPlayPosition", (arguments, globalScope, triggerScope) -> {
			int millis = (arguments.get(0)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			this.link.send(63, () -> this.meleeUI.setMusicPlayPosition(millis));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("SetThematicMusicPlayPosition", (arguments, globalScope, triggerScope) -> {
			int millis = (arguments.get(0)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Posts the same call as SetMusicPlayPosition; no separate thematic position is kept
			// here.
			this.link.send(63, () -> this.meleeUI.setMusicPlayPosition(millis));
			return null;
		});
		// A static method reference, since reading a duration needs no instance state.
		jassProgramVisitor.getJassNativeManager().createNative("GetSoundDuration", SoundNatives::getSoundDuration);
		jassProgramVisitor.getJassNativeManager().createNative("CreateSoundFromLabel", (arguments, globalScope, triggerScope) -> {
			String soundLabel = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			boolean looping = (arguments.get(1)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean is3D = (arguments.get(2)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean stopwhenoutofrange = (arguments.get(3)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			int fadeInRate = (arguments.get(4)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			int fadeOutRate = (arguments.get(5)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Same six arguments as CreateSound but takes a label instead of a file name and no
			// EAX string, and uses createLabel.
			return this.newHandle(soundType, this.voices.createLabel(soundLabel, looping, is3D, stopwhenoutofrange, fadeInRate, fadeOutRate));
		});
		jassProgramVisitor.getJassNativeManager().createNative("CreateSound", (arguments, globalScope, triggerScope) -> {
			String fileName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			boolean looping = (arguments.get(1)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean is3D = (arguments.get(2)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean stopwhenoutofrange = (arguments.get(3)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			int fadeInRate = (arguments.get(4)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			int fadeOutRate = (arguments.get(5)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			String eaxSetting = (arguments.get(6)).visit(StringJassValueVisitor.getInstance());
			// Passes the seventh argument as the EAX setting and null for createFile's last
			// parameter.
			return this.newHandle(soundType, this.voices.createFile(fileName, looping, is3D, stopwhenoutofrange, fadeInRate, fadeOutRate, eaxSetting, null));
		});
		jassProgramVisitor.getJassNativeManager().createNative("CreateSoundFilenameWithLabel", (arguments, globalScope, triggerScope) -> {
			String fileName = (arguments.get(0)).visit(StringJassValueVisitor.getInstance());
			boolean looping = (arguments.get(1)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean is3D = (arguments.get(2)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			boolean stopwhenoutofrange = (arguments.get(3)).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			int fadeInRate = (arguments.get(4)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			int fadeOutRate = (arguments.get(5)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			String edxSetting = (arguments.get(6)).visit(StringJassValueVisitor.getInstance());
			// Here the positions swap: an empty string fills the EAX slot and the seventh argument
			// goes last, with a null from the script replaced by "".
			return this.newHandle(soundType, this.voices.createFile(fileName, looping, is3D, stopwhenoutofrange, fadeInRate, fadeOutRate, "", edxSetting == null ? "" : edxSetting));
		});
		jassProgramVisitor.getJassNativeManager().createNative("SetSoundDuration", (arguments, globalScope, triggerScope) -> {
			CSound sound = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			// The script gives milliseconds and the sound stores seconds, e.g. 2500 becomes 2.5f;
			// the argument is read even when the sound handle is null.
			float ms = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue() / 1000f;
			if (sound != null) {
				this.voices.apply(sound, soundToUpdate -> soundToUpdate.setDuration(ms));
			}
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("UnitLoopSpellSoundEffect", (arguments, globalScope, triggerScope) -> {
			CUnit caster = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			int abilityCode = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// The caster is passed to the simulation as given, even if the handle was null, and
			// the integer ability code is wrapped as a War3ID.
			simulation.unitLoopSoundEffectEvent(caster, new War3ID(abilityCode));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("UnitSpellSoundEffect", (arguments, globalScope, triggerScope) -> {
			CUnit caster = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			int abilityCode = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Same argument handling as the loop variant; only the simulation event method
			// differs.
			simulation.unitSoundEffectEvent(caster, new War3ID(abilityCode));
			return null;
		});
		jassProgramVisitor.getJassNativeManager().createNative("UnitStopSpellSoundEffect", (arguments, globalScope, triggerScope) -> {
			CUnit caster = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
			int abilityCode = (arguments.get(1)).visit(IntegerJassValueVisitor.getInstance()).intValue();
			// Same argument handling again, routed to the stop event.
			simulation.unitStopSoundEffectEvent(caster, new War3ID(abilityCode));
			return null;
		});
	}

	/**
	 * Runs inside a posted task; passes -1 as the fade-in time, unlike PlayMusicEx, which forwards
	 * the script's value.
	 */
	private void playMusicEx(final String musicName, final int startMillis) {
		this.meleeUI.playMusicEx(musicField(musicName), true, 0, startMillis, -1);
	}

	/**
	 * Thin wrapper so the StopMusic task can capture just the fadeOut flag.
	 */
	private void stopMusic(final boolean fadeOut) {
		this.meleeUI.stopMusic(fadeOut);
	}

	/**
	 * Turns the stored duration in seconds back into whole milliseconds: 2.5f gives
	 * Math.round(2500f) = 2500, 0.0004f rounds to 0, and a null sound also gives ZERO.
	 */
	private static JassValue getSoundDuration(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CSound sound = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		if (sound == null) {
			return IntegerJassValue.ZERO;
		}
		return IntegerJassValue.of(Math.round(sound.getDuration() * 1000f));
	}

	/**
	 * Resolves a music name through the game UI skin fields; a null name is swapped for "" first
	 * so trySkinField always gets a string.
	 */
	private String musicField(String name) {
		if (name == null) {
			name = "";
		}
		return this.gameUI.trySkinField(name);
	}
}
