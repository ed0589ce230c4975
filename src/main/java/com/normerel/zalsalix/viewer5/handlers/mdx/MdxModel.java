package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Model;
import com.zalribex.rms.parsers.mdlx.MdlxAttachment;
import com.zalribex.rms.parsers.mdlx.MdlxCamera;
import com.zalribex.rms.parsers.mdlx.MdlxEventObject;
import com.zalribex.rms.parsers.mdlx.MdlxGenericObject;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;
import com.zalribex.rms.parsers.mdlx.MdlxRibbonEmitter;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A model read from an MDX file: its sequences, global sequences and skeleton
 * (every generic object, by object id, and sorted so parents come before their
 * children), with its attachment points, particle emitters (of the second kind),
 * ribbon emitters and event objects, and its cameras.
 */
public class MdxModel extends Model<MdxHandler> {
	public String name = "";
	private final List<Sequence> sequences = new ArrayList<>();
	private final List<Long> globalSequences = new ArrayList<>();
	private final List<float[]> pivotPoints = new ArrayList<>();
	public final List<GenericObject> genericObjects = new ArrayList<>();
	public final List<GenericObject> sortedGenericObjects = new ArrayList<>();
	public final List<GenericObject> bones = new ArrayList<>();
	public final List<Attachment> attachments = new ArrayList<>();
	public final List<ParticleEmitter2Object> particleEmitters2 = new ArrayList<>();
	public final List<RibbonEmitterObject> ribbonEmitters = new ArrayList<>();
	public final List<EventObjectEmitterObject> eventObjects = new ArrayList<>();
	public final List<Camera> cameras = new ArrayList<>();

	public MdxModel(final MdxHandler handler, final ModelViewer viewer, final String extension,
			final PathSolver pathSolver, final String fetchUrl) {
		super(handler, viewer, extension, pathSolver, fetchUrl);
	}

	@Override
	public void load(final InputStream src, final Object options) {
		// A Reforged model with popcorn emitters gets the particle effects of its Classic version.
		load(ClassicEffects.resolve(this.viewer, this.fetchUrl, new MdlxModel(ByteBuffer.wrap(StreamBytes.readAll(src)))));
	}

	/**
	 * Builds the model from a parsed file.
	 */
	public void load(final MdlxModel parser) {
		this.name = parser.name;
		this.bounds.fromExtents(parser.extent.min, parser.extent.max, parser.extent.boundsRadius);
		for (final MdlxSequence sequence : parser.sequences) {
			this.sequences.add(new Sequence(sequence));
		}
		this.globalSequences.addAll(parser.globalSequences);
		this.pivotPoints.addAll(parser.pivotPoints);
		for (final MdlxGenericObject bone : parser.bones) {
			this.bones.add(addObject(new GenericObject(this, bone, this.genericObjects.size())));
		}
		addObjects(parser.lights);
		addObjects(parser.helpers);
		for (final MdlxAttachment attachment : parser.attachments) {
			this.attachments.add(addObject(new Attachment(this, attachment, this.genericObjects.size())));
		}
		addObjects(parser.particleEmitters);
		for (final MdlxParticleEmitter2 emitter : parser.particleEmitters2) {
			this.particleEmitters2.add(addObject(new ParticleEmitter2Object(this, emitter, this.genericObjects.size())));
		}
		addObjects(parser.particleEmittersPopcorn);
		for (final MdlxRibbonEmitter ribbonEmitter : parser.ribbonEmitters) {
			this.ribbonEmitters.add(addObject(new RibbonEmitterObject(this, ribbonEmitter, this.genericObjects.size())));
		}
		for (final MdlxEventObject eventObject : parser.eventObjects) {
			this.eventObjects.add(addObject(new EventObjectEmitterObject(this, eventObject, this.genericObjects.size())));
		}
		addObjects(parser.collisionShapes);
		for (final MdlxCamera camera : parser.cameras) {
			this.cameras.add(new Camera(this, camera));
		}
		for (final GenericObject object : this.genericObjects) {
			sortObject(object, 0);
		}
	}

	private void addObjects(final List<? extends MdlxGenericObject> objects) {
		for (final MdlxGenericObject object : objects) {
			addObject(new GenericObject(this, object, this.genericObjects.size()));
		}
	}

	private <T extends GenericObject> T addObject(final T object) {
		this.genericObjects.add(object);
		return object;
	}

	/**
	 * Adds the object after its ancestors; a parent chain longer than the object
	 * count is a cycle, which is cut there.
	 */
	private void sortObject(final GenericObject object, final int depth) {
		if (this.sortedGenericObjects.contains(object)) {
			return;
		}
		final GenericObject parent = getObjectById(object.parentId);
		if ((parent != null) && (depth < this.genericObjects.size())) {
			sortObject(parent, depth + 1);
		}
		if (!this.sortedGenericObjects.contains(object)) {
			this.sortedGenericObjects.add(object);
		}
	}

	/**
	 * The generic object with the object id, or null.
	 */
	public GenericObject getObjectById(final int objectId) {
		if ((objectId >= 0) && (objectId < this.genericObjects.size())
				&& (this.genericObjects.get(objectId).objectId == objectId)) {
			return this.genericObjects.get(objectId);
		}
		for (final GenericObject object : this.genericObjects) {
			if (object.objectId == objectId) {
				return object;
			}
		}
		return null;
	}

	@Override
	public void lateLoad() {
	}

	@Override
	public ModelInstance createInstance(final int scene) {
		return new MdxComplexInstance(this);
	}

	public List<Sequence> getSequences() {
		return Collections.unmodifiableList(this.sequences);
	}

	public List<Camera> getCameras() {
		return this.cameras;
	}

	public List<Long> getGlobalSequences() {
		return this.globalSequences;
	}

	public List<float[]> getPivotPoints() {
		return this.pivotPoints;
	}
}
