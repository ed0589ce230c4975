/*
 * Applies CTerrainDeformations to a small, flat terrain built in memory and checks ground heights
 * as simulation steps pass. A bowl sinks, holds and fills back, reporting each change to the
 * render controller, and its timers are gone at the end. A permanent crater with zero duration
 * lands at once and stays. The render controller is a dynamic proxy, so no renderer is needed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.normerel.zalsalix.parsers.w3x.w3e.War3MapW3e;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;

public class CTerrainDeformationsTest {
	/** A flat 5 by 5 corner terrain around the origin, 128 between corners. */
	private static CTerrainData flatTerrain() throws IOException {
		// Sized as a 64-byte allowance plus 7 bytes for each of the 25 corners; copyOf later trims
		// the array to what was actually written.
		final ByteBuffer w3e = ByteBuffer.allocate(64 + (25 * 7)).order(ByteOrder.LITTLE_ENDIAN);
		w3e.put("W3E!".getBytes(StandardCharsets.US_ASCII)).putInt(11).put((byte) 'L').putInt(0).putInt(1);
		w3e.put("Ldrt".getBytes(StandardCharsets.US_ASCII)).putInt(1).put("CLdi".getBytes(StandardCharsets.US_ASCII));
		// Five corners a side starting at -256 with 128 between them span -256 to 256 on both
		// axes, centred on the origin.
		w3e.putInt(5).putInt(5).putFloat(-256).putFloat(-256);
		for (int i = 0; i < 25; i++) {
			// ground and water height 0x2000, tile 0, variation 0, layer 2: the ground at 0
			w3e.putShort((short) 0x2000).putShort((short) 0x2000).put((byte) 0).put((byte) 0).put((byte) 2);
		}
		final War3MapW3e map = new War3MapW3e(ByteBuffer.wrap(Arrays.copyOf(w3e.array(), w3e.position())));
		return new CTerrainData(map, map.getTileset());
	}

	@Test
	public void bowlSinksHoldsAndFillsWithTheSteps() throws IOException {
		final List<String> shown = new ArrayList<>();
		// What shows the game: here it only notes the terrain changes it is told of.
		final SimulationRenderController view = (SimulationRenderController) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { SimulationRenderController.class },
				(proxy, method, args) -> {
					shown.add(method.getName());
					return null;
				});
		final CTerrainData terrain = flatTerrain();
		final DataTable empty = new DataTable(null);
		final CSimulation game = new CSimulation(new War3MapConfig(2), empty, empty, empty,
				new Element("Misc", empty), null, terrain, view);
		final CTerrainDeformations deformations = new CTerrainDeformations();
		// 100 down at the centre: half a second to sink, half held, half to fill.
		deformations.bowl(game, 0, 0, 256, -100, 500, 500, 500);
		for (int i = 0; i < 5; i++) {
			game.update();
		}
		assertEquals(-50, terrain.getGroundZ(0, 0), 0.5f);
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		assertEquals(-100, terrain.getGroundZ(0, 0), 0.5f);
		// Beyond the radius the ground stays.
		assertEquals(0, terrain.getGroundZ(256, 256), 0.001f);
		for (int i = 0; i < 16; i++) {
			game.update();
		}
		assertEquals(0, terrain.getGroundZ(0, 0), 0.001f);
		// At least 30 reports arrived, and the controller received no call except
		// setTerrainDeformation.
		assertTrue(shown.size() >= 30 && shown.stream().allMatch("setTerrainDeformation"::equals));
		// Once the bowl has filled, no timer of its own is left running.
		assertTrue(game.getActiveTimers().isEmpty());
	}

	@Test
	public void aPermanentCraterOfNoDurationStays() throws IOException {
		final CTerrainData terrain = flatTerrain();
		final DataTable empty = new DataTable(null);
		final SimulationRenderController view = (SimulationRenderController) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { SimulationRenderController.class },
				(proxy, method, args) -> null);
		final CSimulation game = new CSimulation(new War3MapConfig(2), empty, empty, empty,
				new Element("Misc", empty), null, terrain, view);
		// A depth of 100 lowers the ground to -100; with zero duration and the permanent flag, one
		// update shows the full depth.
		new CTerrainDeformations().crater(game, 0, 0, 256, 100, 0, true);
		game.update();
		assertEquals(-100, terrain.getGroundZ(0, 0), 0.5f);
	}
}
