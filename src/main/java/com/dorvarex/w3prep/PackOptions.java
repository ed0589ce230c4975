package com.dorvarex.w3prep;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The selection the {@link PackPlanner} works from.
 *
 * The movie width is validated at construction; collections are copied and made immutable.
 */
public final class PackOptions {

  public enum Content {
    FULL_CLASSIC,
    MELEE_ONLY
  }

  /** The supported movie widths. */
  public static final int[] MOVIE_WIDTHS = {1920, 1280, 640};

  /** The movie width used when none has been chosen. */
  public static final int DEFAULT_MOVIE_WIDTH = 1920;

  public static boolean isMovieWidth(int width) {
    for (int w : MOVIE_WIDTHS) {
      if (w == width) {
        return true;
      }
    }
    return false;
  }

  /**
   * The default: the full classic set, no movies, no graphics sets, without the desktop folder.
   */
  public static PackOptions defaults() {
    // Goes through the four-argument constructor, so the movie width is DEFAULT_MOVIE_WIDTH.
    return new PackOptions(Content.FULL_CLASSIC, false, EnumSet.noneOf(GraphicsSet.class), false);
  }

  private final Content content;
  private final boolean movies;
  private final int movieWidth;
  private final Set<GraphicsSet> sets;
  private final boolean desktopFolder;
  /** Sorted language tags; may be empty. */
  private final Set<String> languages;
  /** A lower-cased language tag, or null when none was given. */
  private final String oldLanguage;

  private PackOptions(Content content, boolean movies, int movieWidth,
      Set<GraphicsSet> sets, boolean desktopFolder, Set<String> languages,
      String oldLanguage) {
    // Checked even when movies are off, so any width outside MOVIE_WIDTHS, such as 1024, throws.
    if (!isMovieWidth(movieWidth)) {
      throw new IllegalArgumentException("movie width " + movieWidth);
    }
    this.content = content;
    this.movies = movies;
    this.movieWidth = movieWidth;
    // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so the empty case
    // takes the shared empty set instead.
    this.sets = sets.isEmpty() ? Collections.<GraphicsSet>emptySet()
        : Collections.unmodifiableSet(EnumSet.copyOf(sets));
    this.desktopFolder = desktopFolder;
    this.languages = languages.isEmpty() ? Collections.<String>emptySet()
        : Collections.unmodifiableSet(new TreeSet<>(languages));
    // Null stays null; "EN-US" becomes "en-us".
    this.oldLanguage = oldLanguage == null ? null : oldLanguage.toLowerCase(Locale.ROOT);
  }

  public PackOptions(Content content, boolean movies, int movieWidth,
      Set<GraphicsSet> sets, boolean desktopFolder) {
    this(content, movies, movieWidth, sets, desktopFolder, Collections.<String>emptySet(), null);
  }

  public PackOptions(Content content, boolean movies,
      Set<GraphicsSet> sets, boolean desktopFolder) {
    this(content, movies, DEFAULT_MOVIE_WIDTH, sets, desktopFolder);
  }

  /** A short summary of the pack's shape. */
  public String describe() {
    // Any content other than FULL_CLASSIC reads as melee-only. The full set with movies at 1280
    // gives "full-classic+movies1280".
    StringBuilder out = new StringBuilder(content == Content.FULL_CLASSIC ? "full-classic" : "melee-only");
    if (movies) {
      out.append("+movies").append(movieWidth);
    }
    return out.toString();
  }

  public Content getContent() {
    return content;
  }

  /** The sorted, immutable language tags; may be empty. */
  public Set<String> getLanguages() {
    return languages;
  }

  /** The chosen movie width. */
  public int getMovieWidth() {
    return movieWidth;
  }

  /** The lower-cased old language tag, or null. */
  public String getOldLanguage() {
    return oldLanguage;
  }

  public Set<GraphicsSet> getSets() {
    return sets;
  }

  public boolean isDesktopFolder() {
    return desktopFolder;
  }

  public boolean isMovies() {
    return movies;
  }

  /** The same selection with the given languages, lower-cased. */
  public PackOptions withLanguages(Set<String> languages) {
    // Lower-casing before adding collapses tags that differ only in case, so {"EN", "en"} keeps
    // one entry. A null tag throws.
    Set<String> kept = new TreeSet<>();
    for (String code : languages) {
      kept.add(code.toLowerCase(Locale.ROOT));
    }
    return new PackOptions(content, movies, movieWidth, sets, desktopFolder, kept, oldLanguage);
  }

  /** The same selection with the given old language. */
  public PackOptions withOldLanguage(String code) {
    // The constructor lower-cases the code; null clears it.
    return new PackOptions(content, movies, movieWidth, sets, desktopFolder, languages, code);
  }
}
