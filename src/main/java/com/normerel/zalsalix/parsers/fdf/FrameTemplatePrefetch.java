/*
 * Reads the frame templates of several TOC files on a daemon thread while the caller continues,
 * and hands the result over in await. start creates and starts the thread, and await joins it.
 * templates is assigned only after every TOC file has been read, so any exception leaves it null.
 * The join makes that assignment visible to the waiting thread.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the frame templates of the given TOC files on a background daemon
 * thread; the result is fetched with await().
 */
public final class FrameTemplatePrefetch {
	private final List<String> tocFilePaths;
	private final Thread thread;
	private FrameTemplateEnvironment templates;

	private FrameTemplatePrefetch(final DataSource dataSource, final String[] tocFilePaths) {
		// The array is copied, so later changes the caller makes to it do not alter the list.
		this.tocFilePaths = Arrays.asList(tocFilePaths.clone());
		this.thread = new Thread(() -> {
			final FrameTemplateEnvironment templateEnvironment = new FrameTemplateEnvironment();
			try {
				for (final String tocFilePath : this.tocFilePaths) {
					GameUI.readTOCFile(dataSource, templateEnvironment, tocFilePath);
				}
				this.templates = templateEnvironment;
			}
			catch (final Exception e) {
				Log.info("Frame templates not read ahead: " + e);
			}
		}, "frame-templates");
		// As a daemon, an unfinished read does not keep the JVM running.
		this.thread.setDaemon(true);
	}

	public static FrameTemplatePrefetch start(final DataSource dataSource, final String... tocFilePaths) {
		final FrameTemplatePrefetch prefetch = new FrameTemplatePrefetch(dataSource, tocFilePaths);
		prefetch.thread.start();
		return prefetch;
	}

	/**
	 * The templates when the read-ahead has finished successfully, null
	 * otherwise.
	 */
	public FrameTemplateEnvironment await() {
		try {
			this.thread.join();
		}
		catch (final InterruptedException e) {
			// The interrupt flag is restored, and null is returned even though the read may still
			// be in progress.
			Thread.currentThread().interrupt();
			return null;
		}
		return this.templates;
	}

	public List<String> getTocFilePaths() {
		return this.tocFilePaths;
	}
}
