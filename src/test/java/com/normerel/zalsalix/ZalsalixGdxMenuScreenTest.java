package com.normerel.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;

public class ZalsalixGdxMenuScreenTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A launcher start of a map that cannot be played ends the game with an error that names the issue. */
	@Test
	public void launcherStartOfAnUnplayableMapEndsWithItsIssue() throws IOException {
		final File data = this.temp.newFolder("data");
		new File(data, "Maps/NoScript").mkdirs();
		new File(data, "Maps/NoScript/war3map.w3i").createNewFile();
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		ini.readTXT(new ByteArrayInputStream(("[DataSources]\nCount=1\nType00=Folder\nPath00=" + data.getPath() + "\n")
				.getBytes(StandardCharsets.UTF_8)), true);
		final List<GameResult> ended = new ArrayList<>();
		final ZalsalixGdxMenuScreen menu = new ZalsalixGdxMenuScreen(ini, new ZalsalixGdxMultiScreenGame());
		menu.setLauncherMode(true);
		menu.setStartupMap("Maps\\Missing.w3x");
		menu.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
			@Override
			public void gameEnded(final GameResult result) {
				ended.add(result);
			}

			@Override
			public void startupFailed(final Throwable error, final GameResult result) {
				ended.add(result);
			}
		});
		assertTrue(menu.isLoadingScreenShown());
		menu.startMap("Maps\\Missing.w3x");
		menu.show();
		menu.startMap("Maps\\NoScript");
		assertEquals(2, ended.size());
		assertEquals("error", ended.get(0).result);
		assertEquals(MapIssue.MISSING, ended.get(0).issue);
		assertEquals(MapIssue.NO_SCRIPT, ended.get(1).issue);
		assertFalse(menu.isLoadingScreenShown());
	}
}
