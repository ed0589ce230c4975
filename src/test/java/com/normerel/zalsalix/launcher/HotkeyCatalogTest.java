/*
 * Writes a small data folder of skin, command function and command string files, reads it into
 * HotkeyCatalog, and rebinds a key through KeyEditor. The catalog nests races, units, cards and
 * commands; the editor then writes the custom keys file under the temporary root.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.FolderDataSource;

public class HotkeyCatalogTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Creates the parent folders first, then writes the lines in UTF-8, each followed by the
	 * platform line separator.
	 */
	private void write(final Path root, final String path, final String... lines) throws IOException {
		final Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** The hotkey editor's table: commands with their keys and icons, then a rebinding that clashes. */
	@Test
	public void readsTheCommandTableAndRebindsAKey() throws IOException {
		final Path root = this.temp.newFolder("data").toPath();
		write(root, "UI/war3skins.txt", "[Default]", "CommandMove=ReplaceableTextures\\CommandButtons\\BTNMove.blp");
		write(root, "Units/CommandFunc.txt", "[CmdMove]", "Art=CommandMove", "Buttonpos=0,0", "[CmdStop]",
				"Art=ReplaceableTextures\\CommandButtons\\BTNStop.blp", "Buttonpos=1,0");
		write(root, "Units/CommandStrings.txt", "[CmdMove]", "Tip=Move - [M]", "Hotkey=M", "[CmdStop]", "Tip=Stop (S)",
				"Hotkey=S");
		// The map names the shared_units group Units, which becomes the first unit's name.
		final HotkeyCatalog catalog = HotkeyCatalog.read(new FolderDataSource(root),
				Collections.singletonMap("shared_units", "Units"));

		final HotkeyCatalog.Unit units = catalog.races.get(0).units.get(0);
		assertEquals("Units", units.name);
		// The skin field that a command names is resolved; a path is kept as given. Extensions go.
		assertEquals("ReplaceableTextures\\CommandButtons\\BTNMove", units.icon);
		final HotkeyCatalog.Card card = units.cards.get(0);
		assertEquals(2, card.commands.size());
		final HotkeyCatalog.Command move = card.commands.get(0);
		final HotkeyCatalog.Command stop = card.commands.get(1);
		// Command names come from the Tip with its hotkey mark dropped: both the "[M]" and the
		// "(S)" styles reduce to the bare word.
		assertEquals("Move", move.name);
		assertEquals("M", move.dataKey);
		assertEquals("Stop", stop.name);
		assertEquals("ReplaceableTextures\\CommandButtons\\BTNStop", stop.icon);

		final File keys = new File(this.temp.getRoot(), CustomKeys.FILE);
		final KeyEditor editor = new KeyEditor(new CustomKeys(false), keys);
		// Binding Stop to M, which Move already uses, still succeeds, and the card then reports
		// both commands as conflicts.
		assertTrue(editor.bind(stop, "M"));
		assertEquals("M", editor.keyOf(stop));
		assertEquals(2, editor.conflicts(card).size());
		// The rebinding is written to the keys file at once, under the command's section.
		assertTrue(new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).contains("[CmdStop]"));
	}
}
