/*
 * Saves the ubersplats a viewer created for its script and shows them again in a fresh viewer. It
 * checks that a destroyed splat is not rebuilt, that a kept one is rebuilt only once with the
 * state the script set, and that later calls on the saved object reach the rebuilt splat. The
 * rules drop objects from the rendersim package and replace each RenderUbersplat with
 * SavedUbersplat.of, so only that saved form goes through the object graph.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

public class SavedUbersplatTest {
	/** Leaves the render side out of the save, as a game's save does. */
	private static final SavedObjectGraph.Rules RULES = new SavedObjectGraph.Rules() {
		@Override
		public String externalName(final Object object) {
			return null;
		}

		@Override
		public boolean isDropped(final Object object) {
			// Matches by package name prefix, so every class in that package is left out of the
			// save.
			return object.getClass().getName().startsWith("com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.");
		}

		@Override
		public boolean isInPlace(final Object object) {
			return false;
		}

		@Override
		public Object replace(final Object object) {
			// Every other object is written unchanged.
			return (object instanceof RenderUbersplat) ? SavedUbersplat.of((RenderUbersplat) object) : object;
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
	 * Fixes y, red, alpha and the handle id, so that only the name and x vary between splats and
	 * the restored fields can be compared with known values.
	 */
	private static SimulationRenderComponentUbersplat.State state(final String name, final float x) {
		final SimulationRenderComponentUbersplat.State state = new SimulationRenderComponentUbersplat.State();
		state.name = name;
		state.x = x;
		state.y = -64;
		state.red = 255;
		state.alpha = 128;
		state.handleId = 7;
		return state;
	}

	@Test
	public void scriptUbersplatsComeBackInAFreshViewer() throws IOException {
		final War3MapViewer viewer = new War3MapViewer();
		final RenderUbersplat kept = viewer.createUbersplat(state("HCRT", 128));
		// setRender(false) and finish give the splat state the save must carry; render false and
		// finished true are checked after the rebuild.
		kept.setRender(false);
		kept.finish();
		// Created and destroyed before the save, this splat must not appear in the fresh viewer.
		viewer.createUbersplat(state("OCRT", 0)).destroy();

		final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		final SavedObjectGraph.Writer writer = new SavedObjectGraph.Writer(RULES, new DataOutputStream(bodies));
		// Copied into an ArrayList so the root written is a plain list.
		writer.writeRoot(new ArrayList<>(viewer.getScriptUbersplats()));
		final byte[] table = writer.finishTable();
		@SuppressWarnings("unchecked")
		final List<SavedUbersplat> saved = (List<SavedUbersplat>) new SavedObjectGraph.Reader(RULES, table,
				new DataInputStream(new ByteArrayInputStream(bodies.toByteArray()))).readRoot();

		final War3MapViewer fresh = new War3MapViewer();
		for (final SavedUbersplat ubersplat : saved) {
			ubersplat.show(fresh);
		}
		// The destroyed one stays gone; the other is rebuilt once, with what the script had set.
		saved.get(0).show(fresh);
		assertEquals(1, fresh.getScriptUbersplats().size());
		final SimulationRenderComponentUbersplat.State restored = fresh.getScriptUbersplats().get(0).getState();
		assertEquals("HCRT", restored.name);
		assertEquals(128f, restored.x, 0f);
		assertEquals(7, restored.handleId);
		assertFalse(restored.render);
		assertTrue(restored.finished);
		// The rebuilt splat has its own state object rather than sharing the saved one.
		assertNotSame(saved.get(0).getState(), restored);
		// Later script calls reach the rebuilt splat.
		saved.get(0).show(false);
		assertFalse(restored.shown);
	}
}
