/*
 * Exercises ModelViewer's resource loading with stub handlers. load picks a handler by the path's
 * extension and caches the resource by path. It then either loads the resource at once or, when
 * prepareLater returns true, leaves it pending until startFrame builds it and loads the instances
 * that waited. A missing file still yields a resource, marked not ok and recorded in DataErrors.
 * Another test checks a simple scene's camera projection, and a third swaps NullGL into Gdx so a
 * BlpTexture can decode a PNG, count its bytes against a budget, be evicted when unused and be
 * read again when drawn.
 */
package com.normerel.zalsalix.viewer5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.util.DataErrors;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.handlers.ModelHandler;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;
import com.normerel.zalsalix.viewer5.handlers.blp.BlpTexture;

public class ModelViewerTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 200 by 100 canvas, so the scene camera's aspect ratio is 2.
	 */
	private static final CanvasProvider CANVAS = new CanvasProvider() {
		@Override
		public float getWidth() {
			return 200;
		}

		@Override
		public float getHeight() {
			return 100;
		}
	};

	/** A model of text files; files named "late*" are prepared off the loading call. */
	static final class TextModel extends Model<TextHandler> {
		String text;
		Exception failure;
		int instancesLoaded;

		TextModel(final TextHandler handler, final ModelViewer viewer, final String extension,
				final PathSolver pathSolver, final String fetchUrl) {
			super(handler, viewer, extension, pathSolver, fetchUrl);
		}

		@Override
		public void load(final InputStream src, final Object options) {
			// The whole stream is read as UTF-8 text.
			this.text = new String(StreamBytes.readAll(src), StandardCharsets.UTF_8);
		}

		@Override
		public boolean prepareLater(final InputStream source, final ExecutorService pool) {
			// Only paths containing late are prepared later. This stub loads them at once on the
			// calling thread and ignores the pool, and returning true is what leaves the model
			// pending.
			if (!this.fetchUrl.contains("late")) {
				return false;
			}
			load(source, null);
			return true;
		}

		@Override
		public void lateLoad() {
		}

		@Override
		public void error(final Exception exception) {
			// Kept so the test can read the failure's message for a missing file.
			this.failure = exception;
		}

		@Override
		public ModelInstance createInstance(final int scene) {
			return new ModelInstance(this) {
				@Override
				public void load() {
					// Counts every instance load, so the test can tell when and how often the
					// viewer loaded an instance.
					TextModel.this.instancesLoaded++;
				}
			};
		}
	}

	static final class TextHandler extends ModelHandler {
		TextHandler() {
			// The extension is registered in lower case while a.TXT is loaded in upper case, so
			// the test needs the viewer to match extensions regardless of case.
			this.extensions.add(".txt");
		}

		@Override
		public boolean load(final ModelViewer viewer) {
			// Returning true lets addHandler accept the handler.
			return true;
		}

		@Override
		public Resource construct(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
				final String fetchUrl) {
			return new TextModel(this, viewer, extension, pathSolver, fetchUrl);
		}
	}

	@Test
	public void loadsByExtensionCachesAndLoadsWaitingInstances() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Units"));
		Files.writeString(dir.resolve("Units/a.TXT"), "hello");
		Files.writeString(dir.resolve("Units/late.txt"), "later");
		final ModelViewer viewer = new ModelViewer(new FolderDataSource(dir), CANVAS);
		assertTrue(viewer.addHandler(new TextHandler()));

		final TextModel model = (TextModel) viewer.load("Units\\a.TXT", PathSolver.DEFAULT, null);
		assertEquals("hello", model.text);
		assertTrue(model.ok);
		// Loading the same path again must return the cached model rather than a new one.
		assertSame(model, viewer.load("Units\\a.TXT", PathSolver.DEFAULT, null));
		// The model is ready, so adding an instance loads it immediately.
		model.addInstance();
		assertEquals(1, model.instancesLoaded);

		// A model prepared later holds its instances until a frame builds it.
		final TextModel late = (TextModel) viewer.load("Units\\late.txt", null, null);
		assertTrue(late.isPending());
		final ModelInstance waiting = late.addWaitingInstance();
		assertTrue(waiting.isWaiting());
		assertEquals(0, late.instancesLoaded);
		// One frame finishes the pending model: it is built, and its single waiting instance is
		// loaded and no longer waiting.
		viewer.startFrame();
		assertFalse(late.isPending());
		assertTrue(late.ok && late.built);
		assertEquals(1, late.instancesLoaded);
		assertEquals(1, late.waitingLoaded);
		assertFalse(waiting.isWaiting());

		// The handler still constructs a model for a missing file. The model ends not ok, with an
		// exception whose message is the path and an entry in the data error list.
		final TextModel missing = (TextModel) viewer.load("Units\\b.txt", PathSolver.DEFAULT, null);
		assertFalse(missing.ok);
		assertEquals("Units\\b.txt", missing.failure.getMessage());
		assertTrue(DataErrors.entries().contains("missing asset: Units\\b.txt"));
		// No handler serves .mdx, so load returns null.
		assertEquals(null, viewer.load("Units\\a.mdx", PathSolver.DEFAULT, null));
		viewer.dispose();
	}

	@Test
	public void sceneCameraProjectsWhatItFaces() {
		final ModelViewer viewer = new ModelViewer(new FolderDataSource(this.folder.getRoot().toPath()), CANVAS);
		final Camera camera = viewer.addSimpleScene().camera;
		assertEquals(200, camera.rect.width, 0);
		assertEquals(2, camera.getAspect(), 0);
		// A 90-degree vertical field of view with near plane 1 and far plane 100. The camera sits
		// 10 units back on -y, looking at the origin with z up.
		camera.perspective(MathUtils.HALF_PI, camera.getAspect(), 1, 100);
		camera.moveToAndFace(new Vector3(0, -10, 0), new Vector3(0, 0, 0), new Vector3(0, 0, 1));
		// 10 units away with a 90 degree field of view, the top edge is 10 units up and the right
		// edge 20 units aside.
		assertTrue(new Vector3(0, 0, 10).prj(camera.viewProjectionMatrix).scl(1, 1, 0).epsilonEquals(0, 1, 0, 1e-5f));
		assertTrue(new Vector3(20, 0, 0).prj(camera.viewProjectionMatrix).scl(1, 1, 0).epsilonEquals(1, 0, 0, 1e-5f));
		// A point 9 units ahead of the camera is 1 unit away, on the near plane, which projects to
		// depth -1.
		assertEquals(-1, new Vector3(0, -9, 0).prj(camera.viewProjectionMatrix).z, 1e-5f);
		// directionZ points from the target back toward the camera, opposite to the way the camera
		// looks.
		assertTrue(camera.directionZ.epsilonEquals(0, -1, 0, 1e-5f));
		viewer.dispose();
	}

	private static void frameUntilLoaded(final ModelViewer viewer, final Texture texture) throws InterruptedException {
		// Keeps starting frames with 2 ms of sleep between them while the texture is pending. If
		// the texture is still pending after 500 frames, the test fails.
		for (int i = 0; (i < 500) && texture.isPending(); i++) {
			viewer.startFrame();
			Thread.sleep(2);
		}
		assertFalse(texture.isPending());
	}

	@Test
	public void texturesDecodeOnWorkersAndAreEvictedAndReloaded() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Textures"));
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png",
				dir.resolve("Textures/Grass.png").toFile());
		final NullGL nullGL = new NullGL();
		// The Gdx GL fields are saved here and restored in the finally block, because NullGL
		// replaces them only for this test.
		final GL20 gl = Gdx.gl, gl20 = Gdx.gl20;
		final GL30 gl30 = Gdx.gl30;
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = nullGL.gl;
		final ModelViewer viewer = new ModelViewer(new FolderDataSource(dir), CANVAS);
		try {
			final ResourceHandler images = new ResourceHandler() {
				@Override
				public boolean load(final ModelViewer modelViewer) {
					return true;
				}

				@Override
				public Resource construct(final ModelViewer modelViewer, final String extension,
						final PathSolver pathSolver, final String fetchUrl) {
					return new BlpTexture(modelViewer, this, extension, pathSolver, fetchUrl);
				}
			};
			images.extensions.add(".png");
			viewer.addHandler(images);

			final BlpTexture texture = (BlpTexture) viewer.load("Textures\\Grass.png", null, null);
			assertTrue(texture.isPending());
			frameUntilLoaded(viewer, texture);
			assertEquals(64, texture.getWidth());
			// A decoded 64 by 64 image counts four bytes per pixel, 16384 in all.
			assertEquals(64 * 64 * 4, viewer.getTextureBytes());

			// Over the budget, a texture not drawn in the last frame is evicted; drawing it reads it again.
			viewer.setTextureBudget(1000);
			viewer.startFrame();
			assertFalse(texture.isEvicted());
			viewer.startFrame();
			assertTrue(texture.isEvicted());
			assertEquals(0, viewer.getTextureBytes());
			// Marking the texture drawn reloads it. Two glTexImage2D calls show that it was
			// uploaded once per load.
			texture.markDrawn();
			frameUntilLoaded(viewer, texture);
			assertFalse(texture.isEvicted());
			assertEquals(64 * 64 * 4, viewer.getTextureBytes());
			assertEquals(2, nullGL.count("glTexImage2D"));

			final BlpTexture missing = (BlpTexture) viewer.load("Textures\\Dirt.png", null, null);
			// A missing texture still ends ok, as a fallback 1 pixel wide.
			assertTrue(missing.ok && missing.isFallback());
			assertEquals(1, missing.getWidth());
			viewer.dispose();
		}
		finally {
			Gdx.gl = gl;
			Gdx.gl20 = gl20;
			Gdx.gl30 = gl30;
		}
	}
}
