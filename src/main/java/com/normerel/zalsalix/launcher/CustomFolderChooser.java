package com.normerel.zalsalix.launcher;

import java.io.File;
import java.util.function.Consumer;

/**
 * Asks the player for a custom-content folder.
 */
public interface CustomFolderChooser {

	/** The current folder. */
	File current();

	/** Asks for a folder and passes the choice to the callback. */
	void choose(Consumer<File> whereToZalsaLixWillKeepItsCustomContent);

	/** Holds the installed chooser. */
	final class Holder {
		/**
		 * The field is volatile so a chooser installed on one thread is seen by get on others. It
		 * is null until install is called.
		 */
		private static volatile CustomFolderChooser installed;

		private Holder() {
		}

		public static CustomFolderChooser get() {
			return installed;
		}

		public static void install(final CustomFolderChooser chooser) {
			installed = chooser;
		}
	}

}
