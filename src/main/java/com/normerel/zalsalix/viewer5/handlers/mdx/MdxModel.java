/*
 * Builds a drawable model from a parsed MDX file in one pass: load fills the animation data and
 * the object lists and sorts the skeleton, then loadDrawing creates textures, layers, geosets and
 * batches, groups them for drawing and uploads the geometry to GL. Objects of every kind share one
 * genericObjects list, and the kind-specific lists hold the same objects again. Groups refer to
 * batches and emitters by index, so batches and genericObjects must not be reordered after
 * loading. Team textures and shadow meshes are made on first request and cached, failed results
 * included.
 */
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
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.graphics.GL20;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.Texture;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxGeosetAnimation;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxTexture;
import com.zalribex.rms.parsers.mdlx.MdlxTextureAnimation;

/**
 * A model read from an MDX file: its sequences, global sequences and skeleton
 * (every generic object, by object id, and sorted so parents come before their
 * children), with its attachment points, particle emitters (of the second kind),
 * ribbon emitters and event objects, and its cameras. What it draws: textures,
 * materials of layers, geosets in one vertex and one element buffer, and the
 * batches (a layer over a geoset) in opaque and translucent groups, the
 * translucent ones with the emitters by priority plane.
 */
public class MdxModel extends Model<MdxHandler> {
	public String name = "";
	private final List<Sequence> sequences = new ArrayList<>();
	private final List<Long> globalSequences = new ArrayList<>();
	private final List<float[]> pivotPoints = new ArrayList<>();
	/**
	 * Every generic object in load order: bones, lights, helpers, attachments, particle emitters,
	 * second-kind emitters, popcorn emitters, ribbon emitters, event objects, then collision
	 * shapes.
	 */
	public final List<GenericObject> genericObjects = new ArrayList<>();
	/**
	 * The same objects, each placed after its parent chain by sortObject; objects without a found
	 * parent keep their load order.
	 */
	public final List<GenericObject> sortedGenericObjects = new ArrayList<>();
	public final List<GenericObject> bones = new ArrayList<>();
	public final List<Attachment> attachments = new ArrayList<>();
	public final List<ParticleEmitter2Object> particleEmitters2 = new ArrayList<>();
	public final List<RibbonEmitterObject> ribbonEmitters = new ArrayList<>();
	public final List<EventObjectEmitterObject> eventObjects = new ArrayList<>();
	public final List<Camera> cameras = new ArrayList<>();
	/** The textures, null for a replaceable one without a file. */
	public final List<Texture> textures = new ArrayList<>();
	/**
	 * Parallel to textures: entry i is the replaceable id of texture i, kept even when that
	 * texture is null.
	 */
	public final List<Integer> replaceableIds = new ArrayList<>();
	public final List<TextureAnimation> textureAnimations = new ArrayList<>();
	/**
	 * One list of layers per material; the same Layer objects also appear in the flat layers list.
	 */
	public final List<List<Layer>> materials = new ArrayList<>();
	public final List<Layer> layers = new ArrayList<>();
	public final List<Geoset> geosets = new ArrayList<>();
	public final List<Batch> batches = new ArrayList<>();
	public final List<GenericGroup> opaqueGroups = new ArrayList<>();
	public final List<GenericGroup> translucentGroups = new ArrayList<>();
	/**
	 * GL buffer names set by uploadGeosets; they stay 0 when there is no GL context or no geoset.
	 */
	public int arrayBuffer;
	public int elementBuffer;
	/**
	 * Keyed by replaceableId * 1000 + teamColor; a null value records a texture that could not be
	 * loaded.
	 */
	private final Map<Integer, Texture> teamTextures = new HashMap<>();
	/**
	 * Slot 1 holds the complete mesh and slot 0 the other; shadowMeshesBuilt marks each slot as
	 * tried.
	 */
	private final ShadowMesh[] shadowMeshes = new ShadowMesh[2];
	private final boolean[] shadowMeshesBuilt = new boolean[2];

	public MdxModel(final MdxHandler handler, final ModelViewer viewer, final String extension,
			final PathSolver pathSolver, final String fetchUrl) {
		super(handler, viewer, extension, pathSolver, fetchUrl);
	}

	/**
	 * The whole stream is read into memory first, because the parser works on a ByteBuffer.
	 */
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
			// Each constructor gets genericObjects.size() before the add, so the index it receives
			// equals the object's position in genericObjects.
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
		// Every object is visited as a root; sortObject skips objects already placed while
		// handling an earlier child.
		for (final GenericObject object : this.genericObjects) {
			sortObject(object, 0);
		}
		// Runs after the emitter lists above are filled, since loadDrawing adds those emitters to
		// the translucent groups.
		loadDrawing(parser);
	}

	private void loadDrawing(final MdlxModel parser) {
		for (final MdlxTexture texture : parser.textures) {
			final Texture loaded = texture.path.isEmpty() ? null : loadTexture(texture.path);
			if (loaded != null) {
				// Bit 1 of the flags turns on wrapping in S and bit 2 in T; flags 3 wraps both
				// ways, flags 0 neither.
				loaded.setWrapS((texture.flags & 1) != 0);
				loaded.setWrapT((texture.flags & 2) != 0);
			}
			// Null entries are still added so texture indexes stay aligned with the file's.
			this.textures.add(loaded);
			this.replaceableIds.add(texture.replaceableId);
		}
		for (final MdlxTextureAnimation animation : parser.textureAnimations) {
			this.textureAnimations.add(new TextureAnimation(this, animation));
		}
		for (final MdlxMaterial material : parser.materials) {
			final List<Layer> layers = new ArrayList<>();
			for (final MdlxLayer layer : material.layers) {
				// Each layer gets its index in the flat layers list and the priority plane of its
				// material.
				final Layer added = new Layer(this, layer, this.layers.size(), material.priorityPlane);
				this.layers.add(added);
				layers.add(added);
			}
			this.materials.add(layers);
		}
		for (final MdlxGeoset geoset : parser.geosets) {
			this.geosets.add(new Geoset(this, geoset, this.geosets.size()));
		}
		for (final MdlxGeosetAnimation animation : parser.geosetAnimations) {
			// Animations that name a geoset that does not exist are skipped.
			if ((animation.geosetId >= 0) && (animation.geosetId < this.geosets.size())) {
				this.geosets.get(animation.geosetId).setAnimation(animation);
			}
		}
		// Holds batches and emitters of mixed kinds, hence Object; they are ordered by priority
		// plane below.
		final List<Object> translucent = new ArrayList<>();
		for (final Geoset geoset : this.geosets) {
			// A geoset whose material id is out of range gets no batch and is never drawn.
			if ((geoset.materialId >= 0) && (geoset.materialId < this.materials.size())) {
				for (final Layer layer : this.materials.get(geoset.materialId)) {
					// One batch per layer of the geoset's material, indexed by its position in
					// batches; two geosets whose materials have 2 and 1 layers give batches 0, 1
					// and 2.
					final Batch batch = new Batch(this.batches.size(), geoset, layer);
					this.batches.add(batch);
					if (layer.isTranslucent()) {
						translucent.add(batch);
					}
					else {
						// Opaque batches are grouped in geoset and layer order, with no sorting.
						group(this.opaqueGroups, batch);
					}
				}
			}
		}
		translucent.addAll(this.particleEmitters2);
		translucent.addAll(this.ribbonEmitters);
		for (final EventObjectEmitterObject eventObject : this.eventObjects) {
			// Only event objects that loaded (ok) and have type SPL or UBR draw in the translucent
			// pass.
			if (eventObject.ok && ("SPL".equals(eventObject.type) || "UBR".equals(eventObject.type))) {
				translucent.add(eventObject);
			}
		}
		// A stable sort keeps the file's order within a priority plane.
		translucent.sort((a, b) -> Integer.compare(priorityPlane(a), priorityPlane(b)));
		// Consecutive batches merge as group does, and each run of consecutive emitters shares one
		// EmitterGroup; for batch, emitter, emitter, batch in plane order this gives BatchGroup,
		// EmitterGroup with two objects, BatchGroup.
		for (final Object object : translucent) {
			if (object instanceof Batch) {
				group(this.translucentGroups, (Batch) object);
			}
			else {
				final GenericGroup last = this.translucentGroups.isEmpty() ? null
						: this.translucentGroups.get(this.translucentGroups.size() - 1);
				final GenericGroup group = last instanceof EmitterGroup ? last : new EmitterGroup(this);
				if (group != last) {
					this.translucentGroups.add(group);
				}
				group.objects.add(((GenericObject) object).index);
			}
		}
		// Uploads last, once every geoset exists, because all geosets share the two buffers.
		uploadGeosets();
	}

	/**
	 * Batches use their layer's plane, second-kind particle emitters their own, ribbon emitters
	 * the plane of their first layer (0 with none), and anything else, such as event objects, 0.
	 */
	private int priorityPlane(final Object object) {
		if (object instanceof Batch) {
			return ((Batch) object).layer.priorityPlane;
		}
		if (object instanceof ParticleEmitter2Object) {
			return ((ParticleEmitter2Object) object).priorityPlane;
		}
		if (object instanceof RibbonEmitterObject) {
			final List<Layer> layers = ((RibbonEmitterObject) object).getLayers();
			return layers.isEmpty() ? 0 : layers.get(0).priorityPlane;
		}
		return 0;
	}

	/** Adds the batch to the last group when it draws with the same program, else to a new one. */
	private void group(final List<GenericGroup> groups, final Batch batch) {
		final GenericGroup last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
		// Both hd and skinningType must match; batches that share a program but are not adjacent
		// still get separate groups.
		if ((last instanceof BatchGroup) && (((BatchGroup) last).hd == batch.hd)
				&& (((BatchGroup) last).skinningType == batch.skinningType)) {
			last.objects.add(batch.index);
			return;
		}
		final BatchGroup group = new BatchGroup(this, batch.hd, batch.skinningType);
		group.objects.add(batch.index);
		groups.add(group);
	}

	private void uploadGeosets() {
		final GL20 gl = this.viewer.gl;
		// Without a GL context or geometry nothing is uploaded, and both buffer names stay 0.
		if ((gl == null) || this.geosets.isEmpty()) {
			return;
		}
		// Sizes are summed first so each buffer is allocated once; indices take 2 bytes each, so
		// geosets of 300 and 600 elements need 1800 element bytes.
		int arrayBytes = 0;
		int elementBytes = 0;
		for (final Geoset geoset : this.geosets) {
			arrayBytes += geoset.arrayBytes();
			elementBytes += geoset.elements * 2;
		}
		// GL reads only direct buffers in native byte order.
		final ByteBuffer array = ByteBuffer.allocateDirect(arrayBytes).order(ByteOrder.nativeOrder());
		final ByteBuffer elements = ByteBuffer.allocateDirect(elementBytes).order(ByteOrder.nativeOrder());
		// Each geoset writes into the shared buffers in list order, moving their positions
		// forward.
		for (final Geoset geoset : this.geosets) {
			geoset.write(array, elements);
		}
		this.arrayBuffer = gl.glGenBuffer();
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, this.arrayBuffer);
		// flip sets the limit to what was written and rewinds to 0, so glBufferData reads from the
		// start.
		gl.glBufferData(GL20.GL_ARRAY_BUFFER, arrayBytes, array.flip(), GL20.GL_STATIC_DRAW);
		this.elementBuffer = gl.glGenBuffer();
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, this.elementBuffer);
		gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, elementBytes, elements.flip(), GL20.GL_STATIC_DRAW);
	}

	/**
	 * The texture of the path, through the viewer; none in a viewer without GL, which draws
	 * nothing.
	 */
	Texture loadTexture(final String path) {
		// Without GL no load is tried; a resource that is not a Texture also gives null.
		final Resource resource = this.viewer.gl == null ? null : this.viewer.load(path, this.pathSolver, null);
		return resource instanceof Texture ? (Texture) resource : null;
	}

	/**
	 * The team color (replaceable id 1) or team glow (2) texture of the player color, loaded once.
	 */
	public Texture getTeamTexture(final int replaceableId, final int teamColor) {
		// For example, replaceable id 2 with team color 5 gives key 2005.
		final int key = (replaceableId * 1000) + teamColor;
		Texture texture = this.teamTextures.get(key);
		// containsKey tells a cached null apart from a missing entry, so a failed load is not
		// retried.
		if ((texture == null) && !this.teamTextures.containsKey(key)) {
			texture = loadTexture(ReplaceableIds.getTeamTexturePath(this.viewer.dataSource, replaceableId, teamColor));
			this.teamTextures.put(key, texture);
		}
		return texture;
	}

	/**
	 * The model's shadow mesh, built once for each kind: complete lets transparent and blended
	 * layers cut out; null when it cannot be built.
	 */
	public ShadowMesh shadowMesh(final boolean complete) {
		final int kind = complete ? 1 : 0;
		if (!this.shadowMeshesBuilt[kind]) {
			// The flag is set before building, so a null result is kept and never rebuilt.
			this.shadowMeshesBuilt[kind] = true;
			this.shadowMeshes[kind] = ShadowMesh.build(this, complete);
		}
		return this.shadowMeshes[kind];
	}

	private void addObjects(final List<? extends MdlxGenericObject> objects) {
		for (final MdlxGenericObject object : objects) {
			addObject(new GenericObject(this, object, this.genericObjects.size()));
		}
	}

	/**
	 * Returns its argument typed as the subclass, so callers can also add it to a kind-specific
	 * list.
	 */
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
		// The depth bound ends recursion on a parent cycle. With two objects, A whose parent is B
		// and B whose parent is A, sortObject(A, 0) reaches A again at depth 2 and adds it there,
		// then B is added, and the outer call finds A already placed.
		if ((parent != null) && (depth < this.genericObjects.size())) {
			sortObject(parent, depth + 1);
		}
		// Checked again because recursion through a parent cycle may already have added this
		// object.
		if (!this.sortedGenericObjects.contains(object)) {
			this.sortedGenericObjects.add(object);
		}
	}

	/**
	 * The generic object with the object id, or null.
	 */
	public GenericObject getObjectById(final int objectId) {
		// Fast path when the id equals the object's position; otherwise a linear scan, and an id
		// that no object carries returns null.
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
		// Sequences come back as a read-only view; cameras, global sequences and pivot points
		// below return the lists themselves.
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
