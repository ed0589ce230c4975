package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

final class DownloadedGameInstaller {
	private static final long FREE_SPACE_RESERVE = 64L << 20;

	private DownloadedGameInstaller() {
	}

	static interface Progress {
		void update(long extractedBytes, long totalBytes, int extractedFiles, int totalFiles);

		boolean cancelled();
	}

	static File installRar(final File archive, final File appFolder, final Progress progress)
			throws IOException, RarException {
		final File staging = new File(appFolder, ".zalsalix-game-staging");
		final File ready = new File(appFolder, ".zalsalix-game-ready");
		final File target = new File(appFolder, "Warcraft III");
		final File backup = new File(appFolder, ".zalsalix-game-backup");
		deleteTree(staging);
		deleteTree(ready);
		if (!staging.mkdirs() && !staging.isDirectory()) {
			throw new IOException("Cannot create staging folder");
		}
		boolean backupReady = false;
		try (Archive rar = new Archive(archive)) {
			if (rar.isPasswordProtected()) {
				throw new IOException("The RAR archive is password-protected");
			}
			final List<FileHeader> headers = rar.getFileHeaders();
			long totalBytes = 0L;
			for (final FileHeader header : headers) {
				if (!header.isDirectory()) {
					final long entrySize = header.getFullUnpackSize();
					if (header.isUnpSizeUnknown() || entrySize < 0L || Long.MAX_VALUE - totalBytes < entrySize) {
						throw new IOException("The archive has an unknown or invalid file size");
					}
					totalBytes += entrySize;
				}
			}
			if (totalBytes > Long.MAX_VALUE - FREE_SPACE_RESERVE) {
				throw new IOException("The extracted game data is too large");
			}
			if (appFolder.getUsableSpace() < totalBytes + FREE_SPACE_RESERVE) {
				throw new IOException("Not enough free space for the extracted game data");
			}
			final long finalTotalBytes = totalBytes;
			progress.update(0L, finalTotalBytes, 0, headers.size());
			long writtenBytes = 0L;
			int writtenFiles = 0;
			for (final FileHeader header : headers) {
				if (progress.cancelled()) {
					throw new IOException("Installation cancelled");
				}
				if (header.isEncrypted() || header.isSplitBefore() || header.isSplitAfter() || header.getRedirection() != null) {
					throw new IOException("Encrypted, split, or linked archive entries are not supported");
				}
				final File destination = safeEntry(staging, header.getFileName());
				if (header.isDirectory()) {
					if (!destination.isDirectory() && !destination.mkdirs()) {
						throw new IOException("Cannot create " + header.getFileName());
					}
				} else {
					final File parent = destination.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Cannot create a folder for " + header.getFileName());
					}
					final long expectedBytes = header.getFullUnpackSize();
					final long priorBytes = writtenBytes;
					final int priorFiles = writtenFiles;
					try (FileOutputStream out = new FileOutputStream(destination, false)) {
						rar.extractFile(header, new OutputStream() {
							private long entryBytes;

							@Override
							public void write(int value) throws IOException {
								out.write(value);
								entryBytes++;
								progress.update(priorBytes + entryBytes, finalTotalBytes, priorFiles, headers.size());
								if (progress.cancelled()) {
									throw new IOException("Installation cancelled");
								}
							}

							@Override
							public void write(byte[] buffer, int offset, int length) throws IOException {
								out.write(buffer, offset, length);
								entryBytes += length;
								progress.update(priorBytes + entryBytes, finalTotalBytes, priorFiles, headers.size());
								if (progress.cancelled()) {
									throw new IOException("Installation cancelled");
								}
							}
						});
					}
					writtenBytes += expectedBytes;
				}
				writtenFiles++;
				progress.update(writtenBytes, finalTotalBytes, writtenFiles, headers.size());
			}
		} catch (final IOException | RarException | RuntimeException e) {
			deleteTree(staging);
			throw e;
		}
		final File sourceFolder = DataFolderCheck.locate(staging);
		if (sourceFolder == null || DataFolderCheck.detect(sourceFolder) == DataFolderCheck.Kind.NONE) {
			deleteTree(staging);
			throw new IOException("The RAR archive does not contain a supported Warcraft III game folder");
		}
		if (!sourceFolder.renameTo(ready)) {
			deleteTree(staging);
			throw new IOException("Cannot prepare the extracted game folder");
		}
		deleteTree(backup);
		if (target.exists()) {
			if (!target.renameTo(backup)) {
				deleteTree(staging);
				deleteTree(ready);
				throw new IOException("Cannot preserve the previous game folder");
			}
			backupReady = true;
		}
		if (!ready.renameTo(target)) {
			if (backupReady) {
				backup.renameTo(target);
			}
			deleteTree(staging);
			deleteTree(ready);
			throw new IOException("Cannot install the extracted game folder");
		}
		DataFolderCheck.forget(target);
		deleteTree(backup);
		deleteTree(staging);
		return target;
	}

	private static File safeEntry(final File parent, final String name) throws IOException {
		if (name == null || name.isEmpty() || name.indexOf('\u0000') >= 0) {
			throw new IOException("The archive contains an invalid path");
		}
		final String normalized = name.replace('\\', '/');
		if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
			throw new IOException("The archive contains an absolute path");
		}
		for (final String segment : normalized.split("/")) {
			if ("..".equals(segment)) {
				throw new IOException("The archive contains a path outside its folder");
			}
		}
		final File base = parent.getCanonicalFile();
		final File result = new File(base, normalized).getCanonicalFile();
		if (!result.toPath().startsWith(base.toPath())) {
			throw new IOException("The archive contains a path outside its folder");
		}
		return result;
	}

	private static void deleteTree(final File file) {
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			if (children != null) {
				for (final File child : children) {
					deleteTree(child);
				}
			}
		}
		if (file.exists()) {
			file.delete();
		}
	}
}
