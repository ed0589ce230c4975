/*
 * Builds a small MDX model in memory, writes it to a temporary folder and renders it through a
 * viewer whose GL calls all pass through a recording proxy. The proxy tracks which texture is
 * bound on unit 0, whether blending is on and the last blend factors, and writes them down at each
 * draw call before forwarding the call to NullGL's gl. The test swaps the Gdx globals for the
 * proxy, mock graphics and NullGL's application, and puts the old ones back in finally so later
 * tests see them unchanged. It checks that each geoset draws with its layer's texture and
 * blending, that the particles draw after the geosets, and that a geoset faded to zero alpha stops
 * drawing.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.Scene;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxBone;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxGeosetAnimation;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;
import com.zalribex.rms.parsers.mdlx.MdlxTexture;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;

public class MdxDrawingTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One triangle at (0,0,0), (50,0,0) and (0,50,0) facing +z, with one UV pair per vertex; all
	 * three vertices sit in vertex group 0, whose single matrix group holds the single index 0.
	 */
	private static MdlxGeoset triangle(final int materialId) {
		final MdlxGeoset geoset = new MdlxGeoset();
		geoset.vertices = new float[] { 0, 0, 0, 50, 0, 0, 0, 50, 0 };
		geoset.normals = new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 };
		geoset.faces = new int[] { 0, 1, 2 };
		geoset.vertexGroups = new short[3];
		geoset.matrixGroups = new long[] { 1 };
		geoset.matrixIndices = new long[] { 0 };
		geoset.materialId = materialId;
		geoset.uvSets.add(new float[] { 0, 0, 1, 0, 0, 1 });
		return geoset;
	}

	/**
	 * A material of exactly one layer; textureId indexes model.textures, so 0 is the team color
	 * texture and 1 the glow texture.
	 */
	private static MdlxMaterial material(final MdlxLayer.FilterMode filterMode, final int textureId) {
		final MdlxLayer layer = new MdlxLayer();
		layer.filterMode = filterMode;
		layer.textureId = textureId;
		final MdlxMaterial material = new MdlxMaterial();
		material.layers.add(layer);
		return material;
	}

	/**
	 * A bone, a team colored geoset, an additive one that fades out at frame 500, and a particle
	 * emitter; its textures are missing, so placeholders stand for them.
	 */
	private static byte[] model() {
		final MdlxModel model = new MdlxModel();
		final MdlxSequence stand = new MdlxSequence();
		stand.name = "Stand";
		// Frames 0 to 1000: the update of 0.1 s below puts the instance at frame 100, and the
		// later 0.5 s at frame 600, past the fade's last key.
		stand.interval = new long[] { 0, 1000 };
		model.sequences.add(stand);
		final MdlxTexture teamColor = new MdlxTexture();
		// A replaceable id with no path makes this entry a team color texture; getTeamTexture(1,
		// 3) later fetches the one used for team 3.
		teamColor.replaceableId = 1;
		model.textures.add(teamColor);
		final MdlxTexture glow = new MdlxTexture();
		// No file is written at this path, so the viewer must fall back to a placeholder texture.
		glow.path = "Textures\\Glow.blp";
		model.textures.add(glow);
		model.materials.add(material(MdlxLayer.FilterMode.NONE, 0));
		model.materials.add(material(MdlxLayer.FilterMode.ADDITIVE, 1));
		model.geosets.add(triangle(0));
		model.geosets.add(triangle(1));
		final MdlxGeosetAnimation fade = new MdlxGeosetAnimation();
		// Targets geoset 1, the additive one, leaving the team colored geoset always shown.
		fade.geosetId = 1;
		final MdlxFloatTimeline alpha = new MdlxFloatTimeline();
		alpha.name = AnimationMap.KGAO.getWar3id();
		alpha.frames = new long[] { 0, 500 };
		// Alpha 1 at frame 0 and 0 at frame 500; at frame 600 the timeline is past its last key
		// and stays 0.
		alpha.values = new float[][] { { 1 }, { 0 } };
		fade.timelines.add(alpha);
		model.geosetAnimations.add(fade);
		final MdlxBone bone = new MdlxBone();
		bone.objectId = 0;
		model.bones.add(bone);
		final MdlxParticleEmitter2 emitter = new MdlxParticleEmitter2();
		// Object id 1 follows the bone's id 0; each object needs a pivot, which is why two pivot
		// points are added below.
		emitter.objectId = 1;
		emitter.emissionRate = 20;
		emitter.lifeSpan = 2;
		emitter.speed = 100;
		emitter.segmentScaling = new float[] { 10, 10, 10 };
		emitter.segmentAlphas = new short[] { 255, 255, 255 };
		emitter.textureId = 1;
		model.particleEmitters2.add(emitter);
		model.pivotPoints.add(new float[3]);
		model.pivotPoints.add(new float[3]);
		// saveMdx returns a buffer whose remaining bytes are the whole file, copied out for
		// Files.write.
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		return bytes;
	}

	@Test
	public void drawsEachShownGeosetWithItsLayersTextureAndBlending() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Units"));
		Files.write(dir.resolve("Units/Glow.mdx"), model());
		final NullGL nullGL = new NullGL();
		// Each draw is noted with the texture of unit 0, blending and the blend factors.
		final List<String> draws = new ArrayList<>();
		// state[0] is the active texture unit, state[1] the texture last bound on unit 0, state[2]
		// 1 while GL_BLEND is on, state[3] and state[4] the last source and destination blend
		// factors.
		final int[] state = new int[5];
		final GL30 recorder = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] { GL30.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "glActiveTexture":
						state[0] = (Integer) args[0] - GL20.GL_TEXTURE0;
						break;
					case "glBindTexture":
						// Bindings on other units are ignored, so a texture bound elsewhere cannot
						// stand in for the layer's own.
						if (state[0] == 0) {
							state[1] = (Integer) args[1];
						}
						break;
					case "glEnable":
					case "glDisable":
						if ((Integer) args[0] == GL20.GL_BLEND) {
							state[2] = method.getName().equals("glEnable") ? 1 : 0;
						}
						break;
					case "glBlendFunc":
						state[3] = (Integer) args[0];
						state[4] = (Integer) args[1];
						break;
					case "glDrawElements":
					case "glDrawArrays":
						draws.add(method.getName() + " " + state[1] + " " + state[2] + " " + state[3] + " " + state[4]);
						break;
					default:
					}
					// Every call, recorded or not, still reaches NullGL's gl and returns its
					// answer, so the viewer runs as it would against a real context.
					return method.invoke(nullGL.gl, args);
				});
		// The current globals are kept so the finally block can restore them whatever the test
		// throws.
		final GL20 gl = Gdx.gl;
		final GL30 gl30 = Gdx.gl30;
		final Graphics graphics = Gdx.graphics;
		final Application app = Gdx.app;
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = recorder;
		Gdx.graphics = new MockGraphics();
		Gdx.app = NullGL.application();
		try {
			final MdxViewer viewer = new MdxViewer(new FolderDataSource(dir), new CanvasProvider() {
				@Override
				public float getWidth() {
					return 320;
				}

				@Override
				public float getHeight() {
					return 200;
				}
			});
			viewer.addHandler(new MdxHandler());
			final Scene scene = viewer.addSimpleScene();
			// The camera stands 300 back along -y and 100 up, looking at the origin with z up, so
			// both triangles at the origin are in view.
			scene.camera.moveToAndFace(new Vector3(0, -300, 100), new Vector3(), Vector3.Z);
			final MdxModel model = (MdxModel) viewer.load("Units\\Glow.mdx", null, null);
			final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
			instance.setTeamColor(3);
			instance.setScene(scene);
			instance.setSequence(0);
			// Advances to frame 100, where the fade alpha has not yet reached 0, so both geosets
			// are expected to draw.
			instance.update(0.1f);
			viewer.updateAndRender();

			final int teamColor = model.getTeamTexture(1, 3).getGlHandle();
			final int glow = model.textures.get(1).getGlHandle();
			assertTrue(teamColor != glow);
			// The team colored geoset draws first with blending off, then the additive one with
			// ONE, ONE, then the particles in a single glDrawArrays with SRC_ALPHA,
			// ONE_MINUS_SRC_ALPHA. The slots start at 0, and GL_ONE is not 0, so even the first
			// entry shows a glBlendFunc(ONE, ZERO) came before that draw.
			assertEquals(List.of("glDrawElements " + teamColor + " 0 " + GL20.GL_ONE + " " + GL20.GL_ZERO,
					"glDrawElements " + glow + " 1 " + GL20.GL_ONE + " " + GL20.GL_ONE,
					"glDrawArrays " + glow + " 1 " + GL20.GL_SRC_ALPHA + " " + GL20.GL_ONE_MINUS_SRC_ALPHA), draws);

			// At frame 600 the additive geoset's alpha is 0: only the other one and the particles draw.
			instance.update(0.5f);
			// Clearing after the update leaves only the draws of the second render in the list.
			draws.clear();
			viewer.updateAndRender();
			assertEquals(2, draws.size());
			assertTrue(draws.get(0).startsWith("glDrawElements " + teamColor + " "));
			assertTrue(draws.get(1).startsWith("glDrawArrays "));
			viewer.dispose();
		}
		finally {
			// Gdx.gl20 gets back the saved Gdx.gl value, since the test set all three GL globals
			// to the same proxy.
			Gdx.gl = Gdx.gl20 = gl;
			Gdx.gl30 = gl30;
			Gdx.graphics = graphics;
			Gdx.app = app;
		}
	}
}
