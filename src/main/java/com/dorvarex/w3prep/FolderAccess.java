/*
 * lists, opens and descends into folders of the old war3 install; the nested PathFolder maps each
 * call onto java.nio.file operations against one Path. Lookups by name go through child, which
 * rescans children on every call and compares names case-insensitively, so names that differ only
 * by case resolve to whichever entry the directory stream yields first.
 */
package com.dorvarex.w3prep;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * the old war3 install as a folder.
 */
public interface FolderAccess {

  List<Child> children() throws IOException;

  /** opens a file for reading. */
  SeekableByteChannel open(String name) throws IOException;

  FolderAccess folder(String name) throws IOException;

  /** human-readable description of the folder. */
  String describe();

  /** the underlying path. */
  Path toPath();

  static FolderAccess of(Path path) {
    return new PathFolder(path);
  }

  /**
   * looks a child up by name, ignoring case; null if there is none.
   */
  default Child child(String name) throws IOException {
    // Locale.ROOT keeps case folding independent of the default locale, such as Turkish dotted i.
    String wanted = name.toLowerCase(Locale.ROOT);
    for (Child child : children()) {
      if (wanted.equals(child.name.toLowerCase(Locale.ROOT))) {
        return child;
      }
    }
    return null;
  }

  final class Child {
    private final String name;
    private final boolean folder;
    private final long size;

    public Child(String name, boolean folder, long size) {
      this.name = name;
      this.folder = folder;
      this.size = size;
    }

    public String getName() {
      return this.name;
    }

    public long getSize() {
      return this.size;
    }

    public boolean isFolder() {
      return this.folder;
    }
  }

  /** a local install behind a plain path. */
  final class PathFolder implements FolderAccess {
    private final Path folder;

    public PathFolder(Path folder) {
      this.folder = folder;
    }

    @Override
    public List<Child> children() throws IOException {
      List<Child> children = new ArrayList<>();
      try (DirectoryStream<Path> inside = Files.newDirectoryStream(this.folder)) {
        for (Path entry : inside) {
          boolean folder = Files.isDirectory(entry);
          // folders report size 0; Files.isDirectory follows symbolic links, so a link to a folder
          // counts as a folder.
          children.add(new Child(entry.getFileName().toString(), folder, folder ? 0 : Files.size(entry)));
        }
      }
      return children;
    }

    @Override
    public SeekableByteChannel open(String name) throws IOException {
      // the name is resolved as given, so case matching follows the file system; call child first
      // for a case-insensitive lookup.
      return Files.newByteChannel(this.folder.resolve(name), StandardOpenOption.READ);
    }

    @Override
    public FolderAccess folder(String name) {
      // resolves without touching the disk, so a missing folder only fails once children or open
      // is called on it.
      return new PathFolder(this.folder.resolve(name));
    }

    @Override
    public String describe() {
      return this.folder.toString();
    }

    @Override
    public Path toPath() {
      return this.folder;
    }
  }
}
