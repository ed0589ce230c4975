/*
 * Writes a one-triangle model with a 100 ms stand and one camera into a temporary folder, along
 * with a skin table that names it and a menu fog table. It then drives a GlueBackdropRenderer
 * frame by frame, with GL calls going to NullGL and time coming from a MockGraphics clock. The
 * listener must report each request exactly once: shown for a key the skin has, failed for one it
 * lacks. The global Gdx fields are swapped before the renderer is built and restored in a finally
 * block. A second test sets the static game version and checks which fog fields a campaign row
 * yields.
 */
package com.normerel.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.FogStyle;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMenuData;
import com.zalribex.rms.parsers.mdlx.MdlxCamera;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;

public class GlueBackdropRendererTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parent folders are made first, because the temporary folder starts empty and every path here
	 * nests under UI.
	 */
	private static void write(final Path file, final byte[] bytes) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
	}

	/** A model of one 100 ms stand and one camera, named by the skin, behind the launcher. */
	@Test
	public void showsTheSkinModelOnceAndFailsAMissingOneOnce() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		final MdlxModel model = new MdlxModel();
		final MdlxSequence stand = new MdlxSequence();
		stand.name = "Stand";
		stand.interval = new long[] { 0, 100 };
		model.sequences.add(stand);
		final MdlxCamera camera = new MdlxCamera();
		camera.position = new float[] { 0, -500, 100 };
		camera.fieldOfView = 0.8f;
		camera.nearClippingPlane = 10;
		camera.farClippingPlane = 5000;
		model.cameras.add(camera);
		final MdlxMaterial material = new MdlxMaterial();
		material.layers.add(new MdlxLayer());
		model.materials.add(material);
		final MdlxGeoset geoset = new MdlxGeoset();
		// Three vertices of three floats each, (0,0,0), (100,0,0) and (0,0,100), and one face that
		// indexes them: a single triangle at y 0.
		geoset.vertices = new float[] { 0, 0, 0, 100, 0, 0, 0, 0, 100 };
		geoset.faces = new int[] { 0, 1, 2 };
		model.geosets.add(geoset);
		final ByteBuffer mdx = model.saveMdx();
		// Copies from the buffer's position to its limit, which is the whole saved model.
		final byte[] bytes = new byte[mdx.remaining()];
		mdx.get(bytes);
		write(dir.resolve("UI/Glues/Backdrop.mdx"), bytes);
		// The request below names the key GlueBackdrop, not the file path; the [Default] section
		// maps that key to the model.
		write(dir.resolve("UI/war3skins.txt"), "[Default]\nGlueBackdrop=UI\\Glues\\Backdrop.mdx\n".getBytes());
		write(dir.resolve("UI/MiscData.txt"), "[MenuZFog]\nStyle=0\nEnd=2000\n".getBytes());

		final NullGL nullGL = new NullGL();
		// The current globals are kept so the finally block can restore them whether the
		// assertions pass or throw.
		final GL20 gl = Gdx.gl;
		final GL30 gl30 = Gdx.gl30;
		final Graphics graphics = Gdx.graphics;
		final Application app = Gdx.app;
		final MockGraphics mockGraphics = new MockGraphics();
		// The chained assignment points gl, gl20 and gl30 at one NullGL instance, so every GL call
		// can be counted through nullGL.count.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = nullGL.gl;
		Gdx.graphics = mockGraphics;
		Gdx.app = NullGL.application();
		final List<String> events = new ArrayList<>();
		// Each callback records only the id, so the assertions compare ids and their order, not
		// layers.
		final GlueBackdropRenderer renderer = new GlueBackdropRenderer(new DataTable(StringBundle.EMPTY),
				new GlueBackdropRenderer.Listener() {
					@Override
					public void shown(final int layer, final long id) {
						events.add("shown " + id);
					}

					@Override
					public void failed(final int layer, final long id) {
						events.add("failed " + id);
					}
				}, new FolderDataSource(dir));
		try {
			renderer.create();
			renderer.show(0, new GlueBackdropRenderer.Request(7, "GlueBackdrop", null, null, 0,
					new Rectangle(0, 0, 320, 200), new Rectangle(10, 10, 100, 100)));
			int frames = 0;
			// Renders until the listener reports or 3000 frames pass; updateTime and the 1 ms
			// sleep make the clock advance between frames.
			while (events.isEmpty() && (frames < 3000)) {
				mockGraphics.updateTime();
				renderer.render();
				frames++;
				Thread.sleep(1);
			}
			// Ten more frames after the report check that a shown backdrop does not report a
			// second time.
			for (int i = 0; i < 10; i++) {
				renderer.render();
			}
			assertEquals(List.of("shown 7"), events);
			assertTrue(frames >= 3);
			assertTrue(nullGL.count("glScissor") >= 3);
			// The model's triangle is drawn each frame.
			assertTrue(nullGL.count("glDrawElements") >= 3);

			// Key GlueMissing is absent from the skin, and the last rectangle is null; five frames
			// are enough for a single failed report.
			renderer.show(0, new GlueBackdropRenderer.Request(8, "GlueMissing", null, null, 0,
					new Rectangle(0, 0, 320, 200), null));
			for (int i = 0; i < 5; i++) {
				renderer.render();
			}
			assertEquals(List.of("shown 7", "failed 8"), events);
			renderer.dispose();
		}
		finally {
			Gdx.gl = Gdx.gl20 = gl;
			Gdx.gl30 = gl30;
			Gdx.graphics = graphics;
			Gdx.app = app;
		}
	}

	/** A campaign's backdrop fog: the game version's field stands before the plain one. */
	@Test
	public void campaignFogPrefersTheVersionsField() {
		// GAME_VERSION is static and global to the JVM, so it is saved here and restored in
		// finally.
		final int version = ZalsalixConstants.GAME_VERSION;
		ZalsalixConstants.GAME_VERSION = 1;
		try {
			final Element row = new Element("Human", new DataTable(StringBundle.EMPTY));
			assertNull(new CampaignMenuData(row).getBackgroundFogSettings());
			row.setField("BackgroundFogStyle", "1");
			row.setField("BackgroundFogEnd", "1000");
			// With the version at 1, the assertions expect the _V1 end of 3000 to win over the
			// plain 1000.
			row.setField("BackgroundFogEnd_V1", "3000");
			// The assertion that r equals 1 shows that a channel of 255 is read on a 0 to 1 scale.
			row.setField("BackgroundFogColor", "255,255,0,0");
			final FogSettings fog = new CampaignMenuData(row).getBackgroundFogSettings();
			assertEquals(FogStyle.EXP, fog.style);
			assertEquals(3000, fog.end, 0);
			assertEquals(1, fog.color.r, 0);
		}
		finally {
			ZalsalixConstants.GAME_VERSION = version;
		}
	}
}
