/*
 * Writes a common.j, a blizzard.j and a map script into a temporary folder. It then runs the
 * command line entry point with their paths and the output path, in that order, and checks
 * fragments of the Lua it writes. The assertion message is the whole Lua text, so a failure shows
 * what was written.
 */
package com.normerel.zalsalix.parsers.lua;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line program turns a JASS script into Lua. */
public class JassToLuaTranspilerTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesFunctionLoopAndGlobalArray() throws Exception {
		final File common = write("common.j", "type agent extends handle\nnative I2S takes integer i returns string\n");
		final File blizzard = write("blizzard.j", "globals\n    integer bj_MAX_PLAYERS = 12\nendglobals\n");
		// Total uses a loop with exitwhen, two locals and an integer array global; One returns the
		// minus of 0xFFFFFFFF.
		final File script = write("war3map.j", "globals\n    integer array udg_score\nendglobals\n"
				+ "function Total takes integer n returns integer\n    local integer i = 0\n    local integer sum = 0\n"
				+ "    loop\n        exitwhen i >= n\n        set udg_score[i] = i * 2\n"
				+ "        set sum = sum + udg_score[i]\n        set i = i + 1\n    endloop\n    return sum\nendfunction\n"
				+ "function One takes nothing returns integer\n    return -0xFFFFFFFF\nendfunction\n");
		final File out = new File(this.folder.getRoot(), "out.lua");
		JassToLuaTranspiler.main(new String[] { common.getPath(), blizzard.getPath(), script.getPath(), out.getPath() });
		final String lua = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(lua, lua.contains("function Total(n)"));
		// The JASS loop becomes an endless while loop whose first statement breaks on the exitwhen
		// condition.
		assertTrue(lua, lua.contains("while true do\n    if (i >= n) then break end"));
		// The product assigned into the array is written inside a __i32 call.
		assertTrue(lua, lua.contains("udg_score[i] = __i32(i * 2)"));
		// The array global gets its value from __jarray, called with 0.
		assertTrue(lua, lua.contains("udg_score = __jarray(0)"));
		// The minus of a literal that wraps to -1 is not written as "--", which starts a Lua comment.
		assertTrue(lua, lua.contains("return (- -1)"));
	}

	private File write(final String name, final String text) throws Exception {
		final File file = new File(this.folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
