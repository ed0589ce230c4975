/*
 * Round-trips the saved records of render-side effects, a lasting spell effect, a lightning and a
 * weather effect, through SavedObjectGraph and shows them in a viewer again. RULES drop every
 * object whose class is in the rendersim package, so only what the Saved records hold outside that
 * package survives. worldScene writes a small MDX model with a looping Stand and a non-looping
 * Death into a temporary folder and returns a scene from a ModelViewer that can load it. Each test
 * then checks where the shown effect stands, its colour or rect, and that removing or destroying
 * it takes it off the viewer's lists or the world.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxHandler;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.ParticleEmitter2Object;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.Terrain;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWeatherEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.WeatherType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;

public class SavedEffectsTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Leaves the render side out of the save, as a game's save does. */
	private static final SavedObjectGraph.Rules RULES = new SavedObjectGraph.Rules() {
		@Override
		public String externalName(final Object object) {
			return null;
		}

		@Override
		public boolean isDropped(final Object object) {
			// Matching is by class name prefix, so subclasses elsewhere are kept; reportDropped
			// ignores each drop, so nothing dropped fails the write.
			return object.getClass().getName().startsWith("com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.");
		}

		@Override
		public boolean isInPlace(final Object object) {
			return false;
		}

		@Override
		public Object replace(final Object object) {
			return object;
		}

		@Override
		public void reportDropped(final Class<?> holderClass, final String fieldName, final Object object) {
		}

		@Override
		public Object resolveExternal(final String name) {
			return null;
		}
	};

	/**
	 * The writer puts object bodies on one stream and returns the table from finishTable only
	 * after writeRoot; the reader needs both, the table as bytes and the bodies as a stream, to
	 * rebuild the root.
	 */
	private static Object saveAndLoad(final Object root) throws IOException {
		final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		final SavedObjectGraph.Writer writer = new SavedObjectGraph.Writer(RULES, new DataOutputStream(bodies));
		writer.writeRoot(root);
		final byte[] table = writer.finishTable();
		return new SavedObjectGraph.Reader(RULES, table,
				new DataInputStream(new ByteArrayInputStream(bodies.toByteArray()))).readRoot();
	}

	/**
	 * Frames start to end, with the flags passed straight to the sequence; Death uses 1, the value
	 * the MDX tests use for a sequence that does not loop.
	 */
	private static MdlxSequence sequence(final String name, final long start, final long end, final int flags) {
		final MdlxSequence sequence = new MdlxSequence();
		sequence.name = name;
		sequence.interval = new long[] { start, end };
		sequence.flags = flags;
		return sequence;
	}

	/** A world scene whose data holds an effect model with a looping stand and a death. */
	private Scene worldScene() throws IOException {
		final MdlxModel model = new MdlxModel();
		// Stand covers frames 0 to 1000 and Death 1000 to 1500; the model has no geometry, so only
		// its sequences matter.
		model.sequences.add(sequence("Stand", 0, 1000, 0));
		model.sequences.add(sequence("Death", 1000, 1500, 1));
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Fx"));
		Files.write(dir.resolve("Fx/Glow.mdx"), bytes);
		final ModelViewer viewer = new ModelViewer(new FolderDataSource(dir), new CanvasProvider() {
			@Override
			public float getWidth() {
				return 100;
			}

			@Override
			public float getHeight() {
				return 100;
			}
		});
		viewer.addHandler(new MdxHandler());
		return viewer.addSimpleScene();
	}

	/**
	 * Only lasting spell effects from viewer.projectiles are saved; temporary ones and other
	 * effect types are skipped.
	 */
	private static List<SavedEffect> lastingEffects(final War3MapViewer viewer) {
		final List<SavedEffect> effects = new ArrayList<>();
		for (final RenderEffect effect : viewer.projectiles) {
			if ((effect instanceof RenderSpellEffect) && ((RenderSpellEffect) effect).isLasting()) {
				effects.add(SavedEffect.of((RenderSpellEffect) effect));
			}
		}
		return effects;
	}

	@Test
	public void scriptEffectAtAPointComesBackWhereItStoodAndDiesWhenDestroyed() throws IOException {
		final War3MapViewer viewer = new War3MapViewer();
		final DataTable empty = new DataTable(null);
		// Empty data tables are enough for the simulation these effects need.
		viewer.simulation = new CSimulation(empty, empty, empty, new Element("Misc", empty));
		viewer.worldScene = worldScene();
		// holdUntilDestroyed is what makes the effect lasting and so part of the save.
		final RenderSpellEffect effect = viewer.addSpecialEffect("Fx\\Glow.mdl", 100, 200, 1.5f).holdUntilDestroyed();
		effect.setHeight(30);
		effect.setScriptOrientation(1.5f, 0.25f, 0);
		effect.setScriptMatrixScale(2, 2, 1);
		// A temporary effect is not saved.
		viewer.addSpecialEffect("Fx\\Glow.mdl", 0, 0, 0);

		@SuppressWarnings("unchecked")
		final List<SavedEffect> saved = (List<SavedEffect>) saveAndLoad(lastingEffects(viewer));
		assertEquals(1, saved.size());
		// Loading takes the game's effects off the world, then shows the saved ones again, once.
		viewer.clearRenderPeersForSavedGame();
		assertFalse(viewer.worldScene.instances.contains(effect.getModelInstance()));
		saved.get(0).show(viewer);
		// The second call adds nothing: one projectile remains, and it is the record's live
		// effect.
		saved.get(0).show(viewer);
		assertEquals(1, viewer.projectiles.size());
		final RenderSpellEffect restored = (RenderSpellEffect) viewer.projectiles.get(0);
		assertSame(restored, saved.get(0).getLiveEffect());
		assertEquals("Fx\\Glow.mdl", restored.getModelName());
		// Position 100, 200, height 30, yaw and pitch 1.5 and 0.25, and scale 2, 2, 1 all come
		// back from the record.
		assertArrayEquals(new float[] { 100, 200, 30, 1.5f, 0.25f, 2, 2, 1 },
				new float[] { restored.getPlacedX(), restored.getPlacedY(), restored.getLocalZ(), restored.getYaw(),
						restored.getScriptPitch(), restored.getSavedScaleX(), restored.getSavedScaleY(),
						restored.getSavedScaleZ() },
				0);
		assertTrue(restored.isLasting());
		assertEquals(30, restored.getModelInstance().worldLocation.z, 1e-3f);

		// Destroyed, it stands to the end of its loop, plays its death and leaves the world.
		saved.get(0).setKillWhenDone(true);
		assertTrue(lastingEffects(viewer).isEmpty());
		int frames = 0;
		// Each step advances the instance 0.1 s and then lets the effect update, stopping once
		// updateAnimations answers true or after 100 steps.
		do {
			restored.getModelInstance().update(0.1f);
			frames++;
		}
		while (!restored.updateAnimations(viewer, 0.1f) && (frames < 100));
		// Ten steps of 100 frames finish the 1000-frame Stand, and five more finish the 500-frame
		// Death: 15 in all.
		assertEquals(15, frames);
		assertFalse(viewer.worldScene.instances.contains(restored.getModelInstance()));
	}

	@Test
	public void lightningsAreListedSavedAndLeaveTheListWhenRemoved() throws IOException {
		final War3MapViewer viewer = new War3MapViewer();
		viewer.lightningDataTable = new DataTable(StringBundle.EMPTY);
		// An SLK with one row, CLPB, whose colour columns hold 255, 51, 0 and 255; divided by 255
		// they give 1, 0.2, 0 and 1.
		viewer.lightningDataTable.readSLK(new ByteArrayInputStream(("ID;PWXL;N;E\nC;X1;Y1;K\"Name\"\nC;X2;K\"R\"\n"
				+ "C;X3;K\"G\"\nC;X4;K\"B\"\nC;X5;K\"A\"\nC;X1;Y2;K\"CLPB\"\nC;X2;K255\nC;X3;K51\nC;X4;K0\nC;X5;K255\nE\n")
				.getBytes(StandardCharsets.UTF_8)));
		// An id missing from the table gives the shared DO_NOTHING lightning, not a new one.
		assertSame(SimulationRenderComponentLightningMovable.DO_NOTHING,
				viewer.createLightning("XXXX", 0, 0, 0, 1, 1, 1, false));
		final RenderLightningEffect bolt = (RenderLightningEffect) viewer.createLightning("CLPB", 0, 0, 0, 100, 0, 50,
				true);
		assertArrayEquals(new float[] { 1, 0.2f, 0, 1 }, bolt.getColor(), 1e-6f);
		// move changes only the ends' x and y; the z values 0 and 50 stay, as the restored points
		// show.
		bolt.move(10, 20, 110, 20);
		bolt.setColor(0, 0, 1, 0.5f);
		assertEquals(List.of(bolt), viewer.getLightnings());

		final SavedLightning saved = (SavedLightning) saveAndLoad(SavedLightning.of(bolt));
		final War3MapViewer fresh = new War3MapViewer();
		// The fresh viewer shares the lightning table, so the saved id can be looked up again.
		fresh.lightningDataTable = viewer.lightningDataTable;
		saved.show(fresh);
		final RenderLightningEffect restored = fresh.getLightnings().get(0);
		assertArrayEquals(new float[] { 10, 20, 0, 110, 20, 50 }, restored.getPoints(), 0);
		assertArrayEquals(new float[] { 0, 0, 1, 0.5f }, restored.getColor(), 0);
		assertTrue(restored.isCheckVisibility());
		// Removing through the record takes the lightning off the list of the viewer it was shown
		// in.
		saved.remove();
		assertTrue(fresh.getLightnings().isEmpty());

		// Between render peers its ends follow them until its life runs out.
		final RenderUnit source = new RenderUnit();
		final RenderUnit target = new RenderUnit();
		target.location[0] = 300;
		// A lightning between two render units with a life of 0.5 s.
		final RenderLightningEffect drain = (RenderLightningEffect) viewer.createLightning("CLPB", source, target, 0.5f);
		// Changed after creation, so the points below show the end following the unit rather than
		// its first place.
		target.location[1] = 40;
		assertFalse(drain.updateAnimations(viewer, 0.25f));
		assertArrayEquals(new float[] { 0, 0, 0, 300, 40, 0 }, drain.getPoints(), 0);
		// The second 0.25 s reaches the full 0.5 s life, so updateAnimations answers true.
		assertTrue(drain.updateAnimations(viewer, 0.25f));
		// The drain has left the list and only the first bolt remains; saved.remove acted on the
		// fresh viewer, not this one.
		assertEquals(List.of(bolt), viewer.getLightnings());
	}

	@Test
	public void weatherRainsWhereTheCameraLooksOnceEnabledAndComesBackFromASave() throws IOException {
		final War3MapViewer viewer = new War3MapViewer();
		viewer.worldScene = worldScene();
		viewer.terrain = new Terrain(null) {
			@Override
			public float getGroundHeight(final float x, final float y) {
				// A ground height of 10 everywhere; with height=200 from the table the weather
				// instance stands at z 210.
				return 10;
			}
		};
		final DataTable table = new DataTable(StringBundle.EMPTY);
		table.readTXT(new ByteArrayInputStream("[RAhr]\ntexDir=Fx\ntexFile=Rain\nheight=200\nemrate=30\nlifespan=2\nparticles=1000\n"
				.getBytes(StandardCharsets.UTF_8)), true);
		final War3ID rainId = War3ID.fromString("RAhr");
		viewer.weatherTypes.put(rainId, new WeatherType("RAhr", table.get("RAhr")));
		// A weather id not in weatherTypes gives the shared DO_NOTHING weather.
		assertSame(SimulationRenderComponentWeather.DO_NOTHING,
				viewer.createWeatherEffect(War3ID.fromString("SNls"), 0, 0, 1, 1));
		final RenderWeatherEffect rain = (RenderWeatherEffect) viewer.createWeatherEffect(rainId, 6000, 0, 0, 600);
		// The weather's model instance is the first one in the world scene.
		final MdxComplexInstance instance = (MdxComplexInstance) viewer.worldScene.instances.get(0);
		final ParticleEmitter2Object emitter = ((MdxModel) instance.model).particleEmitters2.get(0);
		viewer.worldScene.camera.location.set(1000, 300, 1500);
		rain.update(viewer);
		// Not yet enabled, the emitter emits nothing.
		assertEquals(0, emitter.emissionRate, 0);

		// Enabled, it covers what the camera sees of its rect, at most as many particles as live at once.
		rain.setEnabled(true);
		rain.update(viewer);
		// With the camera at (1000, 300, 1500), the covered area runs 2536 along x, centred at
		// 1268, half of 2536, and the rect's full 600 along y, centred at 300. The rate is 500,
		// which is 1000 particles over a lifespan of 2 s. The height is ground 10 plus 200.
		assertArrayEquals(new float[] { 2536, 600, 500, 1268, 300, 210 }, new float[] { emitter.width, emitter.length,
				emitter.emissionRate, instance.localLocation.x, instance.localLocation.y, instance.localLocation.z }, 0);

		final SavedWeather saved = (SavedWeather) saveAndLoad(SavedWeather.of(rain));
		final War3MapViewer fresh = new War3MapViewer();
		// The fresh viewer shares the scene and weather types, so the saved weather id resolves to
		// the same type.
		fresh.worldScene = viewer.worldScene;
		fresh.weatherTypes = viewer.weatherTypes;
		saved.show(fresh);
		final RenderWeatherEffect restored = fresh.getWeatherEffects().get(0);
		// getRect gives 0, 0, 6000, 600 for the arguments 6000, 0, 0, 600 passed at creation.
		assertArrayEquals(new float[] { 0, 0, 6000, 600 }, restored.getRect(), 0);
		assertTrue(restored.isEnabled());
		saved.remove();
		// remove marks the effect removed as well as taking it off the viewer's list.
		assertTrue(restored.isRemoved());
		assertTrue(fresh.getWeatherEffects().isEmpty());
	}
}
