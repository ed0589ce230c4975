/*
 * Builds a small CASC storage in a temporary folder and takes one source through the whole packing
 * sequence: open, describe, verify, write a pointer, plan, write, then commit. Each step feeds the
 * next, because verify takes the info from describe, writePointer takes both results, and write
 * consumes a plan made from the same source. After the source is closed, the test reads the output
 * folder back for one copied file and the manifest and file list.
 */
package com.dorvarex.w3prep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalribex.blizzard.casc.TinyCascTree;

public class CascPackerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void cascInstallIsDescribedPointedToAndCopied() throws Exception {
        Path game = temp.newFolder("game").toPath();
        Map<String, byte[]> files = new TreeMap<>();
        for (String name : new String[] { "units\\unitdata.slk", "scripts\\common.j", "scripts\\blizzard.j",
            "ui\\worldeditgamestrings.txt" }) {
            // Every entry sits under war3.w3mod\ and its contents name its own path, so a copied
            // file can later be matched to the entry it came from.
            files.put("war3.w3mod\\" + name, ("contents of " + name).getBytes(StandardCharsets.UTF_8));
        }
        TinyCascTree.write(game, files);
        Path pointer = temp.getRoot().toPath().resolve("pointer");
        Path out = temp.getRoot().toPath().resolve("data");
        try (W3Packer.Source source = W3Packer.open(game)) {
            SourceInfo info = W3Packer.describe(source);
            assertEquals("casc", info.getKind());
            assertEquals("1.32.10.18820", info.getGameVersion());
            assertNotNull(info.getBuildKey());
            assertTrue(info.getProblems().toString(), info.getProblems().isEmpty());

            // Four checked entries are expected, which is every file written to the tree above.
            Verification check = W3Packer.verify(source, info, Verification.Level.SAMPLE, new Progress(0, 0, false));
            assertFalse(check.isBlocked());
            assertEquals(4, check.getChecked());
            // The pointer is written from the verified source and then read back, and checkPointer
            // must report OK for it.
            W3Packer.writePointer(source, info, check, pointer);
            assertEquals(W3Packer.PointerState.OK, W3Packer.checkPointer(pointer));

            // A Progress sized from the plan's byte and file totals is used, and the write runs on
            // two threads.
            PackPlan plan = W3Packer.planClassic(source, PackOptions.defaults());
            Progress progress = new Progress(plan.getTotalBytes(), plan.getFileCount(), false);
            assertTrue(W3Packer.write(source, plan, out, 2, progress).getFailures().isEmpty());
            W3Packer.commit(out);
        }
        // The entry war3.w3mod\scripts\common.j comes out as scripts/common.j at the output root,
        // with the prefix dropped and slashes turned forward.
        assertEquals("contents of scripts\\common.j",
            new String(Files.readAllBytes(out.resolve("scripts/common.j")), StandardCharsets.UTF_8));
        assertTrue(Files.isRegularFile(out.resolve(PackageManifest.MANIFEST)));
        assertTrue(Files.isRegularFile(out.resolve(PackageManifest.FILE_LIST)));
    }
}
