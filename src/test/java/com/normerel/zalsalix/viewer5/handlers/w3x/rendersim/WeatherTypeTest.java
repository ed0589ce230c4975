/*
 * Reads one weather section from TXT text into a DataTable, builds a WeatherType from it and
 * checks the particle model that buildModel returns. The model holds one 10000-frame Stand
 * sequence, one texture from texDir and texFile, one emitter and one pivot point. The checked
 * values trace the row's keys: colours come from 0 to 255 values scaled to 0 to 1, so greenMid 51
 * becomes 0.2 and redStart 255 becomes 1, while alphaEnd stays 200. With head=0 and tail=1 the
 * emitter draws tails only, and alphaMode 1 gives additive filtering. An AmbientSound of "-"
 * leaves no sound.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2.FilterMode;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2.HeadOrTail;

public class WeatherTypeTest {
	@Test
	public void buildsAParticleModelFromATailOnlyRow() throws IOException {
		final DataTable table = new DataTable(StringBundle.EMPTY);
		table.readTXT(new ByteArrayInputStream(("[RAhr]\ntexDir=Fx\ntexFile=Rain\nalphaMode=1\nuseFog=0\n"
				+ "veloc=-300\naccel=2\nvar=0.1\nlati=5\nlifespan=2\nparticles=100\nemrate=30\ntexr=0\ntexc=4\n"
				+ "head=0\ntail=1\ntaillen=2\nmidTime=0.5\nredStart=255\ngreenMid=51\nalphaEnd=200\n"
				+ "scaleStart=10\nhUVMid=3\ntUVEnd=7\nAmbientSound=-\n").getBytes(StandardCharsets.UTF_8)), true);
		final WeatherType weather = new WeatherType("RAhr", table.get("RAhr"));
		final MdlxModel model = weather.buildModel();

		assertEquals("WeatherRAhr", model.name);
		assertEquals("Stand", model.sequences.get(0).name);
		assertArrayEquals(new long[] { 0, 10000 }, model.sequences.get(0).interval);
		assertEquals("Fx\\Rain.blp", model.textures.get(0).path);
		final MdlxParticleEmitter2 emitter = model.particleEmitters2.get(0);
		assertEquals(-300, emitter.speed, 0);
		assertEquals(FilterMode.ADDITIVE, emitter.filterMode);
		assertEquals(HeadOrTail.TAIL, emitter.headOrTail);
		// texr is 0 in the row, yet the emitter still gets one row.
		assertEquals(1, emitter.rows);
		assertEquals(3.4f, emitter.tailLength, 1e-5f);
		assertEquals(40, emitter.segmentScaling[0], 0);
		assertEquals(1, emitter.segmentColors[0][0], 0);
		assertEquals(0.2f, emitter.segmentColors[1][1], 1e-6f);
		assertEquals(200, emitter.segmentAlphas[2]);
		// hUVMid=3 shows up in the second slot of the first head interval.
		assertArrayEquals(new long[] { 0, 3, 1 }, emitter.headIntervals[0]);
		// tUVEnd=7 shows up in the second slot of the second tail interval.
		assertArrayEquals(new long[] { 0, 7, 1 }, emitter.tailIntervals[1]);
		assertEquals(0x48000, emitter.getFlags());
		assertEquals(1, model.pivotPoints.size());
		assertEquals(50, weather.getMaxEmissionRate(), 0);
		assertEquals(null, weather.getAmbientSound());
	}
}
