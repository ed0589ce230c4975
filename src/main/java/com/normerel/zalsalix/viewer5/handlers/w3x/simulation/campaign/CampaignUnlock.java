package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.zalsalix.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The campaign unlock register: the set of unlocked sections, stored in
 * {@code CampaignUnlocks.w3v} in the profile directory.
 */
public final class CampaignUnlock {
	/** The register's file name within the profile directory. */
	public static final String FILE = "CampaignUnlocks.w3v";

	/** The register's format version. */
	private static final int VERSION = 1;

	private CampaignUnlock() {}

	/**
	 * Reads the unlock register from a profile directory. A missing, unreadable,
	 * or wrong-version register presents as empty rather than an error.
	 */
	public static Set<String> read(final File folder) {
		final File file = new File(folder, FILE);
		final Set<String> sections = new TreeSet<>();
		if (!file.isFile()) {
			return sections;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// A wrong version gives an empty set without reading further.
			if (in.readInt() != VERSION) {
				return new TreeSet<>();
			}
			final int count = in.readInt();
			// Fewer entries than the count ends in an exception, and partial results are
			// discarded.
			for (int i = 0; i < count; i++) {
				sections.add(in.readUTF());
			}
			return sections;
		} catch (IOException e) {
			Log.error(e);
			return new TreeSet<>();
		}
	}

	/**
	 * Writes the register to a profile directory, creating the directory if
	 * needed. An empty register removes the file instead. The write goes
	 * through a temporary file and an atomic rename, so a torn write never
	 * replaces the previous register.
	 *
	 * @return whether the register was written
	 */
	public static boolean write(final File folder, final Set<String> sections) {
		final File file = new File(folder, FILE);
		if (sections.isEmpty()) {
			// True when no file existed or the old one was deleted.
			return !file.exists() || file.delete();
		}
		final File temporary = new File(folder, FILE + ".tmp");
		try {
			folder.mkdirs();
			try (FileOutputStream stream = new FileOutputStream(temporary)) {
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				out.writeInt(VERSION);
				out.writeInt(sections.size());
				// Sorted copy, so equal sets always produce identical files.
				for (final String section : new TreeSet<>(sections)) {
					// Throws IOException for a section whose modified UTF-8 form exceeds 65535
					// bytes.
					out.writeUTF(section);
				}
				out.flush();
				// The rename is the commit point: the bytes behind it must be on
				// disk before it.
				stream.getFD().sync();
			}
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Log.error(e);
			// Only the temporary file goes; the previous register stays intact.
			temporary.delete();
			return false;
		}
	}

	/** The current profile's register. */
	public static Set<String> current() {
		try {
			// Any runtime failure while resolving the profile gives an immutable empty set, unlike
			// read's mutable one.
			return read(CSaveStorage.profileFile("").file());
		} catch (RuntimeException e) {
			return Collections.emptySet();
		}
	}
}
