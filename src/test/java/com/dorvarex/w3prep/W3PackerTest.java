/*
 * Covers the MPQ path of the packer, using installs built on the fly from MpqWriter archives plus
 * a game.dll. One test checks what describe reports, including the block raised when war3x.mpq is
 * absent. The other cancels a one-thread copy part-way through a wrapping storage, checks that
 * status sees a resumable folder, and finishes the copy with a second write into the same folder.
 * It then commits and checks file contents and the data manifest, both before and after a file is
 * altered.
 */
package com.dorvarex.w3prep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.launcher.DataManifest;

import mpq.MpqWriter;

public class W3PackerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** An old install: war3.mpq, war3x.mpq when {@code tft}, and a game.dll stamped 1.27.1.0. */
    private Path oldInstall(boolean tft) throws IOException {
        Path game = temp.newFolder().toPath();
        // The same names reappear lowercased with forward slashes in the output, for example
        // Units\UnitData.slk as units/unitdata.slk.
        MpqWriter classic = new MpqWriter()
            .add("config.txt", "[Battle.net]\r\nLangID='deDE'\r\n")
            .add("Scripts\\common.j", "native GetUnitX takes unit u returns real\n")
            .add("Scripts\\Blizzard.j", "function BJDebugMsg takes string msg returns nothing\nendfunction\n")
            .add("UI\\WorldEditGameStrings.txt", "[WorldEditStrings]\nWESTRING_NONE=None\n")
            .add("Units\\UnitData.slk", "ID;PWXL;N;E\nC;X1;Y1;K\"unitID\"\nE\n")
            .addSounds();
        for (int i = 0; i < 6; i++) {
            classic.add("Units\\Extra" + i + ".txt", "[extra" + i + "]\nName=" + i + "\n");
        }
        classic.write(game.resolve("war3.mpq"));
        // When present, war3x.mpq carries its own Units\UnitData.slk, and that copy is the one
        // that ends up in the packed output, as the final test asserts.
        if (tft) {
            new MpqWriter().add("Units\\UnitData.slk", "ID;PWXL;N;E\nC;X1;Y1;K\"tft\"\nE\n").write(game.resolve("war3x.mpq"));
        }
        Files.write(game.resolve("game.dll"), new byte[] { 0, (byte) 0xbd, 0x04, (byte) 0xef, (byte) 0xfe, 0, 0, 1, 0,
            0x1b, 0, 1, 0, 0, 0, 1, 0 });
        return game;
    }

    @Test
    public void oldInstallIsDescribed() throws Exception {
        // try-with-resources closes each source before the next install is opened.
        try (W3Packer.Source source = W3Packer.open(oldInstall(true))) {
            SourceInfo info = W3Packer.describe(source);
            assertEquals("mpq", info.getKind());
            assertEquals("1.27.1.0", info.getGameVersion());
            assertEquals("deDE", info.getLocale());
            assertFalse(info.getProblems().toString(), info.isBlocked());
        }
        try (W3Packer.Source source = W3Packer.open(oldInstall(false))) {
            SourceInfo info = W3Packer.describe(source);
            assertTrue(info.isBlocked());
            // Without war3x.mpq the install is blocked, and TFT_REQUIRED is the first problem
            // listed.
            assertEquals(SourceInfo.Problem.Code.TFT_REQUIRED, info.getProblems().get(0).getCode());
        }
    }

    /** A storage that cancels the copy after its second read. */
    private static GameStorage cancelling(GameStorage storage, Progress progress) {
        // Every call goes straight to the wrapped storage; only read adds behaviour.
        return new GameStorage() {
            private int reads;

            @Override
            public List<StorageEntry> listEntries() throws IOException {
                return storage.listEntries();
            }

            @Override
            public String getVersion() {
                return storage.getVersion();
            }

            @Override
            public byte[] read(String path) throws IOException {
                // The counter starts at zero, so cancel fires exactly once, on the second call,
                // and that read still returns its data.
                if (++reads == 2) {
                    progress.cancel();
                }
                return storage.read(path);
            }

            @Override
            public void close() throws IOException {
                storage.close();
            }
        };
    }

    @Test
    public void classicSetIsCopiedResumedAndChecked() throws Exception {
        Path game = oldInstall(true);
        Path out = temp.getRoot().toPath().resolve("data");
        // The same install is opened twice: the first source plans and later finishes the copy,
        // and the second provides the storage that the cancelling wrapper wraps.
        try (W3Packer.Source source = W3Packer.open(game); W3Packer.Source second = W3Packer.open(game)) {
            PackPlan plan = W3Packer.planClassic(source, PackOptions.defaults());
            Progress stopped = new Progress(plan.getTotalBytes(), plan.getFileCount(), false);
            try {
                // One thread keeps reads in order, so the second read cancels the run; write must
                // throw PackCancelledException, and fail() catches a write that returns normally.
                W3Packer.write(new W3Packer.Source(source.getAccess(), cancelling(second.getStorage(), stopped)),
                    plan, out, 1, stopped);
                fail();
            } catch (PackCancelledException expected) {
            }
            // The folder left by the cancelled run must report CONTINUE with 2 files done,
            // matching the two reads made before the cancel.
            FolderWriter.Status status = W3Packer.status(out, plan);
            assertEquals(FolderWriter.State.CONTINUE, status.getState());
            assertEquals(2, status.getDoneFiles());

            // A fresh Progress and two threads resume into the same folder; the resumed write must
            // report no failures and end in phase DONE.
            Progress progress = new Progress(plan.getTotalBytes(), plan.getFileCount(), false);
            assertTrue(W3Packer.write(source, plan, out, 2, progress).getFailures().isEmpty());
            assertEquals(Progress.Phase.DONE, progress.getPhase());
            W3Packer.commit(out);
        }
        // The expected K"tft" row proves that the war3x.mpq copy of UnitData.slk was packed in
        // place of the war3.mpq one.
        assertEquals("ID;PWXL;N;E\nC;X1;Y1;K\"tft\"\nE\n",
            new String(Files.readAllBytes(out.resolve("units/unitdata.slk")), StandardCharsets.UTF_8));
        // The sound entries added by addSounds must come out byte for byte equal to MpqWriter's
        // PCM constants.
        assertArrayEquals(MpqWriter.MONO_PCM, Files.readAllBytes(out.resolve("sound/mono.wav")));
        assertArrayEquals(MpqWriter.STEREO_PCM, Files.readAllBytes(out.resolve("sound/stereo.wav")));
        assertTrue(Files.isRegularFile(out.resolve(PackageManifest.FILE_LIST)));
        File folder = out.toFile();
        // The untouched folder must pass the manifest check under PackageManifest.RULES.
        assertEquals(DataManifest.State.OK, DataManifest.read(folder).check(folder, PackageManifest.RULES, true).state);
        byte[] changed = Files.readAllBytes(out.resolve("scripts/common.j"));
        // Flipping the low bit of the first byte keeps the file's length but changes its content,
        // so the same check must now report FILE_CHANGED.
        changed[0] ^= 1;
        Files.write(out.resolve("scripts/common.j"), changed);
        assertEquals(DataManifest.Problem.FILE_CHANGED, DataManifest.read(folder).check(folder, PackageManifest.RULES, true).problem);
    }
}
