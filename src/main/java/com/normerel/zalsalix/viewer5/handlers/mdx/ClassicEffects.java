/*
 * Decides, while a model loads, whether to replace a model that has popcorn emitters with its
 * Classic version, graft emitters from that version, or imitate them. resolve reads each candidate
 * path from classicPaths through the first layered data source it finds. It then returns the
 * Classic model, calls graft, or falls back to synthesize. graft appends the Classic textures,
 * global sequences, texture animations and materials with shifted indices, and places each
 * particle, particle2 and ribbon emitter under a new id. A SequenceMap retimes every track onto
 * the target's sequences and zeroes emitters where no sibling popcorn emitter is shown.
 * emissionScale is read once at class load and used by both the graft and fallback paths.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.datasources.CompoundDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.LayeredDataSource;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.InterpolationType;
import com.zalribex.rms.parsers.mdlx.MdlxAnimatedObject;
import com.zalribex.rms.parsers.mdlx.MdlxGenericObject;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitterPopcorn;
import com.zalribex.rms.parsers.mdlx.MdlxRibbonEmitter;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;
import com.zalribex.rms.parsers.mdlx.MdlxTexture;
import com.zalribex.rms.parsers.mdlx.MdlxTextureAnimation;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives Reforged models with popcorn emitters Classic particle effects: a model
 * without geosets is swapped for its Classic version, others get the Classic
 * version's emitters grafted on, and the rest get fallback particle emitters
 * built from their popcorn emitters.
 */
final class ClassicEffects {
	/**
	 * Scales the emission rate of grafted and fallback emitters. Read from the
	 * zalsalix.vfx.scale system property; at zero no emitters are added.
	 */
	public static volatile float emissionScale = readScale();
	/**
	 * Two spellings of the same glow texture path; synthesize passes both to findFirst, this one
	 * first.
	 */
	private static final String GLOW_TEXTURE = "Textures\\Genericglow64.blp";
	private static final String GLOW_TEXTURE_ALT = "Textures\\GenericGlow64.blp";
	private static final int MAX_FALLBACK_EMITTERS = 4;

	private ClassicEffects() {
	}

	/**
	 * Maps the sequences of the Classic model onto those of the target model by
	 * name, base name or first word.
	 */
	private static final class SequenceMap {
		/**
		 * Index i holds the Classic sequence matched to target sequence i, or null when none
		 * matched.
		 */
		private final MdlxSequence[] source;
		private final List<MdlxSequence> to;
		/**
		 * Count of global sequences the target had before the Classic ones were appended; it is
		 * added to every global sequence id of a remapped track.
		 */
		private final int globalSequenceBase;
		/**
		 * False when no target sequence found a match; gate then does nothing.
		 */
		private final boolean anyMatched;

		public SequenceMap(final List<MdlxSequence> from, final List<MdlxSequence> to, final int globalSequenceBase) {
			this.to = to;
			this.globalSequenceBase = globalSequenceBase;

			// Lookups are case-insensitive, and putIfAbsent keeps the first Classic sequence for
			// any duplicate key.
			final Map<String, MdlxSequence> byName = new HashMap<>();
			final Map<String, MdlxSequence> byBaseName = new HashMap<>();
			final Map<String, MdlxSequence> byFirstWord = new HashMap<>();
			for (final MdlxSequence sequence : from) {
				final String name = sequence.name.toLowerCase(Locale.ROOT);
				byName.putIfAbsent(name, sequence);
				byBaseName.putIfAbsent(baseName(name), sequence);
				byFirstWord.putIfAbsent(firstWord(name), sequence);
			}
			source = new MdlxSequence[to.size()];
			boolean anyMatched = false;
			for (int i = 0; i < source.length; i++) {
				final String name = to.get(i).name.toLowerCase(Locale.ROOT);
				// Tries the exact name, then the base name, then the first word; e.g. target
				// "Attack 2 - Alternate" tries "attack 2 - alternate", then "attack", then
				// "attack".
				MdlxSequence match = byName.get(name);
				if (match == null) {
					match = byBaseName.get(baseName(name));
				}
				if (match == null) {
					match = byFirstWord.get(firstWord(name));
				}
				source[i] = match;
				anyMatched |= match != null;
			}
			this.anyMatched = anyMatched;
		}

		private static String baseName(final String name) {
			// Drops everything from the first " - ", then strips trailing digits and spaces; e.g.
			// "stand 3 - ready" becomes "stand" and "walk fast 2" becomes "walk fast", while an
			// all-digit name becomes empty.
			final int dash = name.indexOf(" - ");
			String base = dash != -1 ? name.substring(0, dash) : name;
			base = base.trim();
			int end = base.length();
			while (end > 0 && (Character.isDigit(base.charAt(end - 1)) || base.charAt(end - 1) == ' ')) {
				end--;
			}
			return base.substring(0, end);
		}

		/**
		 * Works on the base name, so "walk fast 2" gives "walk".
		 */
		private static String firstWord(final String name) {
			final String base = baseName(name);
			final int space = base.indexOf(' ');
			return space == -1 ? base : base.substring(0, space);
		}

		/**
		 * True when every value is a float array whose first element can be read as a number; an
		 * empty track counts as numeric.
		 */
		private static boolean numeric(final MdlxTimeline<?> timeline) {
			for (final Object value : timeline.values) {
				if (!(value instanceof float[])) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Builds a new array of the same component type that holds array[indices[i]] for the first
		 * length indices; a null array, such as absent tangents, stays null.
		 */
		@SuppressWarnings("unchecked")
		private static <T> T[] pick(final T[] array, final int[] indices, final int length) {
			if (array == null) {
				return null;
			}

			final T[] picked = (T[]) Array.newInstance(array.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				picked[i] = array[indices[i]];
			}

			return picked;
		}

		/**
		 * Holds an emitter's track at zero inside the given sequences.
		 */
		private static void putOut(final MdlxGenericObject object, final War3ID name,
				final List<MdlxSequence> sequences) {
			// With no sequences to hide, the track is neither changed nor created.
			if (sequences.isEmpty()) {
				return;
			}

			// With no existing track, the rebuilt track holds only the zero keys added below.
			MdlxTimeline<?> timeline = findTimeline(object, name);
			if ((timeline != null) && ((timeline.globalSequenceId >= 0) || !numeric(timeline))) {
				// Global sequence tracks and non-numeric tracks are left alone.
				return;
			}

			final TreeMap<Long, float[]> frames = new TreeMap<>();
			if (timeline != null) {
				for (int i = 0; i < timeline.frames.length; i++) {
					frames.put(timeline.frames[i], (float[]) timeline.values[i]);
				}
			}
			// Keys inside each sequence are replaced by a single zero key at its start.
			for (final MdlxSequence sequence : sequences) {
				// Both ends are inclusive; e.g. interval [100, 500] removes keys 100 through 500
				// and then puts 0 at 100, while keys outside every hidden sequence keep their
				// values.
				frames.subMap(sequence.interval[0], true, sequence.interval[1], true).clear();
				frames.put(sequence.interval[0], new float[] { 0 });
			}

			final MdlxFloatTimeline holed;
			// An existing float track is rewritten in place; otherwise a new float track named
			// name is appended to the object's timelines.
			if (timeline instanceof MdlxFloatTimeline) {
				holed = (MdlxFloatTimeline) timeline;
			}
			else {
				holed = new MdlxFloatTimeline();
				holed.name = name;
				holed.interpolationType = InterpolationType.DONT_INTERP;
				object.timelines.add(holed);
			}
			// Tangents are dropped just below, so tangent-based interpolation is lowered to
			// linear.
			if (holed.interpolationType.tangential()) {
				holed.interpolationType = InterpolationType.LINEAR;
			}
			holed.inTans = null;
			holed.outTans = null;
			holed.frames = new long[frames.size()];
			holed.values = new float[frames.size()][];

			int i = 0;
			for (final Map.Entry<Long, float[]> frame : frames.entrySet()) {
				holed.frames[i] = frame.getKey();
				holed.values[i] = frame.getValue();
				i++;
			}
		}

		/**
		 * Retimes keys from Classic sequence time into target sequence time. For each matched
		 * pair, a key at frame f inside Classic [s0, s1] moves to t0 + (f - s0), but only if that
		 * offset fits the target interval's length; e.g. with Classic [1000, 2000] and target
		 * [5000, 5500], key 1300 becomes 5300 and key 1600 is dropped. Keys outside every matched
		 * sequence are dropped, and a later pair that lands on the same frame overwrites an
		 * earlier one. Returns false and leaves the track unchanged when no key survives.
		 */
		private <T> boolean remap(final MdlxTimeline<T> timeline) {
			final int length = timeline.frames.length;
			final TreeMap<Long, Integer> remapped = new TreeMap<>();
			for (int i = 0; i < source.length; i++) {
				final MdlxSequence sequence = source[i];
				if (sequence == null) {
					continue;
				}

				final long[] interval = to.get(i).interval;
				for (int j = 0; j < length; j++) {
					final long frame = timeline.frames[j];
					if ((frame >= sequence.interval[0]) && (frame <= sequence.interval[1])
							&& ((frame - sequence.interval[0]) <= (interval[1] - interval[0]))) {
						remapped.put(interval[0] + (frame - sequence.interval[0]), j);
					}
				}
			}

			if (remapped.isEmpty()) {
				return false;
			}

			// indices[m] records which original key each new frame came from, so pick can reorder
			// values and tangents in step with frames; one Classic key can feed several target
			// frames.
			final long[] frames = new long[remapped.size()];
			final int[] indices = new int[remapped.size()];
			int m = 0;
			for (final Map.Entry<Long, Integer> frame : remapped.entrySet()) {
				frames[m] = frame.getKey();
				indices[m++] = frame.getValue();
			}
			timeline.frames = frames;
			timeline.values = pick(timeline.values, indices, m);
			timeline.inTans = pick(timeline.inTans, indices, m);
			timeline.outTans = pick(timeline.outTans, indices, m);
			return true;
		}

		/**
		 * Casts away the wildcard so the generic remap can assign its picked arrays back to the
		 * track.
		 */
		@SuppressWarnings("unchecked")
		private <T> boolean remapAny(final MdlxTimeline<?> timeline) {
			return remap((MdlxTimeline<T>) timeline);
		}

		/**
		 * Whether a popcorn emitter is visible in the sequence. A track that is
		 * missing, global, not numeric or has no key in the sequence counts as
		 * visible.
		 */
		private static boolean shownIn(final MdlxParticleEmitterPopcorn popcorn, final MdlxSequence sequence) {
			final MdlxTimeline<?> timeline = findTimeline(popcorn, AnimationMap.KPPV.getWar3id());
			if ((timeline == null) || ((timeline.globalSequenceId >= 0) || !numeric(timeline))) {
				return true;
			}

			boolean inSequence = false;
			for (int i = 0; i < timeline.frames.length; i++) {
				if ((timeline.frames[i] >= sequence.interval[0]) && (timeline.frames[i] <= sequence.interval[1])) {
					inSequence = true;
					// Only the first component is read; any key above zero inside the interval
					// makes the emitter shown.
					if (((float[]) timeline.values[i])[0] > 0) {
						return true;
					}
				}
			}

			return !inSequence;
		}

		/**
		 * Hides the object in every target sequence that matched no Classic sequence, and in every
		 * matched sequence where none of the popcorn emitters sharing its parent is shown, by
		 * zeroing the track named name through putOut. It runs after place, so object.parentId is
		 * already a target id and compares directly with the popcorn parents; -1 pairs it with
		 * root popcorn emitters.
		 */
		public void gate(final MdlxModel model, final MdlxGenericObject object, final War3ID name,
				final List<MdlxParticleEmitterPopcorn> gates) {
			if (!anyMatched) {
				return;
			}

			final List<MdlxParticleEmitterPopcorn> siblings = new ArrayList<>();
			final Iterator<MdlxParticleEmitterPopcorn> gateIterator = gates.iterator();
			while (gateIterator.hasNext()) {
				final MdlxParticleEmitterPopcorn popcorn = gateIterator.next();
				if (popcorn.parentId == object.parentId) {
					siblings.add(popcorn);
				}
			}
			final List<MdlxSequence> hidden = new ArrayList<>();
			for (int i = 0; i < to.size(); i++) {
				// An unmatched sequence is hidden outright; a matched one stays visible when it
				// has no siblings or when any sibling is shown in it.
				boolean visible = source[i] != null;
				if (visible && !siblings.isEmpty()) {
					visible = false;
					for (final MdlxParticleEmitterPopcorn popcorn : siblings) {
						visible |= shownIn(popcorn, to.get(i));
					}
				}
				if (!visible) {
					hidden.add(to.get(i));
				}
			}
			putOut(object, name, hidden);
		}

		/**
		 * Global sequence tracks keep their keys and only shift their id past the target's
		 * original global sequences; every other track is retimed and removed from the object when
		 * no key lands in a target sequence.
		 */
		public void remap(final MdlxAnimatedObject object) {
			final Iterator<MdlxTimeline<?>> timelineIterator = object.timelines.iterator();
			while (timelineIterator.hasNext()) {
				final MdlxTimeline<?> timeline = timelineIterator.next();
				if (timeline.globalSequenceId >= 0) {
					timeline.globalSequenceId += globalSequenceBase;
				}
				else if (!remapAny(timeline)) {
					timelineIterator.remove();
				}
			}
		}
	}

	/**
	 * Candidate paths of a model's Classic version: the path itself, then the path
	 * without its _teen or _hd suffixes.
	 *
	 * @param path model path
	 * @return candidate paths, first is the model's own path
	 */
	public static List<String> classicPaths(final String path) {
		final List<String> paths = new ArrayList<>();
		paths.add(path);
		// Strips one or more trailing _teen or _hd runs, in any case, just before the extension;
		// e.g. "Units\Foo\Foo_HD_teen.mdx" becomes "Units\Foo\Foo.mdx". A path without such a
		// suffix yields only itself.
		final String classic = path.replaceAll("(?i)(_teen|_hd)+(\\.[^.\\\\/]+)$", "$2");
		if (!classic.equals(path)) {
			paths.add(classic);
		}
		return paths;
	}

	/**
	 * Copies a float track from one object to another under a new name, scaling
	 * its values.
	 */
	private static void copyTimeline(final MdlxAnimatedObject from, final War3ID fromName, final MdlxAnimatedObject to,
			final War3ID toName, final float scale) {
		// Only float tracks are copied; a missing or other-typed track leaves to unchanged.
		final MdlxTimeline<?> timeline = findTimeline(from, fromName);
		if (!(timeline instanceof MdlxFloatTimeline)) {
			return;
		}

		final MdlxFloatTimeline copy = new MdlxFloatTimeline();
		copy.name = toName;
		copy.interpolationType = timeline.interpolationType;
		copy.globalSequenceId = timeline.globalSequenceId;
		copy.frames = timeline.frames.clone();
		copy.values = new float[timeline.values.length][];
		for (int i = 0; i < copy.values.length; i++) {
			// Keeps only the first component of each key, scaled; e.g. value 20 at scale 0.5
			// becomes 10. The frames are cloned, so the source track is not shared.
			copy.values[i] = new float[] { ((float[]) timeline.values[i])[0] * scale };
		}

		// Tangents are copied only for tangential interpolation, and they are scaled along with
		// the values.
		if (timeline.interpolationType.tangential()) {
			copy.inTans = new float[timeline.inTans.length][];
			copy.outTans = new float[timeline.outTans.length][];

			for (int i = 0; i < copy.inTans.length; i++) {
				copy.inTans[i] = new float[] { ((float[]) timeline.inTans[i])[0] * scale };
				copy.outTans[i] = new float[] { ((float[]) timeline.outTans[i])[0] * scale };
			}
		}

		to.timelines.add(copy);
	}

	/**
	 * The layered source backing the viewer's data, if there is one.
	 *
	 * @param source data source
	 * @return the layered source or null
	 */
	private static LayeredDataSource findLayered(final DataSource source) {
		// Searches compound sources depth-first; the first layered source in list order wins.
		if (source instanceof LayeredDataSource) {
			return (LayeredDataSource) source;
		}
		if (source instanceof CompoundDataSource) {
			for (final DataSource child : ((CompoundDataSource) source).getSources()) {
				final LayeredDataSource layered = findLayered(child);
				if (layered != null) {
					return layered;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first track whose name equals name, or null when the object has none.
	 */
	private static MdlxTimeline<?> findTimeline(final MdlxAnimatedObject object, final War3ID name) {
		for (final MdlxTimeline<?> timeline : object.timelines) {
			if (name.equals(timeline.name)) {
				return timeline;
			}
		}
		return null;
	}

	/**
	 * Grafts the particle and ribbon emitters of the Classic model onto the model,
	 * remapping their ids, parents, textures, materials and sequences.
	 *
	 * @param model   target model, modified in place
	 * @param classic Classic model; its emitters, textures and materials are moved
	 *                over
	 * @return true, when emitters were grafted
	 */
	private static boolean graft(final MdlxModel model, final MdlxModel classic) {
		// A Classic model without particle, particle2 or ribbon emitters grafts nothing, and
		// resolve then builds fallback emitters.
		if (classic.particleEmitters.isEmpty() && classic.particleEmitters2.isEmpty()
				&& classic.ribbonEmitters.isEmpty()) {
			return false;
		}
		// The first free id is the larger of the object count and one past the highest id, so
		// grafted ids do not collide with existing ones.
		final List<MdlxGenericObject> objects = new ArrayList<>();
		objects.addAll(model.bones);
		objects.addAll(model.lights);
		objects.addAll(model.helpers);
		objects.addAll(model.attachments);
		objects.addAll(model.particleEmitters);
		objects.addAll(model.particleEmitters2);
		objects.addAll(model.particleEmittersPopcorn);
		objects.addAll(model.ribbonEmitters);
		objects.addAll(model.eventObjects);
		objects.addAll(model.collisionShapes);
		int nextId = objects.size();
		for (final MdlxGenericObject object : objects) {
			nextId = Math.max(nextId, object.objectId + 1);
		}

		// Only bones, helpers and attachments can become parents of grafted emitters; on duplicate
		// lower-case names, the first in this order wins.
		final Map<String, Integer> byName = new HashMap<>();
		for (final List<? extends MdlxGenericObject> kept : Arrays.asList(model.bones, model.helpers,
				model.attachments)) {
			for (final MdlxGenericObject object : kept) {
				byName.putIfAbsent(object.name.toLowerCase(Locale.ROOT), object.objectId);
			}
		}

		// Classic objects by id, which place uses to walk each emitter's ancestors; Classic
		// popcorn emitters are not included.
		final List<MdlxGenericObject> sources = new ArrayList<>();
		sources.addAll(classic.bones);
		sources.addAll(classic.lights);
		sources.addAll(classic.helpers);
		sources.addAll(classic.attachments);
		sources.addAll(classic.particleEmitters);
		sources.addAll(classic.particleEmitters2);
		sources.addAll(classic.ribbonEmitters);
		sources.addAll(classic.eventObjects);
		sources.addAll(classic.collisionShapes);
		final Map<Integer, MdlxGenericObject> sourceById = new HashMap<>();
		for (final MdlxGenericObject object : sources) {
			sourceById.put(object.objectId, object);
		}

		// Built before the Classic global sequences are appended, so its base is the target's
		// original count.
		final SequenceMap sequences = new SequenceMap(classic.sequences, model.sequences, model.globalSequences.size());

		// Each base is the target's size before appending, so Classic index k becomes base + k.
		final int textureBase = model.textures.size();
		model.textures.addAll(classic.textures);
		model.globalSequences.addAll(classic.globalSequences);

		final int textureAnimationBase = model.textureAnimations.size();
		for (final MdlxTextureAnimation animation : classic.textureAnimations) {
			sequences.remap(animation);
			model.textureAnimations.add(animation);
		}
		final int materialBase = model.materials.size();
		for (final MdlxMaterial material : classic.materials) {
			for (final MdlxLayer layer : material.layers) {
				// Negative ids are left unshifted.
				if (layer.textureId >= 0) {
					layer.textureId += textureBase;
				}
				if (layer.textureAnimationId >= 0) {
					layer.textureAnimationId += textureAnimationBase;
				}
				sequences.remap(layer);
			}
			model.materials.add(material);
		}
		// Pads pivot points with origin points up to nextId before place appends one per grafted
		// emitter.
		while (model.pivotPoints.size() < nextId) {
			model.pivotPoints.add(new float[3]);
		}

		// Read once, so every emitter in this graft uses the same scale even if the volatile field
		// changes meanwhile.
		final float scale = emissionScale;
		final List<MdlxParticleEmitterPopcorn> gates = model.particleEmittersPopcorn;
		for (final MdlxParticleEmitter emitter : classic.particleEmitters) {
			place(model, emitter, nextId, classic, sourceById, byName, sequences);
			// Both the base rate and the KPEE track are scaled; e.g. at scale 0.5 a rate of 30
			// becomes 15.
			emitter.emissionRate *= scale;
			scaleTimeline(emitter, AnimationMap.KPEE.getWar3id(), scale);
			sequences.gate(model, emitter, AnimationMap.KPEV.getWar3id(), gates);
			model.particleEmitters.add(emitter);
			nextId++;
		}
		for (final MdlxParticleEmitter2 emitter : classic.particleEmitters2) {
			place(model, emitter, nextId++, classic, sourceById, byName, sequences);
			// Emitters with a nonzero replaceableId keep their textureId unshifted.
			if (emitter.replaceableId == 0) {
				emitter.textureId += textureBase;
			}
			emitter.emissionRate *= scale;
			scaleTimeline(emitter, AnimationMap.KP2E.getWar3id(), scale);
			sequences.gate(model, emitter, AnimationMap.KP2V.getWar3id(), gates);
			model.particleEmitters2.add(emitter);
		}
		for (final MdlxRibbonEmitter emitter : classic.ribbonEmitters) {
			place(model, emitter, nextId, classic, sourceById, byName, sequences);
			// Ribbons refer to a material, so the material base is added, and they are not
			// rate-scaled.
			emitter.materialId += materialBase;
			sequences.gate(model, emitter, AnimationMap.KRVS.getWar3id(), gates);
			model.ribbonEmitters.add(emitter);
			nextId++;
		}

		return true;
	}

	/**
	 * Gives an object a new id and, as parent, the nearest Classic ancestor whose
	 * name exists in the target model (none otherwise), adds its pivot point and
	 * remaps its tracks.
	 *
	 * @param model      target model; modified
	 * @param object     object to place; modified
	 * @param newId      id reserved in the target model
	 * @param classic    Classic model
	 * @param sourceById Classic objects by id
	 * @param byName     target model object ids by lower-case name
	 * @param sequences  sequence map
	 */
	private static void place(final MdlxModel model, final MdlxGenericObject object, final int newId,
			final MdlxModel classic, final Map<Integer, MdlxGenericObject> sourceById, final Map<String, Integer> byName,
			final SequenceMap sequences) {
		final int sourceId = object.objectId;
		int parentId = -1;
		MdlxGenericObject current = object;
		// Walks up the Classic parents until one whose name exists in the target. The walk stops
		// at a root, at a parent id with no Classic object, or at a parent that points back to the
		// emitter, and then leaves it parentless. E.g. for an emitter under helper "hand ref" that
		// sits under bone "arm", a target that has "arm" but not "hand ref" attaches it to "arm".
		while ((current.parentId != -1) && (current.parentId != sourceId)) {
			current = sourceById.get(current.parentId);
			if (current == null) {
				break;
			}
			final Integer found = byName.get(current.name.toLowerCase(Locale.ROOT));
			if (found != null) {
				parentId = found;
				break;
			}
		}
		// Ids change only after the walk, because the walk compares against the Classic id.
		object.objectId = newId;
		object.parentId = parentId;

		// Classic pivot points are indexed by Classic object id; an id beyond that list gets an
		// origin pivot.
		if (sourceId < classic.pivotPoints.size()) {
			model.pivotPoints.add(classic.pivotPoints.get(sourceId));
		}
		else {
			model.pivotPoints.add(new float[3]);
		}

		sequences.remap(object);
	}

	/**
	 * Negative values clamp to 0, and an unparsable value falls back to 1; e.g. "-2" gives 0 and
	 * "abc" gives 1. "NaN" passes through Math.max, and the !(emissionScale > 0) test in resolve
	 * treats it like zero.
	 */
	private static float readScale() {
		try {
			return Math.max(0, Float.parseFloat(System.getProperty("zalsalix.vfx.scale", "1")));
		}
		catch (final NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * Finds the Classic version of a Reforged model with popcorn emitters. A model
	 * without geosets is replaced by it; otherwise its emitters are grafted on, and
	 * fallback emitters are built when that is not possible.
	 *
	 * @param viewer viewer
	 * @param path   model path
	 * @param model  model being loaded
	 * @return model to use
	 */
	public static MdlxModel resolve(final ModelViewer viewer, final String path, final MdlxModel model) {
		// Models of version 800 or lower, models without popcorn emitters, and null or empty paths
		// are returned unchanged.
		if ((model.getVersion() <= 800) || model.particleEmittersPopcorn.isEmpty() || (path == null) || path.isEmpty()) {
			return model;
		}
		final LayeredDataSource layered = findLayered(viewer.dataSource);
		if (layered == null) {
			// No layered source to read a Classic version from.
			return model;
		}

		MdlxModel classic = null;
		// Tries the model's own path first, then the stripped one; a read or parse failure is
		// logged and the next candidate is tried.
		for (final String classicPath : classicPaths(path)) {
			try {
				final ByteBuffer bytes = layered.readClassic(classicPath);
				if (bytes != null) {
					classic = new MdlxModel(bytes);
					break;
				}
			}
			catch (final Exception e) {
				Log.warn("Classic version of " + classicPath + " not read: " + e);
			}
		}

		// A target without geosets is replaced outright, whatever emissionScale is.
		if ((classic != null) && model.geosets.isEmpty()) {
			return classic;
		}

		// At scale zero nothing is added; a successful graft ends here, so synthesize runs only
		// when no Classic model was read or it had no emitters to graft.
		if (!(emissionScale > 0) || ((classic != null) && graft(model, classic))) {
			return model;
		}

		synthesize(viewer, model);
		return model;
	}

	/**
	 * Scales the first component of every key of the named track in place; at scale 1, or with no
	 * such track, nothing changes.
	 */
	private static void scaleTimeline(final MdlxAnimatedObject object, final War3ID name, final float scale) {
		if (scale == 1) {
			return;
		}
		final MdlxTimeline<?> timeline = findTimeline(object, name);
		if (timeline != null) {
			for (final Object value : timeline.values) {
				((float[]) value)[0] *= scale;
			}
		}
	}

	/**
	 * Adds glow-textured quad-particle emitters for the first emitting popcorn
	 * emitters of a model, at most MAX_FALLBACK_EMITTERS of them.
	 *
	 * @param viewer viewer
	 * @param model  model, modified
	 */
	private static void synthesize(final ModelViewer viewer, final MdlxModel model) {
		// Without either glow texture in the data source, no fallback emitters are made.
		final String texture = viewer.dataSource.findFirst(GLOW_TEXTURE, GLOW_TEXTURE_ALT);
		if (texture == null) {
			return;
		}
		// New ids start past the pivot count and past every popcorn, bone and particle2 id.
		int nextId = model.pivotPoints.size();
		for (final MdlxGenericObject popcorn : model.particleEmittersPopcorn) {
			nextId = Math.max(nextId, popcorn.objectId + 1);
		}
		for (final MdlxGenericObject bone : model.bones) {
			nextId = Math.max(nextId, bone.objectId + 1);
		}
		for (final MdlxGenericObject emitter : model.particleEmitters2) {
			nextId = Math.max(nextId, emitter.objectId + 1);
		}

		int textureId = -1;
		int count = 0;
		for (final MdlxParticleEmitterPopcorn popcorn : model.particleEmittersPopcorn) {
			if (count == MAX_FALLBACK_EMITTERS) {
				break;
			}
			final MdlxTimeline<?> emission = findTimeline(popcorn, AnimationMap.KPPE.getWar3id());
			// Popcorn emitters with no positive rate and no KPPE track are skipped and do not
			// count toward the limit.
			if ((popcorn.emissionRate <= 0) && (emission == null)) {
				continue;
			}

			// The glow texture is added once, with the first emitter built, so a model whose
			// popcorn emitters all get skipped gains no texture.
			if (textureId == -1) {
				final MdlxTexture glow = new MdlxTexture();
				glow.path = texture;
				model.textures.add(glow);
				textureId = model.textures.size() - 1;
			}

			final MdlxParticleEmitter2 emitter = new MdlxParticleEmitter2();
			emitter.name = popcorn.name + " (fallback)";
			emitter.objectId = nextId++;
			emitter.parentId = popcorn.parentId;
			// Flag bits carried over from the popcorn emitter.
			emitter.flags |= popcorn.flags & 0x58000;
			emitter.speed = popcorn.speed;
			emitter.variation = 0.2f;
			emitter.latitude = 180;
			emitter.lifeSpan = popcorn.lifeSpan > 0 ? popcorn.lifeSpan : 1;
			// Clamps the popcorn rate to 1..40, then scales it; e.g. 0.3 becomes 1 and 100 becomes
			// 40, each times emissionScale.
			emitter.emissionRate = Math.min(Math.max(popcorn.emissionRate, 1), 40) * emissionScale;
			emitter.width = 10;
			emitter.length = 10;
			emitter.filterMode = MdlxParticleEmitter2.FilterMode.ADDITIVE;
			emitter.rows = 1;
			emitter.columns = 1;
			emitter.timeMiddle = 0.5f;
			// A positive alpha is capped at 1 and mapped onto 0..255; e.g. 0.5 gives 127.5,
			// truncated to 127, while a non-positive alpha gives 160.
			final short alpha = (short) (popcorn.alpha > 0 ? Math.min(popcorn.alpha, 1) * 255 : 160);
			// Each of the three color segments takes the popcorn's first three color components.
			for (int i = 0; i < 3; i++) {
				System.arraycopy(popcorn.color, 0, emitter.segmentColors[i], 0, 3);
			}
			emitter.segmentAlphas = new short[] { 0, alpha, 0 };
			emitter.segmentScaling = new float[] { 12, 18, 6 };
			emitter.headIntervals = new long[][] { { 0, 0, 1 }, { 0, 0, 1 } };
			emitter.tailIntervals = new long[][] { { 0, 0, 1 }, { 0, 0, 1 } };
			emitter.textureId = textureId;

			// The popcorn's KPPV track becomes the emitter's KP2V track unscaled, and its KPPE
			// track becomes KP2E scaled like the base rate.
			copyTimeline(popcorn, AnimationMap.KPPV.getWar3id(), emitter, AnimationMap.KP2V.getWar3id(), 1);
			copyTimeline(popcorn, AnimationMap.KPPE.getWar3id(), emitter, AnimationMap.KP2E.getWar3id(), emissionScale);

			// Pads pivot points until the new id has a slot, then makes that slot refer to the
			// same array as the popcorn's pivot when one exists.
			while (model.pivotPoints.size() <= emitter.objectId) {
				model.pivotPoints.add(new float[3]);
			}
			if (popcorn.objectId < model.pivotPoints.size()) {
				model.pivotPoints.set(emitter.objectId, model.pivotPoints.get(popcorn.objectId));
			}
			model.particleEmitters2.add(emitter);
			count++;
		}
	}
}
