package com.dorvarex.w3prep;

import com.zalribex.blizzard.casc.info.Info;
import com.zalribex.blizzard.casc.io.WarcraftIIICASC;
import com.zalribex.blizzard.casc.nio.HashMismatchException;
import com.zalribex.blizzard.casc.vfs.VirtualFileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * reads the game's own CASC storage.
 */
public final class CascGameStorage implements GameStorage {

  // the old per-locale archive name; the group captures the language code.
  private static final Pattern OLD_LOCAL = Pattern.compile("([a-z]{4})-war3local\\.mpq");

  private final WarcraftIIICASC casc;
  private final String version;
  /** the casc entry for each listed path, keyed by its path in the current layout. */
  private final Map<String, VirtualFileSystem.PathResult> results = new HashMap<>();
  private List<StorageEntry> listed;
  /** enabled until {@link #calibrate} measures otherwise. */
  private boolean verifyBlocks = true;
  private final List<String> unreadableNames = new ArrayList<>();

  public CascGameStorage(Path storage) throws IOException {
    this.casc = new WarcraftIIICASC(storage, false);
    this.version = readVersion(casc.getBuildInfo(), casc.getActiveRecordIndex());
  }

  /**
   * reads the version out of the active .build.info record, or "unknown" when it has none.
   */
  private static String readVersion(Info buildInfo, int activeRecord) {
    int column = buildInfo.getFieldIndex("Version");
    if (column == -1) {
      return "unknown";
    }
    String value = buildInfo.getField(activeRecord, column);
    return (value == null || value.isEmpty()) ? "unknown" : value;
  }

  /**
   * the active record's named field.
   */
  public String buildInfoField(String name) {
    return SourceCheck.activeField(this.casc.getBuildInfo(), name);
  }

  @Override
  public String getVersion() {
    return this.version;
  }

  /**
   * reads each sample file with block verification, and again without it when the checksums do
   * not match; later reads verify only if at least one sample matched.
   */
  @Override
  public BlockCheck calibrate(List<String> samplePaths) {
    int matched = 0;
    int mismatched = 0;
    int unreadable = 0;
    for (String path : samplePaths) {
      // results is filled only by listEntries, so if that has not run yet every sample is skipped
      // and verification ends up off.
      VirtualFileSystem.PathResult result = this.results.get(path);
      // entries with no data in storage are skipped and counted nowhere.
      if (result == null || !result.existsInStorage()) {
        continue;
      }
      try {
        try {
          // verifying first means a file that passes never needs the second, unverified read.
          result.readFile(null, true);
          matched++;
        } catch (HashMismatchException e) {
          // the checksums differ; the file counts as mismatched only if it decodes without them
          result.readFile(null, false);
          mismatched++;
        }
      } catch (IOException | RuntimeException e) {
        // the file could not be read at all, which says nothing about the checksum format.
        unreadable++;
      }
    }
    BlockCheck check = new BlockCheck(matched, mismatched, unreadable);
    // every later read uses this; if all samples were skipped or unreadable, verification is off
    // from here on.
    this.verifyBlocks = check.isEnabled();
    return check;
  }

  @Override
  public List<String> getUnreadableNames() {
    return Collections.unmodifiableList(this.unreadableNames);
  }

  @Override
  public synchronized List<StorageEntry> listEntries() {
    // the first call builds the list and fills results and unreadableNames; later calls return
    // that same list.
    if (this.listed != null) {
      return this.listed;
    }
    List<VirtualFileSystem.PathResult> entries = this.casc.getRootFileSystem().enumerateEntries();
    List<StorageEntry> out = new ArrayList<>(entries.size());
    this.results.clear();
    this.unreadableNames.clear();
    for (VirtualFileSystem.PathResult result : entries) {
      if (!result.isFile() || result.isTVFS()) {
        // folders and TVFS entries are not listed.
        continue;
      }
      // a name that cannot be decoded is recorded as unreadable and left out of the list.
      String name;
      try {
        name = result.getPath();
      } catch (CharacterCodingException e) {
        this.unreadableNames.add(lenientPath(result.getPathFragments()));
        continue;
      }
      // keys are stored in the current layout, so read and calibrate must be given translated
      // paths; two entries that map to one name both stay listed, but the later one replaces the
      // earlier in results.
      name = currentLayout(name);
      this.results.put(name, result);
      out.add(new StorageEntry(name, result.getFileSize(), result.existsInStorage()));
    }
    return this.listed = Collections.unmodifiableList(out);
  }

  @Override
  public byte[] read(String storagePath) throws IOException {
    VirtualFileSystem.PathResult result = this.results.get(storagePath);
    if (result == null) {
      // null also means listEntries has not been called yet.
      throw new IOException("not in the file list");
    }
    if (!result.existsInStorage()) {
      throw new IOException("data missing from storage");
    }
    // a buffer that already holds exactly the file is returned as it stands, without a copy.
    ByteBuffer buf = result.readFile(null, this.verifyBlocks);
    // flip makes the data readable from position 0 up to where writing stopped.
    buf.flip();
    if (buf.hasArray() && buf.arrayOffset() == 0 && buf.remaining() == buf.array().length) {
      // the caller gets the buffer's own backing array.
      return buf.array();
    }
    byte[] out = new byte[buf.remaining()];
    buf.get(out);
    return out;
  }

  @Override
  public void close() throws IOException {
    this.casc.close();
  }

  /**
   * maps a path under one of the old MPQ archive names onto the war3.w3mod layout; any other
   * path is returned unchanged.
   */
  public static String currentLayout(String path) {
    // only the first path segment is checked; a path with no backslash has no archive prefix.
    int sep = path.indexOf('\\');
    if (sep == -1) {
      return path;
    }
    // lowercasing applies to the archive name only; rest keeps its case and its leading backslash.
    String mpq = path.substring(0, sep).toLowerCase(Locale.ROOT);
    String rest = path.substring(sep);
    if (mpq.equals("war3.mpq")) {
      return "war3.w3mod" + rest;
    }
    if (mpq.equals("deprecated.mpq")) {
      return "war3.w3mod\\_deprecated.w3mod" + rest;
    }
    Matcher matcher = OLD_LOCAL.matcher(mpq);
    if (matcher.matches()) {
      // e.g. "enUS-war3local.mpq\x.txt" becomes "war3.w3mod\_locales\enus.w3mod\x.txt".
      return "war3.w3mod\\_locales\\" + matcher.group(1) + ".w3mod" + rest;
    }
    return path;
  }

  /**
   * joins the raw path fragments, decoding each as UTF-8 and replacing what does not decode.
   */
  public static String lenientPath(byte[][] fragments) {
    List<String> parts = new ArrayList<>(fragments.length);
    for (byte[] fragment : fragments) {
      // bytes that are not valid UTF-8 become U+FFFD instead of throwing.
      parts.add(new String(fragment, StandardCharsets.UTF_8));
    }
    return String.join("\\", parts);
  }
}
