/*
 * Reads an event object's type and row id from its name, looks the row up in the game's tables at
 * construction, and keeps what the event needs: a model to spawn, a splat's look and life, or
 * sound settings and files. ok is set only when the row is found (and for SPN only when the model
 * loaded), and createEmitter returns an emitter of the type's class only then. Each update, the
 * emitters call getValue to learn whether the instance's frame has passed a key frame.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.DataSourceFileHandle;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.zalribex.rms.parsers.mdlx.MdlxEventObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An event object of a model. Its name gives its type (the first three
 * letters: SPN spawns a model, SND plays a sound, SPL and UBR leave splats)
 * and its row id (the last four), which the game's tables describe; it fires
 * at its key frames.
 */
public class EventObjectEmitterObject extends GenericObject {
	public final String type;
	public final String id;
	public final long[] keyFrames;
	public final int globalSequence;
	public MdxModel internalModel;
	public final List<EventObjectSound> decodedBuffers = new ArrayList<>();
	public float distanceCutoff;
	public float minDistance;
	public float volume;
	public float pitch = 1;
	public float pitchVariance;
	public int channel;
	/** Seconds a splat lasts. */
	public float lifeSpan;
	/** Seconds at the end of a splat's life in which it fades out. */
	public float decay;
	/** Half the side of a splat's square. */
	public float scale;
	/** A splat's texture and its source and destination blend factors. */
	public Texture texture;
	public int[] blend;
	/** Whether the tables describe the event, so it has something to emit. */
	public boolean ok;

	public EventObjectEmitterObject(final MdxModel model, final MdlxEventObject eventObject, final int index) {
		super(model, eventObject, index);
		final String name = eventObject.name;
		// A name shorter than three letters gives an empty type, which matches no case below and
		// leaves ok false. For a name like SPNxABCD the type is SPN and the id is ABCD; the
		// character at index 3 is skipped, and a name shorter than eight gives an empty id.
		this.type = name.length() >= 3 ? name.substring(0, 3).toUpperCase(Locale.ROOT) : "";
		this.id = name.length() >= 8 ? name.substring(4, 8) : "";
		this.keyFrames = eventObject.keyFrames;
		this.globalSequence = eventObject.globalSequenceId;
		final ModelViewer viewer = model.viewer;
		final MdxHandler handler = model.handler;
		switch (this.type) {
		case "SPN": {
			final Element row = handler.getTable(viewer, "Splats\\SpawnData.slk").get(this.id);
			if (row != null) {
				final String path = row.getField("Model");
				final String lower = path.toLowerCase(Locale.ROOT);
				// Only model paths ending in .mdl or .mdx load, and both load as .mdx: a path
				// ending in .mdl has those four characters replaced.
				if (lower.endsWith(".mdl") || lower.endsWith(".mdx")) {
					this.internalModel = (MdxModel) viewer.load(path.substring(0, path.length() - 4) + ".mdx",
							model.pathSolver, null);
					// A null from the viewer's load leaves ok false, so the event gets no emitter.
					this.ok = this.internalModel != null;
				}
			}
			break;
		}
		case "SPL": {
			final Element row = handler.getTable(viewer, "Splats\\SplatData.slk").get(this.id);
			if (row != null) {
				// lifeSpan covers the whole life, fade included, so a splat's health runs from
				// Lifespan plus Decay down to 0.
				this.lifeSpan = row.getFieldFloatValue("Lifespan") + row.getFieldFloatValue("Decay");
				loadSplat(row);
			}
			break;
		}
		case "UBR": {
			final Element row = handler.getTable(viewer, "Splats\\UberSplatData.slk").get(this.id);
			if (row != null) {
				// The birth, pause and decay times are added to give the whole life of the uber
				// splat.
				this.lifeSpan = row.getFieldFloatValue("BirthTime") + row.getFieldFloatValue("PauseTime")
						+ row.getFieldFloatValue("Decay");
				loadSplat(row);
			}
			break;
		}
		case "SND": {
			// A sound takes two lookups: the event id gives a sound label, and the label gives the
			// sound's row. If either step is missing, row is null and ok stays false.
			final Element lookup = handler.getTable(viewer, "UI\\SoundInfo\\AnimLookups.slk").get(this.id);
			final Element row = lookup == null ? null
					: handler.getTable(viewer, "UI\\SoundInfo\\AnimSounds.slk").get(lookup.getField("SoundLabel"));
			if (row != null) {
				// The table's volume runs from 0 to 127.
				this.volume = row.getFieldFloatValue("Volume") / 127f;
				// Without a Pitch field the pitch keeps its default of 1.
				if (row.hasField("Pitch")) {
					this.pitch = row.getFieldFloatValue("Pitch");
				}
				this.pitchVariance = row.getFieldFloatValue("PitchVariance");
				this.minDistance = row.getFieldFloatValue("MinDistance");
				this.distanceCutoff = row.getFieldFloatValue("DistanceCutoff");
				this.channel = row.getFieldValue("Channel");
				// Without audio support no files are listed, yet the settings are still read and
				// ok still becomes true.
				if (Extensions.audio != null) {
					final String directory = row.getField("DirectoryBase");
					for (final String file : row.getFieldAsList("FileNames")) {
						// Each file name is appended to DirectoryBase as it stands, and the result
						// is resolved against the viewer's data source.
						final DataSourceFileHandle handle = DataSourceFileHandle.ofResolved(viewer.dataSource,
								DataSourceFileHandle.resolveSoundPath(viewer.dataSource, directory + file));
						this.decodedBuffers.add(new EventObjectSound(handle, handle));
					}
				}
				this.ok = true;
			}
			break;
		}
		default:
		}
	}

	/**
	 * The splat's look from its row: the texture Dir\file.blp, its scale, fade and blend mode (1
	 * adds, 2 modulates, 3 modulates twice, others blend).
	 */
	private void loadSplat(final Element row) {
		this.decay = row.getFieldFloatValue("Decay");
		this.scale = row.getFieldFloatValue("Scale");
		this.texture = this.model.loadTexture(row.getField("Dir") + "\\" + row.getField("file") + ".blp");
		switch (row.getFieldValue("BlendMode")) {
		case 1:
			this.blend = new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE };
			break;
		case 2:
			this.blend = new int[] { GL20.GL_ZERO, GL20.GL_SRC_COLOR };
			break;
		case 3:
			this.blend = new int[] { GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR };
			break;
		default:
			this.blend = new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA };
		}
		this.ok = true;
	}

	/**
	 * An emitter of the event for the instance, or null for an event the tables
	 * do not describe.
	 */
	public MdxEmitter<MdxComplexInstance, EventObjectEmitterObject, ?> createEmitter(
			final MdxComplexInstance instance) {
		// Events whose row was not found, or whose type is unknown, get no emitter;
		// MdxComplexInstance.load skips such nulls.
		if (!this.ok) {
			return null;
		}
		switch (this.type) {
		case "SPN":
			return new EventObjectSpnEmitter(instance, this);
		case "SPL":
			return new EventObjectSplEmitter(instance, this);
		case "UBR":
			return new EventObjectUbrEmitter(instance, this);
		case "SND":
			return new EventObjectSndEmitter(instance, this);
		default:
			return null;
		}
	}

	/**
	 * 1 once the frame passed a key frame of the sequence played (or of the
	 * global sequence, on the counter), else 0.
	 */
	public void getValue(final float[] out, final MdxComplexInstance instance) {
		// The value starts at 0, so every early return reads as not fired.
		out[0] = 0;
		long start;
		long end;
		long frame;
		// A globalSequence of -1 means the object follows the instance's sequence; any other value
		// picks a global sequence by index.
		if (this.globalSequence != -1) {
			final List<Long> globalSequences = this.model.getGlobalSequences();
			// A global sequence index past the model's list leaves the value at 0.
			if (this.globalSequence >= globalSequences.size()) {
				return;
			}
			start = 0;
			end = globalSequences.get(this.globalSequence);
			// Global sequences repeat over the instance's counter: with end 1000 and counter 2500,
			// the frame is 500. A global sequence of zero length stays at frame 0, which also
			// avoids a modulo by zero.
			frame = end > 0 ? instance.counter % end : 0;
		}
		else if ((instance.sequence >= 0) && (instance.sequence < this.model.getSequences().size())) {
			final long[] interval = this.model.getSequences().get(instance.sequence).getInterval();
			start = interval[0];
			end = interval[1];
			frame = instance.frame;
		}
		else {
			return;
		}
		// A frame outside the interval reads 0, for example after a frame was set outside the
		// sequence.
		if ((frame < start) || (frame > end)) {
			return;
		}
		// Any key frame from the interval's start up to the frame gives 1. With interval 100..900,
		// key frames {50, 300} and frame 400, key frame 300 fires; at frame 200 none does, because
		// 50 lies before the interval. The value stays 1 until the sequence restarts, and the
		// emitter's edge check turns that into one emission per pass.
		for (int i = this.keyFrames.length - 1; i >= 0; i--) {
			if ((this.keyFrames[i] >= start) && (this.keyFrames[i] <= frame)) {
				out[0] = 1;
				return;
			}
		}
	}
}
