package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.facefx.FaceFxActor;
import com.normerel.zalsalix.parsers.facefx.FaceFxAnimSet;
import com.normerel.zalsalix.parsers.facefx.FaceFxLibrary;
import com.normerel.zalsalix.parsers.facefx.SpeechEnvelope;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.mdx.FaceFxPlayback;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * FaceFx lip sync for portrait models.
 *
 * <p>Two events arrive independently: the portrait scene starting and the
 * speech sound starting. When both arrive within a second of each other they
 * are paired and a playback is attached to the portrait instance; otherwise
 * only the later event is kept. A unit speaking directly queues its own line,
 * replacing any pending one.
 *
 * <p>Library and sound lookups for a line run on a single daemon thread; the
 * line is played from {@link #update()} once its lookup has finished.
 */
final class PortraitLipSync {

	/**
	 * Both windows are in System.nanoTime units: one second to pair events and four seconds to get
	 * a line attached before it is dropped.
	 */
	private static final long PAIR_WINDOW = 1_000_000_000L;
	private static final long LOAD_WINDOW = 4_000_000_000L;

	/**
	 * ATTACHED means a playback was set or a lookup was queued. WAIT means the model is still
	 * loading, so pending state is kept. NONE means there is nothing to play, so pending state is
	 * dropped.
	 */
	private enum Result { ATTACHED, WAIT, NONE }

	private final FaceFxLibrary library;
	private final DataSource data;
	private ExecutorService lookups;

	/** Supplies the current scene's portrait instance. */
	private Supplier<MdxComplexInstance> portrait;
	private long portraitAt;

	private String soundPath;
	private long soundAt;

	/** The pending dialogue line: held until its lookup finishes and it plays or expires. */
	private Line line;

	public PortraitLipSync(final FaceFxLibrary library, final DataSource data) {
		this.library = library;
		this.data = data;
	}

	/** Prepare the FaceFx library ahead of the first talking portrait. */
	public void prepare() {
		this.library.prepare();
	}

	/** A portrait scene started: its instance becomes current. */
	public void sceneStarted(final Supplier<MdxComplexInstance> portraitInstance) {
		this.portrait = portraitInstance;
		this.portraitAt = now();
		pair(this.portraitAt);
	}

	/** A speech sound started: the sound's asset path. */
	public void soundStarted(final String soundPath) {
		if (soundPath == null) {
			return;
		}
		this.soundPath = soundPath;
		this.soundAt = now();
		pair(this.soundAt);
	}

	/**
	 * A unit started talking: look up a line for its model and sound. Each call
	 * replaces the pending line.
	 */
	public void unitSpoke(final MdxComplexInstance instance, final String soundPath) {
		// Cleared first, so a call with a null or non-MdxModel argument still cancels the pending
		// line.
		this.line = null;
		if (instance != null && soundPath != null && instance.model instanceof MdxModel) {
			lookUp(new Line(instance, soundPath, now(), null, reader(soundPath), true));
		}
	}

	/** Drive pending pairings and the current line each frame. */
	public void update() {
		// Retried every frame so a pair held by WAIT attaches once the model loads, or expires
		// after LOAD_WINDOW.
		if (soundPath != null && portrait != null) {
			pair(now());
		}
		final Line current = this.line;
		// looked is set last, in a finally block, and is volatile, so once it reads true the
		// lookup thread's writes to the line are visible here.
		if (current == null || !current.looked) {
			return;
		}
		// Elapsed time since the line began is passed so the mouth joins audio already under way.
		// A line still waiting after LOAD_WINDOW is dropped.
		final long now = now();
		if (current.anim == null && current.speech == null) {
			// the lookup found nothing to mouth
			this.line = null;
		}
		else if (now - current.at >= LOAD_WINDOW
				|| play(current.instance, current.actor, current.anim, current.speech,
						(now - current.at) / 1_000_000_000f) != Result.WAIT) {
			this.line = null;
		}
	}

	/**
	 * Pair the portrait and sound events. Events more than a second apart are
	 * not one line, so only the later one is kept. A pair is attached while it
	 * is still within the load window; it stays held only while the portrait
	 * model is still loading.
	 */
	private void pair(final long now) {
		if (this.soundPath == null || this.portrait == null) {
			return;
		}
		// Example: sound at 0s and portrait at 1.5s gives a gap of 1.5s, so the sound is dropped
		// and the portrait waits for a later sound.
		final long gap = Math.abs(this.soundAt - this.portraitAt);
		if (gap >= PAIR_WINDOW) {
			if (this.soundAt < this.portraitAt) {
				this.soundPath = null;
			}
			else {
				this.portrait = null;
			}
			return;
		}
		// The load window runs from the later event. With sound at 0.2s and portrait at 0.5s,
		// attaching is tried until 4.5s.
		final long head = Math.max(this.soundAt, this.portraitAt);
		final Result result = now - head < LOAD_WINDOW
			? attach(this.portrait.get(), this.soundPath, this.soundAt)
			: Result.NONE;
		// Only WAIT keeps the pair; ATTACHED and NONE both consume it.
		if (result != Result.WAIT) {
			this.soundPath = null;
			this.portrait = null;
		}
	}

	/**
	 * Attach lip sync for a sound to a portrait instance: a scripted anim plays
	 * at once, otherwise the sound's speech envelope is looked up off-thread.
	 */
	private Result attach(final MdxComplexInstance instance, final String soundPath, final long startedAt) {
		if (instance != null && instance.model instanceof MdxModel) {
			final MdxModel model = instance.model;
			if (!model.ok) {
				return Result.WAIT;
			}
			final FaceFxActor actor = this.library.actorForModel(model.fetchUrl);
			if (actor == null) {
				return Result.NONE;
			}
			final FaceFxAnimSet.Anim anim = this.library.animFor(model.fetchUrl, soundPath);
			if (anim != null) {
				return play(instance, actor, anim, null, (now() - startedAt) / 1_000_000_000f);
			}
			final Supplier<SpeechEnvelope> speechReader = reader(soundPath);
			if (speechReader == null) {
				return Result.NONE;
			}
			// The actor is already known, so the off-thread lookup only reads the envelope.
			// ATTACHED here consumes the pair, and update() plays the line later. Any pending line
			// is replaced.
			lookUp(new Line(instance, soundPath, startedAt, actor, speechReader, false));
			return Result.ATTACHED;
		}
		return Result.NONE;
	}

	/**
	 * Attach the playback: the scripted anim when there is one, otherwise the
	 * speech envelope. Waits while the model is not loaded yet.
	 */
	private Result play(final MdxComplexInstance instance, final FaceFxActor actor,
			final FaceFxAnimSet.Anim anim, final SpeechEnvelope speech, final float elapsed) {
		if (!(instance.model instanceof MdxModel) || !instance.model.ok) {
			return Result.WAIT;
		}
		final MdxModel model = instance.model;
		// A scripted anim takes precedence over the speech envelope.
		final FaceFxPlayback playback = anim != null
			? FaceFxPlayback.create(actor, anim, model, elapsed)
			: FaceFxPlayback.create(actor, speech, model, elapsed);
		if (playback == null) {
			return Result.NONE;
		}
		instance.setFacePlayback(playback);
		return Result.ATTACHED;
	}

	/** A supplier of the sound file's speech envelope, or null when the file is missing. */
	private Supplier<SpeechEnvelope> reader(final String soundPath) {
		final FileHandle file = UnitSound.soundFile(this.data, soundPath);
		return file == null ? null : Extensions.audio.speechEnvelope(file);
	}

	private void lookUp(final Line line) {
		this.line = line;
		// Created on first use. A single daemon thread runs lookups in submission order and does
		// not keep the process alive.
		if (this.lookups == null) {
			this.lookups = Executors.newSingleThreadExecutor(runnable -> {
				final Thread thread = new Thread(runnable, "FaceFx lookup");
				thread.setDaemon(true);
				return thread;
			});
		}
		// Read on the calling thread. Both callers ensure the model is an MdxModel.
		final String fetchUrl = line.instance.model.fetchUrl;
		this.lookups.execute(() -> {
			try {
				if (line.searchAnim) {
					line.actor = this.library.actorForModel(fetchUrl);
					if (line.actor != null) {
						line.anim = this.library.animFor(fetchUrl, line.path);
					}
				}
				// The envelope is read only when no anim was found and an actor exists. Lines from
				// unitSpoke may carry a null reader.
				if (line.anim == null && line.actor != null && line.reader != null) {
					line.speech = line.reader.get();
				}
			}
			catch (RuntimeException ignored) {
				line.anim = null;
				line.speech = null;
			}
			finally {
				line.looked = true;
			}
		});
	}

	private static long now() {
		return System.nanoTime();
	}

	static final class Line {
		final MdxComplexInstance instance;
		final String path;
		final long at;
		/**
		 * The volatile fields are written on the lookup thread and read in update().
		 */
		volatile FaceFxActor actor;
		final Supplier<SpeechEnvelope> reader;
		final boolean searchAnim;
		volatile FaceFxAnimSet.Anim anim;
		volatile SpeechEnvelope speech;
		volatile boolean looked;

		public Line(final MdxComplexInstance instance, final String path, final long at,
				final FaceFxActor actor, final Supplier<SpeechEnvelope> reader, final boolean searchAnim) {
			this.instance = instance;
			this.path = path;
			this.at = at;
			this.actor = actor;
			this.reader = reader;
			this.searchAnim = searchAnim;
		}
	}
}
