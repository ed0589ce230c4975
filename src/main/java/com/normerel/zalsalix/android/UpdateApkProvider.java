/*
 * Serves files from the cache's update folder through content uris built by uri(), with read
 * access only. Each request turns the uri's last path segment into a file there after checking the
 * name. openFile then hands out a read-only descriptor and query reports a one-row name and size,
 * while every write operation throws.
 */
package com.normerel.zalsalix.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the staged update APK to the system installer. Serves, read only, the .apk file from
 * the cache's update folder that is named in the last path segment.
 */
public final class UpdateApkProvider extends ContentProvider {

	static final String TYPE = "application/vnd.android.package-archive";

	private File fileOf(final Uri uri) throws FileNotFoundException {
		final String name = uri.getLastPathSegment();
		// Accepts only a name ending in .apk with no slash, so it resolves directly inside the
		// update folder; anything else, or a missing or non-regular file, is reported as not
		// found.
		if (name == null || !name.endsWith(".apk") || name.indexOf('/') >= 0) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		final File file = new File(new File(getContext().getCacheDir(), "update"), name);
		if (!file.isFile()) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return file;
	}

	/** The uri this provider answers for the named file. */
	public static Uri uri(final Context context, final String name) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(context.getPackageName() + ".updateapk").appendPath(name).build();
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(final Uri uri) {
		// Same type for every uri, even one whose file is missing.
		return TYPE;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up; the folder is resolved per request.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// Any mode other than exactly r, such as w or rw, fails.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("read only");
		}
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
			final String sort) {
		final File file;
		try {
			file = fileOf(uri);
		} catch (final FileNotFoundException e) {
			// An invalid name or missing file yields a null cursor instead of an exception.
			return null;
		}
		final String[] columns = projection != null ? projection
				: new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		final Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// Every requested column except SIZE gets the file name, so unknown columns are filled
			// with it too.
			values[i] = OpenableColumns.SIZE.equals(columns[i]) ? Long.valueOf(file.length()) : file.getName();
		}
		final MatrixCursor cursor = new MatrixCursor(columns, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		throw new UnsupportedOperationException();
	}
}
