/*
 * Round-trips an MDX model through saveMdx and the MdlxModel constructor, and checks that bad
 * input is refused. model builds one small model with an entry in every chunk kind. It uses values
 * beyond the signed ranges, such as an interval end of 3000000000, a face index of 40000 and an
 * alpha of 255, so a signed read or write would change them. The save, read, save cycle must give
 * identical bytes, and fields a version lacks must read back empty.
 */
package com.zalribex.rms.parsers.mdlx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatArrayTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxUInt32Timeline;

public class MdlxModelTest {
	/**
	 * Copies through a duplicate, so the buffer's own position is left where it was and the buffer
	 * can be read again.
	 */
	private static byte[] bytes(final ByteBuffer buffer) {
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	/**
	 * Sets the timeline's tag from the AnimationMap entry and returns the timeline, so a track can
	 * be built and added in one expression.
	 */
	private static <T extends MdlxTimeline<?>> T track(final T timeline, final AnimationMap tag) {
		timeline.name = tag.getWar3id();
		return timeline;
	}

	private static MdlxModel model(final int version) {
		final MdlxModel model = new MdlxModel();
		model.version = version;
		model.name = "Test";
		model.extent.boundsRadius = 5;
		final MdlxSequence sequence = new MdlxSequence();
		sequence.name = "Stand";
		// The interval end exceeds Integer.MAX_VALUE, so it survives only if stored as unsigned
		// 32-bit.
		sequence.interval = new long[] { 100, 3000000000L };
		model.sequences.add(sequence);
		model.globalSequences.add(500L);
		final MdlxTexture texture = new MdlxTexture();
		texture.path = "Textures\\Glow.blp";
		model.textures.add(texture);

		final MdlxLayer layer = new MdlxLayer();
		layer.filterMode = MdlxLayer.FilterMode.ADDALPHA;
		layer.textureId = 0;
		layer.fresnelColor = new float[] { 0.5f, 0, 1 };
		final MdlxFloatTimeline alpha = track(new MdlxFloatTimeline(), AnimationMap.KMTA);
		// Hermite tracks carry in and out tangents per key, and these must come back on reading.
		alpha.interpolationType = InterpolationType.HERMITE;
		alpha.frames = new long[] { 0, 50 };
		alpha.values = new float[][] { { 1 }, { 0 } };
		alpha.inTans = new float[][] { { 0.25f }, { 0 } };
		alpha.outTans = new float[][] { { 0 }, { -0.5f } };
		layer.timelines.add(alpha);
		final MdlxUInt32Timeline textureIds = track(new MdlxUInt32Timeline(), AnimationMap.KMTF);
		// Global sequence 0 refers to the 500 added above.
		textureIds.globalSequenceId = 0;
		textureIds.frames = new long[] { 0 };
		// 4000000000 is also beyond the signed 32-bit range.
		textureIds.values = new long[][] { { 4000000000L } };
		layer.timelines.add(textureIds);
		final MdlxMaterial material = new MdlxMaterial();
		material.shader = "Shader_HD_DefaultUnit";
		material.layers.add(layer);
		model.materials.add(material);
		final MdlxTextureAnimation animation = new MdlxTextureAnimation();
		// Rotation keys take four floats; the other float array tracks here take three.
		final MdlxFloatArrayTimeline rotation = track(new MdlxFloatArrayTimeline(4), AnimationMap.KTAR);
		rotation.frames = new long[] { 10 };
		rotation.values = new float[][] { { 0, 0, 0.7f, 0.7f } };
		animation.timelines.add(rotation);
		model.textureAnimations.add(animation);
		final MdlxGeoset geoset = new MdlxGeoset();
		geoset.vertices = new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 };
		// Face index 40000 doesn't fit in a signed short.
		geoset.faces = new int[] { 0, 1, 40000 };
		// Eight skin values, which only versions above 800 keep.
		geoset.skin = new short[] { 0, 0, 0, 0, 255, 0, 0, 0 };
		geoset.uvSets.add(new float[6]);
		model.geosets.add(geoset);

		final MdlxBone bone = new MdlxBone();
		bone.name = "Root";
		// Object ids run from 0 to 9 across the nodes below, one for each pivot point added at the
		// end.
		bone.objectId = 0;
		final MdlxFloatArrayTimeline translation = track(new MdlxFloatArrayTimeline(3), AnimationMap.KGTR);
		translation.interpolationType = InterpolationType.LINEAR;
		translation.frames = new long[] { 100, 200 };
		translation.values = new float[][] { { 0, 0, 0 }, { 0, 0, 10 } };
		bone.timelines.add(translation);
		model.bones.add(bone);
		final MdlxLight light = new MdlxLight();
		light.objectId = 1;
		light.color = new float[] { 1, 0.5f, 0 };
		model.lights.add(light);
		final MdlxGenericObject helper = new MdlxGenericObject();
		helper.objectId = 2;
		model.helpers.add(helper);
		final MdlxAttachment attachment = new MdlxAttachment();
		attachment.objectId = 3;
		attachment.path = "Origin Ref";
		model.attachments.add(attachment);
		final MdlxParticleEmitter emitter = new MdlxParticleEmitter();
		emitter.objectId = 4;
		emitter.emissionRate = 7;
		model.particleEmitters.add(emitter);
		final MdlxParticleEmitter2 emitter2 = new MdlxParticleEmitter2();
		emitter2.objectId = 5;
		emitter2.parentId = 0;
		// Segment alphas of 255 and 128 check that the bytes are treated as unsigned.
		emitter2.segmentAlphas = new short[] { 0, 255, 128 };
		emitter2.headOrTail = MdlxParticleEmitter2.HeadOrTail.BOTH;
		final MdlxFloatTimeline visibility = track(new MdlxFloatTimeline(), AnimationMap.KP2V);
		visibility.frames = new long[] { 100 };
		visibility.values = new float[][] { { 1 } };
		emitter2.timelines.add(visibility);
		// An empty scaling track with no keys, giving the emitter two timelines.
		emitter2.timelines.add(track(new MdlxFloatArrayTimeline(3), AnimationMap.KGSC));
		model.particleEmitters2.add(emitter2);
		final MdlxParticleEmitterPopcorn popcorn = new MdlxParticleEmitterPopcorn();
		popcorn.objectId = 6;
		popcorn.alpha = 0.5f;
		popcorn.animationVisibilityGuide = "Stand=On";
		model.particleEmittersPopcorn.add(popcorn);
		final MdlxRibbonEmitter ribbon = new MdlxRibbonEmitter();
		ribbon.objectId = 7;
		ribbon.materialId = 0;
		model.ribbonEmitters.add(ribbon);
		final MdlxEventObject event = new MdlxEventObject();
		event.objectId = 8;
		event.name = "SNDxFOOT";
		event.keyFrames = new long[] { 150, 250 };
		model.eventObjects.add(event);
		final MdlxCollisionShape sphere = new MdlxCollisionShape();
		sphere.objectId = 9;
		sphere.type = 2;
		sphere.boundsRadius = 40;
		model.collisionShapes.add(sphere);
		// Pivot i has x = i, so the last one is checked as 9.
		for (int i = 0; i < 10; i++) {
			model.pivotPoints.add(new float[] { i, 0, 0 });
		}
		return model;
	}

	@Test
	public void savedModelsReadBackAsTheyWereWritten() {
		// Version 800 lacks the newer fields and version 1000 has them.
		for (final int version : new int[] { 800, 1000 }) {
			final ByteBuffer saved = model(version).saveMdx();
			// MDLX, VERS (tag, size, value), then MODL whose size is fixed at 372 bytes.
			assertEquals(372, saved.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(20));
			// Saving the model that was read must reproduce the exact bytes.
			final MdlxModel read = new MdlxModel(saved);
			assertArrayEquals(bytes(saved), bytes(read.saveMdx()));

			assertEquals(version, read.getVersion());
			assertEquals(3000000000L, read.sequences.get(0).interval[1]);
			final MdlxLayer layer = read.materials.get(0).layers.get(0);
			assertEquals(MdlxLayer.FilterMode.ADDALPHA, layer.filterMode);
			// Fresnel color is kept only above version 900, and the shader name and skin only
			// above 800; at 800 they read back as 0, "" and empty.
			assertEquals(version > 900 ? 0.5f : 0, layer.fresnelColor[0], 0);
			assertEquals(version > 800 ? "Shader_HD_DefaultUnit" : "", read.materials.get(0).shader);
			final MdlxTimeline<?> alpha = layer.timelines.get(0);
			assertTrue(alpha instanceof MdlxFloatTimeline);
			assertEquals(-0.5f, ((float[]) alpha.outTans[1])[0], 0);
			assertEquals(4000000000L, ((long[]) layer.timelines.get(1).values[0])[0]);
			assertEquals(0.7f, ((float[]) read.textureAnimations.get(0).timelines.get(0).values[0])[3], 0);
			assertEquals(40000, read.geosets.get(0).faces[2]);
			assertEquals(version > 800 ? 8 : 0, read.geosets.get(0).skin.length);
			assertEquals(10, ((float[]) read.bones.get(0).timelines.get(0).values[1])[2], 0);
			assertEquals("Origin Ref", read.attachments.get(0).path);
			final MdlxParticleEmitter2 emitter2 = read.particleEmitters2.get(0);
			assertEquals(128, emitter2.segmentAlphas[2]);
			assertEquals(2, emitter2.timelines.size());
			assertEquals(0.5f, read.particleEmittersPopcorn.get(0).alpha, 0);
			assertArrayEquals(new long[] { 150, 250 }, read.eventObjects.get(0).keyFrames);
			assertEquals(40, read.collisionShapes.get(0).boundsRadius, 0);
			assertEquals(9, read.pivotPoints.get(9)[0], 0);
		}
	}

	@Test
	public void brokenDataIsRefused() {
		// The first model is changed to carry a bad tag, so a fresh model(800) supplies the intact
		// bytes to cut short.
		final MdlxModel model = model(800);
		// Renaming the rotation track to KGAO gives the texture animation a tag the reader must
		// refuse.
		model.textureAnimations.get(0).timelines.get(0).name = War3ID.fromString("KGAO");
		final byte[] unknownTrack = bytes(model.saveMdx());
		final byte[] cutShort = bytes(model(800).saveMdx());
		final byte[] tooNew = bytes(model(1100).saveMdx());
		final byte[] notMdx = "MDLVersion {".getBytes();
		// Each sample must raise IllegalArgumentException or IllegalStateException: an unknown
		// track, a file one byte short, version 1100, and MDL text in place of binary.
		final byte[][] broken = { unknownTrack, Arrays.copyOf(cutShort, cutShort.length - 1), tooNew,
				notMdx };
		for (final byte[] data : broken) {
			try {
				new MdlxModel(ByteBuffer.wrap(data));
				fail();
			}
			catch (final IllegalArgumentException | IllegalStateException e) {
				// refused
			}
		}
	}
}
