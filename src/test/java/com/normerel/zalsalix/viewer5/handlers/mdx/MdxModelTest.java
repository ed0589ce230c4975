/*
 * Writes two MDX models and a one-row SpawnData.slk into a temporary folder, then drives a complex
 * instance through a ModelViewer and checks its frames and node positions. model(flags, attached)
 * builds the same node tree each time: a moving bone, a helper hanging from it, an event object
 * and an optional attachment; the looping copy attaches the non-looping one, and the event object
 * spawns that same model. The test follows the attachment's visibility and the spawned instance's
 * life, then loop modes, blend time and lookAt on a second instance. Last, a file cut short must
 * load as not ok and give instances with no nodes.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Scene;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.InterpolationType;
import com.zalribex.rms.parsers.mdlx.MdlxAttachment;
import com.zalribex.rms.parsers.mdlx.MdlxBone;
import com.zalribex.rms.parsers.mdlx.MdlxEventObject;
import com.zalribex.rms.parsers.mdlx.MdlxGenericObject;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatArrayTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;

public class MdxModelTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private static final CanvasProvider CANVAS = new CanvasProvider() {
		@Override
		public float getWidth() {
			return 100;
		}

		@Override
		public float getHeight() {
			return 100;
		}
	};

	/**
	 * One 1000 ms sequence; a bone at pivot (0,0,50) moving 100 along x, a helper 30 above it, and
	 * an event object spawning row ABCD of SpawnData.slk at frame 500, and maybe an attachment
	 * shown until frame 600.
	 */
	private static byte[] model(final int sequenceFlags, final String attached) {
		final MdlxModel model = new MdlxModel();
		final MdlxSequence stand = new MdlxSequence();
		stand.name = "Stand";
		stand.interval = new long[] { 0, 1000 };
		// Passed straight to the sequence: the test uses 0 for the looping model and 1 for the one
		// that stops on its last frame.
		stand.flags = sequenceFlags;
		model.sequences.add(stand);
		final MdlxBone bone = new MdlxBone();
		bone.objectId = 0;
		bone.name = "Bone_Head";
		final MdlxFloatArrayTimeline translation = new MdlxFloatArrayTimeline(3);
		translation.name = AnimationMap.KGTR.getWar3id();
		translation.interpolationType = InterpolationType.LINEAR;
		translation.frames = new long[] { 0, 1000 };
		// Linear from x 0 at frame 0 to x 100 at frame 1000, so at frame 250 the bone has moved 25
		// along x and at frame 500 it has moved 50.
		translation.values = new float[][] { { 0, 0, 0 }, { 100, 0, 0 } };
		bone.timelines.add(translation);
		model.bones.add(bone);
		final MdlxGenericObject helper = new MdlxGenericObject();
		helper.objectId = 1;
		// With the bone as parent the helper takes on the bone's motion; the gap between their
		// pivots, 80 - 50 = 30 in z, is the helper's offset.
		helper.parentId = 0;
		model.helpers.add(helper);
		final MdlxEventObject spawn = new MdlxEventObject();
		spawn.name = "SPNxABCD";
		spawn.objectId = 2;
		spawn.keyFrames = new long[] { 500 };
		model.eventObjects.add(spawn);
		if (attached != null) {
			final MdlxAttachment attachment = new MdlxAttachment();
			attachment.objectId = 3;
			// The path names .mdl while only Once.mdx is on disk; the assertions expect the
			// attachment to get an instance anyway.
			attachment.path = attached;
			final MdlxFloatTimeline visibility = new MdlxFloatTimeline();
			visibility.name = AnimationMap.KATV.getWar3id();
			// Visible (1) from frame 0 and hidden (0) from frame 600, so the attached instance
			// shows at frame 250 and is hidden at frame 750.
			visibility.frames = new long[] { 0, 600 };
			visibility.values = new float[][] { { 1 }, { 0 } };
			attachment.timelines.add(visibility);
			model.attachments.add(attachment);
		}
		// Pivots are given only for object ids 0 and 1; the event object and the attachment have
		// none.
		model.pivotPoints.add(new float[] { 0, 0, 50 });
		model.pivotPoints.add(new float[] { 0, 0, 80 });
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		return bytes;
	}

	@Test
	public void instancePlaysSequenceAndPosesBones() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Units"));
		Files.write(dir.resolve("Units/Loop.mdx"), model(0, "Units\\Once.mdl"));
		Files.write(dir.resolve("Units/Once.mdx"), model(1, null));
		Files.createDirectories(dir.resolve("Splats"));
		// A two-column SLK whose only data row has key ABCD and the model path Units\Once.mdl, the
		// row the event object's name points at.
		Files.writeString(dir.resolve("Splats/SpawnData.slk"),
				"ID;PWXL;N;E\nC;X1;Y1;K\"Name\"\nC;X2;K\"Model\"\nC;X1;Y2;K\"ABCD\"\nC;X2;K\"Units\\Once.mdl\"\nE\n");
		Files.write(dir.resolve("Units/Broken.mdx"), new byte[] { 'M', 'D', 'L', 'X', 'V', 'E', 'R', 'S', 100, 0, 0, 0 });
		final ModelViewer viewer = new ModelViewer(new FolderDataSource(dir), CANVAS);
		// addHandler answers true when the handler is taken.
		assertTrue(viewer.addHandler(new MdxHandler()));

		final MdxModel model = (MdxModel) viewer.load("Units\\Loop.mdx", PathSolver.DEFAULT, null);
		assertTrue(model.ok);
		final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
		final Scene scene = viewer.addSimpleScene();
		instance.setScene(scene);
		instance.setLocation(10, 20, 0);
		instance.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
		instance.setSequence(0);
		// A quarter second advances the 1000-frame sequence to frame 250.
		instance.update(0.25f);
		assertEquals(250, instance.frame);
		// Bone pivot (0,0,50) moved 25 along x gives (25,0,50); adding the instance's location
		// (10,20,0) gives (35,20,50).
		assertTrue(instance.nodes[0].worldLocation.epsilonEquals(new Vector3(35, 20, 50), 1e-3f));
		// The helper hangs from the bone, 30 above its pivot.
		assertTrue(instance.nodes[1].worldLocation.epsilonEquals(new Vector3(35, 20, 80), 1e-3f));
		// The attached model shows while the attachment is visible.
		final MdxComplexInstance attached = instance.attachments.get(0).internalInstance;
		assertTrue(scene.instances.contains(attached) && attached.shown());
		// The scene holds the instance itself and its attachment's internal instance.
		assertEquals(2, scene.instances.size());
		// Passing frame 500 spawns the event's model where the event object stands.
		instance.update(0.5f);
		assertTrue(attached.hidden());
		assertEquals(3, scene.instances.size());
		final MdxComplexInstance spawned = (MdxComplexInstance) scene.instances.get(2);
		assertTrue(spawned.shown() && spawned.worldLocation.epsilonEquals(new Vector3(10, 20, 0), 1e-3f));
		// Frame 750 plus 1000 wraps past the end of the looping sequence and lands back on 750,
		// and sequenceEnded records that the end was crossed.
		instance.update(1);
		assertEquals(750, instance.frame);
		assertTrue(instance.sequenceEnded);
		// The spawned model's instance hides once its sequence played through.
		spawned.update(1.5f);
		instance.update(0);
		assertTrue(spawned.hidden());

		// A non-looping sequence stops on its last frame unless the instance always loops.
		final MdxComplexInstance once = (MdxComplexInstance) ((MdxModel) viewer.load("Units\\Once.mdx", null, null))
				.addInstance();
		once.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
		once.setSequence(0);
		once.update(1.5f);
		// 1500 frames clamp to the last frame, 1000, where the bone has moved the full 100; this
		// instance has no location, so only the pivot's z of 50 adds.
		assertEquals(1000, once.frame);
		assertTrue(once.sequenceEnded);
		assertTrue(once.nodes[0].worldLocation.epsilonEquals(new Vector3(100, 0, 50), 1e-3f));
		once.setSequenceLoopMode(SequenceLoopMode.ALWAYS_LOOP);
		once.setSequence(0);
		once.update(1.5f);
		// ALWAYS_LOOP ignores the sequence's non-looping flag, so 1500 frames wrap to 500.
		assertEquals(500, once.frame);
		// With a blend time, a sequence starts from the pose that the nodes had and reaches its own
		// over that time; a node that looks at a point turns the model's forward (x) toward it.
		once.setSequence(0);
		once.update(0.5f);
		// Set after half a second, so the nodes stand at frame 500 with the bone at x 50 when the
		// sequence restarts with blending.
		once.blendTime = 0.5f;
		once.setSequence(0);
		once.update(0.25f);
		// After 0.25 s the sequence's own pose is frame 250, x 25; the blend is halfway, so x is
		// 50 × 0.5 + 25 × 0.5 = 37.5.
		assertEquals(37.5f, once.nodes[0].worldLocation.x, 1e-3f);
		once.update(0.25f);
		// After the full 0.5 s of blend time the nodes are at frame 500 of the sequence, x 50,
		// with nothing left of the old pose.
		assertEquals(50, once.nodes[0].worldLocation.x, 1e-3f);
		// The lowercase name still reaches Bone_Head.
		once.lookAt("bone_head", 50, 0, 1000);
		once.update(0);
		// The bone at (50,0,50) looks straight up at (50,0,1000), so its x axis turns to +z and
		// its z axis to -x; the helper's 30 along z lands at x 50 - 30 = 20.
		assertTrue(once.nodes[1].worldLocation.epsilonEquals(new Vector3(20, 0, 50), 1e-3f));

		// A chunk cut short leaves the model not ok, and its instances unposed.
		final MdxModel broken = (MdxModel) viewer.load("Units\\Broken.mdx", null, null);
		// The file is twelve bytes, ending before the chunk it starts.
		assertFalse(broken.ok);
		assertEquals(0, ((MdxComplexInstance) broken.addInstance()).nodes.length);
		viewer.dispose();
	}
}
