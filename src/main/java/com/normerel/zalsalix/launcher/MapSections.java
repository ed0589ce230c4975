package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Groups maps under headings named after the folders they sit in.
 */
public final class MapSections {
	/** The game's maps before our own, then by folder, ignoring case. */
	private static int compareFolders(final String left, final String right) {
		final boolean ownLeft = isOwn(left), ownRight = isOwn(right);
		if (ownLeft != ownRight) {
			// Own maps sort after the game's.
			return ownLeft ? 1 : -1;
		}
		return folder(left).toLowerCase(Locale.ROOT).compareTo(folder(right).toLowerCase(Locale.ROOT));
	}

	/** The file's own name, for when the folder it is in is not the part that identifies it. */
	public static String fileName(final String path) {
		// Takes the later of either separator. With neither (-1), the whole path is returned.
		final int split = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
		return path.substring(split + 1);
	}

	/** The folder part of a map's path. */
	private static String folder(final String path) {
		return CampaignChoice.mapFolder(path);
	}

	/**
	 * Case-blind, and matching the sort, so two folders differing only in case
	 * share one heading.
	 */
	public static <T> List<Section<T>> group(final Collection<T> traces, final Function<T, String> where) {
		final List<T> ordered = new ArrayList<T>(traces);
		// The sort is stable, so within one folder the items keep the order they came in.
		ordered.sort(Comparator.comparing(where, MapSections::compareFolders));

		final List<Section<T>> sections = new ArrayList<Section<T>>();
		Section<T> current = null;
		for (final T trace : ordered) {
			final String title = title(where.apply(trace));
			// Equal titles must be adjacent to share a section, which the case-blind sort ensures.
			if ((current == null) || !current.title.equalsIgnoreCase(title)) {
				current = new Section<T>(title);
				sections.add(current);
			}
			current.items.add(trace);
		}

		return sections;
	}

	/** Whether the map is one of our own. */
	public static boolean isOwn(final String path) {
		return MapListCache.isOwnMap(path);
	}

	/**
	 * Each heading line is followed by its items. Within a section, maps come before skipped maps
	 * because they are added first and the sort is stable.
	 */
	public static List<Line> lines(final List<GameCatalog.MapEntry> maps, final List<MapListCache.Skipped> broken) {
		final List<Line> rows = new java.util.ArrayList<>();
		for (final GameCatalog.MapEntry map : maps) {
			rows.add(new Line(null, map, null));
		}
		// Null means there are no skipped maps.
		if (broken != null) {
			for (final MapListCache.Skipped skip : broken) {
				rows.add(new Line(null, null, skip));
			}
		}
		final List<Line> lines = new java.util.ArrayList<>();
		for (final Section<Line> section : group(rows, line -> line.path())) {
			lines.add(new Line(section.title, null, null));
			lines.addAll(section.items);
		}
		return lines;
	}

	/**
	 * The heading for a map: Custom Maps or Maps, followed by the display name
	 * of each folder it sits in.
	 */
	public static String title(final String path) {
		final String folder = folder(path);
		final StringBuilder title = new StringBuilder(isOwn(path) ? "Custom Maps" : "Maps");
		if (!folder.isEmpty()) {
			// Each part of the folder adds one more level after the prefix.
			for (final String part : folder.split("/")) {
				title.append('\\').append(CampaignChoice.folderName(part));
			}
		}
		return title.toString();
	}

	/** A line of the lists, whichever list carries it. */
	public static final class Line {
		/** Set only on a heading line. */
		public final String heading;
		/**
		 * A line has exactly one of heading, map or skipped set.
		 */
		public final GameCatalog.MapEntry map;
		public final MapListCache.Skipped skipped;

		private Line(final String heading, final GameCatalog.MapEntry map,
				final MapListCache.Skipped skipped) {
			this.heading = heading;
			this.map = map;
			this.skipped = skipped;
		}

		public String path() {
			// Only for item lines: a heading line has neither map nor skipped set, so it would
			// throw.
			return (map != null) ? map.path : skipped.path;
		}
	}

	/** The items under one heading. */
	public static final class Section<T> {
		public final String title;
		public final List<T> items = new ArrayList<T>();

		public Section(final String title) {
			this.title = title;
		}
	}

	private MapSections() {
	}
}
