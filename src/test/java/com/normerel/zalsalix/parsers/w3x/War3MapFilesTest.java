/*
 * Reads map files built byte by byte with TestMaps.Bytes. map writes an information file, a
 * strings file and any named files into Maps/Test of a temporary folder and opens them as a
 * War3Map. The tests check the decoded values of the information, terrain, doodad and unit files,
 * and that the map's name and description resolve through the strings file. They also check that
 * an unknown version or a short information file raises IOException.
 */
package com.normerel.zalsalix.parsers.w3x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.TestMaps.Bytes;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.w3x.doo.Doodad;
import com.normerel.zalsalix.parsers.w3x.doo.War3MapDoo;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.Unit;
import com.normerel.zalsalix.parsers.w3x.w3e.War3MapW3e;
import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainData;

public class War3MapFilesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** An information file of the version, two players in two forces, melee flags. */
	private static Bytes information(final int version) {
		// The flag word is 4 | 64 = 68, so hasFlag(4) and hasFlag(64) hold and hasFlag(32) does
		// not.
		return TestMaps.information(version, "TRIGSTR_001", 4 | 64);
	}

	/** An unpacked map with the information file, the strings and the named files after them. */
	private War3Map map(final byte[] w3i, final Object... namesAndBytes) throws IOException {
		// newFolder creates Maps/Test, and the map is opened by that path under the root, written
		// with a backslash.
		final Path folder = this.temp.newFolder("Maps", "Test").toPath();
		Files.write(folder.resolve("war3map.w3i"), w3i);
		Files.write(folder.resolve("war3map.wts"),
				"STRING 1\n{\nTwo Rivers\n}\nSTRING 2\n{\nA test map\n}\n".getBytes(StandardCharsets.UTF_8));
		// Names and bytes alternate, so the extra arguments must come in pairs.
		for (int i = 0; i < namesAndBytes.length; i += 2) {
			Files.write(folder.resolve((String) namesAndBytes[i]), (byte[]) namesAndBytes[i + 1]);
		}
		return new War3Map(new FolderDataSource(this.temp.getRoot().toPath()), "Maps\\Test");
	}

	@Test
	public void informationGivesSlotsForcesSizeAndTexts() throws IOException {
		try (War3Map map = map(information(31).bytes())) {
			final War3MapW3i info = map.readMapInformation();
			final WTS strings = Warcraft3MapObjectData.loadWTS(map);
			// The name TRIGSTR_001 resolves to the text of STRING 1 in the strings file.
			assertEquals("Two Rivers", WTS.resolve(strings, info.getName()));
			assertEquals("A test map", WTS.resolve(strings, info.getDescription()));
			assertEquals("2 players", info.getRecommendedPlayers());
			assertArrayEquals(new int[] { 60, 40 }, info.getPlayableSize());
			assertTrue(info.hasFlag(4) && info.hasFlag(64));
			assertFalse(info.hasFlag(32));
			assertEquals('L', info.getTileset());
			assertEquals(3000, info.getFogHeight()[1], 0);
			assertEquals(30, info.getFogColor()[2]);
			assertEquals(2, info.getPlayers().size());
			final Player teal = info.getPlayers().get(1);
			assertEquals(3, teal.getId());
			assertEquals(4, teal.getRace());
			assertEquals("Teal", teal.getName());
			assertEquals("Right", info.getForces().get(1).getName());
			// Teal has id 3, so bit 1L << 3 = 8 of the second force's mask marks it as a member.
			assertTrue((info.getForces().get(1).getPlayerMasks() & (1L << teal.getId())) != 0);
		}
	}

	@Test
	public void unknownOrShortInformationIsRefused() throws IOException {
		// Version 17 and a buffer of only three ints are both refused; fail runs only if the
		// constructor returns.
		for (final byte[] bad : new byte[][] { information(17).bytes(), new Bytes().i(25, 1, 2).bytes() }) {
			try {
				new War3MapW3i(ByteBuffer.wrap(bad));
				fail("read a bad file");
			}
			catch (final IOException expected) {
				// refused
			}
		}
	}

	@Test
	public void terrainCornersGiveHeightsLayersWaterAndRamps() throws IOException {
		// Two ground tiles, Ldrt and Lgrs, and one cliff tile are listed before the corners.
		final Bytes w3e = new Bytes().id("W3E!").i(11).b('L').i(0).i(2).id("Ldrt").id("Lgrs").i(1).id("CLdi");
		w3e.i(2, 2).f(-128, -128);
		// ground height one layer up, under water, ground tile 1, variation 3, layer 2
		w3e.b(0x00, 0x22, 0x00, 0x20, 0x40 | 1, 3, 0x02);
		w3e.b(0x00, 0x20, 0x00, 0x20, 0, 0, 0x02).b(0x00, 0x20, 0x00, 0x20, 0, 0, 0x02);
		// a ramp corner on layer 3
		w3e.b(0x00, 0x20, 0x00, 0x20, 0x10, 0, 0x03);
		final War3MapW3e terrain = new War3MapW3e(ByteBuffer.wrap(w3e.bytes()));
		assertTrue(terrain.getCorners()[1][1].isRamp());
		assertEquals(3, terrain.getCorners()[1][1].getLayerHeight());
		// The values asked for at (-128, -128) and (-100, -100) are those of the first corner. Its
		// tile index 1 in the list Ldrt, Lgrs gives Lgrs, with variation 3, layer 2 and water.
		final CTerrainData data = new CTerrainData(terrain, terrain.getTileset());
		assertEquals(128, data.getGroundZ(-128, -128), 0.001f);
		assertEquals(2, data.getLayerHeight(-100, -100));
		assertTrue(data.isWater(-100, -100));
		assertEquals(War3ID.fromString("Lgrs").getValue(), data.getTerrainType(-128, -128));
		assertEquals(3, data.getTerrainVariation(-128, -128));
	}

	@Test
	public void placedDoodadsAndUnitsAreRead() throws IOException {
		final Bytes doo = new Bytes().id("W3do").i(8, 11, 1).id("LTlt").i(2).f(100, 200, 5, 1.5f, 1, 1, 2).id("LTlt");
		doo.b(2, 75).i(-1, 0, 7).i(0, 1).id("DTrx").i(0, 4, 6);
		final Bytes units = new Bytes().id("W3do").i(8, 11, 1).id("ngol").i(0).f(300, 400, 0, 3.0f, 1, 1, 1);
		units.id("ngol").b(2).i(15).b(1, 0).i(-1, -1, -1).i(1).i(1).id("ratf").i(100).i(12500).f(-1).i(1, 0, 0, 0);
		units.i(1).i(0).id("ratf").i(0).i(0).b(1, 0, 0, 0).i(5).i(-1, 9);
		try (War3Map map = map(information(31).bytes(), "war3map.doo", doo.bytes(), "war3mapUnits.doo",
				units.bytes())) {
			final War3MapW3i info = map.readMapInformation();
			// The doodad and unit readers both take the information file that was read first.
			final War3MapDoo doodads = map.readDoodads(info);
			// The doodad list keeps file order, so index 0 is the only placed doodad written.
			final Doodad tree = doodads.getDoodads().get(0);
			assertEquals(War3ID.fromString("LTlt"), tree.getId());
			assertArrayEquals(new float[] { 100, 200, 5 }, tree.getLocation(), 0);
			assertEquals(2, tree.getScale()[2], 0);
			assertEquals(2, tree.getFlags());
			assertEquals(75, tree.getLife());
			// Terrain doodads are kept in a list apart from the placed doodads, and their location
			// is two ints.
			assertArrayEquals(new int[] { 4, 6 }, doodads.getTerrainDoodads().get(0).getLocation());
			// The unit's player, angle, gold amount and team colour come back as written.
			final Unit mine = map.readUnits(info).getUnits().get(0);
			assertEquals(War3ID.fromString("ngol"), mine.getId());
			assertEquals(15, mine.getPlayer());
			assertEquals(3.0f, mine.getAngle(), 0);
			assertEquals(12500, mine.getGoldAmount());
			assertEquals(5, mine.getCustomTeamColor());
		}
	}
}
