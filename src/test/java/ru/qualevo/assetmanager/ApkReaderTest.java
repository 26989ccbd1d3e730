/*
 * Checks ApkReader on a zip written to a temporary folder with three entries under assets/, one of
 * them 8 MiB of random bytes. Extract pairs source entries with target paths by index and returns
 * an ExtractionProgress that finish polls until it is done. The tests cover a full extraction, an
 * error for a missing entry, an error after Dispose, and a cancel that leaves no output files.
 */
package ru.qualevo.assetmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * 8 << 20 is 8,388,608 bytes, large enough that a cancel arrives while it is still being
     * extracted.
     */
    private final byte[] big = new byte[8 << 20];

    private String apk() throws Exception {
        // Seed 1 gives the same bytes on each run; the same array is later the expected file
        // content.
        new Random(1).nextBytes(big);
        File apk = dir.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/a.txt"));
            zip.write("first".getBytes());
            zip.putNextEntry(new ZipEntry("assets/b.txt"));
            zip.write("second".getBytes());
            zip.putNextEntry(new ZipEntry("assets/big.bin"));
            zip.write(big);
        }
        return apk.getPath();
    }

    private static ExtractionProgress finish(ExtractionProgress progress) throws InterruptedException {
        // At most 600 waits of 50 ms, so 30 s.
        for (int i = 0; i < 600 && !progress.GetIsFinished(); i++) Thread.sleep(50);
        assertTrue(progress.GetIsFinished());
        return progress;
    }

    @Test
    public void extractsEachEntryToItsPath() throws Throwable {
        ApkReader reader = ApkReader.CreateApkReader(apk(), 4096, 2);
        String a = dir.getRoot() + "/a.txt", b = dir.getRoot() + "/b.bin";
        ExtractionProgress progress = finish(reader.Extract(new String[]{"assets/a.txt", "assets/big.bin"}, new String[]{a, b}));

        assertNull(progress.GetError());
        assertEquals(2, progress.GetExtractedFiles());
        assertEquals("first", new String(Files.readAllBytes(new File(a).toPath())));
        assertArrayEquals(big, Files.readAllBytes(new File(b).toPath()));

        // A missing entry ends with an error that names it.
        progress = finish(reader.Extract(new String[]{"assets/missing.txt"}, new String[]{dir.getRoot() + "/m.txt"}));
        assertNotNull(progress.GetError());
        assertTrue(progress.GetError().contains("assets/missing.txt"));

        reader.Dispose();
        // Extract still returns a progress after Dispose, and its error reports "Disposed".
        progress = finish(reader.Extract(new String[]{"assets/a.txt"}, new String[]{a}));
        assertTrue(progress.GetError().contains("Disposed"));
    }

    @Test
    public void cancelEndsWithAnErrorAndNoPartialFile() throws Throwable {
        ApkReader reader = ApkReader.CreateApkReader(apk(), 1, 1);
        File out = new File(dir.getRoot(), "big.bin");
        ExtractionProgress progress = reader.Extract(new String[]{"assets/big.bin", "assets/b.txt"},
                new String[]{out.getPath(), dir.getRoot() + "/b.txt"});
        // Cancel comes right after Extract, before the big entry can be finished.
        progress.Cancel();
        finish(progress);

        assertTrue(progress.GetError().contains("Cancelled"));
        assertFalse(out.exists());
        // Neither the target, a ".tmp" file beside it, nor the second entry's file may remain.
        assertFalse(new File(out.getPath() + ".tmp").exists());
        assertFalse(new File(dir.getRoot(), "b.txt").exists());
        reader.Dispose();
    }
}
