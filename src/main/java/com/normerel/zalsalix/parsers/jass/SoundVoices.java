package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CMIDISound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFilename;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFromLabel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelInfo;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.List;
import java.util.function.Consumer;

/**
 * Sound-related JASS2 natives — sim-side sound handle creation and the
 * routing of sound operations to the render thread. Operates on
 * {@link SimSound}: a sound's sim state is created immediately; its
 * voice is built on the render thread.
 */
final class SoundVoices {
	private final War3MapViewer viewer;
	private final ZalsalixUI ui;
	private final LocalUiLink link;

	public SoundVoices(final War3MapViewer viewer, final ZalsalixUI ui, final LocalUiLink link) {
        this.viewer = viewer;
        this.ui = ui;
        this.link = link;
    }

	// =====================================================================
	// Decode primitives (call only from the render thread)
	// =====================================================================
	private CSound build(final SimSound sound) {
		// 3D sounds get their voice in the world scene's audio context; all others go to the UI
		// scene's context.
		final AudioContext context = sound.is3D() ? this.viewer.worldScene.audioContext : this.ui.getUiScene().audioContext;
        switch (sound.getKind()) {
        case FILE: {
        	final String source = sound.getSource();
        	final UnitSound.ScriptFile scriptFile = this.viewer.getScriptSoundFile(source);
        	// The voice starts with no sound data and only the script file's duration; the data is
        	// bound later, when the file load completes.
        	final CSoundFilename csoundFile = new CSoundFilename(null, scriptFile.getDuration(), context,
            		sound.getLooping(), sound.isStopWhenOutOfRange(), sound.getFadeInRate(), sound.getFadeOutRate(),
            		sound.getEaxSetting());
            csoundFile.setFileName(source);
            csoundFile.setOwner(this.viewer.getFileSoundOwner());
            csoundFile.awaitSound();
            // The voice binds at the presented tick as of when the data arrives, not as of when
            // the voice was built.
            this.viewer.getFileSoundLater(source, soundData -> csoundFile.bindSound(soundData, this.viewer.getPresentedTick()));
            if (sound.getParamsLabel() != null) {
            	// The label params were already applied to the sim sound in createFile; applying
            	// them here as well keeps the voice's settings in step.
            	this.viewer.getSoundLabelParams(sound.getParamsLabel()).applyTo(csoundFile);
            }
            return csoundFile;
        }
        case LABEL: {
        	final UnitSound uiSound = this.viewer.getUiSounds().getSound(sound.getSource());
        	// Only looping sounds are preloaded, and only when the label resolved to a UI sound.
        	if ((uiSound != null) && (sound.getLooping() || uiSound.isLooping())) {
        		uiSound.preload();
        	}
        	return new CSoundFromLabel(uiSound, context, sound.getLooping(), sound.is3D(),
					sound.isStopWhenOutOfRange(), sound.getFadeInRate(), sound.getFadeOutRate());
        }
        default:
            // MIDI sounds are built from the name alone, with no audio context.
            return new CMIDISound(sound.getSource(), sound.getFadeInRate(), sound.getFadeOutRate());
        }
    }

	// =====================================================================
	// Sim-safe lookups: return the render-cached value, else fall back to a
	// blocking onRender load.
	// =====================================================================
	private float fileDuration(final String fileName) {
		UnitSound.ScriptFile file = this.viewer.cachedScriptSoundFile(fileName);
		// On a cache miss, the sim thread blocks until the render thread has loaded the file.
		if (file == null) {
			file = this.link.onRender("CreateSound", () -> this.viewer.getScriptSoundFile(fileName));
		}
		return file.getDuration();
	}

	private SoundLabelInfo labelInfo(final String label) {
		final SoundLabelInfo cached = this.viewer.cachedSoundLabelInfo(label);
		if (cached != null) {
			return cached;
		}
		return this.link.onRender("SoundLabelInfo", () -> this.viewer.getSoundLabelInfo(label));
	}

	private SoundLabelParams labelParams(final String label) {
		final SoundLabelParams cached = this.viewer.cachedSoundLabelParams(label);
		if (cached != null) {
			return cached;
		}
		return this.link.onRender("SoundLabelParams", () -> this.viewer.getSoundLabelParams(label));
	}

	// =====================================================================
	// Render-thread closures sent over the link.
	// =====================================================================
	private void createVoice(final SimSound sound) {
		voice(sound);
	}

	private void acceptVoice(final Consumer<CSound> action, final SimSound sound) {
		action.accept(voice(sound));
	}

	/**
	 * The sim sound is returned immediately; its voice is built right away
	 * when the link is not queued, else by a closure sent to the render
	 * thread.
	 */
	private SimSound made(final SimSound sound) {
		// When the link is not queued, the voice is built right away on the calling thread;
		// otherwise the build runs later, from the link.
		if (!this.link.isQueued()) {
			voice(sound);
		}
		else this.link.send(63, () -> createVoice(sound));
		// Callers get the sim sound at once, so its sim state is usable before any voice exists.
		return sound;
	}

	private static String noneIfNull(final String source) {
		return source != null ? source : "";
	}

	/** Runs the action on the sound's voice, directly or via the link when it is queued. */
	private void toVoice(final SimSound sound, final Consumer<CSound> action) {
		// Not queued: the action runs inline, so the voice is already changed when this returns.
		if (!this.link.isQueued()) {
			action.accept(voice(sound));
			return;
		}
		this.link.send(63, () -> acceptVoice(action, sound));
	}

	/** Render peer of a sim sound, built on first use. */
	private CSound voice(final SimSound sound) {
		final CSound voice = sound.getVoice();
		// A voice is built once; later calls reuse the one stored on the sim sound.
		if (voice == null) {
			final CSound built = build(sound);
			sound.setVoice(built);
			return built;
		}
		return voice;
	}

	/** Applies a control closure to a sim sound and its voice; other handles run it on the render thread. */
	public void apply(final CSound handle, final Consumer<CSound> action) {
		if (handle instanceof SimSound) {
			// The action runs on the sim state first and then on the voice, so both hold the
			// change. render only touches the voice.
			action.accept(handle);
			toVoice((SimSound) handle, action);
		}
		else {
			this.link.onRender("sound", () -> {
				action.accept(handle);
				return null;
			});
		}
	}

	public void attach(final CSound sound, final CUnit unit) {
		if (sound instanceof SimSound) {
			((SimSound) sound).setAttachedUnit(unit);
		}
		render(sound, soundReference -> soundReference.attachToUnit(this.viewer.getRenderPeer(unit)));
	}

	public SimSound createFile(final String fileNameRaw, final boolean looping, final boolean is3D,
			final boolean stopWhenOutOfRange, final int fadeIn, final int fadeOut, final String eaxSetting,
			final String parameterLabel) {
		// A null file name becomes the empty string, for both the duration lookup and the stored
		// source.
		final String fileName = noneIfNull(fileNameRaw);
		final SimSound sound = new SimSound(SimSound.Kind.FILE, fileName, looping, is3D, stopWhenOutOfRange,
				fadeIn, fadeOut, eaxSetting, parameterLabel, null, fileDuration(fileName));
		if (parameterLabel != null) {
			labelParams(parameterLabel).applyTo(sound);
		}
		return made(sound);
	}

	public SimSound createLabel(final String label, final boolean looping, final boolean is3D,
			final boolean stopWhenOutOfRange, final int fadeIn, final int fadeOut) {
		final SoundLabelInfo info = labelInfo(label);
		return made(new SimSound(SimSound.Kind.LABEL, label, looping, is3D, stopWhenOutOfRange, fadeIn, fadeOut, "",
				null, info, info.getFirstDuration()));
	}

	public SimSound createMidi(final String songName, final int fadeIn, final int fadeOut) {
		final SoundLabelInfo info = labelInfo(songName);
		// A label with no member files is treated as a MIDI song with zero duration.
		if (info.getFileCount() == 0) {
			// No member files: a MIDI sound.
			return made(new SimSound(SimSound.Kind.MIDI, songName, false, false, false, fadeIn, fadeOut, "",
					null, info, 0));
		}
		// A sound set: the handle is a looping LABEL sim sound.
		return made(new SimSound(SimSound.Kind.LABEL, songName, true, false, false, fadeIn, fadeOut, "",
				null, info, info.getFirstDuration()));
	}

	public float lengthOfFile(final String fileNameRaw) {
		return fileDuration(noneIfNull(fileNameRaw));
	}

	/**
	 * Runs a control of a sound on its voice: sim sounds go through their
	 * voice, other handles run on the render thread.
	 */
	public void render(final CSound handle, final Consumer<CSound> action) {
		if (handle instanceof SimSound) {
			toVoice((SimSound) handle, action);
		}
		else {
			this.link.onRender("sound", () -> {
				action.accept(handle);
				return null;
			});
		}
	}

	/**
	 * Rebuilds each restored sound's voice from its sim state and reattaches
	 * it to its unit, if any.
	 */
	public void restoreVoices(final List<SimSound> sounds) {
		for (final SimSound sound : sounds) {
			// Each sound gets a new voice, built directly rather than through the lazy voice
			// lookup.
			final CSound voice = build(sound);
			sound.restoreVoice(voice);
			if (sound.getAttachedUnit() != null) {
				voice.attachToUnit(this.viewer.getRenderPeer(sound.getAttachedUnit()));
			}
		}
	}

	/**
	 * Starts the sound; file sounds also notify the UI that a dialogue sound
	 * started.
	 */
	public void start(final CSound sound, final int streamOffset) {
		// The closure runs on both the sim sound and its voice. Of the voices that build makes,
		// only FILE voices are CSoundFilename.
		apply(sound, voice -> {
			voice.start(streamOffset);
			final ZalsalixUI localUi = this.ui;
			// The UI may be null, and then no dialogue notice is sent.
			if (localUi != null) {
				if (voice instanceof CSoundFilename) {
					localUi.dialogueSoundStarted(((CSoundFilename) voice).getFileName());
				}
			}
		});
	}
}
