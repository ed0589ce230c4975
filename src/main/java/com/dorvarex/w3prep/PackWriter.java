package com.dorvarex.w3prep;

import com.zalribex.blizzard.casc.nio.DataNotLocalException;
import com.zalribex.blizzard.casc.nio.HashMismatchException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Streams every entry of a plan into a fresh package. Files that cannot be read are left out and
 * listed; a failed write deletes the partial package.
 */
public final class PackWriter {

  /** The result of a write: what made it in, and what did not. */
  public static final class Written {
    private final List<WrittenFile> files;
    private final List<ReadFailure> failures;
    private final List<ReadFailure> notDownloaded;

    public Written(List<WrittenFile> files, List<ReadFailure> failures,
        List<ReadFailure> notDownloaded) {
      this.files = files;
      this.failures = failures;
      this.notDownloaded = notDownloaded;
    }

    public List<ReadFailure> getFailures() {
      return failures;
    }

    public List<WrittenFile> getFiles() {
      return files;
    }

    public List<ReadFailure> getNotDownloaded() {
      return notDownloaded;
    }
  }

  /** The buffer size for writing and verifying. */
  private static final int BUFFER_SIZE = 1024 * 1024;

  /** Extensions of entries stored without compression. */
  private static final Set<String> STORED_EXTENSIONS = new HashSet<>(Arrays.asList(
      "blp", "dds", "ogg", "mp3", "flac", "w3x", "w3m", "w3n",
      "jpg", "png", "mp4", "avi", "bik", "webm", "ttf", "otf", "zip"));

  private PackWriter() {
  }

  /** A plain one line description of a read failure. */
  public static String describe(Throwable problem) {
    if (problem instanceof HashMismatchException) {
      return "content does not match the install";
    }
    // String.valueOf turns a null message into "null", so this test never throws on null.
    // HashMismatchException is tested first, so it wins.
    if (problem instanceof FileNotFoundException
        || String.valueOf(problem.getMessage()).contains("missing")) {
      return "data missing from storage";
    }
    if (problem instanceof UnsupportedEncodingException) {
      return "stored in a form this tool can't read";
    }
    return "could not be read (" + problem.getClass().getSimpleName()
        + (problem.getMessage() == null ? "" : ": " + problem.getMessage()) + ")";
  }

  /** Lowercase hex of the given bytes. */
  public static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length << 1);
    for (byte b : bytes) {
      // Masking after the shift drops sign extension: byte 0xAB (-85) gives "ab".
      out.append(Character.forDigit((b >> 4) & 0xF, 16));
      out.append(Character.forDigit(b & 0xF, 16));
    }
    return out.toString();
  }

  /** Whether an entry of the given name is stored uncompressed in the package. */
  public static boolean isStored(String zipPath) {
    // Only the text after the last dot counts, in any case: "Intro.BIK" is stored, while
    // "a.tar.gz" and names with no dot are deflated.
    int dot = zipPath.lastIndexOf('.');
    return dot != -1
        && STORED_EXTENSIONS.contains(zipPath.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  /** A fresh md5 digest. */
  public static MessageDigest newMd5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Re-reads the freshly written package and re-checksums every entry against what was written.
   */
  public static void verify(Path packagePath, List<WrittenFile> expected, Progress progress)
      throws PackCancelledException, PackException, IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    CRC32 crc = new CRC32();
    try (ZipFile zip = new ZipFile(packagePath.toFile())) {
      // The count check catches extra or lost entries, which the loop below cannot, because it
      // only looks up the expected names.
      if (zip.size() != expected.size()) {
        throw new PackException(PackException.Kind.WRITE_FAILED,
            "The package holds " + zip.size() + " files, " + expected.size()
                + " were written. The disk may be failing.");
      }
      for (WrittenFile file : expected) {
        progress.checkCancelled();
        progress.setCurrentFile(file.getZipPath());
        ZipEntry entry = zip.getEntry(file.getZipPath());
        if (entry == null) {
          throw new PackException(PackException.Kind.WRITE_FAILED,
              "A file is missing from the package after writing: " + file.getZipPath());
        }
        crc.reset();
        long size = 0;
        try (InputStream in = zip.getInputStream(entry)) {
          for (int read; (read = in.read(buffer)) != -1;) {
            crc.update(buffer, 0, read);
            size += read;
          }
        }
        // Only size and CRC are compared; the md5 kept in WrittenFile is not rechecked.
        if (size != file.getSize() || crc.getValue() != file.getCrc()) {
          throw new PackException(PackException.Kind.WRITE_FAILED,
              "A file in the package does not match what was written: " + file.getZipPath()
                  + ". The disk may be failing.");
        }
        progress.bytesVerified(size);
      }
    }
  }

  /** Writes the whole plan to the package; see the five argument form. */
  public static Written write(PackPlan plan, GameStorage storage, Path packagePath,
      Progress progress) throws PackCancelledException, IOException {
    return write(plan, storage, packagePath, progress, false);
  }

  /**
   * Writes the whole plan to the package. Normally, once a file fails to read, no further files
   * are written and the partial package is deleted. With {@code allowSkip}, unreadable files are
   * left out, the rest is written, and the package is kept. Any other failure deletes the package.
   */
  public static Written write(PackPlan plan, GameStorage storage, Path packagePath,
      Progress progress, boolean allowSkip) throws PackCancelledException, IOException {
    List<WrittenFile> written = new ArrayList<>(plan.getFileCount());
    List<ReadFailure> failures = new ArrayList<>();
    List<ReadFailure> notDownloaded = new ArrayList<>();
    MessageDigest digest = newMd5();
    CRC32 crc = new CRC32();
    boolean completed = false;
    try (FileOutputStream fileOut = new FileOutputStream(packagePath.toFile());
        ZipOutputStream zip = new ZipOutputStream(
            new BufferedOutputStream(fileOut, BUFFER_SIZE))) {
      // Only affects DEFLATED entries; stored extensions bypass the deflater.
      zip.setLevel(Deflater.BEST_SPEED);
      for (PlanEntry entry : plan.getEntries()) {
        progress.checkCancelled();
        byte[] content;
        progress.setCurrentFile(entry.isInline() ? entry.getZipPath() : entry.getSourcePath());
        try {
          if (entry.isInline()) {
            if (PackageManifest.isGenerated(entry.getZipPath())) {
              // Receives only the files written so far, so entries placed after the manifest in
              // the plan are not in it.
              content = PackageManifest.contentOf(entry, written);
            } else {
              content = entry.getInlineContent();
            }
          } else {
            content = storage.read(entry.getSourcePath());
          }
        } catch (DataNotLocalException notLocal) {
          notDownloaded.add(new ReadFailure(entry.getZipPath(), "not downloaded by the game yet"));
          // Skipped files still advance progress by their planned size, the same as copied ones.
          progress.fileCopied(entry.getSize());
          continue;
        } catch (IOException | RuntimeException problem) {
          failures.add(new ReadFailure(entry.getZipPath(), describe(problem)));
          progress.fileCopied(entry.getSize());
          continue;
        }
        // After the first read failure without allowSkip, later entries are still read and their
        // failures recorded, but nothing more is written, so every unreadable file gets listed.
        if (failures.isEmpty() || allowSkip) {
          crc.reset();
          crc.update(content);
          digest.reset();
          String md5Text = hex(digest.digest(content));
          ZipEntry zipEntry = new ZipEntry(entry.getZipPath());

          // A fixed entry timestamp, the same on every run.
          zipEntry.setTimeLocal(ENTRY_TIME);
          if (isStored(entry.getZipPath())) {
            // Stored entries need their sizes and CRC before the data.
            zipEntry.setMethod(ZipEntry.STORED);
            // Stored data is not compressed, so the compressed size equals the size.
            zipEntry.setSize(content.length);
            zipEntry.setCompressedSize(content.length);
            zipEntry.setCrc(crc.getValue());
          } else {
            zipEntry.setMethod(ZipEntry.DEFLATED);
          }
          // A zip path already used in this package makes putNextEntry throw ZipException, which
          // ends the write and deletes the package.
          zip.putNextEntry(zipEntry);
          zip.write(content);
          zip.closeEntry();
          written.add(new WrittenFile(entry.getZipPath(), entry.getLayer(), content.length,
              crc.getValue(), md5Text));
        }
        progress.fileCopied(entry.getSize());
      }
      zip.finish();
      zip.flush();
      // Puts the package on the device, not just in the OS cache, before completed is set.
      fileOut.getChannel().force(true);
      completed = true;
    } finally {
      // Runs after both streams are closed. Deletes the package when the write did not finish, by
      // an exception or cancellation, or when a read failed without allowSkip.
      if (!completed || (!failures.isEmpty() && !allowSkip)) {
        Files.deleteIfExists(packagePath);
      }
    }
    return new Written(written, failures, notDownloaded);
  }

  /** The local time given to every entry: 2020-01-01 00:00. */
  private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);
}
